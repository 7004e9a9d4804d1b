/*
 * Keeps three int keys that are fed one byte at a time. setPassword resets them to fixed seeds and
 * passes the low byte of each password char to updateKeys, which chains a CRC-32 step, a
 * multiply-add step and a second CRC-32 step. nextByte derives one byte from the third key and
 * leaves the state unchanged.
 */
package app.checksum;

public class KeyState {


    // CRC-32 lookup table
    private static final int[] crcTable = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int r = i;
            for (int j = 0; j < 8; j++) {
                if ((r & 1) == 1) {
                    r =  (r >>> 1) ^ 0xedb88320;
                }
                else {
                    r =  (r >>> 1);
                }
            }
            crcTable[i] = r;
        }
    }

    private final int[] keys = new int[3];

    private int updateKey(int key, byte d) {
        return crcTable[(key ^ d) & 0xff] ^ (key >>> 8);
    }


    public byte nextByte() {
        // Setting bit 1 keeps t at 2 or more; e.g. keys[2] = 0 gives t = 2, t ^ 1 = 3, product 6,
        // and 6 >>> 8 = 0.
        int t = keys[2] | 2;
        return (byte)((t * (t ^ 1)) >>> 8);
    }


    public void setPassword(char[] password) {
        keys[0] = 0x12345678;
        keys[1] = 0x23456789;
        keys[2] = 0x34567890;
        for (int i = 0; i < password.length; i++) {
            updateKeys((byte)(password[i] & 255));
        }
    }

    public void updateKeys(byte b) {
        keys[0] = updateKey(keys[0], b);
        keys[1] = (keys[1] + (keys[0] & 0xff)) * 134775813 + 1;
        keys[2] = updateKey(keys[2], (byte)(keys[1] >> 24));
    }

}
