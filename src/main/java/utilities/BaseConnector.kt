/*
 * Tracks the Wi-Fi link state of two probes and posts a local notification on each change of
 * state. Each setter returns early when the state already matches, so repeated calls notify only
 * once. setHolderPowerOff instead clears the shared Device flags and tells the Connector's
 * delegate.
 */
package utilities

import models.Device
import models.Sensors

open class BaseConnector  {
    var probe1Connected = false
    /**
     * Set on loss and cleared on reconnect, so a probe's first connection raises no
     * "re-established" notification.
     */
    var probe1ConnectionLost = false

    var probe2Connected = false
    var probe2ConnectionLost = false

    protected fun setProbe1Connected() {
        if (this.probe1Connected) return

        this.probe1Connected = true

        if (this.probe1ConnectionLost) {
            this.probe1ConnectionLost = false

            LocalNotificationsHelper.showWifiConnectionToProbeReastablished(Sensors.Sensor1)
        }
    }

    fun setProbe2Connected() {
        if (this.probe2Connected) return

        this.probe2Connected = true

        if (this.probe2ConnectionLost) {
            this.probe2ConnectionLost = false

            LocalNotificationsHelper.showWifiConnectionToProbeReastablished(Sensors.Sensor2)
        }
    }

    protected fun setProbe1Disconnected() {
        if (!this.probe1Connected) return

        this.probe1Connected = false
        this.probe1ConnectionLost = true

        LocalNotificationsHelper.showWifiConnectionToProbeLost(Sensors.Sensor1)
    }

    protected fun setProbe2Disconnected() {
        if (!this.probe2Connected) return

        this.probe2Connected = false
        this.probe2ConnectionLost = true

        LocalNotificationsHelper.showWifiConnectionToProbeLost(Sensors.Sensor2)
    }

    protected fun setHolderPowerOff() {
        Device.probe1Connected = false
        Device.probe2Connected = false
        Device.connected = false

        Connector.getInstance().delegate?.statusUpdated()
    }
}
