/*
 * Static helpers that convert chars to bytes and read or write integers in byte arrays, mostly
 * least significant byte first. Both stream readers load four bytes into a caller-supplied buffer
 * and decode them with readIntAt, wrapping IOException in DataReadException.
 */
package app.util;

import java.io.DataInput;
import java.io.IOException;

import archive.ArchiveReader;
import app.data.DataReadException;

public class ByteArrays {
    /**
     * Keeps only the low 8 bits of each char, so 'A' (0x41) becomes 0x41 but U+263A becomes 0x3A;
     * a null array throws NullPointerException.
     */
    public static byte[] toBytes(char[] chars) {
        if(chars == null)
            throw new NullPointerException();
        byte[] bytes = new byte[chars.length];
        for(int i = 0; i < chars.length; i++)
            bytes[i] = (byte)chars[i];

        return bytes;
    }

    // Writes val little-endian into the first four bytes and clears bytes 4..15
    public static void writeIntHeader(byte[] bytes, int val, int headerSize) {
        bytes[0] = (byte)val;
        bytes[1] = (byte)(val >> 8);
        bytes[2] = (byte)(val >> 16);
        bytes[3] = (byte)(val >> 24);
        for (int i = 4; i < 16; i++)
            bytes[i] = 0;
    }

    /**
     * Little-endian: bytes 0x01, 0x02, 0x00, 0x00 give 0x0201 = 513; needs four bytes from start.
     */
    public static int readIntAt(byte[] bytes, int start) {
        return ((bytes[start]&0xff)<<0 |
                (bytes[start + 1]&0xff)<<8 |
                (bytes[start + 2]&0xff)<<16 |
                (bytes[start + 3]&0xff)<<24);
    }

    public static int readIntFromStream(ArchiveReader datastream, byte[] workingSpace)
            throws DataReadException
    {
        try {
            // workingSpace must hold at least four bytes, since the int is decoded from its first
            // four.
            datastream.readFully(workingSpace, 4);
        } catch(IOException e) {
            throw new DataReadException(e);
        }
        return readIntAt(workingSpace, 0);
    }

    public static int readIntFromInput(DataInput datastream, byte[] workingSpace)
            throws DataReadException
    {
        try {
            datastream.readFully(workingSpace, 0, 4);
        } catch(IOException e) {
            throw new DataReadException(e);
        }
        return readIntAt(workingSpace, 0);
    }

    public static long readLong(byte[] bytes, int start) {
        int firstWord = readIntAt(bytes, start);
        int secondWord = readIntAt(bytes, start + 4);
        // Low word comes first; masking it stops sign extension, so a low word of 0xFFFFFFFF does
        // not fill the upper 32 bits.
        return (long)secondWord<<32 | (long)firstWord & 0xffffffffL;

    }

    /**
     * Big-endian, unlike the other readers: bytes 0x01, 0x02 give 0x0102 = 258.
     */
    public static final short readShort(byte[] bytes, int index) {
        short i = 0;
        i = (short)(i | (bytes[index] & 255) << 8);
        i = (short)(i | bytes[index + 1] & 255);
        return i;
    }

    /**
     * Little-endian and unsigned: bytes 0xFF, 0x01 give 0x01FF = 511.
     */
    public static int readUnsignedShort(byte[] bytes, int index) {
        return bytes[index]&0xff | ((bytes[index + 1]&0xff)<<8);
    }

}
