/*
 * Stand-in for the FTDI D2XX driver wrapper net.sf.yad2xx, which no registry serves and which needs
 * a USB device: one device whose other end is the spectrometer device stand-in (standin.SpectrometerDevice).
 */
package net.sf.yad2xx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import standin.SpectrometerDevice;
import utils.DataUtils;

/**
 * An FTDI device in synchronous FIFO mode. A written USB packet (usb.USBPacket framing: A1 A0, packet number,
 * number of packets, function, 0, 2-byte payload length, payload padded to 4 bytes) is unwrapped and answered
 * by the spectrometer stand-in; the answer waits in the queue, framed into packets the same way.
 */
public class Device {

    private static final int HEADER_LENGTH = 8;
    private static final int PACKET_PAYLOAD = 500;

    private final String m_serial;
    private final String m_description;
    private final SpectrometerDevice m_device = new SpectrometerDevice(7, 0.5);
    private boolean m_open;
    private byte[] m_queue = new byte[0];

    Device(String serial, String description) {
        m_serial = serial;
        m_description = description;
    }

    private void checkOpen() throws FTDIException {
        if (!m_open) {
            throw new FTDIException("Device " + m_serial + " is not open");
        }
    }

    public synchronized void open() throws FTDIException {
        m_open = true;
    }

    public synchronized void close() throws FTDIException {
        m_open = false;
        m_queue = new byte[0];
    }

    public synchronized boolean isOpen() {
        return m_open;
    }

    public String getSerialNumber() {
        return m_serial;
    }

    public String getDescription() {
        return m_description;
    }

    public void setBitMode(byte mask, FTDIBitMode mode) throws FTDIException {
        checkOpen();
    }

    public void setLatencyTimer(byte timer) throws FTDIException {
        checkOpen();
    }

    public void setUSBParameters(int inSize, int outSize) throws FTDIException {
        checkOpen();
    }

    public void setFlowControl(short flowControl, char xon, char xoff) throws FTDIException {
        checkOpen();
    }

    /**
     * Mask 1 clears what waits to be read, 2 what waits to be sent (nothing here).
     */
    public synchronized void purge(int mask) throws FTDIException {
        checkOpen();
        if ((mask & 1) != 0) {
            m_queue = new byte[0];
        }
    }

    /**
     * @return the bytes taken
     */
    public synchronized int write(byte[] data) throws FTDIException {
        checkOpen();
        if (data.length < HEADER_LENGTH || (data[0] & 0xff) != 0xA1 || (data[1] & 0xff) != 0xA0) {
            throw new FTDIException("Not a USB packet");
        }
        int length = DataUtils.registerToUnsignedShort(data, 6);
        byte[] request = Arrays.copyOfRange(data, HEADER_LENGTH, HEADER_LENGTH + length);
        try {
            byte[] answer = frame(m_device.answer(request));
            byte[] queue = Arrays.copyOf(m_queue, m_queue.length + answer.length);
            System.arraycopy(answer, 0, queue, m_queue.length, answer.length);
            m_queue = queue;
        } catch (IOException ex) {
            throw new FTDIException("Request not understood: " + ex.getMessage());
        }
        return data.length;
    }

    /**
     * Frames an answer into packets of at most 500 payload bytes (more where 127 packets would not hold it).
     */
    private static byte[] frame(byte[] answer) {
        int size = Math.max(PACKET_PAYLOAD, (answer.length / 127 + 4) & ~3);
        int packets = Math.max(1, (answer.length + size - 1) / size);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < packets; i++) {
            int from = i * size;
            int length = Math.min(size, answer.length - from);
            int padded = (length + HEADER_LENGTH + 3) / 4 * 4 - HEADER_LENGTH;
            out.write(0xA1);
            out.write(0xA0);
            out.write(i + 1);
            out.write(packets);
            out.write(answer[1]);
            out.write(0);
            out.write(DataUtils.unsignedShortToRegister(padded), 0, 2);
            out.write(answer, from, length);
            out.write(new byte[padded - length], 0, padded - length);
        }
        return out.toByteArray();
    }

    /**
     * @return the number of bytes waiting to be read
     */
    public synchronized int getQueueStatus() throws FTDIException {
        checkOpen();
        return m_queue.length;
    }

    /**
     * @return the number of bytes read
     */
    public synchronized int read(byte[] buffer) throws FTDIException {
        checkOpen();
        int count = Math.min(buffer.length, m_queue.length);
        System.arraycopy(m_queue, 0, buffer, 0, count);
        m_queue = Arrays.copyOfRange(m_queue, count, m_queue.length);
        return count;
    }
}
