/*
 * Builds an outgoing DAC message from a channel and a two-byte value: a leading byte 10, the
 * channel, the fixed CONTROL_BYTES, then the value, eleven bytes in all.
 */
package procimg;

import java.io.DataOutput;
import java.io.IOException;

import org.apache.log4j.Category;

/**
 *
 *  This class is responsible for managing state of DAC
 */
public class SPI_DAC_Image {

    private static final Category m_cat = Category.getInstance(
            SPI_DAC_Image.class);
    private static final byte[] CONTROL_BYTES = {0x55, 0x30, 0x5, 0x57, 0x0, 0x0, 0x01};
    private byte[] DAC_write_data;
    private byte channel;

    public void writeData(DataOutput dout) throws IOException {
        if (DAC_write_data != null && DAC_write_data.length > 0) {
            m_cat.debug("SpectrometerClient:Writing to DAC");
            dout.writeByte(10);
            dout.write(channel);
            dout.write(CONTROL_BYTES);
            dout.write(DAC_write_data);
        }
    }

    public void setWriteData(byte[] data) {
        // Expects at least three bytes, channel first; e.g. {2, 0x12, 0x34} stores channel 2 and
        // data {0x12, 0x34}.
        channel = data[0];
        DAC_write_data = new byte[2];
        DAC_write_data[0] = data[1];
        DAC_write_data[1] = data[2];
    }
}
