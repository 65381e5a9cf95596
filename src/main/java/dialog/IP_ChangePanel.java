/*
 * Builds a Swing panel where the user picks DHCP or a static IP address, port and gateway. It
 * turns those values into a fixed-length byte message for the board and saves them to the client
 * properties. The constructor stores the starting address and port and then builds the layout. The
 * inner DataPanel creates the text fields and radio buttons, which getValue, validateValues,
 * saveCurrentValues and initFields all read, so none of them works until construction ends.
 * Choosing DHCP clears and disables the three fields; choosing static IP enables them and refills
 * them. The "Write Changes" button only sends WRITE_IP_ACTION to the listener passed in.
 */
package dialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import net.SpectrometerConstants;

import org.apache.commons.lang.StringUtils;

import tfcomp.utils.Constants;
import tfcomp.utils.Handler;
import tfcomp.utils.UtilsLeo;

import utils.ClientPropertiesLoader;

/**
 * Controls changes to IP parameters
 *
 */
public class IP_ChangePanel extends JPanel
{
    /**
     * Action command set on the write button, so a listener shared with other buttons can tell
     * this click apart.
     */
    public static final String WRITE_IP_ACTION = "write_ip";

    /**
     * Listener passed to the constructor; main passes null.
     */
    private ActionListener m_listener;
    /**
     * Created by the inner DataPanel, which writes these outer fields while the outer
     * initComponents runs.
     */
    private JTextField tf_ip;
    private JTextField tf_port;
    private JTextField tf_gtw;
    private DataPanel m_dataPanel;
    /**
     * Starting static values, used each time static mode is chosen; edits never update them, so
     * switching to DHCP and back brings these back instead of the typed text.
     */
    String m_IPaddress;
    String m_IPport;

    /**
     * Both buttons share one ButtonGroup and one is selected during construction, so exactly one
     * is selected afterwards.
     */
    JRadioButton rb_dhcpOn;
    JRadioButton rb_dhcpOff;
    // length of IP data to write to the board
    public static int IP_MESSAGE_LENGTH = SpectrometerConstants.IP_CHANGE_CMD_LENGTH;

    public IP_ChangePanel(ActionListener action_, String ip_address, String ip_port)
    {
        super(true);
        m_listener = action_;

        m_IPaddress = ip_address;
        m_IPport = ip_port;

        // Must follow the two assignments above, because building DataPanel calls initFields,
        // which reads m_IPaddress and m_IPport.
        initComponents();
    }


    private void initComponents()
    {
        setBorder(Constants.getBorder(1, "IP parameters change"));

        GridBagLayout gbl = new GridBagLayout();
        setLayout(gbl);
        GridBagConstraints gbc = new GridBagConstraints();

        // Building DataPanel creates tf_ip, tf_port, tf_gtw and the radio buttons as a side
        // effect.
        m_dataPanel = new DataPanel();

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 2;
        // DataPanel spans rows 0 to 2, so the button goes below it at row 4.
        gbc.gridheight = 3;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbl.setConstraints(m_dataPanel, gbc);
        add(m_dataPanel);


        String[] tip = {"Write IP change"};
        JButton btn_writeIP = Handler.instance().createButton("Write Changes", null, 120, 25, tip);
        btn_writeIP.addActionListener(m_listener);
        btn_writeIP.setActionCommand(WRITE_IP_ACTION);
        gbc.gridx = 0;
        gbc.gridy = 4;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbl.setConstraints(btn_writeIP, gbc);
        add(btn_writeIP);
    }

    // gets value of IP info that can be send to the board
    public byte[] getValue()
    {
        byte[]ret = null;
        StringBuffer bf = new StringBuffer();

        String ip = tf_ip.getText().trim();
        bf.append(ip);
        bf.append(',');

        String port = tf_port.getText().trim();
        bf.append(port);
        bf.append(',');

        String gtw = tf_gtw.getText().trim();
        bf.append(gtw);

        String dataSt = bf.toString();
        ret = dataSt.getBytes();
        // filler needed
        if( ret.length < IP_MESSAGE_LENGTH )
        {
             // Example: with 26 bytes of text, filler is IP_MESSAGE_LENGTH - 26 and the padding
             // starts at index 26.
             int filler = IP_MESSAGE_LENGTH - ret.length;
             byte[]ap = new byte[filler];
             Arrays.fill(ap, SpectrometerConstants.STAR);
             byte[] buffer = new byte[IP_MESSAGE_LENGTH];
             System.arraycopy(ret, 0, buffer, 0, ret.length);
             System.arraycopy(ap, 0, buffer, ret.length, ap.length);

             ret = new byte[IP_MESSAGE_LENGTH];
             System.arraycopy(buffer, 0, ret, 0, IP_MESSAGE_LENGTH);
        }

        return ret;
    }


    /**
     * Saves current values to the client properties
     */
    public void saveCurrentValues()
    {
        // With DHCP on, only the flag is stored; the address, port and gateway properties keep
        // whatever values they had before.
        if( rb_dhcpOn.isSelected() )
            ClientPropertiesLoader.getInstance().setProperty(ClientPropertiesLoader.IS_DHCP, "true");
        else
        {
            ClientPropertiesLoader.getInstance().setProperty(ClientPropertiesLoader.IS_DHCP, "false");
            ClientPropertiesLoader.getInstance().setProperty(ClientPropertiesLoader.IP_ADDRESS, tf_ip.getText().trim());
            ClientPropertiesLoader.getInstance().setProperty(ClientPropertiesLoader.PORT, tf_port.getText().trim());
            ClientPropertiesLoader.getInstance().setProperty(ClientPropertiesLoader.GATEWAY, tf_gtw.getText().trim());
        }

        // Runs after both branches, so the flag is always written to storage.
        ClientPropertiesLoader.getInstance().saveProperties();
    }


    /**
     *  If DHCP is off - checks validity of current values. Sets border based on validity check.
     *
     * @return true if the values are valid or DHCP is on
     */
    public boolean validateValues()
    {
        // Checks the IP, then the port, then the gateway, and stops at the first failure; fields
        // after the failing one keep their old border. The address checks only that the text is
        // not blank and has exactly three dots. Example: "10.0.0" has two dots, so the method
        // returns false and the port and gateway are not checked.
        boolean ret = false;
        if( !rb_dhcpOn.isSelected() )
        {
            String ip = tf_ip.getText().trim();
            if( StringUtils.isNotBlank( ip) && StringUtils.countMatches(ip, ".") == 3 )
            {
                ret = true;
                Handler.instance().setSpecialBorder(tf_ip, ret);
            }
            else
                Handler.instance().setSpecialBorder(tf_ip, ret);


            if( ret )
            {
                String port = tf_port.getText().trim();
                if(  StringUtils.isNotBlank( port) &&  UtilsLeo.isIntegerString(port) )
                {
                    ret = true;
                    Handler.instance().setSpecialBorder(tf_port, ret);
                }
                else {
                    ret = false;
                    Handler.instance().setSpecialBorder(tf_port, ret);
                }
            }

            if( ret )
            {
                String gtw = tf_gtw.getText().trim();
                if(  StringUtils.isNotBlank( gtw) &&  StringUtils.countMatches(gtw, ".") == 3 )
                {
                    ret = true;
                    Handler.instance().setSpecialBorder(tf_gtw, ret);
                }
                else
                {
                    ret = false;
                    Handler.instance().setSpecialBorder(tf_gtw, ret);
                }
            }
        }
        else // DHCP is On, validate nothing
            ret = true;

        return ret;
    }

    // private panel to store all the relevant to IP data (IP, PORT, gateway)
    private class DataPanel extends JPanel
    {
        /**
         * Inner class, so it can create and assign the outer panel's fields.
         */
        DataPanel()
        {
            super(true);
            initComponentsP();
        }

        private void initComponentsP()
        {
            setBorder(Constants.getBorder(2, ""));

            GridBagLayout gbl_p = new GridBagLayout();
            setLayout(gbl_p);
            GridBagConstraints gbc_p = new GridBagConstraints();

            // Labels go in column 0, rows 0 to 2, and the matching text fields in column 1; the
            // radio buttons go in row 3.
            gbc_p.gridx = 0;
            gbc_p.gridy = 0;
            gbc_p.insets = new Insets(5, 5, 5, 5);

            JLabel lbl_ip = new JLabel("IP address");
            gbl_p.setConstraints(lbl_ip, gbc_p);
            add(lbl_ip);

            gbc_p.gridy = 1;
            JLabel lbl_port = new JLabel("Port");
            gbl_p.setConstraints(lbl_port, gbc_p);
            add(lbl_port);

            gbc_p.gridy = 2;
            JLabel lbl_gtw = new JLabel("Gateway");
            gbl_p.setConstraints(lbl_gtw, gbc_p);
            add(lbl_gtw);

            gbc_p.gridx = 1;
            gbc_p.gridy = 0;
            // One tip array is reused, with its single entry overwritten before each later field
            // is made.
            String[] tip = {"static IP address will be assign to be assigned to the board"};
            tf_ip = Handler.instance().createTextField("", 150, 25, tip);
            gbl_p.setConstraints(tf_ip, gbc_p);
            add(tf_ip);

            gbc_p.gridy = 1;
            tip[0] = "Port to sccess the board";
            tf_port = Handler.instance().createTextField("", 150, 25, tip);
            gbl_p.setConstraints(tf_port, gbc_p);
            add(tf_port);

            gbc_p.gridy = 2;
            tip[0] = "Network gateway";
            tf_gtw = Handler.instance().createTextField("", 150, 25, tip);
            gbl_p.setConstraints(tf_gtw, gbc_p);
            add(tf_gtw);

            // add DHCP status controls
            rb_dhcpOn = new JRadioButton("Enable DHCP");
            rb_dhcpOff = new JRadioButton("Static IP");
            // Grouping makes the two buttons mutually exclusive, so selecting one deselects the
            // other.
            ButtonGroup bg = new ButtonGroup();
            bg.add(rb_dhcpOn);
            bg.add(rb_dhcpOff);


            gbc_p.gridy = 3;
            gbc_p.gridx = 0;
            gbl_p.setConstraints(rb_dhcpOff, gbc_p);
            add(rb_dhcpOff);

            gbc_p.gridx = 1;
            gbl_p.setConstraints(rb_dhcpOn, gbc_p);
            add(rb_dhcpOn);

            // The starting mode comes from the stored DHCP setting, not from the constructor
            // arguments.
            if( ClientPropertiesLoader.getInstance().hasDHCP() )
                rb_dhcpOn.setSelected(true);
            else
                rb_dhcpOff.setSelected(true);

            // Applies the starting mode directly, because the listener is added afterwards and
            // does not see the initial selection.
            initFields(rb_dhcpOn.isSelected());
            // One listener is enough: ItemListener fires on both select and deselect, and the
            // group deselects rb_dhcpOn whenever rb_dhcpOff is chosen.
            rb_dhcpOn.addItemListener( new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    initFields(rb_dhcpOn.isSelected());
                }
            });
        }
    }

    /**
     * Valid only after construction, since rb_dhcpOn is created by DataPanel.
     */
    public boolean isDHCP()
    {
        return rb_dhcpOn.isSelected();
    }


    /**
     * DHCP mode empties and disables all three fields. Static mode enables them, refills the
     * address and port from the constructor values when those are not blank, and always reloads
     * the gateway from the properties.
     */
    private void initFields(boolean dhcp)
    {
        if( dhcp )
        {
            tf_ip.setText("");
            tf_port.setText("");
            tf_gtw.setText("");

            tf_gtw.setEnabled(false);
            tf_port.setEnabled(false);
            tf_ip.setEnabled(false);
        }
        else
        {
            tf_gtw.setEnabled(true);
            tf_port.setEnabled(true);
            tf_ip.setEnabled(true);

            // A blank starting value leaves the field as it is, which is empty after a DHCP clear.
            if( StringUtils.isNotBlank(m_IPaddress) )
                tf_ip.setText(m_IPaddress);
            if( StringUtils.isNotBlank(m_IPport) )
                tf_port.setText(m_IPport);

            tf_gtw.setText(ClientPropertiesLoader.getInstance().getProperty(ClientPropertiesLoader.GATEWAY));
        }
    }

    /**
     * Shows the panel alone in a frame, with a sample address and port and no listener.
     */
    public static void main(String[] arg)
   {
        Handler.instance().setLookFeel();
        Handler.instance().configureLog();

        JFrame frm = new JFrame();
        IP_ChangePanel panel = new IP_ChangePanel(null, "192.168.1.10",  "7");
        frm.getContentPane().add(panel);
        frm.pack();
        UtilsLeo.centerDialog(frm);
        frm.setVisible(true);
   }
}
