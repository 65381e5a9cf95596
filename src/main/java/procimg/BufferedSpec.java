package procimg;

import java.util.concurrent.ConcurrentLinkedQueue;

import utils.DataUtils;

/**
 *
 * This class manages buffered data from hardware side.
 */
public class BufferedSpec {

    /**
     * Entries are consumed in arrival order. The queue allows adding and polling from different
     * threads.
     */
    private ConcurrentLinkedQueue<BuffSpecEntry> m_queue;

    public BufferedSpec() {
        m_queue = new ConcurrentLinkedQueue<BuffSpecEntry>();
    }

    /**
     *
     * This methods stores one entity from buffer to local queue. Later these 
     * memories are processed as spectra.
     *
     * @param data  - buffered data
     * @param specLength - total length
     * @param numSpec   - number of spectra stored in buffer
     */
    public void addBufferedSpecs(byte[] data, int specLength,
            byte numSpec) {
        // The entry keeps its own copy of data, so the caller may reuse its buffer.
        m_queue.offer(new BuffSpecEntry(numSpec, specLength, data));
    }

    public boolean hasData() {
        return !m_queue.isEmpty();
    }

    /**
     * 
     * This method processes byte array read from hardware as spectra.
     * 
     * @return float array - processed spectra
     */
    public float[][] getSpectra() {
        // Call hasData first, because poll returns null on an empty queue.
        BuffSpecEntry entry = m_queue.poll();
        // Masked so the count is read unsigned, 0 to 255.
        int num = entry.getNumSpecs() & 0xFF;
        int length = entry.getSpecLength();
        float[][] ret = new float[num][];
        
        // With no data the array still has num rows, but each row is null.
        if(entry.s_data!=null && entry.s_data.length>0){
           // length is bytes per spectrum at 4 bytes per value. For example, length 1024 gives 256
           // values, and spectrum i starts at byte 4*i*256.
           int numElements = length/4;
       
            for (int i = 0; i < num; i++) {
                ret[i] = new float[numElements];
                for (int j = 0; j < numElements; j++) {
                   ret[i][j] = DataUtils.fromFixedFloatNotation(entry.s_data, 4 * (i * numElements + j));
                }
            }
        }

        return ret;
    }

    /**
     *
     *
     * Stores data as one entity.
     */
    private static final class BuffSpecEntry {

        byte s_numSpec;
        int s_speclength;
        byte[] s_data;

        BuffSpecEntry(byte num, int length, byte[] data) {
            s_numSpec = num;
            s_speclength = length;
            s_data = new byte[data.length];
            System.arraycopy(data, 0, s_data, 0, data.length);
        }

        byte getNumSpecs() {
            return s_numSpec;
        }

        int getSpecLength() {
            return s_speclength;
        }

        byte[] getData() {
            return s_data;
        }
    }
}
