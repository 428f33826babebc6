/*
 * Three display modes for an end time, saved and parsed by constant name.
 */
package utilities;

enum TimeFormat {
    ENDTIME_24,
    REMAINING,
    ENDTIME_12
}
