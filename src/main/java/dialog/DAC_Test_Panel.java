/*
 * Gives a Swing panel for setting up and running the DAC test. The values panel offers four
 * channels, each with a check box and a value field, plus fields for the channel delay, the cycle
 * delay, the cycle count and the random range. The button panel holds Start, Stop and a progress
 * bar. The shared UserAction listener reacts to the buttons. Start sizes the bar from the cycle
 * count, makes a new DACTesterRunner through prepareRunner and hands it to the ThreadPool. Stop
 * clears the current runner's run flag. The runner reports each finished cycle back through
 * updateProgress, which moves the bar.
 */
package dialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

import net.SpectrometerClient;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import tfcomp.utils.Constants;
import tfcomp.utils.Handler;
import tfcomp.utils.ThreadPool;
import tfcomp.utils.UtilsLeo;

public class DAC_Test_Panel extends JPanel implements ProgressUpdater
{
    //~ Static fields/initializers ---------------------------------------------------------------

    public static final String        START   = "START_TEST";
    /**
     * Action commands given to the two buttons; UserAction picks its branch by comparing the
     * event's command with these.
     */
    public static final String        STOP    = "STOP_TEST";

    private static final Category     m_cat   = Category.getInstance(DAC_Test_Panel.class);

    //~ Instance fields --------------------------------------------------------------------------

    UserAction                        m_action;
    /**
     * Its fields are package-private so that prepareRunner and UserAction can read the user's
     * settings directly.
     */
    ValueSettingPanel                 m_VPanel;

    ButtonPanel                       m_BPanel;
    /**
     * Created inside ButtonPanel's initComponents, so it is non-null once the constructor has
     * returned.
     */
    JProgressBar                      m_bar;

    /**
     * The runner of the latest Start; it is kept so that Stop, or the next Start, can stop it.
     */
    DACTesterRunner                   m_testRunner;

    private SpectrometerClient                m_client;
    private FlashPanel                m_flashPanel;

    //~ Constructors -----------------------------------------------------------------------------

    public DAC_Test_Panel(FlashPanel flash)
    {
        super(true);
        m_flashPanel = flash;
        initComponents();
    }

    //~ Methods ----------------------------------------------------------------------------------

    private void initComponents()
    {
        // This must be created before ButtonPanel below, because ButtonPanel registers it on both
        // buttons; Swing ignores a null listener, so the buttons would otherwise do nothing.
        m_action = new UserAction();
        setBorder(Constants.getBorder(2, ""));

        GridBagLayout gbl = new GridBagLayout();
        setLayout(gbl);
        GridBagConstraints gbc = new GridBagConstraints();
        // The values panel spans four rows; the button panel is placed below it at row 5 with a
        // height of one.
        gbc.gridheight = 4;
        gbc.fill       = GridBagConstraints.BOTH;
        gbc.insets     = new Insets(5, 5, 5, 5);

        m_VPanel = new ValueSettingPanel();
        // GridBagLayout stores a copy of the constraints, so the same gbc object can be changed
        // and reused for the next component.
        gbl.setConstraints(m_VPanel, gbc);
        add(m_VPanel);

        m_BPanel = new ButtonPanel();
        gbc.gridy      = 5;
        gbc.gridheight = 1;
        gbl.setConstraints(m_BPanel, gbc);
        add(m_BPanel);
    }

    public void setClient(SpectrometerClient client)
    {
     // Not passed to an existing runner; it only reaches the runner made by the next
     // prepareRunner.
     m_client = client;
    }

    @Override
    public void updateProgress(int progress)
    {
        // Called by DACTesterRunner with the number of the finished cycle; the bar's range is set
        // on Start from the cycle count field.
        m_bar.setValue(progress);
    }

    //~ Inner Classes ----------------------------------------------------------------------------

    class ValueSettingPanel extends JPanel
    {
        JCheckBox     cb_ch0;
        JCheckBox     cb_ch1;
        JCheckBox     cb_ch2;
        JCheckBox     cb_ch3;
        JTextField    cb_tf0;
        JTextField    cb_tf1;
        JTextField    cb_tf2;
        JTextField    cb_tf3;
        JTextField    tf_delayCh;
        JTextField    tf_delaySeq;
        JTextField    tf_num;
        JTextField    tf_random;

        ValueSettingPanel()
        {
            super(true);
            initComponents();
        }

        private void initComponents()
        {
            setBorder(Constants.getBorder(2, null));

            GridBagLayout gbl = new GridBagLayout();
            setLayout(gbl);
            GridBagConstraints gbc   = new GridBagConstraints();

            String[]           tip   = new String[] { "Selected Channel" };

            // Column 0 holds the four channel check boxes in rows 0 to 3, and column 1 holds their
            // value fields in the same rows; prepareRunner pairs box N with field N.
            cb_ch0 = Handler.instance().createCheckBox("Ch 0", 40, 20, tip, null, null);
            gbc.gridx  = 0;
            gbc.gridy  = 0;
            gbc.insets = new Insets(5, 5, 5, 5);
            gbl.setConstraints(cb_ch0, gbc);
            add(cb_ch0);

            cb_ch1 = Handler.instance().createCheckBox("Ch 1", 40, 20, tip, null, null);
            gbc.gridx = 0;
            gbc.gridy = 1;
            gbl.setConstraints(cb_ch1, gbc);
            add(cb_ch1);

            cb_ch2 = Handler.instance().createCheckBox("Ch 2", 40, 20, tip, null, null);
            gbc.gridx = 0;
            gbc.gridy = 2;
            gbl.setConstraints(cb_ch2, gbc);
            add(cb_ch2);

            cb_ch3 = Handler.instance().createCheckBox("Ch 3", 40, 20, tip, null, null);
            gbc.gridx = 0;
            gbc.gridy = 3;
            gbl.setConstraints(cb_ch3, gbc);
            add(cb_ch3);

            // The tip array is overwritten before each new field, so every field gets the text set
            // just above it.
            tip[0]   = "Value set to channel";
            cb_tf0   = Handler.instance().createTextField("32000", 80, 20, tip);
            gbc.gridx  = 1;
            gbc.gridy  = 0;
            gbl.setConstraints(cb_tf0, gbc);
            add(cb_tf0);

            cb_tf1 = Handler.instance().createTextField("32000", 80, 20, tip);
            gbc.gridx = 1;
            gbc.gridy = 1;
            gbl.setConstraints(cb_tf1, gbc);
            add(cb_tf1);

            cb_tf2 = Handler.instance().createTextField("32000", 80, 20, tip);
            gbc.gridx = 1;
            gbc.gridy = 2;
            gbl.setConstraints(cb_tf2, gbc);
            add(cb_tf2);

            cb_tf3 = Handler.instance().createTextField("32000", 80, 20, tip);
            gbc.gridx = 1;
            gbc.gridy = 3;
            gbl.setConstraints(cb_tf3, gbc);
            add(cb_tf3);

            tip[0]      = "Delay in ms between writing to channels";
            // Rows 4 to 7 pair a field in column 0 with its label in column 1; the defaults are 20
            // ms, 100 ms, 10 cycles and a random range of 1000.
            tf_delayCh = Handler.instance().createTextField("20", 80, 20, tip);
            gbc.gridx     = 0;
            gbc.gridy     = 4;
            gbl.setConstraints(tf_delayCh, gbc);
            add(tf_delayCh);

            tip[0]       = "Delay in ms between cycle execution";
            tf_delaySeq = Handler.instance().createTextField("100", 80, 20, tip);
            gbc.gridx      = 0;
            gbc.gridy      = 5;
            gbl.setConstraints(tf_delaySeq, gbc);
            add(tf_delaySeq);

            tip[0] = "Number of cycles";
            tf_num = Handler.instance().createTextField("10", 80, 20, tip);
            gbc.gridx = 0;
            gbc.gridy = 6;
            gbl.setConstraints(tf_num, gbc);
            add(tf_num);

            JLabel lbl_delay1 = new JLabel("[ms] delay between channels");
            gbc.gridx = 1;
            gbc.gridy = 4;
            gbl.setConstraints(lbl_delay1, gbc);
            add(lbl_delay1);

            JLabel lbl_delay2 = new JLabel("[ms] delay between cycles");
            gbc.gridx = 1;
            gbc.gridy = 5;
            gbl.setConstraints(lbl_delay2, gbc);
            add(lbl_delay2);

            JLabel lbl_num = new JLabel("Number of cycles");
            gbc.gridx = 1;
            gbc.gridy = 6;
            gbl.setConstraints(lbl_num, gbc);
            add(lbl_num);

            tip[0]     = "Random number seed adsded to value";
            // Read by prepareRunner as the runner's random range; 0 turns the random addition off.
            tf_random = Handler.instance().createTextField("1000", 80, 20, tip);
            gbc.gridx    = 0;
            gbc.gridy    = 7;
            gbl.setConstraints(tf_random, gbc);
            add(tf_random);

            JLabel lbl_random = new JLabel("Random addition");
            gbc.gridx = 1;
            gbc.gridy = 7;
            gbl.setConstraints(lbl_random, gbc);
            add(lbl_random);
        }
    }

    class ButtonPanel extends JPanel
    {
        /**
         * Creates a new ButtonPanel object.
         */
        ButtonPanel()
        {
            super(true);
            initComponents();
        }

        private void initComponents()
        {
            setBorder(Constants.getBorder(2, null));

            GridBagLayout gbl = new GridBagLayout();
            setLayout(gbl);
            GridBagConstraints gbc = new GridBagConstraints();

            String[]           tip          = new String[] { "Start DAC test" };

            JButton start_b = Handler.instance().createButton(START, "Start test", 120, 25,
                                                              tip);
            // Both buttons share the one listener and are told apart only by their action
            // commands, START and STOP.
            start_b.addActionListener(m_action);
            gbc.gridx  = 0;
            gbc.gridy  = 0;
            gbc.insets = new Insets(5, 5, 5, 5);
            gbl.setConstraints(start_b, gbc);
            add(start_b);

            JButton stop_b = Handler.instance().createButton(STOP, "Stop test", 120, 25, tip);
            stop_b.addActionListener(m_action);
            gbc.gridx = 1;
            gbc.gridy = 0;
            gbl.setConstraints(stop_b, gbc);
            add(stop_b);

            m_bar = new JProgressBar(JProgressBar.HORIZONTAL);
            m_bar.setStringPainted(true);
            // Spans both button columns so the bar is as wide as the two buttons.
            gbc.gridwidth = 2;
            gbc.gridx     = 0;
            gbc.gridy     = 1;
            gbl.setConstraints(m_bar, gbc);
            add(m_bar);
        }
    }

    private void prepareRunner()
    {
        // The arrays start as null and are grown by ArrayUtils.add, one entry per selected
        // channel, so channel and value entries stay in the same order, from 0 to 3.
        byte[]  channels = null;
        int[]   values   = null;

        if (m_testRunner != null)
        {
            m_testRunner.stopTest();   // a test still running ends before the next one
        }
        // A new runner is made on every Start, so settings never carry over from an earlier test.
        m_testRunner = new DACTesterRunner(m_client, m_flashPanel);

        if (m_VPanel.cb_ch0.isSelected())
        {
            channels = ArrayUtils.add(channels, (byte) 0);

            String value = m_VPanel.cb_tf0.getText().trim();
            // The cast to int drops any fractional part of the parsed number.
            values = ArrayUtils.add(values, (int) UtilsLeo.stringToDouble(value));
        }

        if (m_VPanel.cb_ch1.isSelected())
        {
            channels = ArrayUtils.add(channels, (byte) 1);

            String value = m_VPanel.cb_tf1.getText().trim();
            values = ArrayUtils.add(values, (int) UtilsLeo.stringToDouble(value));
        }

        if (m_VPanel.cb_ch2.isSelected())
        {
            channels = ArrayUtils.add(channels, (byte) 2);

            String value = m_VPanel.cb_tf2.getText().trim();
            values = ArrayUtils.add(values, (int) UtilsLeo.stringToDouble(value));
        }

        if (m_VPanel.cb_ch3.isSelected())
        {
            channels = ArrayUtils.add(channels, (byte) 3);

            String value = m_VPanel.cb_tf3.getText().trim();
            values = ArrayUtils.add(values, (int) UtilsLeo.stringToDouble(value));
        }

        // The runner copies both arrays here, and its loops index them by channel position.
        m_testRunner.setChannelsData(channels, values);

        String delay_value = m_VPanel.tf_delayCh.getText().trim();
        String delay_seq   = m_VPanel.tf_delaySeq.getText().trim();
        String num_value   = m_VPanel.tf_num.getText().trim();

        int    delayCh = (int) UtilsLeo.stringToDouble(delay_value);
        int    delaySeq = (int) UtilsLeo.stringToDouble(delay_seq);
        // This is parsed whether or not Start accepted it as an integer for the progress bar's
        // maximum.
        int    num = (int) UtilsLeo.stringToDouble(num_value);

        m_testRunner.setDelay(delayCh, delaySeq, num);

        String rand       = m_VPanel.tf_random.getText().trim();
        int    rand_num = (int) UtilsLeo.stringToDouble(rand);
        m_testRunner.setRandomRange(rand_num);

        // Progress comes back to this panel, which moves m_bar.
        m_testRunner.setProgressListener(this);
    }

    class UserAction implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            String cmd = e.getActionCommand();

            // Commands other than START and STOP, and blank ones, are ignored.
            if (StringUtils.isNotBlank(cmd)){
                if (cmd.equals(START))
                {
                    try
                    {
                        String totalNum = m_VPanel.tf_num.getText().trim();
                        // The bar's range is changed only when the cycle count is an integer
                        // string; otherwise it keeps the range from the last valid start.
                        if( StringUtils.isNotEmpty(totalNum) && UtilsLeo.isIntegerString(totalNum))
                        {
                            m_bar.setMaximum((int) UtilsLeo.stringToDouble(totalNum));
                            m_bar.setMinimum(0);
                        }

                        // prepareRunner must run first, because it stops and replaces m_testRunner
                        // with the runner queued on the next line.
                        prepareRunner();
                        ThreadPool.instance().addRequest(m_testRunner);
                    }
                    catch (Exception ex)
                    {
                        m_cat.error("Problem starting the DAC Test");
                    }
                }
                else if (cmd.equals(STOP))
                {
                    if (m_testRunner != null)
                    {
                        // Only the latest runner is reached; it ends after the cycle it is in.
                        m_testRunner.stopTest();
                    }
                }
            }
        }
    }

    public static void main(String[] arg)
    {
        Handler.instance().setLookFeel();
        Handler.instance().configureLog();

        JFrame         frm   = new JFrame();
        // Stand-alone view of the panel, with no flash panel and no client set.
        DAC_Test_Panel panel = new DAC_Test_Panel(null);
        frm.getContentPane().add(panel);
        frm.pack();
        UtilsLeo.centerDialog(frm);
        frm.setVisible(true);
    }
}
