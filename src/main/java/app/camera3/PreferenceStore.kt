package app.camera3

import android.content.SharedPreferences

/** 模板选择状态的持久化存储，按 cameraCode 存入 preferences */
class PreferenceStore(@JvmField val preferences: SharedPreferences)
