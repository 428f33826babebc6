/*
 * Maps a device config record between bytes and fields: readBytes reads six bytes and toByte
 * writes sixteen.
 */
package models.structs;

public class Config {
    public byte probe1_meas_int;
    public byte probe2_meas_int;
    public byte sys_func;
    public byte prb1_func;
    public byte prb2_func;
    public int configData;

    byte[] reserved = new byte[10];

    public static Config readBytes(byte[] bytes)
    {
        Config config = new Config();
        int i =0;
        config.probe1_meas_int   = bytes[i++];
        config.probe2_meas_int   = bytes[i++];
        config.sys_func          = bytes[i++];
        config.prb1_func         = bytes[i++];
        config.prb2_func         = bytes[i++];
        // The byte is sign-extended, so 0xFF gives configData -1. The input needs at least six
        // bytes, or indexing throws.
        config.configData        = bytes[i++];

        return config;
    }

    public byte [] toByte()
    {
        byte[] simpleData = new byte[6];
        simpleData[0] = probe1_meas_int;
        simpleData[1] = probe2_meas_int;
        simpleData[2] = sys_func;
        simpleData[3] = prb1_func;
        simpleData[4] = prb2_func;
        // Only the low eight bits survive, so configData 300 becomes 44.
        simpleData[5] = (byte)configData;

        // 6 + 10 = 16 bytes. The tail copies reserved, which stays zero on a Config made by new or
        // by readBytes.
        int totalSize = simpleData.length + reserved.length;
        byte[] retval = new byte[totalSize];
        for(int i=0;i<totalSize;i++)
        {
            if(i < simpleData.length)
            {
                retval[i] = simpleData[i];
            }
            else
            {
                retval[i] = reserved[i-simpleData.length];
            }
        }

        return retval;
    }
}
