package dialog;

import tfcomp.utils.TFCompException;

/**
 * Interface for all the panels which have data to be read and written
 * to the flash memory
 */
public interface DataPanelInf
{

    /**
     * Verifies if user data are valid
     * @return true if all the data are valid
     */
    boolean validateData();
    
    /**
     * Reads data from flash memory
     */
    void readData()        throws TFCompException;
    
    /**
     * Writes data into flash memory
     */
    void writeData()        throws TFCompException;
}
