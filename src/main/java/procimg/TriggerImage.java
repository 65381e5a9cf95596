/*
 * Holds the trigger, strobe and measurement-frequency settings for one device, identified by an
 * index given at construction. readData decodes a device reply chosen by function code and stores
 * the decoded values, then fires a property event. When a write reply carries a nonzero status, it
 * records an error message instead. writeData serializes the stored settings for the matching
 * write function codes, so the setters are called before it. Listener support is created on the
 * first addPropertyChangeListener call, and events fired before then are dropped.
 */
package procimg;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import net.SpectrometerConstants;

import org.apache.log4j.Category;

import utils.DataUtils;

public class TriggerImage implements ImageINF {
    
    private static final Category m_cat = Category.getInstance(TriggerImage.class);
    
    /**
     * Read from one signed byte in readData, so wire values above 127 come back negative.
     * writeData sends only its low 8 bits.
     */
    private int m_triggerType;
    private int m_extTriggerDelay;
    private boolean m_strobeEnable;
    private int m_pulseWidth;
    private int m_pulseDelay;
    private byte m_up_down;
    private byte m_beforeAfter;
    private int m_measFreq;
    
    public final static String TRIGGER_READ = "trigger_read";
    public final static String STROBE_READ = "strobe read";
    
    public final static String STROBE_RECEIVED_PROPERTY = "STROBE_DATA_RECEIVED";
    public final static String FREQUENCY_RECEIVED_PROPERTY = "FREQUENCY_DATA_RECEIVED";
    public final static String TRIGGER_RECEIVED_PROPERTY = "TRIGGER_DATA";
    public final static String DATA_ERROR = "data_error";
	
    /** Delegating Support */
    private PropertyChangeSupport m_changeSupport;
    private String m_errorMessage;
    private final int m_index;
    /**
     * Counts addPropertyChangeListener calls with a non-null listener. The same listener added
     * twice counts twice, and nothing in this class decrements it.
     */
    private int m_numListeners;
    
    public TriggerImage(int index) {
        m_index = index;
    }
    
    public int getIndex() {
    		return m_index;
    }
    
    public int getNumDataReadyListeners() {
    	return m_numListeners;
    }
    /**
     * Maps a received-data property name to the function code of the read command that produces
     * it. A null or unlisted name gives -1.
     */
    public int getFunctionNum(String property) {
        int ret = -1;

        if (null != property) {
            switch (property) {
                case STROBE_RECEIVED_PROPERTY:
                    ret = SpectrometerConstants.GET_SINGLE_STROBE;
                    break;
                case FREQUENCY_RECEIVED_PROPERTY:
                    ret = SpectrometerConstants.GET_MEAS_FREQUENCY;
                    break;
                case TRIGGER_RECEIVED_PROPERTY:
                    ret = SpectrometerConstants.READ_EXTERNAL_TRIG;
                    break;
                default:
                    break;
            }
        }
        return ret;
    }
    
    public String getErrorMessage() {
        return m_errorMessage;
    }

    /**
     * Sets the measurement frequency
     * @param freq measurement frequency
     */
    public void setFrequency(int freq) {
        m_measFreq = freq;
    }
    
    public int getMeasFreq() {
        return m_measFreq;
    }

    public int getTriggerType() {
        return m_triggerType;
    }

    public void setTriggerType(int triggerType) {
        this.m_triggerType = triggerType;
    }

    public int get_extTriggerDelay() {
        return m_extTriggerDelay;
    }

    public void set_extTriggerDelay(int extTriggerDelay) {
        this.m_extTriggerDelay = extTriggerDelay;
    }

    public boolean isStrobeEnable() {
        return m_strobeEnable;
    }

    public void set_strobeEnable(boolean strobeEnable) {
        this.m_strobeEnable = strobeEnable;
    }

    public int get_pulseWidth() {
        return m_pulseWidth;
    }

    public void set_pulseWidth(int pulseWidth) {
        this.m_pulseWidth = pulseWidth;
    }

    public int get_pulseDelay() {
        return m_pulseDelay;
    }

    public void set_pulseDelay(int pulseDelay) {
        this.m_pulseDelay = pulseDelay;
    }

    public byte get_up_down() {
        return m_up_down;
    }

    public void set_up_down(byte up_down) {
        this.m_up_down = up_down;
    }

    public byte get_beforeAfter() {
        return m_beforeAfter;
    }

    public void set_beforeAfter(byte beforeAfter) {
        this.m_beforeAfter = beforeAfter;
    }
    
    @Override
    public void readData(DataInput din, int length, int funcCode) throws IOException {
        // Each case consumes exactly the bytes of its reply from din. An unlisted function code
        // reads nothing and fires no event.
        switch (funcCode) {
          case 0x1B:
            // Reply to the trigger write is one status byte, where 0 means success. Any other
            // value stores the message and fires DATA_ERROR.
            byte b = din.readByte();
            if(b != 0) {
                m_errorMessage = "Problem writing trigger";
                firePropertyChange(DATA_ERROR, false, true);
            }
            break;
          
          case 0x1C:
            // The trigger reply is one type byte followed by a big-endian unsigned 16-bit delay.
            // For example, bytes 01 00 0A give type 1 and delay 10.
            m_triggerType = din.readByte();
            m_extTriggerDelay = din.readUnsignedShort();
            firePropertyChange(TRIGGER_RECEIVED_PROPERTY, false, true);
            break;
            
          case 0x3c:
          case 0x3e:
            b = din.readByte();
            if(b != 0) {
                // 0x3e is the frequency write and 0x3c the strobe write, matching the cases in
                // writeData.
                m_errorMessage = ((funcCode == 0x3e) ? "Problem writing measurement frequency" : "Problem writing Single strobe");
                firePropertyChange(DATA_ERROR, false, true);
            }
            break;
            
          case 0x3d:
            // The strobe reply is 7 bytes in the same field order that writeData sends for 0x3c:
            // enable flag, pulse width, pulse delay, then two single bytes.
            m_strobeEnable = din.readBoolean();
            m_pulseWidth = din.readUnsignedShort();
            m_pulseDelay = din.readUnsignedShort();
            m_up_down = din.readByte();
            m_beforeAfter = din.readByte();
            firePropertyChange(STROBE_RECEIVED_PROPERTY, false, true);
            break;
            
          case 0x3f:
            // The frequency reply is one unsigned 16-bit value, from 0 to 65535.
            m_measFreq = din.readUnsignedShort();
            firePropertyChange(FREQUENCY_RECEIVED_PROPERTY, false, true);
            break;
        }
    }

    @Override
    public void writeData(DataOutput dout, int funcCode) throws IOException {
        byte[] data;
        
        switch (funcCode) {
          case 0x1B: //trigger type
            // writeByte keeps only the low 8 bits of the int trigger type.
            dout.writeByte(m_triggerType);
            dout.write(DataUtils.unsignedShortToRegister(m_extTriggerDelay));
            break;
            
          case 0x3c: //strobe mode
            dout.writeBoolean(m_strobeEnable);
            data = DataUtils.unsignedShortToRegister(m_pulseWidth);
            dout.write(data);
            data = DataUtils.unsignedShortToRegister(m_pulseDelay);
            dout.write(data);
            dout.writeByte(m_up_down);
            dout.writeByte(m_beforeAfter);
            break;
            
          case 0x3e: //frequency
            data = DataUtils.unsignedShortToRegister(m_measFreq);
            dout.write(data);
            break;

          default:
            // Read-only codes such as 0x1C, 0x3d and 0x3f have nothing to send and end up here.
            m_cat.warn("Function code " + funcCode + " is not processed");
            break;
        }
    }
    
    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        // A null listener is ignored and not counted.
        if(listener == null) {
            return;
        }

        if(m_changeSupport == null) {
            m_changeSupport = new PropertyChangeSupport(this);
        }
        
        // The listener is registered per property name, so it hears only these four properties
        // from this object.
        m_changeSupport.addPropertyChangeListener(DATA_ERROR, listener);
        m_changeSupport.addPropertyChangeListener(STROBE_RECEIVED_PROPERTY, listener);
        m_changeSupport.addPropertyChangeListener(FREQUENCY_RECEIVED_PROPERTY, listener);
        m_changeSupport.addPropertyChangeListener(TRIGGER_RECEIVED_PROPERTY, listener);
        m_numListeners++;
    }
    
    @Override
    public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
        // With no listener added yet, the event is discarded. Old false and new true always
        // differ, so every call is delivered.
        if (m_changeSupport != null) {
            m_changeSupport.firePropertyChange(propertyName, oldValue, newValue);
        }
    }
}
