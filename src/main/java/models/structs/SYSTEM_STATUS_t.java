package models.structs;

import java.util.HashMap;
import java.util.Map;

/**
 * Single-bit flags in one byte. One value can hold several, e.g. 0x05 means WIFI_ON plus
 * WIFI_CONNECTED.
 */
public enum SYSTEM_STATUS_t {
        WIFI_ON                     (0x0001),
        WIFI_AP_SETUP               (0x0002), // Setting up AP to enter Wi-Fi credentials
        WIFI_CONNECTED              (0x0004), // Wi-Fi or cloud connection active
        WIFI_CLOUD                  (0x0008), // Data is being sent to cloud

        POWER_DOWN                  (0x0010), // If set. Power is low
        HOLDER_PROBE_INSERT1        (0x0020), // If set. Probe 1 is inserted in the probe holder
        HOLDER_PROBE_INSERT2        (0x0040), // If set. Probe 2 is inserted in the probe holder
        SYSTEM_SPARE8               (0x0080); // Reserved

        private int value;
        private static Map<Number, SYSTEM_STATUS_t> map = new HashMap<Number, SYSTEM_STATUS_t>();

        SYSTEM_STATUS_t(int value) {
            this.value = value;
        }

        static {
            for (SYSTEM_STATUS_t flag : SYSTEM_STATUS_t.values()) {
                map.put(flag.value, flag);
            }
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for combined values like 0x05. Check each flag with (status & getValue())
         * != 0 instead.
         */
        public static SYSTEM_STATUS_t valueOf(int value) {
            return map.get(value);
        }
}
