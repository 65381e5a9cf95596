package procimg;

/**
 * 
 * Image class is hardwares blackbox of functionalities that has its hardware representative.
 * Currently this class holds following components:
 * spectrometer
 * flash
 * calibration flash
 * calibration image
 * ADC  - image of motherboards ADC engine
 * trigger - image of FPGAs different types of triggers
 */
public class ImageSnapshot {    
    
    private final int m_index;

    private SpectrometerImage m_spectrometer;
    private FlashImage m_flash;
    private CalibrationFlashImage m_calibFlash;
    private CalibDataImage m_calibImage;
    private ADCImage m_adcImage;
    private TriggerImage m_trigger;
    
    public ImageSnapshot(int index){
        m_index=index;
        initImages();
    }
    
    private void initImages(){
        m_spectrometer = new SpectrometerImage(m_index);
        m_flash = new FlashImage(m_index);
        m_calibFlash  = new CalibrationFlashImage(m_index);
        m_calibImage = new CalibDataImage(m_index);
        m_adcImage = new ADCImage(m_index);
        m_trigger = new TriggerImage(m_index);
    }

    public TriggerImage getTrigger() {
        return m_trigger;
    }    
    /**
     * 
     * @return reference to calibration flash image 
     */
    public CalibrationFlashImage getCalibFlash() {
        return m_calibFlash;
    }
    
    /**
     * 
     * @return reference to calibration data image
     */
    public CalibDataImage getCalibData(){
        return m_calibImage;
    }
    
    /**
     * 
     * @return reference to ADC image
     */
    public ADCImage getADC(){
        return m_adcImage;
    }
    
    /**
     * 
     * @return reference to spectrometer image
     */
    public SpectrometerImage getSpectrometerImage(){
        return m_spectrometer;
    }
    
    /**
     * 
     * @return reference to flash image
     */
    public FlashImage getFlashImage(){
        return m_flash;
    }
    
    public int getIndex(){
        return m_index;
    }
}
