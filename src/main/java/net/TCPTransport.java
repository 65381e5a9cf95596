/*
 * Moves DataMessages over one socket: writeMessage serializes a request or response to a buffered
 * output stream, while readRequest and readResponse read one frame from a buffered input into a
 * shared byte buffer and parse it through a BytesInputStream. A frame starts with a start byte and
 * a function code, and the code either fixes the payload length or, with -1, signals that a length
 * field follows. Each message is bound to the ImageSnapshot given to setImage before it is written
 * or parsed. The constructor runs setSocket, which builds the streams and byte buffer; calling it
 * again replaces them.
 */
package net;

import dialog.MessageConsumer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

import net.wimpi.modbus.io.BytesInputStream;

import org.apache.log4j.Category;

import procimg.ImageSnapshot;

import tfcomp.utils.TFCompException;

import utils.ClientPropertiesLoader;
import utils.DataUtils;

/**
 * Class that implements the <tt>Transport</tt> interface for TCP
 * communication.
 * <p/>
 *
 */
public class TCPTransport implements Transport {

    private final static Category m_cat = Category.getInstance("net.TCPTransport");
    private DataInputStream m_Input;
    private DataOutputStream m_Output;
    private BytesInputStream m_ByteIn;
    /**
     * Optional; when set, each written message is also handed to it for display.
     */
    private MessageConsumer m_consumer;
    private Socket m_socket;
    /**
     * Offset of the first byte after the two-byte header of start byte and function code.
     */
    private static int START_READ = 2;
    private ImageSnapshot m_snapshot;

    /**
     * Constructs a <tt>TCPTransport</tt> instance on the given socket.
     *
     * @param sct
     */
    public TCPTransport(Socket sct) throws IllegalStateException {
        try {
            setSocket(sct);
        } catch (IOException io) {
            m_cat.error("TCPTransport: socket has problem", io);
            // Stream setup failure becomes an unchecked exception, so no transport is returned
            // without its streams.
            throw new IllegalStateException("Socket invalid.");
        }

    }

    public void setSocket(Socket socket) throws IOException {
        m_socket = socket;
        prepareStreams(m_socket);
    }

    public void setMessageConsumer(MessageConsumer cons) {
        m_consumer = cons;
    }

    public void setImage(ImageSnapshot image) {
        this.m_snapshot = image;
    }

    /**
     * Closing a socket's stream also closes the socket itself, as java.net.Socket does.
     */
    public void close() throws IOException {
        m_Input.close();
        m_Output.close();
    }// close

    /**
     * Writes a data message to the output.
     * Can be both a request or a Response
     * (slave<-->master)
     *
     * @param msg the <tt>DataMessage</tt> to be written.
     */
    public void writeMessage(DataMessage msg) throws TFCompException {

        try {
            // Binds the message to this transport's snapshot before it is serialized.
            msg.setImage(m_snapshot);
            msg.writeTo(m_Output);
            // Termination bytes follow requests only, and only when the client properties enable
            // them; readRequest skips the same number of bytes on the receiving side.
            if (ClientPropertiesLoader.getInstance().hasTermination() && msg instanceof DataRequest) {
                m_Output.write(SpectrometerConstants.TERMINATION);
            }
            // The output is buffered up to MAX_MESSAGE_LENGTH, so without a flush the message
            // could stay unsent.
            m_Output.flush();
            if (m_consumer != null) {
                m_consumer.displayMessage(msg);
            }
        } catch (java.io.IOException ex) {
            throw new TFCompException("TCPTransport:writeMessage",
                    "I/O exception - failed to write",
                    "Check the log");
        }
    }// writeMessage

    public DataRequest readRequest() throws TFCompException {

        int start = START_READ;
        DataRequest req = null;

        try {
            // All reads on this transport share one byte buffer, so the whole frame read and parse
            // run under its lock.
            synchronized (m_ByteIn) {

                byte[] buffer;
                buffer = m_ByteIn.getBuffer();

                if (!readFully(buffer, 0, 2)) {
                    throw new EOFException("Premature end of stream (Header truncated).");
                }
                if (buffer[0] != SpectrometerConstants.MESSAGE_START) {
                    throw new TFCompException("Reading request error", "Staring charster is not correct", "Aborting operation");
                }

                byte funcCode = buffer[1];
                // A result of -1 means two length bytes follow the header; a positive value is the
                // payload size read directly after the header; any other value reads no payload.
                short length = (short) DataRequest.determineDataLength(funcCode);
                if (length == -1) {
                    int wait_count = 0;
                    while (!readFully(buffer, start, 2) && wait_count < 50) {
                        wait_count++;
                        Thread.sleep(20L);
                    }
                    // registerToShort yields a short, so the length stays within -32768..32767;
                    // zero is rejected here and a negative value by the range check below.
                    length = DataUtils.registerToShort(buffer, 2);
                    if (length == 0) {
                        throw new TFCompException("TCPTransport:readRequest", "message length bytes problem", " length" + String.valueOf(length));
                    }
                    start += 2;
                    // Rejects lengths that would run past the shared buffer; with start at 4, at
                    // most buffer.length - 4 payload bytes fit.
                    if (length < 0 || length > buffer.length - start) {
                        throw new TFCompException("TCPTransport:readRequest", "message length out of range", " length" + String.valueOf(length));
                    }
                    if (!readFully(buffer, start, length)) {
                        throw new TFCompException("TCPTransport:readRequest", "Premature end of the message", "message length" + String.valueOf(length));
                    }
                    // Exposes header, length field and payload to the byte stream, e.g. length 6
                    // gives 10 bytes.
                    m_ByteIn.reset(buffer, start + length);
                } else if (length > 0) {
                    if (!readFully(buffer, START_READ, length)) {
                        throw new TFCompException("TCPTransport:readRequest", "Premature end of the message", "message length" + String.valueOf(length));
                    }
                    m_ByteIn.reset(buffer, START_READ + length);
                }

                // Rewinds to the buffer start so parsing begins at the start byte, which is
                // skipped next.
                m_ByteIn.reset();
                /*        Read header        */
                m_ByteIn.skip(1); //Don't need starting constant

                req = new DataRequest();
                req.setImage(m_snapshot);
                req.readFrom(m_ByteIn);
                // The termination bytes stay in the socket stream after parsing, so they are
                // skipped here to keep the next frame aligned.
                if (ClientPropertiesLoader.getInstance().hasTermination()) {
                    m_Input.skipBytes(SpectrometerConstants.TERMINATION.length);
                }
            }

        } catch (TFCompException ex) {
            m_cat.error("Problem reading request", ex);
            throw ex;
        } catch (Exception ex) {
            m_cat.error("Problem reading request", ex);
            throw new TFCompException("TCPTransport:readRequest", "I/O exception - failed to read", "Check the log");
        }
        return req;
    }

    public DataResponse readResponse() throws TFCompException {

        DataResponse res = null;
        int start = START_READ;

        try {
            synchronized (m_ByteIn) {
                byte[] buffer;
                buffer = m_ByteIn.getBuffer();

                if (!readFully(buffer, 0, 2)) {
                    throw new EOFException("Premature end of stream (Header truncated).");
                }

                if (buffer[0] != SpectrometerConstants.MESSAGE_START) {
                    throw new TFCompException("Reading response error", "Staring charster is not correct", "Aborting operation");
                }

                byte funcCode = buffer[1];
                m_cat.debug("Function code=" + funcCode);

                int length = DataResponse.determineDataLength(funcCode);
                m_cat.debug("Determine length:" + length);
                if (length == -1) { //variable length: two length bytes follow the header
                    if (!readFully(buffer, 2, 2)) {
                        throw new EOFException("Premature end of stream (Length truncated).");
                    }
                    // Length field at offsets 2 and 3; unlike in readRequest, a zero here is
                    // accepted and simply reads no payload.
                    length = DataUtils.registerToUnsignedShort(buffer, 2);
                    m_cat.debug("TCPTransport:Read length:" + length);
                    start += 2;

                    if (funcCode == SpectrometerConstants.READ_BUFFERED_SPECTRA) {
                        // one extra count byte; the length is per counted item
                        if (!readFully(buffer, start, 1)) {
                            throw new EOFException("Premature end of stream (Count truncated).");
                        }
                        // buffer[4] is the count byte read just after the length field; e.g.
                        // per-item length 10 and count 3 give 30 payload bytes starting at offset
                        // 5, and the byte stream then covers 35 bytes.
                        length *= buffer[4] & 0xFF;
                        start++;
                    }

                    if (length < 0 || length > buffer.length - start) {
                        throw new TFCompException("TCPTransport:readResponse", "message length out of range", "message length" + String.valueOf(length));
                    }

                    if (!readFully(buffer, start, length)) {
                        throw new TFCompException("TCPTransport:readResponse", "Premature end of the message", "message length" + String.valueOf(length));
                    }
                    m_ByteIn.reset(buffer, start + length);
                } else if (length > 0) {
                    if (!readFully(buffer, START_READ, length)) {
                        throw new TFCompException("TCPTransport:readResponse", "Premature end of the message", "message length" + String.valueOf(length));
                    }
                    // Fixed-length frames cover header plus payload, e.g. length 8 exposes 10
                    // bytes.
                    m_ByteIn.reset(buffer, START_READ + length);
                }

                m_ByteIn.reset();
                /*        Read header        */
                m_ByteIn.skip(1); //Don't need starting constant

                res = new DataResponse();

                res.setImage(m_snapshot);
                res.readFrom(m_ByteIn);

                // Bytes already available after the response, such as termination bytes, are
                // discarded so the next read starts on a new frame.
                clearReadBuffer();
            }

        } catch (IOException ex) {
            m_cat.error("IOexception Problem parsing response", ex);
            throw new TFCompException("TCPTransport:readResponse", "I/O exception - failed to read", "Check the log");
        } catch (TFCompException ex) {
            m_cat.error("Problem parsing response", ex);
            throw ex;
        } catch (Exception exs) {
            m_cat.error("Exception: Problem parsing response", exs);
            throw new TFCompException("TCPTransport:readResponse", "Problem parsing response", "Check the log");
        }
        return res;
    }

    /**
     * Reads len bytes into the buffer, over as many reads as the stream takes to deliver them
     *
     * @return false if the stream ends first
     */
    private boolean readFully(byte[] buffer, int off, int len) throws IOException {
        try {
            // Blocks until len bytes arrive; only end of stream maps to false, while other I/O
            // errors propagate.
            m_Input.readFully(buffer, off, len);
            return true;
        } catch (EOFException ex) {
            return false;
        }
    }

    /**
     * Clears the content that remains in the buffer after reading a response
     * m_Input.available() retrieves the number of bytes still to be read from
     * the buffer
     */
    private void clearReadBuffer() {
        try {
            // available() counts only bytes readable without blocking, so data still in transit is
            // not cleared.
            int num = m_Input.available();
            if (num > 0) {
                byte[] data = new byte[num];
                m_Input.read(data);
                m_cat.debug("clearReadBuffer():Read data");
            }
            m_cat.debug("Buffer cleared of: " + num + " bytes");
        } catch (Exception ex) {
            m_cat.error("Clearing data", ex);
        }

    }

    private void prepareStreams(Socket socket) throws IOException {
        // Both stream buffers and the parsing byte buffer are sized to MAX_MESSAGE_LENGTH, which
        // bounds any single frame through the range checks.
        m_Input = new DataInputStream(new BufferedInputStream(socket.getInputStream(), SpectrometerConstants.MAX_MESSAGE_LENGTH));
        m_Output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), SpectrometerConstants.MAX_MESSAGE_LENGTH));
        m_ByteIn = new BytesInputStream(SpectrometerConstants.MAX_MESSAGE_LENGTH);
    }

}
