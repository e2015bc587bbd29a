/*
 * Stand-in for crysec.Utils of the Phaos SSL toolkit (commercial, not available): byte helpers.
 */
package crysec;

public class Utils
{
    /** "0a1B.." to bytes, two hex digits a byte. */
    public static byte[] fromHexString(String hex)
    {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }
}
