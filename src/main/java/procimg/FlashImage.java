/*
 * Holds one spectrometer's flash configuration record: sensor and wavelength calibration,
 * nonlinearity, serial and assembly text, MAC, and a per-lamp and per-GPIO settings block. The
 * constructor fills every field with defaults; readData overwrites them from a DataInput in a
 * fixed field order, and prepareMessageBytes writes them back in the same order, framed with a
 * length prefix that depends on master mode. The lamp and GPIO block is read only when the version
 * byte in the stream equals FLASH_VERSION, but it is always written. Listeners added through
 * addPropertyChangeListener get FLASH_READY_PROPERTY after each successful readData and
 * FIRMWARE_READY_PROPERTY after each setFirmwareVersion.
 */
package procimg;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;

import net.SpectrometerConstants;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import tfcomp.utils.Handler;

import utils.DataUtils;

/**
 * The <code>FlashImage</code> class keeps the flash data register structure
 * SensorType			c[15]	byte[15]	char[]
 * NumPixels			s	short
 * FirstPixel			s	short
 * LastPixel			s	short
 * WlCoeff	[4]			f[4] quad float
 * NLEnable				b	bool
 * NLCoeff	[8] 			f[8] nonlinearity data
 * NLLow				i	int (4 bytes)
 * NLHight  			i	int
 * Gain	 				f	float signed fixed 16.16
 * ADC	 				S	ushort
 * Range				c   char
 * TempTarget			f	float
 * SerNumber			c[10] str96 / char[]
 * DefPixels  			s[10]	short
 * MAC address			[6]	B
 * MinCaliWl			f	float 16.16
 * MaxCaliWl			f	float  16.16
 * MinTargetWL			f	float  16.16
 * MaxTargetWL			f	float 16.16
 * SlitWidth			c
 * FilterType			c[4] str32
 * SatCorrection		short
 * BenchRev				c[10] str96 / char[]
 * AssemblyDate			c[10] str96 / char[]
 * 
 * flash data - read only when the version byte matches
 * MinIntTime			Min integration time	int(4 bytes)
 * MaxIntTime			Max integration time	int(4 bytes)
 * PWM_CHAN0			Freq,Hz  ushort
 * PWM_CHAN1			Freq, Hz ushort
 * Duty_CHAN0			Duty Cycle, % of Freq  ushort
 * Duty_CHAN1			Duty Cycle, % of Freq  ushort
 * LAMP_CHANNEL0		Channel 0 or 1 byte
 * LAMP_CHANNEL1		Channel 0 or 1 byte
 * STANDARD_DUTY_CYCLE_CHAN_0 boolean	Use Standard Duty Cycle Byte
 * STANDARD_DUTY_CYCLE_CHAN_1 boolean	Use Standard Duty Cycle Byte
 * LAMP_WARMUP_TIME_A		Warm-up time, msec		ushort
 * LAMP_WARMUP_TIME_B		Warm-up time, msec		ushort
 * LAMP_NAME0			Textual lamp description		byte[12]
 * LAMP_NAME1			Textual lamp description		byte[12]
 * LAMP_CONTROL_TYPE0	0 – channel, 1-GPIO			byte
 * LAMP_CONTROL_TYPE1	0 – channel, 1-GPIO			byte
 * MIN_LAMP_INTENSITY_0		minimum lamp intensity	ushort
 * MIN_LAMP_INTENSITY_1		minimum lamp intensity	ushort
 * MAX_LAMP_INTENSITY_0		maximum lamp intensity	ushort
 * MAX_LAMP_INTENSITY_1		maximum lamp intensity	ushort
 * LAMP_ENABLE_0	0 – disable, 1 – enable		boolean
 * LAMP_ENABLE_1	0 – disable, 1 – enable		boolean
 * Lamp_On_Startup_0	0 – disable, 1 – enable 	boolean
 * Lamp_On_Startup_1	0 – disable, 1 – enable 	boolean
 * DarkThermCalibration[4] array of 4 char elements
 * DarkThermOffset - Offset of dark thermistor, degrees
 * GPIO_NAME0	String pins not controlled by microcontroller	byte[12]
 * GPIO_NAME1	String pins not controlled by microcontroller	byte[12]
 * GPIO_CHANNEL0 - represents the byte that is sent through the GPIO
 * GPIO_CHANNEL1 - represents the byte that is sent through the GPIO
 * GPIO_ENABLED0 Enable the GPIO_NAME string
 * GPIO_ENABLED1 Enable the GPIO_NAME string
 * GPIO_ON_STARTUP0 GPIO channel0 enable on startup
 * GPIO_ON_STARTUP1 GPIO channel1 enable on startup
 */
public class FlashImage {
    /**
     * Log4j category used by writeData to log a serialization or write failure before rethrowing
     * it.
     */
    private static final Category m_cat = Category.getInstance(FlashImage.class);  

    /**
     * Fired from false to true by readData once a whole image has been parsed.
     */
    public static final String FLASH_READY_PROPERTY ="flash_ready_property";
    /**
     * Fired from false to true by setFirmwareVersion; each listener is registered under both this
     * name and FLASH_READY_PROPERTY.
     */
    public static final String FIRMWARE_READY_PROPERTY ="Firmware_ready";
    
    /**
     * Created lazily by the first addPropertyChangeListener call; while it is null,
     * firePropertyChange does nothing.
     */
    protected PropertyChangeSupport m_changeSupport;

    /**
     * Byte count sent in the read request; it is a fixed constant, separate from the length
     * prepareMessageBytes computes from the actual content.
     */
    public final static short FLASH_DATA_LENGTH = 266;
    /**
     * Fill byte used to pad fixed-width text fields on write; readData strips '*' characters from
     * the text it reads back.
     */
    private static final byte STAR=SpectrometerConstants.STAR;
    
    // this is the flash_data structures
    private String m_sensorType; //15 char[]
    private short m_numPixels;
    private short m_firstPixel; 
    private short m_lastPixel;
    /**
     * Wavelength coefficients; serialization reads indexes 0 to 3, so the array must hold at least
     * four entries.
     */
    private float[] m_wlCoeff; //4
    private boolean m_nlEnable;
    /**
     * Nonlinearity coefficients; serialization reads indexes 0 to 7, so at least eight entries are
     * needed.
     */
    private float[] m_nlCoeff; //8
    private int m_nlLow;
    private int m_nlHigh;
    /**
     * Kept as a float but carried on the wire as four fixed-point bytes through DataUtils, unlike
     * m_tempTarget, which goes out as a float register.
     */
    private float m_gain;
    /**
     * An int, so it can hold the full 0 to 65535 range that readUnsignedShort returns.
     */
    private int m_adcOffset;
    private byte m_range;
    /**
     * Defective pixel list of DEFECT_PIXELS_LENGTH entries; -1 marks an unused slot, both in the
     * defaults and in the padding added by updateShort.
     */
    private short[] m_defPixels;//10
    private float m_tempTarget;
    private String m_serNumber;//10
    /**
     * Four bytes; getCalibrationTemperatures uses the first three as start, end and count.
     */
    private byte[] m_darkCalib;//4 char
    private byte m_darkOffset;
    private String m_firmVersion;

    /**
     * First byte of the read request and, in non-master mode, the third byte of every outgoing
     * frame.
     */
    private byte START_POSITION = 0;

    // state
    private boolean m_master;
    /**
     * Set true only at the end of initDefaults and never cleared, so it is false only while the
     * constructor has not yet run initDefaults.
     */
    private boolean m_initialized;

    private float m_minCalibWL;
    private float m_maxCalibWL;
    private float m_minTargetWL;
    private float m_maxTargetWL;
    private byte m_slitWidth;// char
    private String m_filterType;//4
    private short m_satCorrection;
    private String m_benchRev;//10
    private String m_assemblyDate;
    /**
     * Index 0 holds the minimum and index 1 the maximum, each carried as a 4-byte int right after
     * the version byte.
     */
    private int [] m_intTimeRange; 	//min and max, 8 bytes all together
        
    // MAC address
    private byte[] m_mac;
    // lamp and GPIO settings, written after the version byte
    private int [] m_pwmFreq;			//for 2 lamps
    /**
     * Per-lamp values kept in ints to hold the unsigned 16-bit range read from the stream.
     */
    private int [] m_duty;			//  2 values in unsigned ushort
    private byte [] m_chan;					// 2 channels
    private boolean [] m_standard_duty; 	//use standard or given duty cycle - 2 
    private int [] m_stabTime; 			//2 values ushort
    private String [] m_lampName;		// 2 strings byte []12
    private byte [] m_cntlType;		//2 values  0 channel, 1 GPIO
    /**
     * Indexed as [lamp][0 = min, 1 = max]; on the wire both minimums come before both maximums.
     */
    private int [][] m_intensityRange; 		// for two lamps 2 pair of ushort for each lamp
    private boolean [] m_enabled;		//2 boolean
    private boolean [] m_LamponStartUp;	//2 boolean

    private String [] m_gpioName;//byte[12]
    private byte [] m_gpioChannel;//byte
    private boolean [] m_gpioEnable;//2 boolean
    private boolean [] m_GPIOonStartUp;//2 boolean
    
    /**
     * Version byte written before the lamp and GPIO block; readData parses that block only when
     * the incoming byte equals this value.
     */
    private static final byte FLASH_VERSION = 30;

    private static final Charset CHARS = SpectrometerConstants.CHARS;
    
    /**
     * Index given to the constructor; nothing in this class uses it except getIndex.
     */
    private final int m_index;
    /**
     * Counts add calls, including repeated adds of the same listener, and drops by one on each
     * remove call.
     */
    private int m_numListeners;
    
    /**
     * Becomes true only after readData completes without an exception; it is never set back to
     * false.
     */
    private boolean is_Loaded;
    /**
     * A new object always has m_initialized false, so defaults are always loaded before the index
     * is stored.
     */
    public FlashImage(int index){
	if(!m_initialized) this.initDefaults();
	m_index = index;
    }
    
    public int getIndex() {
        return m_index;
    }

    public boolean isLoaded(){
	return is_Loaded;
    }

    public int getNumDataReadyListeners(){
	return m_numListeners;
    }
    
    /**
     * Sets master mode
     * @param mst - boolean
     */
    public void setMaster(boolean mst){
        m_master = mst;
    }

    /**
     * Checks master/slave mode
     * @return boolean mst
     */
    public boolean isMaster(){
	return m_master;
    }
    
    /**
     * The request is the START_POSITION byte followed by FLASH_DATA_LENGTH as a two-byte short,
     * high byte first, per the DataOutput contract.
     */
    public void prepareReadDataRequest(DataOutput dout) throws IOException {
	dout.writeByte(START_POSITION);
	dout.writeShort(FLASH_DATA_LENGTH);
    }
    
    /**
     * Forces the bytes to exactly length_ by padding with STAR or truncating, then decodes them
     * with CHARS; for example, a 4-byte input with length 10 becomes those 4 bytes followed by 6
     * STAR bytes.
     */
    private String adjustStringLength(byte[] data, int length_) {
        if (data.length < length_) {
            byte[] temp = new byte[length_];
            Arrays.fill(temp, STAR);
            System.arraycopy(data, 0, temp, 0, data.length);
            data = new byte[length_];
            System.arraycopy(temp, 0, data, 0, temp.length);
        } else if (data.length > length_) {
            byte[] temp = new byte[length_];
            System.arraycopy(data, 0, temp, 0, length_);
            data = new byte[length_];
            System.arraycopy(temp, 0, data, 0, length_);
        }
        String ret = new String(data, CHARS);
        return ret;
    }
    /**
     * Initializes default set of flash data 
     */
    private void initDefaults(){
        // The default sensor name is padded through adjustStringLength, so it already has the
        // on-flash width.
        String temp="CMOS-S13496-11";
	byte[] tbytes = temp.getBytes(CHARS);
	m_sensorType = adjustStringLength(tbytes, SpectrometerConstants.DETECTOR_NAME_LENGTH);
	m_numPixels = 2048;
	m_firstPixel = 0;
	// The last pixel index is derived from the count, so 2048 pixels give 2047.
	m_lastPixel = (short) (m_numPixels-1);
	m_wlCoeff = new float[4];
	m_wlCoeff[0]=255.0540F;
	m_wlCoeff[1]= 1.2340F;
	m_wlCoeff[2] = .0013F;
	m_wlCoeff[3] = .0000F;
	m_nlEnable = true;
	m_nlCoeff = new float[8];
	m_nlCoeff[0] = .1200F;
	m_nlCoeff[1] = .0230F;
	m_nlCoeff[2] = .0150F;
	m_nlCoeff[3] = .0020F;
	m_nlCoeff[4] = .0013F;
	m_nlCoeff[5] = -.0002F;
	m_nlCoeff[6] = -120000F;
	m_nlCoeff[7] = 1100000F;
	m_nlLow = 25000;
	m_nlHigh = 60000;
	m_gain = 1.4000F;
	m_adcOffset = 0;
	m_range = 1;
	m_tempTarget = -5.0F;
	temp = "****";
	tbytes = temp.getBytes(CHARS);
	m_serNumber = adjustStringLength(tbytes, SpectrometerConstants.SERIAL_LENGTH);
	m_defPixels = new short[SpectrometerConstants.DEFECT_PIXELS_LENGTH];
	// -1 in every slot means no defective pixel entries are set.
	Arrays.fill(m_defPixels, (short) -1);
	
	m_minCalibWL = 362.96F;
	m_maxCalibWL = 1003.24F;        
	m_minTargetWL = 450.0F;
	m_maxTargetWL = 1000.0F;	
        m_slitWidth = 20;
        // These text defaults are stored without padding; updateData pads or truncates them only
        // when they are serialized.
        m_filterType="W88*";
        m_satCorrection=0;
        m_benchRev = "Vis2.5";
        m_assemblyDate="2020-04-20";
        
        m_pwmFreq = new int[2];
        m_pwmFreq[0] = 3000;
        m_pwmFreq[1] = 3000;

        m_duty = new int[2];
        m_duty[0] = 50;
        m_duty[1] = 50;
        
        m_chan = new byte[2];
        m_chan[0] = 0;
        m_chan[1] = 1;
        
        m_standard_duty = new boolean[2];
        m_standard_duty[0] = false;
        m_standard_duty[1] = false;
        
        m_stabTime = new int[2];
        m_stabTime[0] = 2000;
        m_stabTime[1] = 2000;
         
        m_lampName = new String[2];
        m_lampName[0] = "5W TH";
        m_lampName[1] = "20W TH";
        
        m_cntlType = new byte[2];
        m_cntlType[0] = 0; //channel
        m_cntlType[1] = 0; //channel
        
        // Both lamps default to a 0 to 100 intensity scale: [lamp][0] is the minimum and [lamp][1]
        // the maximum.
        m_intensityRange = new int[2][2];  //2 lamps, min and max for each 
        m_intensityRange[0][0]=0;
        m_intensityRange[1][0]=0;
        m_intensityRange[0][1]=100; //max ushort = 65535; default scale is 0 to 100                
        m_intensityRange[1][1]=100;

        m_enabled = new boolean[2];
        m_enabled[0]=true;
        m_enabled[1]=false;
        m_LamponStartUp = new boolean[2];
        m_LamponStartUp[0]=false;
        m_LamponStartUp[1]=false;
 
        // Six bytes, the number readData later overwrites in place.
        m_mac = new byte[]{0x00,0x0a,0x35,0x00,0x01, 0x02};       

        m_intTimeRange = new int[2];
        m_intTimeRange[0]=10;
        m_intTimeRange[1]=500000;
        // With these defaults getCalibrationTemperatures uses start 22, end 42 (0x2a) and count 11
        // (0x0b), giving labels from 22 to 42 in steps of 2.
        m_darkCalib = new byte[4];
        m_darkCalib[0]=22;
        m_darkCalib[1]=0x2a;
        m_darkCalib[2]=0x0b;
        m_darkCalib[3]=0x03;
        m_darkOffset=50;
        m_gpioName = new String[2];
        m_gpioName[0]="Shutter1";
        m_gpioName[1]="Shutter2";
        m_gpioChannel = new byte[2];
        m_gpioChannel[0]=0;
        m_gpioChannel[1]=1;

        m_gpioEnable = new boolean[2];
        m_gpioEnable[0]=false;
        m_gpioEnable[1]=false;
        m_GPIOonStartUp = new boolean[2];
        m_GPIOonStartUp[0]=false;
        m_GPIOonStartUp[1]=false;
        
        m_master = false;
        
        m_initialized=true;
    }

    
    /**
     * Checks whether the object is initialized
     * @return boolean initialized
     */
    public boolean isInitialized(){
	return m_initialized;
    }

    /**
     * Helper method to read bytes from input stream
     * @param numBytes - num of bytes to read
     * @param din - DataInput stream
     * @return byte[]
     */
    private byte[] readBytes(int numBytes, DataInput din) throws IOException{
	// Each position is filled by one readByte call; a stream that ends early makes readByte throw
	// EOFException, and no partial array is returned.
	byte [] ret = new byte[numBytes];
        for(int i=0; i<numBytes; i++){
            ret[i]=din.readByte();
        }
        return ret;
        
    }
    /**
     * Reads bytes from input stream and initializes corresponding data members
     * @param din - DataInput stream
     * @return boolean
     */
    public boolean readData(DataInput din) throws IOException{
	// Fields are assigned as they are read, so an exception partway through leaves the earlier
	// fields updated, is_Loaded unchanged and no event fired; the read order must stay identical
	// to the write order in prepareMessageBytes.
	boolean ret = false;
	int count=0;
	int i=0;
	// The sensor name occupies DETECTOR_NAME_LENGTH raw bytes, which are decoded with CHARS.
	byte[] data = new byte[SpectrometerConstants.DETECTOR_NAME_LENGTH];
	while(i<data.length) {
	    data[i]= din.readByte();
	    i++;
            count++;
	}
	String temp = new String(data, CHARS);
	// Every '*' is removed, including any in the middle of the text, not just trailing padding.
	m_sensorType = StringUtils.remove(temp, '*');
	// Pixel count, first pixel and last pixel are read as signed 16-bit values.
	m_numPixels = din.readShort();
	m_firstPixel = din.readShort();
	m_lastPixel = din.readShort();
	count+=6;
	m_wlCoeff = new float[4];
	for(i=0; i<4; i++) m_wlCoeff[i] = din.readFloat();
	count+=16;
	m_nlEnable = din.readBoolean();
	count+=1;
	m_nlCoeff = new float[8];
	for(i=0; i<8; i++) m_nlCoeff[i] = din.readFloat();
	count+=32;
	m_nlLow = din.readInt();
	m_nlHigh = din.readInt();
	// The gain arrives as four raw bytes, which are converted from fixed-point notation and then
	// passed through DataUtils.roundPrecision with 100.
	data = new byte[4];
	data[0] = din.readByte();
	data[1] = din.readByte();
	data[2] = din.readByte();
	data[3] = din.readByte();
	m_gain = DataUtils.roundPrecision(DataUtils.fromFixedFloatNotation(data), 100);
	count+=12;
	// Read unsigned, so values from 32768 to 65535 stay positive in the int field.
	m_adcOffset = din.readUnsignedShort();
	m_range = din.readByte();
	m_tempTarget = din.readFloat();
	count+=7;
	data = new byte[SpectrometerConstants.SERIAL_LENGTH];
	for(i=0; i<SpectrometerConstants.SERIAL_LENGTH; i++) {
	    data[i] = din.readByte();
	}
	temp = new String(data, CHARS);
	m_serNumber = StringUtils.remove(temp, '*');
	count+=10;
	m_defPixels = new short[SpectrometerConstants.DEFECT_PIXELS_LENGTH];
	for(i=0; i<SpectrometerConstants.DEFECT_PIXELS_LENGTH; i++) m_defPixels[i] = din.readShort();
	count+=20;
        // Bytes are written into the existing m_mac array instead of a new one, so m_mac must
        // already hold at least six bytes; the default does.
        for(i=0; i<6; i++) m_mac[i] = din.readByte();
          
        // The four calibration and target wavelengths each take four raw bytes in fixed-point
        // notation.
        data=readBytes(4, din);
	m_minCalibWL = DataUtils.fromFixedFloatNotation(data);
        data=readBytes(4, din);
	m_maxCalibWL = DataUtils.fromFixedFloatNotation(data);
        data=readBytes(4, din);	
	m_minTargetWL = DataUtils.fromFixedFloatNotation(data);
        data=readBytes(4, din);	
	m_maxTargetWL = DataUtils.fromFixedFloatNotation(data);
	count+=22;
        
        m_slitWidth =  din.readByte();
        
        data=readBytes(4, din);
        temp=new String(data, CHARS);
        m_filterType = StringUtils.remove(temp, '*');
        
        // Saturation correction is read as a signed short, matching shortToRegister on write.
        m_satCorrection = din.readShort();
        
        data=readBytes(10, din);
        temp=new String(data, CHARS);
        m_benchRev = StringUtils.remove(temp, '*');
        
        data=readBytes(10, din);
        temp=new String(data, CHARS);
        m_assemblyDate = StringUtils.remove(temp, '*');

	// When this byte differs from FLASH_VERSION, nothing after it is read, and the lamp, GPIO,
	// integration-time and dark-calibration fields keep their defaults or earlier values.
	byte version = din.readByte();
        if(version == FLASH_VERSION){
            // Only the integration time range gets a new array here; the other arrays in this
            // block are filled in place, so they must still have two elements each.
            m_intTimeRange = new int[2];
            m_intTimeRange[0]=din.readInt();
            m_intTimeRange[1]=din.readInt();

            m_pwmFreq[0] = din.readUnsignedShort();
            m_pwmFreq[1] = din.readUnsignedShort();
             
            m_duty[0] = din.readUnsignedShort();
            m_duty[1] = din.readUnsignedShort();
             
            m_chan[0] = din.readByte();
            m_chan[1] = din.readByte();
             
            m_standard_duty[0]=din.readBoolean();
            m_standard_duty[1]=din.readBoolean();
             
            m_stabTime[0] = din.readUnsignedShort();
            m_stabTime[1] = din.readUnsignedShort();
                      
            data=readBytes(SpectrometerConstants.LAMP_NAME_MAX_LENGTH, din);
            temp=new String(data, CHARS);
            m_lampName[0] = StringUtils.remove(temp, '*');
            
            data=readBytes(SpectrometerConstants.LAMP_NAME_MAX_LENGTH, din);
            temp=new String(data, CHARS);
            m_lampName[1] = StringUtils.remove(temp, '*');
            
            m_cntlType[0] = din.readByte();
            m_cntlType[1] = din.readByte();
             
            // Wire order is lamp 0 minimum, lamp 1 minimum, lamp 0 maximum, lamp 1 maximum, the
            // same order prepareMessageBytes writes.
            m_intensityRange[0][0] = din.readUnsignedShort(); 
            m_intensityRange[1][0] = din.readUnsignedShort();
            m_intensityRange[0][1] = din.readUnsignedShort();                
            m_intensityRange[1][1] = din.readUnsignedShort();

            m_enabled[0]=din.readBoolean(); 
            m_enabled[1]=din.readBoolean();

            m_LamponStartUp[0]=din.readBoolean();
            m_LamponStartUp[1]=din.readBoolean();
            
            // These four bytes feed getCalibrationTemperatures.
            m_darkCalib[0] = din.readByte(); //dark calibration range and steps
            m_darkCalib[1] = din.readByte(); 
            m_darkCalib[2] = din.readByte(); 
            m_darkCalib[3] = din.readByte();

            m_darkOffset = din.readByte();
            
            // GPIO names have a fixed width of 12 bytes, written here and in prepareMessageBytes
            // as a literal rather than LAMP_NAME_MAX_LENGTH.
            data=readBytes(12, din);
            temp=new String(data, CHARS);
            m_gpioName[0] = StringUtils.remove(temp,'*');
            data=readBytes(12, din);
            temp=new String(data, CHARS);
            m_gpioName[1] = StringUtils.remove(temp,'*');

            m_gpioChannel[0] = din.readByte();
            m_gpioChannel[1] = din.readByte();
            
            m_gpioEnable[0]=din.readBoolean();
            m_gpioEnable[1]=din.readBoolean();

            m_GPIOonStartUp[0]=din.readBoolean();
            m_GPIOonStartUp[1]=din.readBoolean();
            
        }
	// This line is reached only when every read succeeded, so the method either returns true or
	// throws.
	ret = true;
        is_Loaded=true;
        // Listeners are notified once for each successful read.
        firePropertyChange(FLASH_READY_PROPERTY, false, true);
	return ret;
    }
    /**
     * Serializes the flash data, prefixed with its length
     * @return byte[] message
     */
    private byte[] prepareMessageBytes(){
        // ArrayUtils.add and addAll accept a null first array and return a new one, so ret grows
        // from null with one copy per append; the field order matches readData exactly.
        byte[] ret=null, temp=null;
        byte[] data =  m_sensorType.getBytes(CHARS);
        // Padding or truncating to DETECTOR_NAME_LENGTH keeps the offsets of every later field
        // fixed.
        data=updateData(data,SpectrometerConstants.DETECTOR_NAME_LENGTH);
        ret = ArrayUtils.addAll(ret, data);
        data=DataUtils.shortToRegister(m_numPixels);
        ret = ArrayUtils.addAll(ret, data);
        data=DataUtils.shortToRegister(m_firstPixel);
        ret = ArrayUtils.addAll(ret, data);
        data=DataUtils.shortToRegister(m_lastPixel);
        ret = ArrayUtils.addAll(ret, data);
        for(int i=0;i<4;i++){
            data=DataUtils.floatToRegisters(m_wlCoeff[i]);
            ret = ArrayUtils.addAll(ret, data);
        }
        // Booleans are written as a single byte, 1 or 0, which readBoolean reads back as true for
        // any nonzero value.
        if(m_nlEnable)ret = ArrayUtils.add(ret, (byte)1);
        else ret = ArrayUtils.add(ret, (byte)0);
        for(int i=0;i<8;i++){
            data=DataUtils.floatToRegisters(m_nlCoeff[i]);
            ret = ArrayUtils.addAll(ret, data);
        }
        
        data=DataUtils.intToRegisters(m_nlLow);
        ret = ArrayUtils.addAll(ret, data);
        data=DataUtils.intToRegisters(m_nlHigh);
        ret = ArrayUtils.addAll(ret, data);
        data=DataUtils.toFixedFloatNotation(m_gain);
        ret = ArrayUtils.addAll(ret, data);
        
        data=DataUtils.unsignedShortToRegister(m_adcOffset);
        ret = ArrayUtils.addAll(ret, data);
        ret = ArrayUtils.add(ret, m_range);
        data=DataUtils.floatToRegisters(m_tempTarget);
        ret = ArrayUtils.addAll(ret, data);
        // readData stored the serial with '*' removed, so updateData pads it back to SERIAL_LENGTH
        // here.
        data =  m_serNumber.getBytes(CHARS);
        data=updateData(data,SpectrometerConstants.SERIAL_LENGTH);

        ret = ArrayUtils.addAll(ret, data);
        // updateShort guarantees exactly DEFECT_PIXELS_LENGTH shorts even if setDefPixels stored
        // an array of another length or null.
        short[] wlData=updateShort(m_defPixels,SpectrometerConstants.DEFECT_PIXELS_LENGTH);
        for(int i=0; i<SpectrometerConstants.DEFECT_PIXELS_LENGTH; i++){
            data=DataUtils.shortToRegister(wlData[i]);
            ret = ArrayUtils.addAll(ret, data);
        }

        // The MAC is appended whole with no length check, so its length shifts the offsets of
        // every field after it; readData expects six bytes here.
        ret = ArrayUtils.addAll(ret, m_mac);
        data=DataUtils.toFixedFloatNotation(m_minCalibWL);
        ret = ArrayUtils.addAll(ret, data);	
        data=DataUtils.toFixedFloatNotation(m_maxCalibWL);
        ret = ArrayUtils.addAll(ret, data);	
        //min, max target WLs
        data=DataUtils.toFixedFloatNotation(m_minTargetWL);
        ret = ArrayUtils.addAll(ret, data);	
        data=DataUtils.toFixedFloatNotation(m_maxTargetWL);
        ret = ArrayUtils.addAll(ret, data);
        
        ret = ArrayUtils.add(ret,m_slitWidth );
        data =  m_filterType.getBytes(CHARS);
        data=updateData(data,4);

        ret = ArrayUtils.addAll(ret, data);
        data=DataUtils.shortToRegister(m_satCorrection);
        ret = ArrayUtils.addAll(ret, data);
        
        data =  m_benchRev.getBytes(CHARS);
        data=updateData(data,10);
        ret = ArrayUtils.addAll(ret, data);
        
        data =  m_assemblyDate.getBytes(CHARS);
        data=updateData(data,10);
        ret = ArrayUtils.addAll(ret, data);
        
	// FLASH_VERSION and the full lamp and GPIO block are always written, whatever version byte
	// readData last saw.
	ret = ArrayUtils.add(ret, FLASH_VERSION);
        
        data=DataUtils.intToRegisters(m_intTimeRange[0]);
        ret = ArrayUtils.addAll(ret, data);
        data=DataUtils.intToRegisters(m_intTimeRange[1]);
        ret = ArrayUtils.addAll(ret, data);
        
        data=DataUtils.unsignedShortToRegister(m_pwmFreq[0]);
        ret = ArrayUtils.addAll(ret, data);
        data=DataUtils.unsignedShortToRegister(m_pwmFreq[1]); 
        ret = ArrayUtils.addAll(ret, data);
        
        data=DataUtils.unsignedShortToRegister(m_duty[0]);
        ret = ArrayUtils.addAll(ret, data); 
        data=DataUtils.unsignedShortToRegister(m_duty[1]);
        ret = ArrayUtils.addAll(ret, data);
        
        ret = ArrayUtils.add(ret, m_chan[0]);
        ret = ArrayUtils.add(ret, m_chan[1]);
        
        if(m_standard_duty[0])ret = ArrayUtils.add(ret, (byte)1);
        else ret = ArrayUtils.add(ret, (byte)0);
        if(m_standard_duty[1])ret = ArrayUtils.add(ret, (byte)1);
        else ret = ArrayUtils.add(ret, (byte)0);
        
        data=DataUtils.unsignedShortToRegister(m_stabTime[0]);
        ret = ArrayUtils.addAll(ret, data);
        data=DataUtils.unsignedShortToRegister(m_stabTime[1]); 
        ret = ArrayUtils.addAll(ret, data);        
        
        data=m_lampName[0].getBytes(CHARS); 
        data=updateData(data, SpectrometerConstants.LAMP_NAME_MAX_LENGTH);
        ret = ArrayUtils.addAll(ret, data);
        data=m_lampName[1].getBytes(CHARS);
        data=updateData(data, SpectrometerConstants.LAMP_NAME_MAX_LENGTH);
        ret = ArrayUtils.addAll(ret, data);
        
        ret = ArrayUtils.add(ret, m_cntlType[0]);
        ret = ArrayUtils.add(ret, m_cntlType[1]);
        
        // Same order as readData: both minimums first, then both maximums.
        data=DataUtils.unsignedShortToRegister(m_intensityRange[0][0]);
        ret = ArrayUtils.addAll(ret, data); 
        data=DataUtils.unsignedShortToRegister(m_intensityRange[1][0]);
        ret = ArrayUtils.addAll(ret, data); 
        data=DataUtils.unsignedShortToRegister(m_intensityRange[0][1]);
        ret = ArrayUtils.addAll(ret, data); 
        data=DataUtils.unsignedShortToRegister(m_intensityRange[1][1]);
        ret = ArrayUtils.addAll(ret, data); 

        if(m_enabled[0])ret = ArrayUtils.add(ret, (byte)1);
        else ret = ArrayUtils.add(ret, (byte)0);
        if(m_enabled[1])ret = ArrayUtils.add(ret, (byte)1);
        else ret = ArrayUtils.add(ret, (byte)0);

        if(m_LamponStartUp[0])ret = ArrayUtils.add(ret, (byte)1);
        else ret = ArrayUtils.add(ret, (byte)0);
        if(m_LamponStartUp[1])ret = ArrayUtils.add(ret, (byte)1);
        else ret = ArrayUtils.add(ret, (byte)0);
	
        // All of m_darkCalib is appended; readData expects four bytes here.
        ret = ArrayUtils.addAll(ret, m_darkCalib);			
        ret = ArrayUtils.add(ret,m_darkOffset );
        
        data=m_gpioName[0].getBytes(CHARS); 
        data=updateData(data, 12);
        ret = ArrayUtils.addAll(ret, data);
        data=m_gpioName[1].getBytes(CHARS);
        data=updateData(data, 12);
        ret = ArrayUtils.addAll(ret, data);
        
        ret = ArrayUtils.add(ret, m_gpioChannel[0]);
        ret = ArrayUtils.add(ret, m_gpioChannel[1]);

        if(m_gpioEnable[0])ret = ArrayUtils.add(ret, (byte)1);
        else ret = ArrayUtils.add(ret, (byte)0);
        if(m_gpioEnable[1])ret = ArrayUtils.add(ret, (byte)1);
        else ret = ArrayUtils.add(ret, (byte)0);

        if(m_GPIOonStartUp[0])ret = ArrayUtils.add(ret, (byte)1);
        else ret = ArrayUtils.add(ret, (byte)0);
        if(m_GPIOonStartUp[1])ret = ArrayUtils.add(ret, (byte)1);
        else ret = ArrayUtils.add(ret, (byte)0);
        
	// Framing example for a 300-byte payload: in non-master mode the frame is 303 bytes, with the
	// two bytes from shortToRegister(301), then START_POSITION, then the payload, so the length
	// counts the START_POSITION byte; in master mode it is 302 bytes, with the two bytes from
	// shortToRegister(300) and then the payload.
	int length_ = ret.length;
	if(!m_master){
	    temp = new byte[length_+3];
	    data = DataUtils.shortToRegister((short)(length_+1));
	    temp[0]=data[0];
	    temp[1]=data[1];
            temp[2]=START_POSITION;
	    System.arraycopy(ret, 0, temp, 3, length_);
	}
	else{
	    temp = new byte[length_+2];	    
	    data = DataUtils.shortToRegister((short)length_);
	    temp[0]=data[0];
	    temp[1]=data[1];
	    System.arraycopy(ret, 0, temp, 2, length_);
	}
	return temp;
    }

     /**
     * Driver
     * @param arg - String[]
     */
    public static void main(String[] arg){
	// Logging is configured first; the serialized bytes are discarded, so this only exercises
	// prepareMessageBytes on the default values.
	Handler.instance().configureLog();
	FlashImage image = new FlashImage(1);
	image.prepareMessageBytes();
    }

    /**
     * Writes the flash data bytes
     * @param dout - DataOutput stream
     * @return boolean - write status
     */

    public boolean writeData(DataOutput dout) throws IOException{
	boolean ret = false;
	// Any exception from serialization or writing, including runtime ones such as a null text
	// field or a short array, is logged and rethrown as an IOException that carries only the
	// message, so the method returns true or throws.
	try{	    
	    byte[] data = prepareMessageBytes();
	    dout.write(data);
	    ret = true;
	}
	catch(Exception ex){
	    m_cat.error("FlashImage:writeData", ex);
	    throw new IOException(ex.getMessage());
	}
	return ret;
    }
    
    /**
     * Pads with '*' or truncates data string to the requested length 
     * @param data - byte[] input
     * @param stLength - int length of string
     * @return byte[] adjusted string
     */
    private byte[] updateData(byte[] data, int stLength){
        // Returns the input array itself when the length already matches; a shorter input is
        // copied and then extended one STAR byte at a time, and a longer one is cut to stLength;
        // for example, a 6-byte bench revision gets 4 STAR bytes to reach 10.
        byte[] ret=null;
        if(data.length!=stLength){
            if(data.length<stLength){
                int orig = data.length;
                ret=new byte[orig];
                System.arraycopy(data, 0, ret, 0, orig);
                while(orig<stLength){
                    ret=ArrayUtils.add(ret, STAR);
                    orig++;
                }
            }
            else if(data.length>stLength){
                ret=new byte[stLength];                
                System.arraycopy(data, 0, ret, 0, stLength);
            }
            
        }
        else ret=data;
        return ret;
    }
    // Pads with -1 or truncates to the requested length; null gives all -1
    private short[] updateShort(short[] data, int stLength){
        // A null input gives stLength entries of -1; a shorter input is padded with -1, a longer
        // one is truncated, and one of equal length is returned as the same array.
        short[] ret=null;
        if(data==null ){
            ret = new short[stLength];
            Arrays.fill(ret, (short)-1);
        }
        else{
            if(data.length!=stLength){
                if(data.length<stLength){
                    int orig = data.length;
                    ret=new short[orig];
                    System.arraycopy(data, 0, ret, 0, data.length);
                    while(orig<stLength){
                        ret=ArrayUtils.add(ret, (short) -1);
                        orig++;
                    }
                }
                else if(data.length>stLength){
                    ret=new short[stLength];                
                    System.arraycopy(data, 0, ret, 0, stLength);
                }
            }
            else ret=data;
        }
        return ret;
    }
    
    public String getSensorType() {
        return m_sensorType;
    }
    
    public void setSensorType(String sensorType) {
        this.m_sensorType = sensorType;
    }

    public short getNumPixels() {
        return m_numPixels;
    }

    public void setNumPixels(short m_numPixels) {
        this.m_numPixels = m_numPixels;
    }

    public short getFirstPixel() {
        return m_firstPixel;
    }

    public void setFirstPixel(short m_firstPixel) {
        this.m_firstPixel = m_firstPixel;
    }

    public short getLastPixel() {
        return m_lastPixel;
    }

    public void setLastPixel(short m_lastPixel) {
        this.m_lastPixel = m_lastPixel;
    }

    /**
     * Returns the internal array, so changes the caller makes to it are what gets serialized.
     */
    public float[] getWlCoeff() {
        return m_wlCoeff;
    }

    public void setWlCoeff(float[] m_wlCoeff) {
        this.m_wlCoeff = m_wlCoeff;
    }

    public boolean isNLEnable() {
        return m_nlEnable;
    }

    public void setNLEnable(boolean m_nlEnable) {
        this.m_nlEnable = m_nlEnable;
    }

    public float[] getNLCoeff() {
        return m_nlCoeff;
    }

    public void setNLCoeff(float[] m_nlCoeff) {
        this.m_nlCoeff = m_nlCoeff;
    }

    public int getNLLow() {
        return m_nlLow;
    }

    public void setNLLow(int nlLow) {
        this.m_nlLow = nlLow;
    }

    public int getNLHigh() {
        return m_nlHigh;
    }

    public void setNLHigh(int nlHigh) {
        this.m_nlHigh = nlHigh;
    }

    public float getGain() {	
	return m_gain;
    }

    public void setGain(float m_gain) {
        this.m_gain = m_gain;
    }

    public int getAdcOffset() {
        return m_adcOffset;
    }

    public byte getRange() {
        return m_range;
    }

    public void set_AdcOffset(int adcOffset) {
        this.m_adcOffset = adcOffset;
    }

    public void setRange(byte range) {
        this.m_range = range;
    }

    /**
     * Returns the internal array; setDefectivePixels copies into this same array.
     */
    public short[] getDefPixels() {
        return m_defPixels;
    }

    public void setDefPixels(short[] m_defPixels) {
        this.m_defPixels = m_defPixels;
    }

    public float getTempTarget() {
        return m_tempTarget;
    }

    public void setTempTarget(float tempTarget) {
        this.m_tempTarget = tempTarget;
    }

    public String getSerNumber() {
        return m_serNumber;
    }

    public void setSerNumber(String m_serNumber) {
        this.m_serNumber = m_serNumber;
    }
    
    /**
     * Sets Dark Offset section information
     * @param offset 
     */
    public void setDarkOffset(byte offset){
	m_darkOffset=offset;
    }
    
    public byte getDarkOffset(){
	return m_darkOffset;
    }
    
    /**
     * Fires FIRMWARE_READY_PROPERTY on every call, because the old and new values passed are
     * always false and true, even if the version string is unchanged.
     */
    public synchronized void setFirmwareVersion(String ver){
	m_firmVersion=ver;
        firePropertyChange(FIRMWARE_READY_PROPERTY, false, true);
        
    }
    

    /**
     * A blank version gives two empty strings; a '-' after the first character splits on '-' with
     * empty tokens dropped, so "1.2-B" gives {"1.2", "B"}; otherwise the whole string goes in slot
     * 0, so "-x" gives {"-x", ""}.
     */
    private String[] parseVersion(){
	String[] ret = new String[]{"", ""};
	if(StringUtils.isNotBlank(m_firmVersion)){
	    if(m_firmVersion.indexOf('-')>0){
		ret = StringUtils.split(m_firmVersion, '-');
	    }
	    else{
		ret[0]=m_firmVersion;
	    }
	}
	return ret;
    }
    
    /**
     * Get parsed version information as string array
     * @return String[]
     */
    public String[] getFirmwareVersion(){
	return parseVersion();
    }  
    /**
     * Both ends are stored as given, with no check that the minimum is below the maximum.
     */
    public void setCalibWavelengthRange(float minWl, float maxWl){
        m_minCalibWL=minWl;
        m_maxCalibWL=maxWl;
    }
    public float[] getCalibWavelengthRange(){
        // Returns a new two-element array, so callers cannot change the stored range through it.
        float[] ret = new float[2];
        ret[0] = m_minCalibWL;
        ret[1] = m_maxCalibWL;
        return ret;
    }
    
    public void setTargetWavelengthRange(float minWl, float maxWl){
        m_minTargetWL=minWl;
        m_maxTargetWL=maxWl;
    }
    public float[] getTargetWavelengthRange(){
        float[] ret = new float[2];
        ret[0] = m_minTargetWL;
        ret[1] = m_maxTargetWL;
        return ret;
    }
    public void setSlitWidth(byte width){
        m_slitWidth=width;
    }
    public byte getSlitWidth(){
        return m_slitWidth;
    }
    public void setSatCorrection(short corr){
        m_satCorrection=corr;        
    }
    public short getSatCorrection(){
        return m_satCorrection;        
    }
    public void setBenchRevision(String rev){
        m_benchRev=rev;        
    }
    public String getBenchRev(){
        return m_benchRev;        
    }
    public void setAssemblyDate(String assDate){
     m_assemblyDate = assDate;   
    }
    public String getAssemblyDate(){
        return m_assemblyDate;   
    }
    public void setOrderFilter(String type){
        m_filterType=type;
    }
    public String getOrderFilter(){
        return m_filterType;
    }
    /**
     * The array is stored by reference; readData writes six bytes into it and prepareMessageBytes
     * writes all of it.
     */
    public void setMAC(byte[] mac_num){
        m_mac = mac_num ;
    }
    public byte[] getMAC(){
        return m_mac;
    }
    
    public void setPWMFreq(int freq, int seq){
        // seq and ver select lamp 0 or 1 in this and the following per-lamp accessors; any other
        // index throws ArrayIndexOutOfBoundsException.
        m_pwmFreq[seq] = freq;
    }
    public int getPWMFreq(int ver){
        return m_pwmFreq[ver];
    }
    
    public void setDuty(byte duty, int ver){
        // The byte is sign-extended into the int slot, so only values from 0 to 127 are kept as
        // they are.
        m_duty[ver] = duty;
    }
    public int getDuty(int ver){
        return m_duty[ver];
    }
    
    public void setLampChannel(byte chan, int ver){
        m_chan[ver] = chan;
    }
    public byte getLampChannel(int ver){
        return m_chan[ver];
    }
    
    public void setStdDuty(boolean std, int ver){
        m_standard_duty[ver] = std;
    }
    public boolean getStdDuty(int ver){
        return m_standard_duty[ver];
    }
    
    public void setStabTime(int stab, int ver){
        m_stabTime[ver] = stab;
    }
    public int getStabTime(int ver){
        return  m_stabTime[ver];
    }
    public void setLampName(String name, int ver){
        m_lampName[ver] = name;
    }
    public String getLampName(int ver){
        return m_lampName[ver];
    }
    
    public void setControlType(byte type, int ver){
        m_cntlType[ver] = type;
    }
    public byte getControlType(int ver){
        return m_cntlType[ver];
    }
    
    public void setIntensityRange(int[] range, int ver){
        // Copies the first two elements, minimum then maximum, into the row of the chosen lamp.
        m_intensityRange[ver][0] = range[0];
        m_intensityRange[ver][1] = range[1];
    }
    public int[] getIntensityRange(int ver){
        // Returns a copy, so the stored range stays unchanged if the caller alters it.
        int[] range = new int[2];
        range[0] = m_intensityRange[ver][0];
        range[1] = m_intensityRange[ver][1];
        return range;
    }

    public boolean getLampEnabled(int ver){
        return m_enabled[ver];
    }
    
    public void setLampEnabled(boolean en, int ver){
        m_enabled[ver] = en;
    }

    public void setLampStartUp(boolean en, int ver){
        m_LamponStartUp[ver] = en;
    }
    public boolean getLampStartUp(int ver){
        return m_LamponStartUp[ver];
    }
    
    public void setGPIOName(String name, int ver){
        m_gpioName[ver] = name;
    }
    public String getGPIOName(int ver){
        return m_gpioName[ver];
    }
    public void setGPIOEnable(boolean en, int ver){
        m_gpioEnable[ver] = en;
    }
    public boolean getGPIOEnable(int ver){
        return m_gpioEnable[ver];
    }
    public void setGPIOStartUp(boolean en, int ver){
        m_GPIOonStartUp[ver] = en;
    }
    public boolean getGPIOStartUp(int ver){
        return m_GPIOonStartUp[ver];
    }
    public void setGPIOChannel(byte ch, int ver){
        m_gpioChannel[ver] = ch;
    }
    public int getGPIOChannel(int ver){
        return m_gpioChannel[ver] ;
    }
    public void setIntTimeRange(int[] range){
        // A new array is allocated and the first two values are copied, so later changes to the
        // caller's array do not reach the image.
        m_intTimeRange = new int[2]; //2 values
        m_intTimeRange[0]=range[0];
        m_intTimeRange[1]=range[1];
    }
    public int[] getIntTimeRange(){
        // Returns the internal array, unlike setIntTimeRange, which copies.
        return m_intTimeRange;
    }
    public void setDefectivePixels(short[] pix){
        // A null array or one longer than DEFECT_PIXELS_LENGTH is ignored without notice; a
        // shorter one overwrites only the leading slots, and the rest keep their previous values.
        if(pix!=null && pix.length<=SpectrometerConstants.DEFECT_PIXELS_LENGTH)
            System.arraycopy(pix, 0, m_defPixels, 0, pix.length);        
    }
    public short[] getDefectivePix(){
        return m_defPixels;
    }
    public void setDarkCalibration(byte[] calib){
        m_darkCalib = new byte[4]; //all 4 bytes
        // Copies exactly four bytes, so calib must hold at least four.
        System.arraycopy(calib, 0, m_darkCalib, 0, 4);        
    }
    public byte[] getDarkCalibration(){
        return m_darkCalib;
    }
    
    /**
     * Returns null when m_darkCalib is null, is not four bytes long, or has a count byte of zero
     * or less, since the loop then never adds anything.
     */
    public String[] getCalibrationTemperatures(){
	String[] ret = null;
	if(this.m_darkCalib!=null && m_darkCalib.length==4){
	    // The bytes are signed, so the values take part in this arithmetic as -128 to 127.
	    int rangeDeg = m_darkCalib[1]-m_darkCalib[0];
	    // The divisor is count minus one but at least 1, so a count of 1 gives a single label at
	    // the start value without dividing by zero.
	    int steps = Math.max(m_darkCalib[2]-1, 1);
	    for(int i=0; i<m_darkCalib[2]; i++){
		// Multiplication comes before the integer division, so with start 22, range 20 and 10
		// steps, i = 3 gives 22 + 60/10 = 28.
		String data = String.valueOf((m_darkCalib[0]+(i*rangeDeg/steps)))+"deg.";
		ret = (String[])ArrayUtils.add(ret, data);
	    }
	}
	return ret;
    }
    /**
     * A null listener is ignored; otherwise the listener is registered for both property names,
     * and each call counts, even for a listener already added.
     */
    public synchronized void addPropertyChangeListener(PropertyChangeListener listener){
        if(listener == null) {
            return;
        }

        if(this.m_changeSupport == null) {
            this.m_changeSupport = new PropertyChangeSupport(this);
        }

        this.m_changeSupport.addPropertyChangeListener(FLASH_READY_PROPERTY, listener);
        this.m_changeSupport.addPropertyChangeListener(FIRMWARE_READY_PROPERTY, listener);

        // Counted once per add call, although the listener gets two registrations.
        m_numListeners++;
        return;
    }
    
    public synchronized void removePropertyChangeListener(PropertyChangeListener listener,String value){
	// Ignored for a null listener or before any listener was added; value is not used.
	if(listener == null||this.m_changeSupport == null) {
            return;
        }
	// the listener was added for both properties: remove both registrations
	this.m_changeSupport.removePropertyChangeListener(FLASH_READY_PROPERTY,listener);
	this.m_changeSupport.removePropertyChangeListener(FIRMWARE_READY_PROPERTY,listener);
        // Decremented on every call that gets this far, whether or not the listener was
        // registered.
        this.m_numListeners--;
    }
    
    public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
        // With no support object yet, no listener was ever added, so there is nothing to notify.
        if(this.m_changeSupport == null) {
            return;
        }

        // PropertyChangeSupport skips notification when the old and new values are equal, so
        // callers pass false and true to make sure the event is delivered.
        this.m_changeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }
}
