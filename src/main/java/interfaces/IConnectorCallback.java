/*
 * Callbacks a connection reports through: Bluetooth state, connection result, firmware, model,
 * probe temperatures and status.
 */
package interfaces;

import utilities.Connector;

public interface IConnectorCallback {
    void bluetoothNotEnabled();
    void connected();
    void connectedWithError(String error);
    void firmwareLoaded(String fwVer);
    void modelDetected(Connector.Model model);
    void probe1TemperatureUpdated();
    void probe2TemperatureUpdated();
    void statusUpdated();
}
