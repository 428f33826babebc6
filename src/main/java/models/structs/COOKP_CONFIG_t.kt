/*
 * Single-bit flags for a configuration byte; each value has its own bit, so flags combine with
 * bitwise or.
 */
package models.structs

enum class COOKP_CONFIG_t(val value: Int) {
    WIFI_ENABLE(0b0000_0001),
    WIFI_RESET_CMD(0b0000_0010),
    WIFI_RELEASE_AP_CMD(0b0000_0100),
    OTA_DFU_ENABLE_CMD(0b0000_1000),
    DUAL_PROBE_ENABLE(0b0001_0000),
    CONFIG_SPARE6(0b0010_0000),
    CONFIG_SPARE7(0b0100_0000),
    CONFIG_SPARE8(0b1000_0000)
}
