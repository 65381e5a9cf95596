package utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.DataMessage;

/**
 * Byte and number conversions of the spectrometer protocol.
 * All multi-byte values are big-endian, as <tt>DataInput</tt> reads them.
 * The fixed float notation is a 16.16 fixed point number in 4 bytes:
 * two bytes of integer part and two bytes of fraction (1/65536).
 */
public class DataUtils {

    /**
     * One unit is 0x00010000, so 0.5 encodes as 0x00008000 and 1.5 as 0x00018000.
     */
    private static final float FIXED_SCALE = 65536.0f;

    public static byte[] unsignedShortToRegister(int value) {
        // Only the low 16 bits are kept, high byte first: 0x1234 gives {0x12, 0x34} and bits above
        // 0xFFFF are dropped.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static byte[] shortToRegister(short value) {
        // A negative short gives its two's complement bytes, so -1 gives FF FF.
        return unsignedShortToRegister(value);
    }

    public static byte[] intToRegisters(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static byte[] floatToRegisters(float value) {
        return intToRegisters(Float.floatToIntBits(value));
    }

    public static int registerToUnsignedShort(byte[] bytes) {
        return registerToUnsignedShort(bytes, 0);
    }

    public static int registerToUnsignedShort(byte[] bytes, int index) {
        // The & 0xff stops negative bytes from sign-extending, so FF 00 reads as 65280, not a
        // negative number.
        return ((bytes[index] & 0xff) << 8) | (bytes[index + 1] & 0xff);
    }

    public static short registerToShort(byte[] bytes) {
        return registerToShort(bytes, 0);
    }

    public static short registerToShort(byte[] bytes, int index) {
        // The same two bytes read as signed: FF FF gives -1, 80 00 gives -32768.
        return (short) registerToUnsignedShort(bytes, index);
    }

    public static int registersToInt(byte[] bytes) {
        return registersToInt(bytes, 0);
    }

    public static int registersToInt(byte[] bytes, int index) {
        // The word at index is the high half, matching intToRegisters.
        return (registerToUnsignedShort(bytes, index) << 16) | registerToUnsignedShort(bytes, index + 2);
    }

    /**
     * Unsigned 16.16 fixed point: 0 to 65535.99998.
     */
    public static byte[] toFixedFloatNotation(float value) {
        // Negatives clamp to 0. Math.round gives a long and the int cast keeps its low 32 bits, so
        // values from 32768 to 65535.99998 still give the right unsigned bytes (40000 gives 9C 40
        // 00 00).
        return intToRegisters((int) Math.round(Math.max(0.0, value) * FIXED_SCALE));
    }

    public static float fromFixedFloatNotation(byte[] bytes) {
        return fromFixedFloatNotation(bytes, 0);
    }

    public static float fromFixedFloatNotation(byte[] bytes, int index) {
        // The mask reads the word as unsigned, so 80 00 00 00 gives 32768.0 rather than -32768.0.
        return (float) ((registersToInt(bytes, index) & 0xffffffffL) / (double) FIXED_SCALE);
    }

    /**
     * Signed 16.16 fixed point (two's complement): -32768 to 32767.99998.
     */
    public static byte[] toSignedFixedFloatNotation(float value) {
        // -1.5 becomes -98304, sent as FF FE 80 00.
        return intToRegisters((int) Math.round(value * (double) FIXED_SCALE));
    }

    public static float fromSignedFixedFloatNotation(byte[] bytes, int index) {
        return (float) (registersToInt(bytes, index) / (double) FIXED_SCALE);
    }

    /**
     * Rounds to the given precision, e.g. 100 keeps two decimals.
     */
    public static float roundPrecision(float value, int precision) {
        // Scaling in double keeps float error out of the rounding: 3.14159 with 100 gives 314,
        // then 3.14. A precision of 0 gives NaN.
        return (float) Math.round(value * (double) precision) / precision;
    }

    /**
     * "00:0a:35:00:01:02" (or with '-') to six bytes.
     */
    public static byte[] macStringToBytes(String mac) {
        // The array takes one byte per part, so its length follows the input and is six only for a
        // six-part address.
        String[] parts = mac.trim().split("[:\\-]");
        byte[] ret = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // A part that is not hex throws NumberFormatException, and a part above FF keeps only
            // its low 8 bits.
            ret[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return ret;
    }

    /**
     * Hex digits ("0A1B" or "0A 1B"), two per byte, to bytes.
     */
    public static byte[] StringToByteArray(String hex) {
        String digits = hex.replaceAll("\\s", "");
        if (digits.length() % 2 != 0) {
            // An odd digit count gets a leading zero, so "ABC" gives 0A BC.
            digits = "0" + digits;
        }
        byte[] ret = new byte[digits.length() / 2];
        for (int i = 0; i < ret.length; i++) {
            // Any non-hex pair throws NumberFormatException.
            ret[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return ret;
    }

    /**
     * GPIO channel number to its bit in the channel mask.
     */
    public static byte getAddressByte(byte address) {
        // Channels 0 to 7 fit in the byte. Channel 7 gives -128, and 8 to 31 give 0.
        return (byte) (1 << address);
    }

    /**
     * The lowest channel whose bit is set in the mask, -1 for none.
     */
    public static byte getAddressFromBits(byte bits) {
        for (byte i = 0; i < 8; i++) {
            // The byte sign-extends when promoted to int, but only bits 0 to 7 are tested, so 0x0C
            // gives 2 and 0x80 gives 7.
            if ((bits & (1 << i)) != 0) {
                return i;
            }
        }
        return -1;
    }

    public static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            // Masking keeps a negative byte as two digits, "FF", not a sign-extended int.
            sb.append(String.format("%02X", data[i] & 0xff));
        }
        return sb.toString();
    }

    public static String toHex(DataMessage msg) {
        return toHex(toBytes(msg));
    }

    public static String toByteString(DataMessage msg) {
        byte[] data = toBytes(msg);
        return toByteString(data, 0, data.length);
    }

    /**
     * The bytes as unsigned decimal numbers separated by blanks.
     */
    public static String toByteString(byte[] data, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        // Covers data[offset] to data[offset + length - 1]. The trim drops the blank after the
        // last number.
        for (int i = offset; i < offset + length; i++) {
            sb.append(data[i] & 0xff).append(' ');
        }
        return sb.toString().trim();
    }

    /**
     * The bytes that <tt>writeTo</tt> puts on the wire.
     */
    private static byte[] toBytes(DataMessage msg) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            // DataOutputStream writes big-endian, the same order as the register helpers above.
            msg.writeTo(new DataOutputStream(bytes));
        } catch (IOException | RuntimeException ex) {
            // what was written before the problem is shown
        }
        return bytes.toByteArray();
    }
}
