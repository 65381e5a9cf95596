/*
 * Stand-in for the FTDI D2XX driver wrapper net.sf.yad2xx, which no registry serves and which needs
 * a USB device: one device whose other end is the spectrometer device stand-in (standin.SpectrometerDevice).
 */
package net.sf.yad2xx;

/**
 * The bit modes USBUtils sets.
 */
public enum FTDIBitMode {
    FT_BITMODE_RESET,
    FT_BITMODE_SYNC_FIFO
}
