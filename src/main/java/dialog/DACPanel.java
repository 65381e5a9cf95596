/*
 * Collects an SPI DAC channel and value from two text fields and packs them into a three-byte
 * frame through getValue, while the Write DAC button forwards its click to the listener given at
 * construction. A second button opens a DAC test window in its own frame and hands it the flash
 * panel and whatever client was last set with setClient. That client is null if setClient has not
 * been called yet.
 */
package dialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.SpectrometerClient;

import tfcomp.utils.Constants;
import tfcomp.utils.Handler;
import tfcomp.utils.UtilsLeo;

import utils.DataUtils;

/**
 * Panel to write SPI DAC output
 */
public class DACPanel
        extends JPanel
{

    public static final String WRITE_DAC_ACTION = "write_dac";
    //reference to action listener
    private ActionListener m_listener;
    private JTextField tf_channel;
    private JTextField tf_value;
    /**
     * Read only when a test dialog is opened, so a later setClient affects only dialogs opened
     * after it.
     */
    private SpectrometerClient m_client;
    private FlashPanel m_flashPanel;

    public DACPanel(ActionListener action_, FlashPanel flash)
    {
        super(true);
        m_listener = action_;
        m_flashPanel = flash;
        initComponents();
    }

    public void setClient(SpectrometerClient client)
    {
        m_client = client;
    }

    private void initComponents()
    {
        setBorder(Constants.getBorder(1, "SPI_DAC output"));
        GridBagLayout gbl = new GridBagLayout();
        setLayout(gbl);
        GridBagConstraints gbc = new GridBagConstraints();

        //send DAC button
        String[] tip =
                     {"Write DAC data"};
        JButton btn_writeDAC =
                             Handler.instance().createButton(WRITE_DAC_ACTION, "Write DAC",
                                                             120, 25, tip);
        btn_writeDAC.addActionListener(m_listener);
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbl.setConstraints(btn_writeDAC, gbc);
        add(btn_writeDAC);
        tip[0] = "DAC Channel";
        //channel
        tf_channel =
                   Handler.instance().createTextField("", 100, 25, tip);
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbl.setConstraints(tf_channel, gbc);
        add(tf_channel);
        //value
        tip[0] = "DAC Value";
        tf_value =
                 Handler.instance().createTextField("", 100, 25, tip);
        gbc.gridx = 2;
        gbc.gridy = 1;
        gbl.setConstraints(tf_value, gbc);
        add(tf_value);
        // Labels go in row 0 directly above their fields in row 1, in columns 1 and 2.
        JLabel lbl_channel = new JLabel("Channel");
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbl.setConstraints(lbl_channel, gbc);
        add(lbl_channel);
        JLabel lbl_value = new JLabel("Value");
        gbc.gridx = 2;
        gbc.gridy = 0;
        gbl.setConstraints(lbl_value, gbc);
        add(lbl_value);

        //start DAC Test Dialog button
        tip[0] = "Start DAC Test dialog";
        JButton btn_test =
                         Handler.instance().createButton("DAC_Test Dialog", null, 150, 20, tip);
        gbc.gridx = 1;
        gbc.gridy = 2;
        // Spans columns 1 and 2 under both fields; it is set last because the constraints object
        // is shared and nothing is added after this button.
        gbc.gridwidth = 2;
        gbl.setConstraints(btn_test, gbc);
        add(btn_test);
        btn_test.addActionListener(new ActionListener()
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Each click builds a new frame and panel, so several test windows can be open at
                // once.
                JFrame frm = new JFrame();
                DAC_Test_Panel panel = new DAC_Test_Panel(m_flashPanel);
                panel.setClient(m_client);
                frm.getContentPane().add(panel);
                frm.pack();
                UtilsLeo.centerDialog(frm);
                frm.setVisible(true);
            }
        });
    }

    public byte[] getValue()
    {
        byte[] ret =
               null;
        //find the channel
        int address = (int) UtilsLeo.stringToDouble(tf_channel.getText().trim());
        String value_str = tf_value.getText().trim();
        //get the value
        int value = (int) UtilsLeo.stringToDouble(value_str);
        ret = new byte[3];
        // Only the low 8 bits of the channel are kept, so a channel of 300 is sent as 44.
        ret[0] = (byte) address;
        // The two bytes from unsignedShortToRegister fill positions 1 and 2 in the order that
        // method returns them, giving the frame [channel, byte0, byte1].
        byte[] write_value = DataUtils.unsignedShortToRegister(value);
        ret[1] = write_value[0];
        ret[2] = write_value[1];
        return ret;
    }

    /**
     * Standalone preview with no listener and no flash panel; a test dialog opened from it gets a
     * null flash panel and a null client.
     */
    public static void main(String[] arg)
    {
        Handler.instance().setLookFeel();
        Handler.instance().configureLog();
        JFrame frm = new JFrame();
        DACPanel panel = new DACPanel(null, null);
        frm.getContentPane().add(panel);
        frm.pack();
        UtilsLeo.centerDialog(frm);
        frm.setVisible(true);
    }
}
