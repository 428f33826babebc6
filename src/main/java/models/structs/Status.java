package models.structs;

import utilities.Utilities;

/**
 * Layout: four single bytes at 0 to 3, two 4-byte values at 4 to 11, then 2-byte battery fields at
 * 12, 14 and, only in longer payloads, 16.
 */
public class Status {
    public int system_status = -1;
    public int probe1_status;
    public int probe2_status;
    public int sw_no;

    int probe1_ext_tempr;
    int probe2_ext_tempr;

    public int batt_status;
    public int probe1_batt_status;
    public int probe2_batt_status;


    public static Status readBytes(byte [] bytes)
    {
        Status status = new Status();
        int i=0;
        // Single bytes are sign-extended, e.g. 0x80 becomes -128, except sw_no (the version times
        // 100), which is 0 to 255. -1 marks a Status that was never read.
        status.system_status = bytes[i++];
        status.probe1_status = bytes[i++];
        status.probe2_status = bytes[i++];
        status.sw_no         = bytes[i++] & 0xFF;

        status.probe1_ext_tempr = Utilities.ByteArrayToInt(new byte[]{bytes[i], bytes[i+1], bytes[i + 2], bytes[i + 3]});
        i += 4;

        status.probe2_ext_tempr = Utilities.ByteArrayToInt(new byte[]{bytes[i], bytes[i+1], bytes[i + 2], bytes[i + 3]});
        i += 4;

        // Array initializers are evaluated left to right, so each field takes byte i and then i+1.
        status.batt_status         = Utilities.ByteArrayToInt(new byte[] {bytes[i++], bytes[i++]});
        status.probe1_batt_status  = Utilities.ByteArrayToInt(new byte[] {bytes[i++], bytes[i++]});

        // A 16-byte payload carries no probe 2 battery status
        if(bytes.length == 16) return status;

        // Needs at least 18 bytes. Any length other than 16 is read as if this field were present.
        status.probe2_batt_status  = Utilities.ByteArrayToInt(new byte[] {bytes[i++], bytes[i++]});

        return status;
    }
}
