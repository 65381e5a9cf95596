/*
 * Builds an error reply whose data part holds the start byte, the error function value and a
 * one-byte error code; reading such a reply back is not supported, and its length is always one
 * byte.
 */
package net;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ExceptionResponse extends DataMessageImpl {

    private byte m_errorCode;
    private byte DEFAULT_ERROR = 0x01;
    private byte ERROR_FUNCTION_VALUE = 0x64;

    public ExceptionResponse(byte errorCode) {
        m_errorCode = errorCode;
        // A zero code is replaced by DEFAULT_ERROR, so the code written is never 0.
        if (m_errorCode == 0) {
            m_errorCode = DEFAULT_ERROR;
        }
    }

    @Override
    public void writeData(DataOutput dout) throws IOException {
        dout.writeByte(SpectrometerConstants.MESSAGE_START);//write start
        dout.writeByte(ERROR_FUNCTION_VALUE);
        dout.writeByte(m_errorCode);
    }

    @Override
    public void readData(DataInput din) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int calculateLength(int code) {
        return 0x01;
    }
}
