package net;

import java.io.IOException;

import tfcomp.utils.TFCompException;

/**
* Interface that specifies the foundation of all the
* transport implementations.<br>
*
*/
public interface Transport {

    /**
     * Closes this <tt>Transport</tt>.
     */
    public void close() throws IOException;

    public void writeMessage(DataMessage msg) throws TFCompException;

    public DataRequest readRequest() throws TFCompException;

    public DataResponse readResponse() throws TFCompException;

}
