package net;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.log4j.Category;

import procimg.ImageSnapshot;

import utils.DataUtils;

/**
 * Base for framed messages: a start byte, a function code byte, then a data part that each
 * subclass writes and reads itself.
 */
public abstract class DataMessageImpl implements DataMessage {

    private final Category m_cat = Category.getInstance(DataMessageImpl.class);
    /** Length of the data part */
    protected int m_dataLength;
    /** Function code */
    protected int m_functionCode;
    /** Read image for transmisssion */
    protected ImageSnapshot m_image;

    @Override
    public void setImage(ImageSnapshot image) {
        m_image = image;
    }

    @Override
    public int getDataLength() {
        return m_dataLength;
    }

    @Override
    public int getFunctionCode() {
        return m_functionCode;
    }

    /**
     * Set the function code.
     *
     * @param code int value of the function code
     */
    public void setFunctionCode(int code) {
        m_functionCode = code;
    }

    @Override
    public String getHexMessage() {
        String ret = DataUtils.toHex(this);
        return "(Hex message) " + ret + "\n";
    }

    @Override
    public int getOutputLength() {
        // Three bytes are counted beyond the data part, so a data length of 4 gives an output
        // length of 7.
        return m_dataLength + 0x03;
    }

    /**
     * Write the data part - method made abstract as each subclass needs special handling.
     *
     * @param dout DataOutput
     * @throws IOException
     */
    public abstract void writeData(DataOutput dout) throws IOException;

    @Override
    public void writeTo(DataOutput dout) throws IOException {
        dout.writeByte(SpectrometerConstants.MESSAGE_START);//write start
        dout.writeByte((byte) m_functionCode);//write function code
        writeData(dout);
    }

    /**
     * Read the data part - method made abstract as each subclass needs special handling.
     *
     * @param din DataInput
     * @throws IOException
     */
    public abstract void readData(DataInput din) throws IOException;

    public abstract int calculateLength(int code);

    @Override
    public void readFrom(DataInput din) throws IOException {
        // The start byte must already have been consumed by the caller, since reading begins at
        // the function code (0 to 255).
        m_functionCode = din.readUnsignedByte();
        m_cat.debug("Function code=" + m_functionCode);
        int temp = calculateLength(m_functionCode);
        m_cat.debug("Calculated length=" + temp);
        // A length of -1 means a two-byte unsigned length follows the function code, giving 0 to
        // 65535.
        if (temp == -1) {//variable length, need to read this field
            temp = din.readUnsignedShort();
            m_cat.debug("Read short length:" + temp);
        }
        // Set before readData because subclasses size their reads from m_dataLength.
        m_dataLength = temp;
        readData(din);
    }

    @Override
    public String toByteString() {
        String ret = DataUtils.toByteString(this);
        return "(Byte message) " + ret + "\n";
    }
}
