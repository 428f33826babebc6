/*
 * Implements IConnectorCallback with empty bodies, so it can be passed wherever a connector
 * callback is required and every event is ignored.
 */
package interfaces

import utilities.Connector

class DummyConnectorCallback : IConnectorCallback {
    override fun modelDetected(model: Connector.Model) {
    }
    override fun firmwareLoaded(firmware: String) {
    }
    override fun probe1TemperatureUpdated() {
    }

    override fun probe2TemperatureUpdated() {
    }

    override fun statusUpdated() {
    }

    override fun connected() {
    }

    override fun connectedWithError(error: String?) {
    }

    override fun bluetoothNotEnabled() {
    }
}
