/*
 * Tracks a PWM output's frequency, duty and enable state, and separately holds a copy of raw bytes
 * to send. Reads decode those fields, while writes send only whatever setWriteData last stored.
 */
package procimg;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.log4j.Category;

/**
 *
 *
 * This class is responsible for managing PWM
 */
public class PWM_Image {

    private static final Category m_cat = Category.getInstance(
            PWM_Image.class);
    private short m_freq;
    private byte m_duty;
    public static final short DEFAULT_FREQUENCY = 1000;
    private boolean m_isEnabled;
    private byte[] m_pwmData;

    /**
     * Consumes four bytes in order: a big-endian two-byte frequency, one duty byte and one boolean
     * byte that is true when nonzero.
     */
    public void readData(DataInput din) throws IOException {
        m_freq = din.readShort();
        m_duty = din.readByte();
        m_isEnabled = din.readBoolean();
    }

    public void writeData(DataOutput dout) throws IOException {
        // Nothing is written until setWriteData has received a non-empty array.
        if (m_pwmData != null) {
            m_cat.debug("SpectrometerCleint: writing to PWM");
            dout.write(m_pwmData);
        }
    }

    public boolean getEnabled() {
        return m_isEnabled;
    }

    public void setEnabled(boolean enable) {
        m_isEnabled = enable;
    }

    public void setWriteData(byte[] data) {
        if (data != null && data.length > 0) {
            m_pwmData = new byte[data.length];
            System.arraycopy(data, 0, m_pwmData, 0, data.length);
        }
    }

    public short getFreq() {
        return m_freq;
    }

    public byte getDuty() {
        return m_duty;
    }
}
