package usb;

import java.util.ArrayList;
import java.util.List;

import net.sf.yad2xx.Device;
import net.sf.yad2xx.FTDIBitMode;
import net.sf.yad2xx.FTDIException;
import net.sf.yad2xx.FTDIInterface;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import tfcomp.utils.Handler;

/**
 * Class to configure USB connection based on FTDI device
 */
public class USBUtils {

    private final static Category cat = Category.getInstance(USBUtils.class);
    public static final byte WRITE_TO = 0;
    public static final byte READ_FROM = 1;

    public final static List findUSBDevices() {
        List ret = null;
        //TODO : separate FTDI specific code from general USB configurator code
        try {
            Device usbDevises[] = FTDIInterface.getDevices();
            if (usbDevises != null && usbDevises.length > 0) {
                for (int i = 0; i < usbDevises.length; i++) {
                    //device is not in use
                    if (!usbDevises[i].isOpen()) {
                        //check if this USB device is valid
                        boolean valid = checkIfValid(usbDevises[i]);
                        if (valid) {
                            usbDevises[i].open();
                            configureDevice(usbDevises[i], WRITE_TO);
                            if (ret == null) {
                                ret = new ArrayList();
                            }
                            ret.add(usbDevises[i]);
                        }//end valid USB
                    } //end if device was opened
                }//end of for loop
            } //end of if there are usbs
        } catch (FTDIException ex) {
            cat.error("Problem finding USB device", ex);
        } catch (Throwable th) {
            cat.error("Exception during usb search", th);
        }
        return ret;
    }

    /** check if this USB device is valid: Serial number ends with A and
     * description contains the expected vendor string */
    private final static boolean checkIfValid(Device usb1) {
        boolean ret = false;
        String sn = usb1.getSerialNumber();
        String desc = usb1.getDescription();
        //device of spectrometer ends with A
        cat.info("Found USB S/N=" + sn + ": Desc " + desc);
        if (StringUtils.isNotEmpty(sn) && StringUtils.isNotEmpty(desc)) {
            ret = sn.endsWith("A");
            ret = ret && StringUtils.contains(desc, "Semiconsoft");
        }
        return ret;
    }

    public static final boolean setDirection(final Device usb1,
                                                    byte direction) {
        boolean ret = true;
        try {
            usb1.setBitMode(direction,FTDIBitMode.FT_BITMODE_SYNC_FIFO);
        } catch (FTDIException ex) {
            cat.error("Problem configuring USB device", ex);
            ret = false;
        }catch(Exception exp){
            cat.error(" Exception  configuring USB device", exp);
            ret = false;
        }
        return ret;
    }

    
    public static final boolean configureDevice(final Device usb1,
                                                byte direction) {
        boolean ret = true;
        try {
            usb1.setBitMode(direction, FTDIBitMode.FT_BITMODE_RESET);

            Thread.sleep(10L);

            usb1.setBitMode(direction, FTDIBitMode.FT_BITMODE_SYNC_FIFO);

            usb1.setLatencyTimer((byte) 2);
            usb1.setUSBParameters(1048576, 1048576);
            usb1.setFlowControl((short) (8 << 5), '\0', '\0');
        } catch (FTDIException ex) {
            cat.error("Problem configuring USB device", ex);
            ret = false;
        } catch (InterruptedException iex) {
            cat.error("Interrupted in USB configuration", iex);
            ret = false;
        }
        return ret;
    }
    
    public static void main(String [] arg){
    Handler.instance().configureLog();
    findUSBDevices();
    }
}
