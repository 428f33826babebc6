/*
 * Wraps probe 2's temperature array and is serializable, so it fits in a Bundle.
 */
package models.structs;

import java.io.Serializable;

public  class LeftTemperature  implements Serializable {
    public int []probe2_tempr;

}
