@file:JvmMultifileClass
@file:JvmName("ItemListKt")

package app.camera.cache

import app.channel.CommandChannel
import camera.ptp.PtpTransactionSpec
import camera.ptp.Success

/** 执行一笔事务，成功时返回数据阶段的字节，失败或无数据时为 null。 (ItemListKt.fetchItems: canon/ExchangeContinuation is its frame) */
@JvmName("fetchItems")
suspend fun CommandChannel.transact(spec: PtpTransactionSpec): ByteArray? =
    (execute(spec) as? Success)?.commandResult?.data
