/*
 * Wraps probe 1's temperature array; unlike LeftTemperature, it is not serializable.
 */
package models.structs;

public  class RightTemperature {
    public int []probe1_tempr;

}
