package app.transfer2

/**
 * How a LAN route reaches the PC. Wi-Fi subnet routes (direct or through a gateway) rank first,
 * a local subnet found on an interface next, the Wi-Fi default route last.
 */
enum class RouteKind { WIFI_DIRECT, WIFI_GATEWAY, LOCAL_SUBNET, WIFI_DEFAULT }
