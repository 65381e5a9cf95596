/*
 * Stand-in for the FTDI D2XX driver wrapper net.sf.yad2xx, which no registry serves and which needs
 * a USB device: one device whose other end is the spectrometer device stand-in (standin.SpectrometerDevice).
 */
package net.sf.yad2xx;

public class FTDIException extends Exception {

    public FTDIException(String message) {
        super(message);
    }
}
