/*
 * Runs a timed DAC write test on a worker thread, driven by settings passed in before it starts.
 * The setters store the channel numbers with their values, the delays, the cycle count, the random
 * range and a progress listener. run() turns the settings into one three-byte record per channel.
 * Each cycle puts every record in turn into the selected spectrometer's DAC image and sends a
 * WRITE_DAC request for it. After each cycle it reports progress, until the cycle count is reached
 * or stopTest() clears the shared volatile flag.
 */
package dialog;

import net.SpectrometerClient;
import net.SpectrometerConstants;

import org.apache.log4j.Category;

import procimg.ImageSnapshot;
import procimg.SPI_DAC_Image;

import utils.DataUtils;

public class DACTesterRunner implements Runnable
{
    //~ Static fields/initializers ---------------------------------------------------------------

    private static final Category m_cat = Category.getInstance(DACTesterRunner.class);

    //~ Instance fields --------------------------------------------------------------------------

    private ProgressUpdater m_progressListener;
    /**
     * Parallel to m_values: entry i of m_values is the value for channel m_channels[i], in the
     * order the caller passed them.
     */
    private byte[]          m_channels;
    private int[]           m_values;

    private int             m_channelDelay;
    private int             m_cycleDelay;
    private int             m_numCycles;
    /**
     * Upper bound of a random amount added to every value; 0 means the configured values are
     * written unchanged on each cycle.
     */
    private int             m_randomRange;
    /**
     * One row per channel: byte 0 is the channel number, and bytes 1 and 2 are the two bytes
     * unsignedShortToRegister returns for the value.
     */
    private byte[][]        writeBytes;

    /**
     * Volatile so a stopTest() call from the UI thread is seen by the loop in run() on the worker
     * thread.
     */
    private volatile boolean keepRunning = true;
    private SpectrometerClient          m_client;

    private FlashPanel      m_flashPanel;

    //~ Constructors -----------------------------------------------------------------------------

    public DACTesterRunner(SpectrometerClient client, FlashPanel flash)
    {
        m_client     = client;
        m_flashPanel = flash;
    }

    //~ Methods ----------------------------------------------------------------------------------

    public void stopTest()
    {
        // The flag is read only at the top of each cycle, so the cycle in progress, including its
        // sleeps, still runs to the end.
        keepRunning = false;
    }

    public void setChannelsData(byte[] channels, int[] values)
    {
        // Both arrays are copied, so later edits by the caller do not reach a running test;
        // prepareWriteValues indexes values by channel position, so values must have at least as
        // many entries as channels.
        m_channels = new byte[channels.length];
        System.arraycopy(channels, 0, m_channels, 0, channels.length);
        m_values = new int[values.length];
        System.arraycopy(values, 0, m_values, 0, values.length);
    }

    public void setDelay(int channel_delay, int cycle_delay, int numCycles)
    {
        m_channelDelay = channel_delay;
        m_cycleDelay   = cycle_delay;
        m_numCycles    = numCycles;
    }

    public void setRandomRange(int value)
    {
        m_randomRange = value;
    }

    public void setProgressListener(ProgressUpdater up)
    {
        m_progressListener = up;
    }

    private void prepareWriteValues()
    {
        writeBytes = new byte[m_channels.length][3];

        for (int i = 0; i < m_channels.length; i++)
        {
            writeBytes[i][0] = m_channels[i];

            int updateValue = m_values[i];

            // Math.random() is in [0,1), so the added amount runs from 0 up to range-1; for
            // example, value 32000 with range 1000 gives 32000 to 32999, drawn anew for each
            // channel.
            if (m_randomRange != 0)
            {
                updateValue = m_values[i] + (int) (Math.random() * m_randomRange);
            }

            byte[] values = DataUtils.unsignedShortToRegister(updateValue);
            writeBytes[i][1] = values[0];
            writeBytes[i][2] = values[1];
        }
    }

    @Override
    public void run()
    {
        int count = 0;

        // Fixed values are built once here; with a random range they are rebuilt at the start of
        // every cycle instead.
        if (m_randomRange == 0)
        {
            prepareWriteValues();
        }

        while (keepRunning && (count < m_numCycles))
        {
            try
            {
                if (m_randomRange != 0)
                {
                    prepareWriteValues();
                }

                // Looked up on every cycle, so a change of selection takes effect on the next
                // cycle; when nothing is selected, nothing is written and the cycle delay is
                // skipped, but the cycle still counts.
                ImageSnapshot snap = m_flashPanel.getSelectedSpectrometer();
                if(snap != null)
                {
                    SPI_DAC_Image            dac  = snap.getSpectrometerImage().getDACSPI();
                    for (int i = 0; i < m_channels.length; i++)
                    {
                        // The record must be placed in the DAC image before the request is sent;
                        // one request goes out per channel.
                        dac.setWriteData(writeBytes[i]);
                        // write the DAC data to the device
                        m_client.sendRequest(SpectrometerConstants.WRITE_DAC, 0);
                        Thread.sleep(m_channelDelay);
                    }

                    Thread.sleep(m_cycleDelay);
                }
            }
            catch (Exception ex)
            {
                // Any failure, including an interrupt during a sleep, is logged, and the loop goes
                // on with the cycle counted.
                m_cat.error("Problem in DACTestRunner thread", ex);
            }

            if(m_progressListener != null)
            {
                // Reports the count before it is incremented, so a 10-cycle run reports 0 through
                // 9.
                m_progressListener.updateProgress(count);
            }

            count++;
        }
    }

}
