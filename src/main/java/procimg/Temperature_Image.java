package procimg;

import java.io.DataInput;
import java.io.IOException;

import org.apache.log4j.Category;

import utils.DataUtils;

public class Temperature_Image {
    private static final Category m_cat = Category.getInstance(Temperature_Image.class);
    private float det_temp;
    private float body_temp;
    private float fpga_temp;
    
    private byte   m_TECstatus = -1;
    private byte m_enableTEC;
    private byte m_TECTargetTemp;

    /** Creates a new instance of Temperature_Image */
    public Temperature_Image() {
        det_temp = -1;
        body_temp = -1;
        m_enableTEC = 1; //default enabled
        m_TECTargetTemp = -5; //default temperature of -5C
    }

    /**
     * Reads the detector, body and FPGA temperatures, each in hundredths of a degree
     */
    public void readTemperatureData(DataInput din) throws IOException {
        byte [] dTemp = new byte[2];
        
        dTemp[0] = din.readByte();
        dTemp[1] = din.readByte();
        det_temp =  DataUtils.registerToShort(dTemp)/100.0f;
        
        dTemp[0] = din.readByte();
        dTemp[1] = din.readByte();
        body_temp =  DataUtils.registerToShort(dTemp)/100.0f;
        
        dTemp[0] = din.readByte();
        dTemp[1] = din.readByte();
        fpga_temp = DataUtils.registerToShort(dTemp)/100.0f;
    }
    
    /**
     * Set by status read commands
     * 
     * @param din
     * @throws IOException 
     */
    public void readTECStatus(DataInput din) throws IOException {
        m_TECstatus  = din.readByte();
    }
    
    /**
     * Get TEC status read from the device
     * @return TEC status byte
     */
    public byte getTECStatus() {
        return m_TECstatus;
    }
    
    /**
     * Set the Enable TEC for setting flag in command
     * @param enable
     */
    public void setEnableTEC(byte enable) {
        m_enableTEC = enable;
    }
    
    /**
     * Get the Enable TEC for setting flag 
     * @return enable TEC flag
     */
    public byte getEnableTEC() {
        return m_enableTEC;
    }

    public float getDetectorTemperature() {
        return det_temp;
    }

    public float getBodyTemperature() {
        return body_temp;
    }

    public float getFPGATemperature() {
        return fpga_temp;
    }
    
    /**
     * Set the target temperature for setting flag in command
     * @param temp
     */
    public void setTECTargetTemperature(byte temp) {
        m_TECTargetTemp = temp;
    }
    
    /**
     * Get the target temperature for setting flag 
     * @return TEC target temperature
     */
    public byte getTECTargetTemperature() {
        return m_TECTargetTemp;
    }
    
}
