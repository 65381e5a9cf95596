/*
 * Holds the motherboard ADC range, gain and offset as exchanged with the hardware. setWriteData
 * stores the raw bytes for one setting and records which kind was set last, and writeData then
 * sends only that kind, whatever funcCode it is given. readData handles replies: set codes return
 * a status byte, and a non-zero one records an error message and notifies listeners. Get codes
 * decode a value into the fields that the getters return.
 */
package procimg;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import net.SpectrometerConstants;

import utils.DataUtils;

/**
 * 
 * This class works as image of ADC type of function on hardware side.
 * It is responsible for handling motherboards ADC settings such as gain or offset
 * 
 */
public class ADCImage implements ImageINF {

    private byte m_adcRange;
    private byte[] m_offset;
    private byte[] m_gain;
    private int m_offsetValue;
    private float m_gainValue;
    /**
     * Written by setWriteData and read by writeData, so each write sends only the most recently
     * set parameter.
     */
    private int m_lastTypeSet;
    private String m_errorMessage = null;
    
    protected PropertyChangeSupport m_changeSupport;
    int m_index;
    
    public ADCImage(int index){
        m_index=index;
    }
    
    /**
     * @return the m_index
     */
    public int getIndex() {
        return m_index;
    }    
    
    /**
     * Takes 1 byte for range, the first 4 for gain and the first 2 for offset, copied so that
     * later changes to the caller's array do not alter pending bytes. Shorter input throws an
     * index exception. Unknown types change nothing, not even m_lastTypeSet.
     */
    public void setWriteData(byte[] data, int type){
        switch(type){
            case SpectrometerConstants.SET_ADC_RANGE:
                m_adcRange = data[0];
                m_lastTypeSet=SpectrometerConstants.SET_ADC_RANGE;
                break;
            case SpectrometerConstants.SET_GAIN:
                m_gain = new byte[4];
                System.arraycopy(data, 0, m_gain, 0, 4);
                m_lastTypeSet=SpectrometerConstants.SET_GAIN;
                break;
            case SpectrometerConstants.SET_OFFSET:
                m_offset = new byte[2];
                System.arraycopy(data, 0, m_offset, 0, 2);
                m_lastTypeSet=SpectrometerConstants.SET_OFFSET;
                break;
        }
    }
    
    public void readData(DataInput din, int length, int funcCode) throws IOException {
        switch (funcCode) {
            case SpectrometerConstants.SET_ADC_RANGE:
            case SpectrometerConstants.SET_GAIN:
            case SpectrometerConstants.SET_OFFSET:
                // A failure status sets the message, but a later success never clears it.
                if (din.readByte() != 0) {
                    m_errorMessage = "Problem reading ADC parameters";
                    this.firePropertyChange("error_message", false, true);
                }
                break;
            case SpectrometerConstants.GET_ADC_RANGE:
                m_adcRange = din.readByte();
                break;
            case SpectrometerConstants.GET_GAIN:
                byte[] value = new byte[4];
                din.readFully(value, 0, 4);
                // The decoded gain only updates m_gainValue; the raw m_gain bytes kept for writing
                // stay as last set.
                m_gainValue = DataUtils.fromFixedFloatNotation(value);
                break;
            case SpectrometerConstants.GET_OFFSET:
                // Read as unsigned 16-bit, so the offset is always in 0..65535.
                m_offsetValue = din.readUnsignedShort();
                break;
        }        
    }
    
    public String getErrorMessage(){
        return m_errorMessage;
    }
    
    public void writeData(DataOutput dout, int funcCode) throws IOException {
        switch(m_lastTypeSet){
            case SpectrometerConstants.SET_ADC_RANGE:
                dout.writeByte(m_adcRange);
                break;
            case SpectrometerConstants.SET_GAIN:
                dout.write(m_gain);
                break;
            case SpectrometerConstants.SET_OFFSET:
                dout.write(m_offset);
                break;
        }
    }

    public byte getADCRange(){
        return m_adcRange;
    }
    
    public float getGain() {
        return m_gainValue;
    }

    public int getOffset() {
        return m_offsetValue;
    }
    
    /**
     * The support object is created on first registration, so events fired before any listener
     * exists are dropped.
     */
    public synchronized void addPropertyChangeListener(PropertyChangeListener newListener) {
        if (newListener == null) {
            return;
        }
        if (this.m_changeSupport == null) {
            this.m_changeSupport = new PropertyChangeSupport(this);
        }
        this.m_changeSupport.addPropertyChangeListener("error_message",
                newListener);
    }
    
    public void firePropertyChange(String propertyName, boolean oldValue,
            boolean newValue) {
        if (this.m_changeSupport == null) {
            return;
        }
        // Any other property name is ignored.
        if (propertyName.equals("error_message")) {
            this.m_changeSupport.firePropertyChange("error_message",
                    oldValue, newValue);
        }
    }
}
