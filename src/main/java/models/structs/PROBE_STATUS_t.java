/*
 * Probe state codes 0 to 3, with a lookup from a received int to its constant.
 */
package models.structs;

import java.util.HashMap;
import java.util.Map;

public enum PROBE_STATUS_t {
        NO_PROBE (0),  //Probe is not inserted
        RED_SENSOR (1),
        YELLOW_SENSOR (2),
        SENSOR_FAILED (3);

        private int value;
        private static Map<Number, PROBE_STATUS_t> map = new HashMap<Number, PROBE_STATUS_t>();

        PROBE_STATUS_t(int value) {
            this.value = value;
        }

        static {
            // Filled once at class load. The keys are boxed Integers, which match the autoboxed
            // lookup in valueOf.
            for (PROBE_STATUS_t status : PROBE_STATUS_t.values()) {
                map.put(status.value, status);
            }
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for codes outside 0 to 3, for example valueOf(4).
         */
        public static PROBE_STATUS_t valueOf(int value) {
            return map.get(value);
        }

}
