// Stand-in for the glasses (a device) behind the BLE link: an IEvsGlassesChannel that records what
// the SDK sends and delivers what a test, a try or the example plays as the glasses. It answers
// nothing by itself.
package stubs

import UIKit.interfaces.IEvsCommunicationChannelListener
import UIKit.interfaces.IEvsDataProvider
import UIKit.interfaces.IEvsGlassesChannel
import UIKit.interfaces.SendPriority

class GlassesChannelStub(mtuSize: Int = 150, private val simulator: Boolean = false) : IEvsGlassesChannel {
    /** The packet size the link sends in; [reportMtu] changes it. */
    override var mtuSize = mtuSize
        private set
    private val listeners = LinkedHashMap<Int, IEvsCommunicationChannelListener>()
    private var nextListenerId = 1

    /** Every byte array handed to the link, in order, with the priority it was sent at. */
    val sent = ArrayList<Pair<SendPriority, ByteArray>>()

    /** Switching the phone's BLE adapter reports the change to the listeners. */
    override var isAdapterEnabled = true
        set(value) { field = value; listeners.values.toList().forEach { it.onAdapterStateChanged(value) } }
    override var isConnected = false
    override var isConnecting = false
    var deviceId = ""
    var deviceName = ""

    override fun registerEvents(listener: IEvsCommunicationChannelListener): Int {
        listeners[nextListenerId] = listener
        return nextListenerId++
    }

    override fun unregisterEvents(withId: Int) {
        listeners.remove(withId)
    }

    override fun connect(): Boolean {
        isConnecting = true
        listeners.values.toList().forEach { it.onConnecting() }
        isConnecting = false
        isConnected = true
        listeners.values.toList().forEach { it.onConnected() }
        return true
    }

    override fun connectSecured() = connect()

    override fun disconnect(): Boolean {
        isConnected = false
        listeners.values.toList().forEach { it.onDisconnected() }
        return true
    }

    /** Delivers bytes as the glasses would send them, stamped with the given time. */
    fun deliver(timestamp: Long, bytes: ByteArray) {
        listeners.values.toList().forEach { it.onNewData(timestamp, bytes) }
    }

    /** Reports a newly negotiated MTU to the listeners, as the BLE link does after connecting. */
    fun reportMtu(mtu: Int) {
        mtuSize = mtu
        listeners.values.toList().forEach { it.onMtuChanged(mtu) }
    }

    override fun sendData(dataProvider: IEvsDataProvider, priority: SendPriority, flush: Boolean) {
        while (dataProvider.hasData()) {
            val buffer = ByteArray(mtuSize)
            val n = dataProvider.popToFill(buffer, 0)
            if (n <= 0) break
            sent.add(priority to buffer.copyOf(n))
        }
        dataProvider.handled(IEvsDataProvider.ProviderState.Sent)
    }

    override fun requestRssiRead(callback: (Int) -> Unit) = false
    override fun requestBatteryRead(callback: (Int) -> Unit) = false

    override fun setDeviceInfo(id: String, name: String) {
        deviceId = id
        deviceName = name
    }

    override fun reportConnectionInterval(intervalMs: Int) {}
    override fun getGlassesName() = deviceName
    /** True when it stands in for the glasses simulator rather than real glasses. */
    override fun isSimulator() = simulator
    override fun isFastChannel() = false
    override fun clearSendQueue(priority: SendPriority) {}
}
