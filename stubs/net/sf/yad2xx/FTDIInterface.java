/*
 * Stand-in for the FTDI D2XX driver wrapper net.sf.yad2xx, which no registry serves and which needs
 * a USB device: one device whose other end is the spectrometer device stand-in (standin.SpectrometerDevice).
 */
package net.sf.yad2xx;

public class FTDIInterface {

    private static final Device[] s_devices = {new Device("SC0042A", "Semiconsoft USB Spectrometer")};

    /**
     * @return the devices attached: here the one stand-in device
     */
    public static Device[] getDevices() throws FTDIException {
        return s_devices.clone();
    }
}
