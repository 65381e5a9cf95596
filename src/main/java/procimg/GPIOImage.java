/*
 * Holds a GPIO channel mask, a write flag and a direction byte, and moves them through binary
 * streams. The mask set here is sent by writeData, while readData overwrites it with the value
 * read back.
 */
package procimg;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 *
 *  This class is responsible for managing GPIO-s functionalities
 *
 */
public class GPIOImage {

    public static final byte DIRECTION_IN = 1;
    public static final byte DIRECTION_OUT = 0;
    private byte m_channel_mask;
    private boolean m_write;
    private byte m_inOut;

    public byte getMask() {
        return m_channel_mask;
    }

    public void setWriteData(byte[] value) {
        // Input that is not exactly two bytes is ignored and keeps the earlier state; e.g. {0x03,
        // 5} sets mask 3 and the write flag true.
        if (value != null && value.length == 2) {
            m_channel_mask = value[0];
            m_write = (value[1] != 0);
        }
    }

    public void setReadChannelMask(byte mask) {
        m_channel_mask = mask;
    }

    public void writeData(DataOutput dout) throws IOException {
        dout.writeByte(m_channel_mask);
        dout.writeBoolean(m_write);
    }

    public void readData(DataInput din, int length) throws IOException {
        m_channel_mask = din.readByte();
        m_inOut = din.readByte();
    }

    public byte getDirection() {
        return m_inOut;
    }
}
