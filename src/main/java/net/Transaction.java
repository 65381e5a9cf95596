package net;

import tfcomp.utils.TFCompException;

/**
 * Interface that specifies the foundation of a request/response
 * transaction.<br>
 * Allows to implement more specific transactions.
 * <p/>
 *
 */
public interface Transaction {
	
    public void setRequest(DataRequest request);

    public DataRequest getRequest();

    public DataResponse getResponse();

    public int getTransactionID();

    public void setRetries(int retries);

    public int getRetries();

    public void setCheckingValidity(boolean b);

    public boolean isCheckingValidity();

    /**
     * Executes this <tt>Transaction</tt>; the response is then
     * available through <tt>getResponse()</tt>.
     *
     * @throws TFCompException if the transaction could not be executed successfully.
     */
    public void execute() throws TFCompException;

}
