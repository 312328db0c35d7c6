package com.example.paimalink

/** Application-wide holder, built lazily by [MyApplication.appContainer]. */
class AppContainer(val application: MyApplication)
