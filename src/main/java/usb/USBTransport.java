/*
 * Carries spectrometer messages over a USB connection: an outgoing message is serialized into a
 * reusable output buffer, wrapped into a USB packet and written to the selected device. Replies
 * are read chunk by chunk until the packet helper reports the transmission complete, then decoded
 * into a reusable input buffer. That buffer is parsed into a DataResponse together with the device
 * snapshot. Both buffers and the packet helper are created once and shared by every call, so each
 * read and write resets them before returning. The index set through setDeviceIndex picks the
 * device for reads, writes and snapshots.
 */
package usb;

import dialog.MessageConsumer;

import java.io.IOException;

import net.DataMessage;
import net.DataRequest;
import net.DataResponse;
import net.SpectrometerConstants;
import net.Transport;
import net.wimpi.modbus.io.BytesOutputStream;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Category;

import tfcomp.utils.TFCompException;

/**
 * Transport implementation over the USB connection
 * 
 */
public class USBTransport implements Transport {
    private final static Category m_cat = Category.getInstance(USBTransport.class);
    /**
     * Connection used for every transfer; close() calls closeAll on it before closing both
     * buffers.
     */
    private final USBConnection m_conn;
   
    /**
     * Holds the decoded bytes of the last received transmission; readResponse parses from it and
     * clearReadBuffer drains and rewinds it afterwards.
     */
    private BytesInputStreamExt m_ByteIn;
    private BytesOutputStream m_ByteOut;
    private USBPacket m_packet;
    private MessageConsumer m_consumer;
    /**
     * Stays 0 until setDeviceIndex is called.
     */
    private int m_currentDeviceIndex;

    public USBTransport(USBConnection connector) {
        m_conn = connector;
        prepareStreams();
    }

    private void prepareStreams() {
        m_ByteIn = new BytesInputStreamExt(SpectrometerConstants.MAX_MESSAGE_LENGTH);
        m_ByteOut = new BytesOutputStream(SpectrometerConstants.MAX_MESSAGE_LENGTH);
        m_packet = new USBPacket();
    }

    public void setMessageConsumer(MessageConsumer cons) {
        m_consumer = cons;
    }
   
    @Override
    public void close() throws IOException {
        m_conn.closeAll();
        m_ByteOut.close();
        m_ByteIn.close();
    }

    public USBConnection getConnection() {
        return m_conn;
    }

    public void setDeviceIndex(int devIndex) {
        m_currentDeviceIndex = devIndex;
    }

    @Override
    public void writeMessage(DataMessage msg) throws TFCompException {
        int bytesWritten = 0;
        byte[] packet = null;
        try {
            // The message is serialized into the shared buffer and then framed by the packet
            // helper; a null packet means nothing is sent and the check after the try throws.
            msg.writeTo(m_ByteOut);
            packet = m_packet.createPacket(m_ByteOut);
            if (packet != null) {
                bytesWritten = m_conn.writeToUSB(m_currentDeviceIndex, packet);
                if (m_consumer != null) {
                    // The consumer only hears about messages whose write call returned without
                    // throwing.
                    m_consumer.displayMessage(msg);
                }
            }
        } catch (Exception ex) {
            throw new TFCompException("USBTransport:writeMessage", "I/O exception - failed to write", "Check the log");
        } finally {
            // Reset even on failure so the next message does not start after leftover bytes.
            m_ByteOut.reset();
        }

        // A partial write, e.g. 30 of 64 bytes, is reported as a failure even though part of the
        // packet reached the device.
        if (packet == null || bytesWritten <= 0 || bytesWritten != packet.length) {
            throw new TFCompException("USBTransport:writeMessage", "Failed to write all data", "Check the log");
        }
    
    }
    
    @Override
    public DataRequest readRequest() throws TFCompException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    private boolean readPacket() throws TFCompException, InterruptedException {
        boolean ret = false;
        byte [] packet_data = null;
        byte [] data;
        boolean complete = false;
        int count = 0;
        while (!complete) {
            // Each call returns the next chunk; chunks are appended in arrival order, and
            // ArrayUtils.addAll copies the first chunk while packet_data is still null.
            data = m_conn.readFromUSB(m_currentDeviceIndex);
            if (data != null && data.length > 0) {
                packet_data = ArrayUtils.addAll(packet_data, data);
                complete = m_packet.isTransmissionComplete(packet_data);
                count++;
            } else {
                break; // no answer within the read timeout
            }
        }
    
        // Only a complete transmission is decoded; a null or empty read before completion ends the
        // loop and leads to the exception.
        if (complete) {
            ret = m_packet.readTransmission(packet_data, m_ByteIn);
        } else {
          throw new TFCompException("Receving packet problem","ReadPacket","USBtransport");
        }
        return ret;
    }

    @Override
    public DataResponse readResponse() throws TFCompException {
        DataResponse resp = null;
        try {
            /*
             * Read the USB data packet first;
             * blocks until the transmission is complete
             */
            boolean issuccess = readPacket();
            if (issuccess) {
                // reset the counter and reset the buffer read position
                m_packet.resetPacketCount();
                // Rewind to the start and skip the first decoded byte before the message body is
                // parsed.
                m_ByteIn.resetPos(0);
                m_ByteIn.skip(1);
                // create response message, read snapshot first, then read message
                resp = new DataResponse();
                // The snapshot is fetched from the connection before the message bytes are parsed.
                resp.setImage(m_conn.getSnapshot(m_currentDeviceIndex));
                resp.readFrom(m_ByteIn);
            } else {
                throw new TFCompException("Problem reading USB packet", "Read Packet", "USBTransport");
            }

        } catch (IOException ex) {
            m_cat.error("Problem parsing response", ex);
            throw new TFCompException("USBTransport:readResponse", "Problem parsing response", "Check the log");
        } catch (InterruptedException ex) {
            m_cat.error("Problem reading USB packet", ex);
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
            throw new TFCompException("USBTransport:readResponse", "Interrupted reading USB packet", "Check the log");
        } catch (Exception ex) {
            // rethrow TFCompException, log anything else and rethrow it as one
            if (ex instanceof TFCompException) {
                // TFCompExceptions raised inside the try, including those from readPacket, pass
                // through unchanged; only other exceptions are logged and wrapped.
                throw (TFCompException) ex;
            } else {
                m_cat.error("Problem reading USB packet", ex);
                throw new TFCompException("USBTransport:readResponse", "Problem reading USB packet", "Check the log");
            }
        } finally {
            // Runs on success and failure alike so the next response starts from an empty, rewound
            // buffer.
            clearReadBuffer();
        }
      
        return resp;
    }

    private void clearReadBuffer() {
        try {
            int num = m_ByteIn.available();
            if (num > 0) {
                byte data[] = new byte[num];
                m_ByteIn.read(data);
                m_cat.debug("clearReadBuffer():Read data");
            }
            m_ByteIn.resetPos(0);
            m_cat.debug("Buffer cleared of: " + num + " bytes");
            // After the local buffer is emptied, the connection is asked to purge as well.
            m_conn.purge(0);
        } catch (Exception ex) {
            // Errors here are only logged, so a failure while clearing never replaces the
            // exception readResponse is already throwing.
            m_cat.error("Clearing data", ex);
        }
    }
}
