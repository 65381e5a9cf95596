/*
 * Holds the host-side state of one spectrometer and translates it to and from a binary
 * request/response protocol. writeData serialises the parameters that a request with a given
 * identifier needs. readData parses the matching response, storing values in fields or in lazily
 * created sub-images (PWM, SPI, GPIO, DAC, temperature, IP, buffered spectra), and then notifies
 * listeners. Each fire method records its property in m_lastPropertyFired; after its switch,
 * readData checks that field and sends one fallback data-ready event if the response fired
 * nothing, then resets it. testReadRequest and testWriteResponse play the device side of the
 * spectrum exchange, so it can run without hardware. Events go out only after a listener has
 * registered, because the change support is created on the first registration.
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

public class SpectrometerImage
{
		
   /**
    * Shared log4j category that every instance uses for debug and error output.
    */
   static final public  Category m_cat  = Category.getInstance(SpectrometerImage.class);
   
   /**
    * These names serve as event keys. Listeners are subscribed to all three, and the fire methods
    * dispatch on exact string equality, so a name that matches none of them is silently dropped.
    */
   static public final String ERROR_MESSAGE_PROPERTY="error_message";
   static public final String DATA_READY_PROPERTY="data_ready_property";
   static public final String SPECTROMETER_DATA_READY_PROPERTY="spectrometer_data_ready";
   
   
/* Attributes */	
   
   private int m_intTime;
   private boolean m_tempCorrection;
   private byte m_boxCarAveraging;
   private byte m_numAverages;
   /**
    * Last parsed spectrum, one float per pixel. Each READ_SPECTRUM response replaces it wholesale,
    * and getSpectrum only ever hands out a copy.
    */
   private  float [] m_spectrum;
   private boolean m_stop;
   private String m_firmwareVer;    
   /**
    * These sub-images stay null until first needed. readData, writeData and the getters create
    * them on demand, while writeData skips DAC, SPI and IP output when they are still null.
    */
   private PWM_Image m_pwm;
   private SPI_Image m_spi;
   private GPIOImage m_gpio;
   private SPI_DAC_Image m_dac;
   private Temperature_Image m_tImage;
   private  IP_image m_ip;
   /**
    * Set by readData when a write acknowledgement reports failure. It stays until clearError, and
    * a later failure overwrites it.
    */
   private String m_errorMessage=null;
   private boolean m_master;
   
   // Name of the last property fired while processing a response
   private String m_lastPropertyFired=null; 

   /**
    * True after a spectrum has been parsed and until getSpectrum hands out a copy, so pollers can
    * tell a new measurement from the previous one.
    */
   private boolean isFreshMeasData;
   
   /**
    * Sent by SET_MODE requests and overwritten directly by GET_MODE responses.
    */
   private byte m_sensitivityMode=0x0;
   private boolean m_nlCorrection;
   private boolean m_hadwAccel;
   /**
    * Created on the first READ_BUFFERED_SPECTRA response, which then passes it each block of
    * buffered data.
    */
   private BufferedSpec m_buff_spec;
   /**
    * Number of buffered spectra to request; sent unchanged as one byte in READ_BUFFERED_SPECTRA
    * requests.
    */
   private  byte  m_numSpectra;
   /**
    * After a READ_CURRENT_IP response this holds three entries: two dotted addresses, then the
    * port as decimal text.
    */
   private  String [] m_spectrometerIP;
   /**
    * Pixel window for spectrum requests. writeData sends both values as 16-bit shorts and
    * testReadRequest reads them back unsigned, so values above 65535 do not survive the round
    * trip. m_numPixels also sizes READ_BUFFERED_SPECTRA requests and the simulated response.
    */
   int m_firstPixel;
   int m_numPixels=2048;
   
   
   /**
    * Constructor of  <CODE>SpectrometerImage</CODE>
    *
    *
    *  @param indx  index of the spectrometer image
    */
    public  SpectrometerImage(int indx){
   	   // Only the index is set here. All other state starts at field defaults, such as 2048 pixels
   	   // from pixel 0, and the change support stays null until a listener registers.
   	   m_index=indx;
    }
   
    /**
    * Returns index of current spectrometer image
    *
    *
    *  @return int
    */
    public int getIndex(){	
      return m_index;	
    }	
   
   /**
    * Returns number of DATA_READY_EVENT listeners
    *
    *
    *  @return int
    */
    public int getNumDataReadyListeners(){	
   	// Counts registrations, not distinct listeners: it rises on every non-null add and falls only
   	// when a data-ready removal is requested.
   	return m_numListeners;
   }	
   
    /**
    * Setter function that allows to set the sensitivity mode.
    *  
    *  
    *  @param mode   The sensitivity mode  
    */
   public void  setSensitivityMode(byte mode){
		m_sensitivityMode=mode;		
   }
   
   /**
    * Getter function that allows to obtain the sensitivity mode.
    *  
    *  
    *  @return byte   The sensitivity mode  
    */
   
   public byte getSensitivityMode(){
		return m_sensitivityMode ;		
   }
   
   
   /**
    * Setter function that allows to set first pixel to record
    *  
    *   
    *  @param pix   First pixel     
    */
   public void setFirstPixel(int pix){
       m_firstPixel=pix;
   }

   public int getFirstPixel(){
       return m_firstPixel;
   }
   /**
    * Setter function that allows to set number of pixels to record
    *  
    *   
    *  @param pix   Number of pixels     
    */
   public void setNumberPixels(int pix){
       // No range check here; writeData later keeps only the low 16 bits, and testWriteResponse
       // uses the value directly as its pixel count.
       m_numPixels=pix;      
    }
   
   
   /**
    * Setter function that allows to enable/disable nonlinearity correction
    *  
    *   
    *  @param corr   True to enable the correction     
    */
   public void setNLCorrection(boolean corr){
      m_nlCorrection=corr;  	
   }   
   
   public boolean isNLCorrection(){
   	return     m_nlCorrection;
   }
  
   
   /**
    * Setter function that allows to enable/disable hardware acceleration
    *  
    *   
    *  @param hdw   True to enable hardware acceleration     
    */
   
   public void setHdwAcceleration(boolean hdw){
      // Only stored locally. WRITE_ENABLE_HW_ACCEL requests send this value, and
      // READ_ENABLE_HW_ACCEL responses overwrite it.
      m_hadwAccel=hdw;		
   }
   
   
   public boolean isHdwAcceleration(){
      return  m_hadwAccel;       	
   } 
 
 
   /**
    * Setter function that allows to set number of spectra to be transfered from 
    * hardware accelerator's  internal buffer 
    *  
    *   
    *  @param numSpectra   Number of spectra     
    */
   public void setNumSpectra(byte numSpectra){
      m_numSpectra=numSpectra;		
   }  
 
   
   
   /**
    * Getter function that allows to get error message 
    *  
    *   
    *  @return string
    */

   public  String getErrorMessage(){
   	 // Null if no failure has been reported since construction or since the last clearError.
   	 return m_errorMessage;       	
   }  
 
    /**
    * Getter function that allows to the spectrometer ip address 
    *  
    *   
    *  @return string[]
    */
   
   public String[] getSpectrometerIP(){
   	// Null until the first READ_CURRENT_IP response. The field itself is returned, and readData
   	// reuses that array, so a caller holding it sees later updates in place.
   	return m_spectrometerIP;
   }
   
       
   /**
    * Clear the error message 
    */
   public void clearError(){
       m_errorMessage=null;
    }  
  
   
   /**
    * Setter function that specifies that the spectrometer is master 
    *  
    *   
    *  @param mast   True if the spectrometer is master     
    */
   public void setMaster(boolean mast){
    m_master= mast;    	
   }
   
   /**
    * Getter function that allows to discover whether the spectrometer is master
    *  
    *   
    *  @return boolean     
    */
   
   public boolean isMaster(){
   	return m_master;
   }
   
  /**
   * Read spectrometer data from the stream
   * 
   *  
   * @param din        DataInput stream. 
   * @param length_    Length of the data to expect.
   * @param id         ICD identifier 
   * @throws IOException    Thown if there is a problem reading data from the stream
   */
   public void readData(DataInput din, int length_, int id)
                 throws IOException
   {
     // Rejected before dispatch, so no case allocates an array of negative size; the SPI and
     // spectrum cases rely on this.
     if (length_ < 0)
         throw new IOException("Invalid response length: " + length_);
     // Each case must consume exactly the bytes its response carries; reading too few or too many
     // leaves the stream misaligned for the next response. Identifiers without a case read
     // nothing.
     switch(id)
     {
     	
     case SpectrometerConstants.READ_FIRMWARE_VERSION : {     	 // firmware version
                                                    // Reads one byte at a time. The String constructor
                                                    // uses the platform default charset, so non-ASCII
                                                    // bytes may decode differently between hosts.
                                                    byte [] byte_value= new byte[length_];
     	                                            for (int i=0;i<length_;i++){
     	                                             byte_value[i]=din.readByte();  
     	                                            }
     	                                            m_firmwareVer=new String(byte_value);    
                                                    // The event carries -1 as old value and the
                                                    // identifier as new value. PropertyChangeSupport
                                                    // drops events whose old and new values are equal,
                                                    // so an identifier of -1 would never be delivered.
                                                    firePropertyChange(DATA_READY_PROPERTY,-1,id);
     	                                            
                                                 }
                                                 break;
                                                 
     case SpectrometerConstants.READ_INT_TIME :      {   // integration time
                                                 setIntTime(din.readInt()); 
                                                 firePropertyChange(DATA_READY_PROPERTY,-1,id);
                                             }
                                                 break;
                                                 
     // Write acknowledgements carry one status byte. Zero means success and fires nothing here,
     // which leaves the fallback after the switch to report data-ready. Any other value stores a
     // message and fires an error event, which suppresses that fallback.
     case SpectrometerConstants.WRITE_INT_TIME :  {
                                            	byte res = din.readByte();
                                                if( res != 0)
                                                {
                                                    m_errorMessage="Problem writing integration time";
                                                    // The boolean old and new values differ, so this
                                                    // event is always delivered once a listener exists.
                                                    firePropertyChange(ERROR_MESSAGE_PROPERTY,false,true); 
                                                }
                                                
                                             }
                                                 break;
     case SpectrometerConstants.WRITE_DARK_CORR:  {
                                            	byte res = din.readByte();
                                                if( res != 0)
                                                {
                                                    m_errorMessage="Problem writing temperature correction";
                                                    firePropertyChange(ERROR_MESSAGE_PROPERTY,false,true); 
                                                }
                                                
                                              }
                                                 break; 
     case SpectrometerConstants.READ_DARK_CORR:   {   // temperature correction
     	                                        // The boolean occupies one byte; any nonzero value
     	                                        // reads as true.
     	                                        setTempCorrection(din.readBoolean()); 
     	                                        firePropertyChange(DATA_READY_PROPERTY,-1,id);
     	                                 }
                                              break ;
                                              
     case SpectrometerConstants.WRITE_BOXCAR_AVG:    {
                                            	byte res = din.readByte();
                                                if( res != 0){
                                                    m_errorMessage="Problem writing boxcar averaging";
                                                    firePropertyChange(ERROR_MESSAGE_PROPERTY,false,true); 
                                                }
                                                
                                             }     											 
                                             break ;      										
     case SpectrometerConstants.READ_BOXCAR_AVG:     {   // boxcar averaging
                                              setBoxCar(din.readByte()); 
                                              firePropertyChange(DATA_READY_PROPERTY,-1,id);
                                          }
                                              break ;    											
      case SpectrometerConstants.WRITE_SIGNAL_AVG:     
      									    {
                                                byte res = din.readByte();
                                                if( res != 0){
                                                    m_errorMessage="Problem writing signal averaging";
                                                    firePropertyChange(ERROR_MESSAGE_PROPERTY,false,true); 
                                               }                                                
                                            }
                                            break ;	
     case SpectrometerConstants.READ_SIGNAL_AVG:     { setNumAverages(din.readByte());   // signal averaging
                                              firePropertyChange(DATA_READY_PROPERTY,-1,id);
     	                                    }
     	                                      break;
      case SpectrometerConstants.WRITE_STOP_MEAS :   {
                                            byte res = din.readByte();
                                            if( res != 0){
                                              m_errorMessage="Problem writing STOP measurement";
                                              firePropertyChange(ERROR_MESSAGE_PROPERTY,false,true); 
                                           }
                                            
											}
											break;
     case SpectrometerConstants.READ_SPECTRUM:   // spectrum
                                      {
     	                                m_cat.debug("Reading spectrum length:"+length_);
                                        // Each pixel takes four bytes, so the length must divide
                                        // by four; for example, 8192 bytes give 2048 pixels.
                                        if (length_ % 4 != 0)
                                            throw new IOException("Invalid spectrum length: " + length_);
                                        int num=length_/4;                                         
                                        // A new array replaces the previous spectrum, so copies
                                        // already handed out by getSpectrum are unaffected.
                                        m_spectrum= new float [num];
                                        byte[] value= new byte[4];
                                        int i=0;
                                        int index=0;
                                        while (i<length_){
                                           // Bytes are collected in stream order, and DataUtils
                                           // converts each group of four into one float. i counts
                                           // bytes and index counts pixels, so index ends at
                                           // length_/4.
                                           value[0]=din.readByte();
                                           i++;
                                           value[1]=din.readByte();
                                           i++;
                                           value[2]=din.readByte();
                                           i++;
                                           value[3]=din.readByte();
                                           i++;
                                           m_spectrum[index]=DataUtils.fromFixedFloatNotation(value);
                                           index++;
                                       }
                                           // The flag is set before the event, so a listener that
                                           // calls hasFreshMeasurement sees true.
                                           isFreshMeasData=true;
                                           // Uses the spectrum-specific property rather than the
                                           // generic data-ready one, so listeners can tell
                                           // measurements apart from parameter responses.
                                           firePropertyChange(SPECTROMETER_DATA_READY_PROPERTY, -1, id);

                                      }
                                          break;
      case SpectrometerConstants.READ_NL_CORRECTION_STATUS:   // nonlinearity correction
                                          {
                                             setNLCorrection(din.readBoolean());
                                             firePropertyChange(DATA_READY_PROPERTY,-1,id);
                                          }break;
      case SpectrometerConstants.WRITE_SPI_DATA:
                                          {
                                             byte res =din.readByte();
                                             if( res != 0){
                                                m_errorMessage="Problem writing SPI data";
                                                firePropertyChange(ERROR_MESSAGE_PROPERTY,false,true); 
                                             }
                                          }
                                          break ;
      case SpectrometerConstants.READ_SPI_DATA:   // SPI data
                                          {
                                              if (m_spi==null)
                                                  m_spi=new SPI_Image();
                                              // The whole payload of length_ bytes goes to the SPI
                                              // image, which sizes its read buffer from it and
                                              // rejects negative lengths.
                                              m_spi.readData(din, length_);
                                              firePropertyChange(DATA_READY_PROPERTY,-1,id);
                                          }
                                              break ;
      case  SpectrometerConstants.WRITE_PWM:           
                                          {
                                              // Unlike the other acknowledgements, any failure
                                              // here, such as the stream ending before the status
                                              // byte, is caught and turned into an error event
                                              // instead of being thrown to the caller.
                                              try{ 
                                                byte res=din.readByte();
                                                if( res != 0){
                                                  m_errorMessage="Problem writing PWM data";
                                                  firePropertyChange(ERROR_MESSAGE_PROPERTY,false,true); 
                                                }
                                                else {
                                                    m_cat.debug("PWM is set successfully");
                                                    // Success fires data-ready explicitly, so the
                                                    // fallback after the switch stays silent.
                                                    firePropertyChange(DATA_READY_PROPERTY,-1,id);
                                                }
                                               }
                                              catch (Exception ex){
                                                m_cat.error("Write PWM: response is truncated");
                                                m_errorMessage="Write PWM: response is truncated";
                                                firePropertyChange(ERROR_MESSAGE_PROPERTY,false,true);
                                              }
                                          }
                                              break ;       
   
      case  SpectrometerConstants.READ_PWM:       {   // PWM data
                                              if (m_pwm==null)
                                                  m_pwm=new PWM_Image();
                                              // length_ is not passed here, so the PWM image
                                              // decides itself how many bytes it consumes.
                                              m_pwm.readData(din); 
                                              firePropertyChange(DATA_READY_PROPERTY,-1,id);
                                          }
                                              break ;    
      case  SpectrometerConstants.WRITE_PWM_ENABLED: {
                                             byte res =din.readByte();
                                             if( res != 0){
                                                 m_errorMessage="Problem enabling PWM ";
                                                 firePropertyChange(ERROR_MESSAGE_PROPERTY,false,true); 
                                             }
                                             
                                         }
                                          break ;  
 
      
      case  SpectrometerConstants.WRITE_GPIO: 
                                          {                                               
                                             byte res =din.readByte();
                                             if( res != 0){
                                                m_errorMessage="Problem writing to GPIO ";
                                                firePropertyChange(ERROR_MESSAGE_PROPERTY,false,true); 
                                             }
                                          }
                                          break ;  
      
      case  SpectrometerConstants.READ_GPIO :    {   // GPIO pins
                                                if (m_gpio==null){
                                                    m_gpio= new GPIOImage();
                                                }                                                
                                                m_gpio.readData(din, length_);
                                                firePropertyChange(DATA_READY_PROPERTY,-1,id);
                                           }
                                                 break ;
      case  SpectrometerConstants.WRITE_EXTERNAL_TRIG :   {
                                             byte res =din.readByte();
                                             if( res != 0){
                                                 m_errorMessage="Problem setting EXTERNAL trigger ";
                                                 firePropertyChange(ERROR_MESSAGE_PROPERTY,false,true); 
                                             }
                                         }
                                             break ;   
      
      case SpectrometerConstants.WRITE_MES_PARAMETERS:  {
                                               byte res =din.readByte();
                                               if( res != 0){
                                                m_errorMessage="Problem writing measurement parameters";
                                                firePropertyChange(ERROR_MESSAGE_PROPERTY,false,true); 
                                               }
                                            }
                                                break;
      case  SpectrometerConstants.READ_MES_PARAMETERS: {   // measurement parameters
                                                // The field order must mirror WRITE_MES_PARAMETERS
                                                // in writeData: an int time, a boxcar byte, an
                                                // averages byte, then the two flags, eight bytes in
                                                // all.
                                                setIntTime(din.readInt()); 
                                                setBoxCar(din.readByte()); 
                                                setNumAverages(din.readByte());
                                                setNLCorrection(din.readBoolean());
                                                setTempCorrection(din.readBoolean());    
                                                firePropertyChange(DATA_READY_PROPERTY,-1,id);
                                            }
                                                break;
      case  SpectrometerConstants.WRITE_ENABLE_HW_ACCEL:
                                          {
                                               byte res =din.readByte();
                                               if( res != 0){
                                                m_errorMessage="Problem enabling hardware acceleration";
                                                firePropertyChange(ERROR_MESSAGE_PROPERTY,false,true); 
                                               }
                                            }
                                             break;
                                                           
      case  SpectrometerConstants.READ_ENABLE_HW_ACCEL: {   // hardware acceleration status
                                                  // Assigned directly rather than through
                                                  // setHdwAcceleration; the effect is the same.
                                                  m_hadwAccel=din.readBoolean();     
                                                  firePropertyChange(DATA_READY_PROPERTY,-1,id);
                                            }  
                                              break;                      
     
      case  SpectrometerConstants.READ_BUFFERED_SPECTRA: {   // spectra buffered by the hardware accelerator
                                                       if (m_buff_spec==null)
                                                           m_buff_spec=new BufferedSpec();
                                                       // The count byte is read unsigned as 0 to 255. Here
                                                       // length_ is the size of one spectrum, and the
                                                       // payload that follows is length_ times the count in
                                                       // bytes.
                                                       int numSpec=din.readUnsignedByte();
                                                       // The product is taken as a long so it cannot wrap.
                                                       // For example, 8192 bytes times 255 spectra gives
                                                       // 2088960, which is accepted, while a length near
                                                       // two billion times 2 exceeds Integer.MAX_VALUE and
                                                       // is rejected.
                                                       long requested=(long)length_*numSpec;
                                                       if (numSpec < 0 || requested > Integer.MAX_VALUE)
                                                           throw new IOException("Invalid buffered spectra size");
                                                       int fullLength=(int)requested;                                                     
                                                       byte[] data= new byte[fullLength];
                                                       // readFully blocks until the whole buffer is filled
                                                       // and throws if the stream ends first.
                                                       din.readFully(data);
                                                       // This case fires no event, so once the data is
                                                       // stored, the fallback after the switch sends
                                                       // data-ready.
                                                       m_buff_spec.addBufferedSpecs(data,length_,(byte)numSpec);
                                                                                                 
                                            }  
                                                      break;                              
                                                                                                      
      case  SpectrometerConstants.WRITE_DAC :    {     byte res =din.readByte();
                                                  if( res != 0){
                                                   m_errorMessage="Problem writing to SPI/DAC ";
                                                   firePropertyChange(ERROR_MESSAGE_PROPERTY,false,true);
                                                   } 
                                           }
                                                  break ;  
      
      case SpectrometerConstants.CHANGE_IP : {    byte res =din.readByte();
                                        if( res != 0){
                                         m_errorMessage="Problem writing IP change";
                                         firePropertyChange(ERROR_MESSAGE_PROPERTY,false,true);
                                        } 
                                  }
                                       break;
      
      case SpectrometerConstants.ENABLE_DHCP : {    byte res =din.readByte();
                                                 if( res != 0){
                                                  m_errorMessage="Problem enabling DHCP";
                                                  firePropertyChange(ERROR_MESSAGE_PROPERTY,false,true);
                                                 } 
                                            }
                                                break;
                                       
      
      case SpectrometerConstants.GET_DHCP_STATUS: {   // DHCP status
                                              // The DHCP status goes into the IP image. Like the
                                              // temperature, mode and IP-address cases below, this
                                              // case fires nothing and relies on the fallback.
                                              if (m_ip==null)
                                                m_ip=new IP_image();                                       
                                              m_ip.setDHCPStatus(din.readBoolean());                                                   
                                           }  
                                                break;
      case SpectrometerConstants.READ_TEMPERATURE : {   // temperature
                                          if (m_tImage==null)
                                             m_tImage=new  Temperature_Image();
                                          // The temperature image consumes its own fields from the
                                          // stream; length_ is not passed to it.
                                          m_tImage.readTemperatureData(din);
                                      } 
                                          break;
      case SpectrometerConstants.SET_MODE : { byte res =din.readByte();
                                    if( res != 0){
                                    m_errorMessage="Problem setting detector mode";
                                    firePropertyChange(ERROR_MESSAGE_PROPERTY,false,true);
                                    } 
                                   }
                                   
                                    break;        
     
    // Stored directly without the setter or an event; the fallback after the switch fires
    // data-ready.
    case SpectrometerConstants.GET_MODE : { m_sensitivityMode=din.readByte(); } break;   // detector mode
      
	case SpectrometerConstants.ENABLE_TEC : {     byte res =din.readByte();
							                   if( res != 0){
							                    m_errorMessage="Problem enabling TEC";
							                    firePropertyChange(ERROR_MESSAGE_PROPERTY,false,true);
							                   } 
                                          }
                                             break;
	 case SpectrometerConstants.GET_TEC_STATUS : {   // TEC status
		  if (m_tImage==null)
              m_tImage=new  Temperature_Image();
		  // TEC status shares the temperature image with READ_TEMPERATURE and creates it if
		  // neither case has run yet.
		  m_tImage.readTECStatus(din);
	} break;		
      
      
    case SpectrometerConstants.SET_DET_TEMPERATURE : {   byte res =din.readByte();
	                                          if( res != 0){
		                                         m_errorMessage="Problem setting Detector Temperature";
		                                         firePropertyChange(ERROR_MESSAGE_PROPERTY,false,true);
                                             } 
                                        }
                                             break; 
   
    case SpectrometerConstants.SET_BACKUP : {   byte res =din.readByte();
	                                          if( res != 0){
		                                         m_errorMessage="Problem setting detector mode";
		                                         firePropertyChange(ERROR_MESSAGE_PROPERTY,false,true);
                                             } 
                                        }
                                             break; 
             
     case SpectrometerConstants.READ_CURRENT_IP : {   // two IPv4 addresses followed by a port
                                                                
         // Allocated once and then reused, so each response overwrites the previous entries in the
         // same array.
         if (m_spectrometerIP==null)
             m_spectrometerIP=new String[3];
         
         
         StringBuilder sb=new StringBuilder();
         // Reads two four-byte addresses. Each byte is read unsigned as 0 to 255 and appended in
         // decimal, with a dot after each of the first three. After the fourth byte, the text is
         // stored and the builder cleared for the next address.
         for (int count=0;count<2;count++){ 
           for (int i=0;i<4;i++){
               sb.append(String.valueOf(din.readUnsignedByte()));
            if (i<3)
              sb.append('.');
              else{
               m_spectrometerIP[count]=sb.toString();
               sb.delete(0, sb.length());
            }
          } 
         }
            
         // The port is two bytes read as an unsigned big-endian value from 0 to 65535; for
         // example, bytes 0x1F and 0x90 give 8080.
         m_spectrometerIP[2]=String.valueOf(din.readUnsignedShort());
        
     }
     
     break;
     
     // Unknown identifiers consume no bytes but still reach the fallback below.
     default:    break;      									
   }

   // Fallback event: if no case fired anything, listeners still learn that the response was
   // handled. Without a change support it sends nothing, because the fire method returns before
   // recording a property.
   if (m_lastPropertyFired==null){    
       firePropertyChange(DATA_READY_PROPERTY,-1,id);
       // Cleared after the fallback as well, because the fire call above records
       // DATA_READY_PROPERTY; leaving it set would suppress the fallback for the next response.
       m_lastPropertyFired=null;
   }
   else  m_lastPropertyFired=null;
   
 
  
  }  // end of readData

   /**
    * Write spectrometer data to the stream
    * 
    *  
    * @param dout        DataOutput stream. 
    * @param id          ICD identifier 
    * @throws IOException    Thown if there is a problem writing data to the stream
    */
   public void writeData(DataOutput dout, int id)
                  throws IOException
   {
     // Writes only the request payload for the identifier; no identifier or length header is
     // written here. Identifiers without a case write nothing.
     switch(id)
     {
     
     case SpectrometerConstants.WRITE_INT_TIME :  
                                            // Read and write requests for the same setting both
                                            // send the current value; for read identifiers,
                                            // readData later replaces it with the device's reply.
                                            dout.writeInt(getInttime());
                                         break;
     case SpectrometerConstants.READ_INT_TIME:    
                                            dout.writeInt(getInttime());
                                           break;
     case SpectrometerConstants.WRITE_DARK_CORR:    
                                            dout.writeBoolean(istempCorrection()); 
                                          break;
     case SpectrometerConstants.READ_DARK_CORR :    
                                             dout.writeBoolean(m_tempCorrection) ;  
                                          break;
     case SpectrometerConstants.WRITE_BOXCAR_AVG:     
                                            dout.writeByte(getBoxCar());  
                                          break;
     case SpectrometerConstants.READ_BOXCAR_AVG:     
                                            dout.writeByte(m_boxCarAveraging);   
                                          break;
     case SpectrometerConstants.WRITE_SIGNAL_AVG:    
                                            dout.writeByte(getNumAverages()); 
                                          break;
     case SpectrometerConstants.READ_SIGNAL_AVG:    
                                            dout.writeByte(m_numAverages);  
                                          break;
     case SpectrometerConstants.WRITE_STOP_MEAS :      
                                            dout.writeBoolean(isStopMeas()); 
                                          break;
     case SpectrometerConstants.READ_SPECTRUM:   // spectrum request: first pixel and number of pixels
                                          {
                                           // writeShort keeps the low 16 bits, so pixel values
                                           // above 65535 wrap; testReadRequest reads them back as
                                           // unsigned.
                                           dout.writeShort(m_firstPixel);    
                                           dout.writeShort(m_numPixels);                                          
                                          }                                          
                                          break;
     case   SpectrometerConstants.WRITE_NL_CORRECTION_STATUS :
                                                  dout.writeBoolean(isNLCorrection());
                                          break;                                           
     case   SpectrometerConstants.READ_NL_CORRECTION_STATUS:
                                                  dout.writeBoolean(m_nlCorrection);
                                          break;
     // A missing PWM image throws here, whereas missing DAC, SPI and IP images below simply
     // produce no payload.
     case SpectrometerConstants.WRITE_PWM:   if (m_pwm!=null)  
                                      m_pwm.writeData(dout); 
                                    else
                                      throw new IOException("PWM image is not initialized with data");
                                   break;
     case  SpectrometerConstants.WRITE_MES_PARAMETERS:  { 
                                              // Leading size field: 4 bytes of integration time
                                              // plus four single-byte fields make 8.
                                              dout.writeShort(8) ;
                                              dout.writeInt(getInttime());
                                              dout.writeByte(getBoxCar());
                                              dout.writeByte(getNumAverages());                    
                                              dout.writeBoolean(isNLCorrection());
                                              dout.writeBoolean(istempCorrection());
                                            }
                                            break;     
	case SpectrometerConstants.WRITE_ENABLE_HW_ACCEL:  {
		                                           dout.writeBoolean(m_hadwAccel);
                                             } break;
     case SpectrometerConstants.READ_BUFFERED_SPECTRA:
                                               {
                                                 // The request carries the per-spectrum pixel count
                                                 // and how many buffered spectra to transfer.
                                                 dout.writeShort(m_numPixels);  
                                                 dout.writeByte(m_numSpectra);                                              
                                               }                                                 
                                               break;                                   
     case   SpectrometerConstants.WRITE_DAC : if (m_dac!=null)
                                             m_dac.writeData(dout);   
                                         break;
     case   SpectrometerConstants.WRITE_SPI_DATA: if (m_spi!=null)
            							m_spi.writeData(dout);
                                         break;
     case SpectrometerConstants.CHANGE_IP : if (m_ip!=null)                                 
                                       m_ip.writeData(dout); 
                                     break;
      // Sends the mode last set locally or last read back by GET_MODE.
      case SpectrometerConstants.SET_MODE : dout.writeByte(m_sensitivityMode);
                                              break;
      case SpectrometerConstants.ENABLE_TEC : { 
            // A default temperature image is created if none exists, so these requests always have
            // a value to send.
            if (m_tImage==null)
              m_tImage= new Temperature_Image(); 
            dout.writeByte(m_tImage.getEnableTEC());
      } break;   									 
      case SpectrometerConstants.SET_DET_TEMPERATURE : { 
           if (m_tImage==null)
              m_tImage= new Temperature_Image(); 
           dout.writeByte(m_tImage.getTECTargetTemperature());
      } break;   									 
     default: 
    	   break; 
    	 															    
   }
  }  // end of writeData


   /**
    * Processes received read request.
    * 
    *  
    * @param din        DataInput stream. 
    * @param fid        ICD identifier 
    * @throws IOException    Thown if there is a problem reading data from the stream
    */
   public void testReadRequest(DataInput din, int fid)
                         throws IOException
   {
     // Parses what writeData sends for READ_SPECTRUM as two unsigned shorts, so both fields land
     // in 0 to 65535. Other identifiers are ignored and consume nothing.
     switch(fid)
     { 
       case  SpectrometerConstants.READ_SPECTRUM :
       {
             m_firstPixel=din.readUnsignedShort();
       	     m_numPixels=din.readUnsignedShort();       		     
       }
                                         break;
       default: break;                         
     }
    
   }  // end  of testReadRequest
  
   /**
    * Writes test response
    * 
    *  
    * @param dout        DataOutput stream. 
    * @param fid         ICD identifier 
    * @throws IOException    Thown if there is a problem writing data to the stream
    */
   public void testWriteResponse(DataOutput dout, int fid)
                          throws IOException
   {
     switch(fid)
     {
     	case  SpectrometerConstants.READ_SPECTRUM :{
     		                                   // Payload size in bytes at four per pixel; for
     		                                   // example, 2048 pixels give 8192. It is written as a
     		                                   // short, so counts of 16384 or more no longer fit in
     		                                   // the 16-bit field.
     		                                   int length=m_numPixels*4;              
                                               dout.writeShort(length);     
     	                                       float level=(float)10000;
     	                                       for  (int i=0;i<m_numPixels;i++){
     		                                        // Each value is 10000 plus a random offset below
     		                                        // 1000, so every simulated pixel lies in [10000,
     		                                        // 11000).
     		                                        float temp=(float)(level+1000.0*Math.random());     		                                      
     	                                     	    // Encoded with DataUtils so that readData's
     	                                     	    // READ_SPECTRUM case, which decodes with the
     	                                     	    // matching method, recovers the values.
     	                                     	    byte[] pixValue=DataUtils.toFixedFloatNotation(temp);
     		                                        dout.write(pixValue);
     	                                         }
     	                                       }
     	                                       break;                                
     	default:          
     	                                     break;
    }          
   
   }  // end of testWriteResponse

   /**
    * Getter to the integration time
    *  
    * @return      Integration time in the ms
    */
   public  int getInttime(){
    	 return m_intTime;
    }
 
   /**
    * Setter for integration time
    * 
    *  
    * @param intTime      Integration time in the ms
    */
   public  void  setIntTime(int intTime){
    	 m_intTime=intTime;   
    }
   
   /**
    * Getter  for temperature correction flag
    * 
    *  
    * @return      True if the temperature correction is turned on
    */
   public  boolean istempCorrection(){
    	 return m_tempCorrection;
    }
  
   /**
    * Setter  for temperature correction flag
    * 
    *  
    * @param tempCorrection      True to turn the temperature correction on
    */
  public  void setTempCorrection(boolean tempCorrection){
    	 m_tempCorrection=tempCorrection;
    }
  
  /**
   * Getter  for boxcar averaging 
   * 
   *  
   * @return      Returns number of pixels for boxcar averaging  
   */
  public byte getBoxCar(){
    	 return m_boxCarAveraging; 
   }

  /**
   * Setter  for boxcar averaging 
   * 
   *  
   * @param boxCarAveraging      Number of pixels to be used for boxcar averaging  
   */  
  public void setBoxCar(byte boxCarAveraging){
    	 m_boxCarAveraging=boxCarAveraging;
   }
  
  /**
   * Getter  for number of measurements used for averaging 
   * 
   *  
   * @return      Number of measurements used for averaging   
   */
  public byte getNumAverages(){
    	 return m_numAverages;
   } 
  
  /**
   * Setter  for number of measurements used for averaging 
   * 
   *  
   * @param numAverages      Number of measurements used for averaging   
   */  
 public void setNumAverages(byte numAverages){
    	 m_numAverages=numAverages;
   } 
 
 /**
  * Getter  for the spectrum
  * 
  *  
  * @return      Array holding a spectrum   
  */
 public float [] getSpectrum(){    	 
	 // Returns null until a spectrum arrives; otherwise it returns a copy, so callers cannot alter
	 // the stored spectrum. Only a non-null result clears the fresh flag.
	 float [] data=null;
    if (m_spectrum!=null){
       data= new float[m_spectrum.length];
    	System.arraycopy(m_spectrum, 0, data, 0, m_spectrum.length);
    	isFreshMeasData=false;
    }
	return data;
 }
 /**
  * Tells whether a spectrum was received that has not been read yet
  * 
  *  
  * @return      True if a fresh spectrum is available   
  */ 
 public boolean hasFreshMeasurement(){
	 // Stays true until getSpectrum succeeds; a newer spectrum arriving first simply keeps it
	 // true.
	 return isFreshMeasData;
 }
 /**
  * Getter  to the stop flag
  * 
  *  
  * @return      stop flag     
  */ 
 public boolean isStopMeas(){
	 return m_stop;
 }
 
 
 /**
  * Setter to the stop flag
  * 
  *  
  * @param stop      stop flag     
  */ 
  public void setStop(boolean stop){ 
	 m_stop=stop; 
 } 
 
  /**
   * Getter to the PWM image
   * 
   *  
   * @return      PWM image     
   */ 
  public PWM_Image getPWM(){
  	// Because of lazy creation, this getter never returns null, even after setPWM(null).
  	if (m_pwm==null)
  	  m_pwm=new PWM_Image();
  	return m_pwm;
  }
  
  /**
   * Setter to the PWM image
   * 
   *  
   * @param pwm      PWM image     
   */ 
   public void setPWM(PWM_Image pwm){
   	   // Accepts null. getPWM then creates a fresh image, but a WRITE_PWM request throws if it is
   	   // sent before that happens.
   	   m_pwm=pwm;
   }
   
   
   /**
    * Getter to the SPI image
    * 
    *  
    * @return      SPI image     
    */ 
   public SPI_Image getSPI(){
    	if (m_spi==null)
    	  m_spi=new SPI_Image();
    	return m_spi;
    }
   
   /**
    * Getter to the GPIO image
    * 
    *  
    * @return      GPIO image     
    */ 
   public GPIOImage getGPIO(){
    	if (m_gpio==null)
    	  m_gpio=new GPIOImage();
    	return m_gpio;
    }
    /**
     * Setter to the GPIO image
     * 
     *  
     * @param image      GPIO image     
     */
    public void setGPIO(GPIOImage image){
        m_gpio=image;
    }
   
   
   
   /**
    * Setter to the SPI image
    * 
    *  @param spi          SPI image 
    */ 
   public void setSPI(SPI_Image spi){
      // Replaces the image that readData and writeData use for SPI traffic.
      m_spi=spi;
   }
   
   /**
    * Setter to the SPI/DAC image
    * 
    *  @param spi          SPI/DAC image 
    */ 
   public void setSPIDAC(SPI_DAC_Image spi){
       // The DAC image is read only by writeData; readData never creates one.
       m_dac=spi;
   }
   
   
   /**
    * Getter  to the Temperature image
    * 
    * @return Temperature image   
    */
   public Temperature_Image getTempImage(){
   	if (m_tImage==null)
   	  m_tImage= new Temperature_Image();
   	 return m_tImage;
   }
   
   /**
    * Getter  to the SPI/DAC image
    * 
    * @return SPI/DAC image   
    */
   public SPI_DAC_Image  getDACSPI(){
     if (m_dac==null)
      m_dac= new SPI_DAC_Image();
     return m_dac;
   }
   
   /**
    * Getter to the IP image
    * 
    *  @return         IP image     
    */ 
   public IP_image getIP_Image(){
   	if (m_ip==null)
   	  m_ip=new IP_image();
   	 return m_ip;
   }
   
   /**
    * Return firmware version.
    *  
    */
   public String getFirmwareVersion(){
   	  // Null until a READ_FIRMWARE_VERSION response has been parsed.
   	  return m_firmwareVer;
   }
            
    
  /**
   * The support for property events
   */
   
   protected PropertyChangeSupport  m_changeSupport;  
   private  int m_numListeners;
   private int m_index;
   
   
   
 /**
  * Synchronised with removal, so the count and the subscriptions change together. A null listener
  * is ignored and not counted. The same listener added twice is counted twice and, since
  * PropertyChangeSupport keeps duplicates, is notified twice.
  */
 synchronized public void addPropertyChangeListener(PropertyChangeListener  listener){
  		
  	if (listener==null)
  	 return;
  	
  	if (m_changeSupport==null)
  	  m_changeSupport = new PropertyChangeSupport(this);
  	
  	 // One call subscribes the listener to all three properties; removal undoes them in two
  	 // groups.
  	 m_changeSupport.addPropertyChangeListener(ERROR_MESSAGE_PROPERTY,listener);
  	 m_changeSupport.addPropertyChangeListener(DATA_READY_PROPERTY,listener);
  	 m_changeSupport.addPropertyChangeListener(SPECTROMETER_DATA_READY_PROPERTY,listener);
  	 
  	
  	m_numListeners++;
  	 
  }
   
   
  /**
   * value must not be null, because equals is called on it. DATA_READY_PROPERTY removes both data
   * subscriptions and lowers the count; any other value removes only the error subscription and
   * leaves the count unchanged.
   */
  synchronized public void removePropertyChangeListener(PropertyChangeListener  listener,String value){
  		
  	if (listener==null || m_changeSupport==null)
  	 return;
  	
  	if (value.equals(DATA_READY_PROPERTY)){
  	 m_changeSupport.removePropertyChangeListener(DATA_READY_PROPERTY,listener);
  	 m_changeSupport.removePropertyChangeListener(SPECTROMETER_DATA_READY_PROPERTY,listener);
  	 m_numListeners--;
  	}
  	else{
  	   m_changeSupport.removePropertyChangeListener(ERROR_MESSAGE_PROPERTY,listener);
  	}
  	
  }
  
  
 /**
  * This overload handles only ERROR_MESSAGE_PROPERTY; other names do nothing and leave
  * m_lastPropertyFired unchanged.
  */
 public void  firePropertyChange(String propertyName, boolean oldProp, boolean newProp){
 	
  // No listener has registered yet, so nothing is fired or recorded.
  if (m_changeSupport==null)
   return;
   
  if (propertyName.equals(ERROR_MESSAGE_PROPERTY)){
  	 // Recorded so that readData does not add a data-ready event after an error.
  	 m_lastPropertyFired=ERROR_MESSAGE_PROPERTY; 
  	 m_changeSupport.firePropertyChange(ERROR_MESSAGE_PROPERTY,oldProp,newProp);
  }
 }
  

 /**
  * Handles the two data properties. readData passes the response identifier as the new value, with
  * -1 as the old value.
  */
 public void  firePropertyChange(String propertyName, int oldProp, int newProp){
 	
 if (m_changeSupport==null)
   return;
  
	if (propertyName.equals(DATA_READY_PROPERTY)){
		 	 // Recorded even when PropertyChangeSupport suppresses the event because both values
		 	 // are equal, so the fallback in readData is still skipped.
		 	 m_lastPropertyFired=DATA_READY_PROPERTY;		 	
		 	 m_changeSupport.firePropertyChange(DATA_READY_PROPERTY,oldProp,newProp);	 
		 }
 else
		 if (propertyName.equals(SPECTROMETER_DATA_READY_PROPERTY)){
		  		  		  m_lastPropertyFired=SPECTROMETER_DATA_READY_PROPERTY;			 
		  		  		  m_changeSupport.firePropertyChange(SPECTROMETER_DATA_READY_PROPERTY,oldProp,newProp);
		}
    
 }
 
 
}  // end of SpectrometerImage
