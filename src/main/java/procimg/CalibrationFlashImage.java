package procimg;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.SpectrometerConstants;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Category;

import utils.DataUtils;

/**
 * This class works as image of hardwares calibration flash. It is responsible
 * for getting, storing calibration data.
 * 
 */
public class CalibrationFlashImage implements ImageINF {
    private static final Category m_cat = Category.getInstance(
            CalibrationFlashImage.class);

    /**
     * Payload bytes per page. MESSAGE_SIZE adds 2 and still fits an unsigned 16-bit length.
     */
    private static int PAGE_SIZE = 65000;
    public static int MESSAGE_SIZE = PAGE_SIZE+2;
    private Map m_calibData;
    private int calSize;
    private List<byte[]> m_pagesList;
    private int m_page = 1;
    private byte m_numSavedPages;
    private int m_lengthOfSavedData;
    protected PropertyChangeSupport m_changeSupport;
    public static final String CALIBRATION_DATA_READ = "Ccalibration_data_read_flash";
    int m_index;   
    private int m_numListeners;
    
    public CalibrationFlashImage(int index){
        m_index=index;
    }
    
    /**
     * @return the m_index
     */
    public int getIndex() {
        return m_index;
    }   

    public int getNumDataReadyListeners() {
        return m_numListeners;
    }

    /**
     * The map is held by reference, not copied, and pages are rebuilt at once.
     */
    public void setData(Map map) {
        m_calibData = map;
        createMessagePages();
    }

    public Map getData() {
        return m_calibData;
    }

    public void setPage(int page) {
        m_page = page;
    }

    /**
     * 
     * clears data from calibration data block
     */
    public void clearData() {
        // Because the map is shared, this also empties the map given to setData. Clearing the page
        // list is also what lets readData recognise the first page of a new read.
        if (m_calibData != null) {
            m_calibData.clear();
        }
        if (m_pagesList != null) {
            m_pagesList.clear();
        }
    }

    public int getNumberOfWritePages() {
        int ret = 0;
        if (m_pagesList != null && !m_pagesList.isEmpty()) {
            ret = m_pagesList.size();
        }
        return ret;
    }

    /**
     * Number of saved pages on hardware side by write request.
     * 
     * @param num 
     */
    public void setNumberSavedPages(byte num) {
        m_numSavedPages = num;
    }

    /**
     * On read request returns number of saved pages at hardware side.
     * 
     * @return byte representing number of pages on hardware side.
     */
    public byte getNumberSavedPages() {
        return m_numSavedPages;
    }

   /**
    * 
    * Method that combines all currently stored data into one single byte array
    * 
    * @return byte array
    */
    private byte[] prepareCalibrationMessage() {
        byte[] ret = null;
        if (m_calibData != null && !m_calibData.isEmpty()) {
            Set keys = m_calibData.keySet();
            calSize = 0;
            for (Iterator<String> it = keys.iterator(); it.hasNext();) {
                String fileName = it.next();
                byte[] data = (byte[]) m_calibData.get(fileName);
                byte[] name = fileName.getBytes(SpectrometerConstants.CHARS);
                int totalLength = name.length + data.length + 1;//1 byte for the length of name
                byte[] messageLength = DataUtils.intToRegisters(totalLength);
                ret = ArrayUtils.addAll(ret, messageLength);
                ret = ArrayUtils.add(ret, (byte)name.length);
                ret = ArrayUtils.addAll(ret, name);
                //data itself
                ret = ArrayUtils.addAll(ret, data);
                calSize = calSize + totalLength;
                calSize = calSize + 4;
            }
            if(ret!=null && ret.length>0){
                int size = m_calibData.size();
                m_lengthOfSavedData = calSize+1;//one byte for number of files
                byte[] tempData = null;
                tempData = ArrayUtils.addAll(tempData, DataUtils.intToRegisters(m_lengthOfSavedData));
                tempData = ArrayUtils.add(tempData, (byte)size);
                tempData = ArrayUtils.addAll(tempData, ret);
                ret = new byte[tempData.length];
                System.arraycopy(tempData, 0, ret, 0, tempData.length);
            }
        }
        return ret;
    }
    
    /**
     * 
     * This method creates data ready to be written on hardware side.
     * 
     * @return lists of byte arrays to written
     */
    public List createMessagePages() {
        byte[] message = prepareCalibrationMessage();
        if (message != null && message.length > 0) {
            m_pagesList = new ArrayList<byte[]>();
            if (message.length < PAGE_SIZE) {
                m_pagesList.add(message);//all datafiles combined
            } else {
                int count = 0;
                byte[] page;
                
                while ((message.length - count) > PAGE_SIZE) {
                    page = new byte[PAGE_SIZE];
                    
                    System.arraycopy(message, count, page, 0, PAGE_SIZE);
                    count = count + PAGE_SIZE;
                    m_pagesList.add(page);
                }
                int size = message.length - count;
                page = new byte[size];
                System.arraycopy(message, count, page, 0, size);
                m_pagesList.add(page);
            }
        }
        return m_pagesList;
    }

    /**
     * This method prepares one page of data to be written on hardware side
     * 
     * @return byte array to be written
     */
    private byte[] prepareMessagePage() {
        byte[] data;
        byte[] ret = null;
        if(m_pagesList == null || m_pagesList.isEmpty()){
            createMessagePages();
        }
        if (m_pagesList != null && (m_pagesList.size()>= m_page)) {
            data = m_pagesList.get(m_page - 1);
            if (data != null) {
                int length = data.length;
                byte[] tempMessage = null;
                byte[] mes_length; 
                    mes_length = DataUtils.unsignedShortToRegister((length+2));
                    tempMessage = ArrayUtils.addAll(tempMessage, mes_length);
                    tempMessage = ArrayUtils.addAll(tempMessage, DataUtils.unsignedShortToRegister(m_page));
                    tempMessage = ArrayUtils.addAll(tempMessage, DataUtils.unsignedShortToRegister(length));
                    tempMessage = ArrayUtils.addAll(tempMessage, data);
                
                ret = new byte[tempMessage.length];
                System.arraycopy(tempMessage, 0, ret, 0, tempMessage.length);
            }
        }
        return ret;
    } 
        
    


    /**
     * Nothing is written when no page is available. Any failure is logged and rethrown as
     * IOException.
     */
    public void writeData(DataOutput dout, int funcCode) throws IOException {
        try{
        byte[] data = prepareMessagePage();
        if (data != null && data.length > 0) {
            dout.write(data);
        }
        }catch(Exception ex){
        m_cat.error("CalibrationFlashImage:writeData",ex);
        throw new IOException(ex.getMessage());
        }
    }
    /**
     * 
     * This method sets request to hardware to return certain block of data
     * 
     * @param dout - output stream
     * @throws IOException 
     */
    public void prepareReadDataRequest(DataOutput dout) throws IOException {
        if ((m_page == 1) && (m_lengthOfSavedData < MESSAGE_SIZE)) {
            dout.writeShort(m_lengthOfSavedData);
        } else {
            if (m_page > Math.floor(m_lengthOfSavedData/MESSAGE_SIZE)) {
                //this is last page
                int reminder = m_lengthOfSavedData - (m_page - 1) * MESSAGE_SIZE;
                dout.writeShort(reminder);
            } else {
                dout.writeShort(MESSAGE_SIZE);
            }
        }
        dout.writeShort(m_page);
    }

    /**
     * This method reads data from hardware. All data queried must be read from hardware
     * side before it can be restored locally.
     * 
     * @param din   -input stream
     * @param length   -length of data read from hardware side
     * @param funcCode -code representing functions appointment
     * @throws IOException 
     */
    public void readData(DataInput din, int length, int funcCode) throws 
            IOException {
        try {
            byte[] data = new byte[length];
            din.readFully(data);
            if (m_pagesList == null) {
                m_pagesList = new ArrayList<byte[]>();
            }
            if (m_pagesList.isEmpty() && data.length >= 4) {
                // the first page starts with the length of the saved data
                m_lengthOfSavedData = DataUtils.registersToInt(data);
                // Example: length 150000 gives (150000+4+64999)/65000 = 3 pages.
                m_numSavedPages = (byte) ((m_lengthOfSavedData + 4 + PAGE_SIZE - 1) / PAGE_SIZE);
            }
            m_pagesList.add(data);
        }catch(Exception ex){
                m_cat.error("Problem with reading data:CalibrationFlashImage", ex);
                throw new IOException("Problem with reading data:CalibrationFlashImage"+ex.getMessage());
        }
    }

    /**
     * Restores data read from hardware. Expects only once call at the time that
     * is tried after data is completely read.
     * 
     * @return   success of restoring
     * @throws IOException 
     */
    public boolean restoreDataFiles() throws IOException {
        boolean ret = false;
        byte[] dataMessage;
        if (m_pagesList != null && !m_pagesList.isEmpty()) {
            dataMessage = new byte[0];
            for (byte[] page : m_pagesList) {
                dataMessage = ArrayUtils.addAll(dataMessage, page);
            }
            if (m_calibData == null) {
                m_calibData = new HashMap<String, byte[]>();
            }
            if (dataMessage == null || dataMessage.length < 5) {
                throw new IOException("Data is not read completely");
            }
            int length = DataUtils.registersToInt(dataMessage);
            // The long cast keeps length+4 from overflowing int.
            if (length < 0 || dataMessage.length < (long) length + 4) {
                throw new IOException("Data is not read completely");
            }
            // The file count is read unsigned, 0 to 255.
            int numFiles = dataMessage[4] & 0xFF;
            int count = 5;
            for (int i = 0; i < numFiles; i++) {
                // Each entry needs 5 header bytes: a 4-byte length and a name-length byte.
                if (dataMessage.length - count < 5) {
                    throw new IOException("Malformed calibration data");
                }
                int fileLength = DataUtils.registersToInt(dataMessage,
                        count);
                count = count + 4;
                int nameLength = dataMessage[count] & 0xFF;
                count = count + 1;
                // fileLength includes the name-length byte and the name.
                int dataLength = fileLength - (1 + nameLength);
                // Bounds are compared as remaining byte counts, so no sum can overflow.
                if (dataLength < 0 || nameLength > dataMessage.length - count
                        || dataLength > dataMessage.length - count - nameLength) {
                    throw new IOException("Malformed calibration data");
                }
                byte[] name = new byte[nameLength];                
                System.arraycopy(dataMessage, count, name, 0, nameLength);
                String fileName = new String(name, SpectrometerConstants.CHARS);
                count = count + nameLength;
                byte[] data = new byte[dataLength];
                System.arraycopy(dataMessage, count, data, 0, dataLength);
                count = count + dataLength;
                m_calibData.put(fileName, data);
            }
            ret = true;
            //calibration parsing finished lets update view 
        }
        this.firePropertyChange(CALIBRATION_DATA_READ, false, true);
        return ret;
    }

    @Override
    public synchronized void addPropertyChangeListener(PropertyChangeListener newListener) {
        if (newListener == null) {
            return;
        }
        if (this.m_changeSupport == null) {
            this.m_changeSupport = new PropertyChangeSupport(this);
        }
        this.m_changeSupport.addPropertyChangeListener(CALIBRATION_DATA_READ,
                newListener);
        m_numListeners++;
    }

    @Override
    public void firePropertyChange(String propertyName, boolean oldValue,
            boolean newValue) {
        if (this.m_changeSupport == null) {
            return;
        }
        this.m_changeSupport.firePropertyChange(propertyName, oldValue,
                newValue);
        // Decremented once per event fired, whatever the number of listeners.
        m_numListeners--;
    }
}
