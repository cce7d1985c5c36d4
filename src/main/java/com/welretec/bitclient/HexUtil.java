/*
 * Converts byte arrays to uppercase hexadecimal text and back, two digits per byte with the high
 * nibble first; toHex builds digits through hexChar, and fromHex decodes pairs through hexValue.
 */
package com.welretec.bitclient;

public class HexUtil {
    public static char hexChar(byte data) {
        return "0123456789ABCDEF".charAt(data);
    }

    public static String toHex(byte[] data) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // Masking after the shift drops sign extension, so byte 0xFF yields 15 ('F'), not -1.
            result.append(hexChar((byte) ((data[i] >> 4) & 0x0F)));
            result.append(hexChar((byte) (data[i] & 0x0F)));
        }
        return result.toString();
    }

    public static byte[] fromHex(String txt) {
        int i;
        byte[] data = new byte[txt.length() / 2];
        byte[] byteData = txt.getBytes();
        if (txt.length() % 2 != 0) return null;
        for (i = 0; i < data.length; i++) {
            data[i] = (byte) (hexValue(byteData[2 * i]) << 4);
            data[i] |= (byte) hexValue(byteData[2 * i + 1]);
        }
        return data;
    }

    public static byte hexValue(byte hex) {
        // Lowercase digits sit 16 places later, so modulo 16 maps 'a' (index 26) to 10.
        return (byte) ("0123456789ABCDEF0123456789abcdef".indexOf(hex) % 16);
    }
}
