/*
 * Decodes one six-byte temperature record holding four meat readings and one oven reading.
 */
package models.structs;

import utilities.Utilities;

public  class WiFiModelTemperature {
   public byte MEAT_TEMP1 ;
   public byte MEAT_TEMP2 ;
   public byte MEAT_TEMP3 ;
   public byte MEAT_TEMP4 ;
   public short OVEN_TEMP;

    public static WiFiModelTemperature readBytes(byte [] bytes)
    {
        WiFiModelTemperature temperature = new WiFiModelTemperature();
        int i=0;
        // Raw signed bytes, so 0xC8 reads as -56. The input needs at least six bytes.
        temperature.MEAT_TEMP1    = bytes[i++];   // 0
        temperature.MEAT_TEMP2    = bytes[i++];   // 1
        temperature.MEAT_TEMP3    = bytes[i++];   // 2
        temperature.MEAT_TEMP4    = bytes[i++];   // 3

        // Byte order is whatever Utilities.ByteArrayToInt uses, and the cast keeps only the low 16
        // bits.
        temperature.OVEN_TEMP = (short) Utilities.ByteArrayToInt(new byte[]{bytes[i], bytes[i + 1]});   // 4, 5

        return temperature;
    }
}
