/*
 * Holds one reading of ambient and core temperature with a nullable Long date.
 */
package models;

public class TempLog {
    public float ambientTemp = 0;
    public float coreTemp = 0;
    public Long date;
}
