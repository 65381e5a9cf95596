/*
 * Holds calibration coefficients sent to and read back from the hardware flash. setData packs a
 * two-dimensional array into signed fixed-point bytes, row after row, and writeData frames them
 * with a 2-byte length header, adding a sequence byte for temperature calibration. readData stores
 * the function code in m_func and passes the reply bytes to processReadData. That method decodes
 * 4-byte values into rows of 4 coefficients for temperature calibration or 3 for calibration data,
 * then fires READ_CALIBRATION. m_func is shared state: writeData and readData both overwrite it,
 * and the decoding step branches on it.
 */
package procimg;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import net.SpectrometerConstants;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Category;

import utils.DataUtils;

/**
 * This class works as image of hardwares calibration flash. 
 * 
 */
public class CalibDataImage implements ImageINF {

    private static final Category m_cat = Category.getInstance(
            CalibDataImage.class);
    protected PropertyChangeSupport m_changeSupport;
    public static final String READ_CALIBRATION = "FLASH_DATA_CALIB_READ";
    private int m_numListeners;
    private byte[] m_rawData;
    private float[][] m_readData;
    private int[] m_temperatures;
    /**
     * Sent after the length header in a temperature write, and as the whole payload of a
     * temperature read request.
     */
    private byte m_seq;
    private int m_func;
    private int m_index;

    public CalibDataImage(int index) {
        m_index = index;
    }

    /**
     * @return the m_index
     */
    public int getIndex() {
        return m_index;
    }

    public int getNumDataReadyListeners() {
        return m_numListeners;
    }

    /**
     * This method stores temperature related calibration data to flash.
     * Format:
     * 0 -> pixel_1 coeff_1
     * 1 -> pixel_1 coeff_2
     * 2 -> pixel_1 coeff_3
     * 3 -> pixel_1 coeff_4
     * 4 -> pixel_2 coeff_1
     * 5 -> pixel_2 coeff_2
     * 6 -> pixel_2 coeff_3
     * 7 -> pixel_2 coeff_4
     * 8 -> pixel_3 coeff_1
     * 9 -> pixel_3 coeff_2
     * 10 -> pixel_3 coeff_3
     * 11 -> pixel_3 coeff_4
     * ............................
     * @param data -two dimensional array of data to be stored
     */
    public boolean setData(double[][] data) {
        boolean ret = false;
        // Reset first, so an empty or null input leaves no bytes from an earlier call.
        m_rawData = null;
        try {
            if (data != null && data.length > 0) {
                int numPix = data.length;
                // The width comes from row 0, and values are appended row-major, so data[1][0]
                // directly follows the last coefficient of data[0].
                int num_coeff = data[0].length;
                for (int i = 0; i < numPix; i++) {
                    for (int j = 0; j < num_coeff; j++) {
                        byte[] reg = DataUtils.toSignedFixedFloatNotation((float)data[i][j]);
                        // ArrayUtils.addAll treats a null first array as empty and returns a new
                        // array on each call.
                        m_rawData = ArrayUtils.addAll(m_rawData, reg);
                    }
                }
                ret = true;
            }
        } catch (Exception ex) {
            ret = false;
            m_cat.error("Problem during setting data", ex);
        }
        return ret;
    }

    /**
     * 
     * This method sets list of temperatures FPGA is listening to 
     */

    public void setTemperatureList(int[] temperature) {
        // Copied, so later changes to the caller's array do not affect the stored list.
        m_temperatures = new int[temperature.length];
        System.arraycopy(temperature, 0, m_temperatures, 0, temperature.length);
    }

    public void setSequenceNumber(byte seq) {
        m_seq = seq;
    }

    /**
     * 
     * @return -read calibration data
     */
    public float[][] getData() {
        return m_readData;
    }

    private void processReadData(byte[] data) {
        try {
            int numCoeff = 0;
            int length = data.length;
            int start = 0;
            if (m_func == SpectrometerConstants.READ_TEMPERATURE_CALIBRATION) {
                numCoeff = 4;
                start = 1; //first byte is sequence number which is ignored
                length--;   //sequence number is one byte                
            } else if (m_func == SpectrometerConstants.READ_CALIBRATION_DATA) {
                numCoeff = 3;
            }
            // Any trailing bytes past a multiple of 4 are not decoded. Example: a 33-byte
            // temperature reply gives length 32, start 1, and the loop reads at 1, 5, …, 29, which
            // yields 8 values, or 2 pixels of 4 coefficients.
            int num = length / 4;
            float[] readF = new float[num];
            int count = 0;
            for (int k = start; k < length; k = k + 4) {
                readF[count] = DataUtils.fromSignedFixedFloatNotation(data, k);
                count++;
            }
            // For other function codes m_readData keeps its previous contents, but the event below
            // still fires.
            if (numCoeff > 0) {
                // Leftover values that do not fill a full row are dropped, for example 10 values
                // with 3 coefficients give 3 pixels.
                int pix = num / numCoeff;
                m_readData = new float[pix][];
                for (int i = 0; i < pix; i++) {
                    m_readData[i] = new float[numCoeff];
                    for (int j = 0; j < numCoeff; j++) {
                        m_readData[i][j] = readF[i * numCoeff + j];
                    }
                }
            }
            firePropertyChange(READ_CALIBRATION, false, true);
        } catch (Exception ex) {
            m_cat.error("Problem processing read data", ex);
        }
    }

    public void readData(DataInput din, int length, int funcCode) throws
            IOException {
        byte[] data = new byte[length];
        // Blocks until exactly length bytes arrive, or throws on end of stream.
        din.readFully(data);
        m_func = funcCode;
        processReadData(data);

    }

    public void writeData(DataOutput dout, int funcCode) throws IOException {
        m_func = funcCode;
        byte[] data = null;
        if (m_rawData != null) {
            int length = m_rawData.length;
            switch (m_func) {
                case SpectrometerConstants.WRITE_CALIBRATION_DATA:
                case SpectrometerConstants.WRITE_FPN_CALIBRATION:
                    // Example: 32 raw bytes give a header of 32 and a 34-byte message.
                    byte[] mes_length = DataUtils.unsignedShortToRegister(
                            length);
                    data = new byte[length + 2];
                    System.arraycopy(mes_length, 0, data, 0, 2);
                    System.arraycopy(m_rawData, 0, data, 2, length);
                    break;
                case SpectrometerConstants.WRITE_TEMPERATURE_CALIBRATION:
                    //0, data length, sequence number, data
                    mes_length = DataUtils.unsignedShortToRegister(length + 1);
                    data = new byte[length + 3];
                    System.arraycopy(mes_length, 0, data, 0, 2);
                    data[2] = m_seq;
                    System.arraycopy(m_rawData, 0, data, 3, length);
                    m_cat.info("Sequence: " + m_seq);
                    m_cat.info("Data Length: " + data.length);
                    break;
                default:
                    break;
            }
        }
        // A temperature read request replaces any frame built above with just the sequence byte.
        if (m_func == SpectrometerConstants.READ_TEMPERATURE_CALIBRATION) {
            data = new byte[1];
            data[0] = m_seq;
        }
        dout.write(data);
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener newListener) {
        if (newListener == null) {
            return;
        }
        if (this.m_changeSupport == null) {
            this.m_changeSupport = new PropertyChangeSupport(this);
        }
        this.m_changeSupport.addPropertyChangeListener(READ_CALIBRATION,
                newListener);
        // Counts registrations, and each fire decrements it, so it tracks listeners still awaiting
        // data.
        m_numListeners++;
    }

    @Override
    public void firePropertyChange(String propertyName, boolean oldValue,
            boolean newValue) {
        if (this.m_changeSupport == null) {
            return;
        }
        this.m_changeSupport.firePropertyChange(propertyName, oldValue,
                newValue);
        // Decrements once per fire, whatever the property name and however many listeners were
        // notified.
        m_numListeners--;
    }
}
