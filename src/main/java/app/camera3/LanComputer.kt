/*
 * A transfer listener identified only by its server IP address.
 */
package app.camera3

data class LanComputer(
    val serverIp: String
) : TransferListener
