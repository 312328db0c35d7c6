/*
 * Forwards a single-argument call to one operation on the receiver, chosen by an integer kind;
 * each branch casts the receiver and argument to the types it expects, so a mismatch throws
 * ClassCastException. Kind 0 picks a LAN path to a given IPv4 gateway. It collects matching Wi-Fi
 * routes from ConnectivityManager and local subnets from the helper cache, filters and ranks them,
 * and returns a TransferLanSelection. The other kinds forward to booth view model setters, start
 * MtpDeviceManager suspend functions, parse Nikon event data, or hand values to USB and template
 * handlers.
 */
package app.transfer2

import android.hardware.usb.UsbDevice
import android.net.Network
import android.net.NetworkCapabilities
import android.net.RouteInfo
import android.os.Build
import app.booth.BoothTemplate
import app.booth.CameraSource
import app.camera.UsbCameraSession
import com.example.paimalink.util.FileLogger
import app.camera3.TemplateCatalogController
import app.camera3.TemplatePickerRequest
import app.camera3.UsbConnectionHandler
import app.camera.cache.GridPhotoItem
import inet.toInt
import app.model.gallery.MtpDeviceManager
import app.camera.session.NikonGetEventCommand
import app.pages.PrivaRioViewModel2
import usb.transport.UsbCommandWorker2
import java.net.Inet4Address
import java.net.InetAddress
import java.net.SocketException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.TimeZone
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

/**
 * The secondary constructors fix the kind for receivers with a single known branch: 10 for the USB
 * worker and 13 for the template controller.
 */
class ReferenceInvoker(private val receiver: Any, private val kind: Int) : Function1<Any?, Any?> {
  constructor(worker: UsbCommandWorker2) : this(worker, 10)

  constructor(controller: TemplateCatalogController) : this(controller, 13)

  @Suppress("UNCHECKED_CAST")
  override fun invoke(p1: Any?): Any? = when (kind) {
    0 -> {
      val gateway = p1 as Inet4Address
      val helper = receiver as ConnectivityHelper
        val cm = helper.connectivityManager
        val activeNetwork = cm.getActiveNetwork()
        val activeCaps: NetworkCapabilities? = if (activeNetwork != null) cm.getNetworkCapabilities(activeNetwork) else null
        // True when there is no active network, or when the active one reports capabilities
        // without VPN transport; with an active network but null capabilities it is false, and no
        // cached subnets are used.
        val activeIsNotVpn = activeNetwork == null || (activeCaps != null && !activeCaps.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
        val vpnInterfaces = mutableSetOf<String>()
        val vpnAddresses = mutableSetOf<InetAddress>()
        val vpnRoutes = mutableListOf<WifiRoute>()
        // The union adds the active network in case getAllNetworks omits it, and drops duplicates.
        val allNetworks: List<Network> = cm.getAllNetworks().toSet().union(if (activeNetwork != null) listOf(activeNetwork) else emptyList()).toList()
        for (network in allNetworks) {
            val lp = cm.getLinkProperties(network) ?: continue
            val interfaceName = lp.getInterfaceName()
            val linkPropsAddresses = lp.getLinkAddresses().map { it.getAddress() }
              .toSet()
            // Names and addresses are gathered from every network with link properties, not just
            // Wi-Fi, so cached subnets already owned by any such network are dropped later.
            if (interfaceName != null) vpnInterfaces.add(interfaceName)
            vpnAddresses.addAll(linkPropsAddresses)
            val caps = cm.getNetworkCapabilities(network)
            // Only Wi-Fi networks without VPN transport contribute routes.
            if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
            for (route in lp.getRoutes()) {
                val prefix = route.getDestination()
                val destAddr = prefix.getAddress() as? Inet4Address ?: continue
                // Route type is only read on API 33 and up, where non-unicast routes are skipped.
                if (Build.VERSION.SDK_INT >= 33 && route.getType() != RouteInfo.RTN_UNICAST) continue
                // A route qualifies when its destination prefix contains the gateway; it keeps the
                // network's IPv4 addresses in their original order.
                if (route.matches(gateway)) vpnRoutes.add(WifiRoute(network, interfaceName, destAddr, prefix.getPrefixLength(), if (route.hasGateway()) route.getGateway() else null, linkPropsAddresses.filterIsInstance<Inet4Address>().toCollection(LinkedHashSet())))
            }
        }
        // If the cache throws SocketException, SecurityException or NullPointerException, no
        // subnets are used. Prefixes of 1 to 30 keep the shift between 2 and 31. The mask clears
        // the low 32 minus prefix bits, so network is the source with those bits cleared and
        // broadcast is the source with them set. For /24 the mask is -1 shl 8. The source must be
        // neither of these, and the gateway must fall in the same network without being its
        // network or broadcast value.
        val underlyingSubnets = if (activeIsNotVpn) (try { helper.cache.invoke() } catch (e: SocketException) { emptyList() } catch (e: SecurityException) { emptyList() } catch (e: NullPointerException) { emptyList() }).filterNot { subnet -> subnet.interfaceName in vpnInterfaces || subnet.source in vpnAddresses }.filter { subnet -> subnet.prefix in 1 until 31 && !subnet.source.isAnyLocalAddress() && !subnet.source.isLoopbackAddress() && !subnet.source.isLinkLocalAddress() && !subnet.source.isMulticastAddress() && subnet.source != gateway }.filter { subnet -> val mask = -1 shl (32 - subnet.prefix); val network = subnet.source.toInt() and mask; val broadcast = network or mask.inv(); subnet.source.toInt() != network && subnet.source.toInt() != broadcast && (gateway.toInt() and mask) == network && gateway.toInt() != network && gateway.toInt() != broadcast } else emptyList()
        val preferredOrder = mapOf(RouteKind.WIFI_DIRECT to 0, RouteKind.LOCAL_SUBNET to 1, RouteKind.WIFI_DEFAULT to 2)
        // WIFI_DIRECT and WIFI_GATEWAY share rank 0, LOCAL_SUBNET is 1, WIFI_DEFAULT ranks last; the
        // lowest rank present wins.
        val rankedByTransport = (vpnRoutes + underlyingSubnets).groupBy { item -> when (item.getDns()) { RouteKind.WIFI_DIRECT, RouteKind.WIFI_GATEWAY -> RouteKind.WIFI_DIRECT; RouteKind.LOCAL_SUBNET -> RouteKind.LOCAL_SUBNET; RouteKind.WIFI_DEFAULT -> RouteKind.WIFI_DEFAULT } }
        // The !! lookup succeeds because groupBy maps every item to one of the three keys in
        // preferredOrder. With no candidates, bestKind is null and the selection is empty.
        val bestKind = rankedByTransport.entries.minByOrNull { entry -> preferredOrder[entry.key]!! }?.key
        val fromBest = rankedByTransport.get(bestKind) ?: emptyList()
        // Within the winning kind, only the most specific (longest) prefix survives.
        val maxPrefix = fromBest.maxOfOrNull { it.prefix }
        val atMaxPrefix = fromBest.filter { it.prefix == maxPrefix }
        val byIp = atMaxPrefix.groupBy { it.tag }
        // A result is chosen only when a single tag remains; two interfaces tied at the same
        // prefix give null. Inside that group the lowest source address string wins, and items
        // other than LocalSubnet compare as "".
        val selected = byIp.values.singleOrNull()?.minByOrNull { (it as? LocalSubnet)?.source
          ?.getHostAddress() ?: "" }
        // The count covers every candidate before ranking; the flag reports whether several tags
        // tied.
        TransferLanSelection(selected, vpnRoutes.size + underlyingSubnets.size, byIp.size > 1)
    }
    // Fails the job with the given throwable and returns Unit, not the completion result.
    1 -> { (receiver as kotlinx.coroutines.CompletableJob).completeExceptionally(p1 as Throwable); Unit }
    // The booth view model keeps these steps as its own members.
    2 -> { (receiver as PrivaRioViewModel2).selectTemplate(p1 as BoothTemplate); Unit }
    3 -> { (receiver as PrivaRioViewModel2).setCopies(p1 as Int); Unit }
    // Kinds 4 and 5 both select the slot.
    4, 5 -> { val slot = p1 as Int; (receiver as PrivaRioViewModel2).selectSlot(slot); Unit }
    6 -> { (receiver as PrivaRioViewModel2).switchSource(p1 as CameraSource); Unit }
    // Starts reset directly on the caller's continuation, returning either its result or the
    // suspension marker; kind 14 does the same for loadObjects.
    7 -> { val continuation = p1 as Continuation<Boolean>; (receiver as MtpDeviceManager)::reset.startCoroutineUninterceptedOrReturn(continuation) }
    // Returns the zone's offset in milliseconds at that instant, which includes daylight saving.
    8 -> { val ms = (p1 as Number).toLong(); (receiver as TimeZone).getOffset(ms) }
    // The data is little-endian: an unsigned 16-bit event count, then 6-byte records of a 16-bit
    // code and a 32-bit param. For 10 bytes with count 2, eight remain against the 12 needed, so
    // it warns, parses one event, then stops with 2 bytes left.
    9 -> { val data = p1 as ByteArray; val cmd = receiver as NikonGetEventCommand
  try {
      val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
      if (buffer.remaining() < 2) { FileLogger.w("NikonGetEventCommand", "事件数据太短: ${data.size}字节") }
      else {
          val eventCount = buffer.getShort().toInt() and 0xFFFF
          if (eventCount != 0) {
              FileLogger.i("NikonGetEventCommand", "📬 收到 $eventCount 个事件")
              if (buffer.remaining() < eventCount * 6) { FileLogger.w("NikonGetEventCommand", "事件数据不完整: count=$eventCount, 剩余=${buffer.remaining()}字节，尝试解析可用部分") }
              for (i in 0 until eventCount) {
                  if (buffer.remaining() < 6) { FileLogger.w("NikonGetEventCommand", "事件#${i + 1}/$eventCount: 数据不足，停止解析"); break }
                  val code = buffer.getShort().toInt() and 0xFFFF
                  val param = buffer.getInt()
                  FileLogger.i("NikonGetEventCommand", "事件#${i + 1}/$eventCount: code=0x${String.format("%04X", code)}, param=0x${String.format("%08X", param)}")
                  // Each event reaches the session callback as soon as it is parsed; when the
                  // callback is null, the event is only logged.
                  cmd.session.eventCallback?.invoke(code, param)
              }
          }
      }
  } catch (e: Exception) { FileLogger.e("NikonGetEventCommand", "解析事件数据失败", e) }; Unit
    }
    10 -> { val count = (p1 as Number).toInt(); (receiver as UsbCommandWorker2).receiveAll(count) }
    // Kind 11 always throws: NullPointerException for a null argument, ClassCastException
    // otherwise.
    11 -> { if (p1 == null) throw NullPointerException(); throw ClassCastException() }
    // The attach is labelled with the startup_scan reason.
    12 -> { val device = p1 as UsbDevice; val handler = receiver as UsbConnectionHandler; handler.handleDeviceAttached(device, "startup_scan"); Unit }
    // Replaces catalogState's value with a new picker request for the given templates.
    13 -> { val templates = p1 as List<BoothTemplate>; val controller = receiver as TemplateCatalogController; controller.catalogState.value = TemplatePickerRequest(templates); Unit }
    14 -> { val continuation = p1 as Continuation<Boolean>; (receiver as MtpDeviceManager)::loadObjects.startCoroutineUninterceptedOrReturn(continuation) }
    else -> { val item = p1 as GridPhotoItem; (receiver as UsbCameraSession).resolveCardItem(item) }
  }
}
