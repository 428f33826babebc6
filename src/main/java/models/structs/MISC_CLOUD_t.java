package models.structs;

import java.util.HashMap;
import java.util.Map;

/**
 * Single-bit flags covering one byte, 0x01 to 0x80. Several can be set together, so test each one
 * with a bitwise AND.
 */
public enum MISC_CLOUD_t {
        PROBE1_DATA (0x0001),
        PROBE2_DATA (0x0002),
        BLE_CONN_ACTIVE (0x0004),
        MISC_CLOUD_SPARE3 (0x0008),

        MISC_POWER_DOWN             (0x0010), // If set. Power is low (for cloud)
        MISC_PROBE_INSERT1          (0x0020), // If set. Probe 1 is inserted in the probe holder (for cloud)
        MISC_PROBE_INSERT2          (0x0040), // If set. Probe 2 is inserted in the probe holder (for cloud)
        MISC_CLOUD_SPARE7           (0x0080); // Reserved


        private int value;
        private static Map<Number, MISC_CLOUD_t> map = new HashMap<Number, MISC_CLOUD_t>();

        MISC_CLOUD_t(int value) {
            this.value = value;
        }

        static {
            for (MISC_CLOUD_t flag : MISC_CLOUD_t.values()) {
                map.put(flag.value, flag);
            }
        }

        public int getValue() {
            return value;
        }

        /**
         * Matches only exact single-flag values. A combined mask like 0x0003 returns null. This
         * overloads, and does not replace, Enum.valueOf(String).
         */
        public static MISC_CLOUD_t valueOf(int value) {
            return map.get(value);
        }


}
