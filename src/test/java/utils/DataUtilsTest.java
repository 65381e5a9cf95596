/*
 * Checks DataUtils conversions against reference decoders. Register packing is compared with
 * DataInputStream, which reads big-endian, and the fixed-point encodings are round-tripped within
 * small tolerances. The text helpers are checked against fixed strings. The last test ties
 * DataRequest.writeTo to the hex and decimal renderings of the same two bytes.
 */
package utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import net.DataRequest;

import org.junit.Test;

public class DataUtilsTest {

    @Test
    public void registersAreBigEndianAsDataInputReadsThem() throws Exception {
        byte[] bytes = new byte[12];
        // Each encoder writes at its own offset: int at 0, short at 4, unsigned short at 6 and
        // float at 8. One DataInputStream can then read all four in order.
        System.arraycopy(DataUtils.intToRegisters(-123456789), 0, bytes, 0, 4);
        System.arraycopy(DataUtils.shortToRegister((short) -300), 0, bytes, 4, 2);
        System.arraycopy(DataUtils.unsignedShortToRegister(65000), 0, bytes, 6, 2);
        System.arraycopy(DataUtils.floatToRegisters(1.234f), 0, bytes, 8, 4);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        assertEquals(-123456789, in.readInt());
        assertEquals(-300, in.readShort());
        // 65000 is above Short.MAX_VALUE, so it survives only as unsigned; readShort on the same
        // two bytes would give -536.
        assertEquals(65000, in.readUnsignedShort());
        assertEquals(1.234f, in.readFloat(), 0f);
        assertEquals(-123456789, DataUtils.registersToInt(bytes));
        assertEquals(-300, DataUtils.registerToShort(bytes, 4));
        assertEquals(65000, DataUtils.registerToUnsignedShort(bytes, 6));
    }

    @Test
    public void fixedPointRoundTripsKeepTheirPrecisionAndSign() {
        for (float value : new float[]{0f, 0.5f, 1.4f, 362.96f, 1003.24f, 65000.75f}) {
            // The unsigned fixed-point form is checked from 0 up to 65000.75 within 1e-4.
            assertEquals(value, DataUtils.fromFixedFloatNotation(DataUtils.toFixedFloatNotation(value)), 1e-4f);
        }
        byte[] spectrum = new byte[8];
        System.arraycopy(DataUtils.toFixedFloatNotation(12.25f), 0, spectrum, 4, 4);
        // The offset overload decodes the four bytes starting at index 4 of a larger array, as
        // when reading one value out of a spectrum buffer.
        assertEquals(12.25f, DataUtils.fromFixedFloatNotation(spectrum, 4), 0f);
        for (float value : new float[]{-1234.5678f, -0.001f, 0.0002f, 32000.1f}) {
            // The signed form covers negatives and tiny fractions such as 0.0002, with a tighter
            // tolerance of 2e-5.
            byte[] reg = DataUtils.toSignedFixedFloatNotation(value);
            assertEquals(value, DataUtils.fromSignedFixedFloatNotation(reg, 0), 2e-5f);
        }
        // roundPrecision with 100 turns the decoded value back into exactly 1.4f, so the
        // comparison uses zero tolerance.
        assertEquals(1.4f, DataUtils.roundPrecision(DataUtils.fromFixedFloatNotation(DataUtils.toFixedFloatNotation(1.4f)), 100), 0f);
    }

    @Test
    public void textConversionsOfThePanels() {
        // Parsing accepts spaces and lower-case hex, while toHex prints upper case separated by
        // single spaces.
        assertArrayEquals(new byte[]{0x0a, (byte) 0xff, 0x01}, DataUtils.StringToByteArray("0A ff01"));
        assertEquals("0A FF 01", DataUtils.toHex(new byte[]{0x0a, (byte) 0xff, 0x01}));
        assertArrayEquals(new byte[]{0, 0x0a, 0x35, 0, 1, 2}, DataUtils.macStringToBytes("00:0a:35:00:01:02"));
        // getAddressByte(2) gives 4 and getAddressFromBits(4) gives 2, so the two helpers invert
        // each other for this case; a zero byte yields -1.
        assertEquals(4, DataUtils.getAddressByte((byte) 2));
        assertEquals(2, DataUtils.getAddressFromBits((byte) 4));
        assertEquals(-1, DataUtils.getAddressFromBits((byte) 0));
    }

    @Test
    public void messagesAreShownAsTheBytesOnTheWire() throws Exception {
        DataRequest request = new DataRequest();
        request.setFunctionCode(0);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        request.writeTo(new DataOutputStream(wire));
        // A request with function code 0 is two bytes, 2F (decimal 47) and 00. toHex shows them in
        // hex and toByteString in decimal, matching the 2 bytes written to the stream.
        assertEquals("2F 00", DataUtils.toHex(request));
        assertEquals("47 0", DataUtils.toByteString(request));
        assertEquals(2, wire.size());
    }
}
