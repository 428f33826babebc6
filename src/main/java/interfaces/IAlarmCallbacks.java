/*
 * Callbacks fired after an alarm is added or deleted.
 */
package interfaces;

public interface IAlarmCallbacks {
    void OnAlarmAdded();
    void OnAlarmDeleted();
}
