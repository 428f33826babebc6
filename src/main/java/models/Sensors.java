/*
 * The two probes, passed between fragments as their ordinal under "sensor".
 */
package models;

public enum Sensors {
    Sensor1,
    Sensor2,
}
