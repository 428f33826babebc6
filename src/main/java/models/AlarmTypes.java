/*
 * Chooses minute or degree wording in Alarm.getTitle and suffixes Alarm.getKey.
 */
package models;

public enum AlarmTypes {
    AlarmTypeTime,
    AlarmTypeTemperature
}
