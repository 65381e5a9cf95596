/*
 * Builds a Swing panel that collects the settings for connecting to a board: IP address, port, a
 * TCP/USB choice, a read-only status field, Connect and ChangeIP buttons, and a nested
 * FindSpectrometerPanel. The starting field values and connection type come from the
 * ClientPropertiesLoader singleton. Switching the radio selection turns the TCP-only controls on
 * or off and rebuilds the finder panel for the chosen type. Picking a record in the finder copies
 * it into the IP field. A caller registers one ActionListener through setActionListener, which
 * tells the buttons apart by their action commands and is re-attached to every rebuilt finder
 * panel.
 */
package dialog;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.apache.commons.lang.StringUtils;

import tfcomp.utils.Constants;
import tfcomp.utils.Handler;
import tfcomp.utils.UtilsLeo;

import utils.ClientPropertiesLoader;

/**
 * Panel to set up the connection to the FPGA server
 *
 */
public class ConnectPanel
        extends JPanel
{

    private static final long serialVersionUID = 4762193272025295763L;
    /**
     * Action commands set on the two buttons, so a shared listener can tell them apart with
     * getActionCommand.
     */
    public static final String CONNECT = "connect";
    public static final String CHANGE_IP = "change_ip";
    /**
     * Action commands of the two radio buttons; addFindSpec reads the selected one and passes it
     * to FindSpectrometerPanel.
     */
    public static final String TCP_TYPE = "tcp";
    public static final String USB_TYPE = "usb";
    private JTextField tf_ip;
    private JTextField tf_port;
    private JTextField tf_status;
    private ButtonGroup bg_connectionType;
    private JButton btn_connect;
    private JButton btn_change;
    /**
     * Mirrors the radio selection; written by connectionSetting and initValues, read by
     * isTCPConnection.
     */
    private boolean tcp_connection;
    /**
     * Replaced by a new instance each time addFindSpec runs.
     */
    private FindSpectrometerPanel m_findSpec;
    /**
     * Kept so it can be added again to each replacement finder panel.
     */
    private ActionListener m_actionListener;
    /**
     * Kept as fields because addFindSpec reuses them after construction; gbc keeps values left by
     * earlier components, so each use sets the fields it depends on.
     */
    private GridBagLayout gbl;
    private GridBagConstraints gbc;

    public ConnectPanel()
    {
        // True asks JPanel for double buffering.
        super(true);
        initComponents();
    }

    private void initComponents()
    {
        setBorder(Constants.getBorder(1, "Connect Panel"));
        gbl = new GridBagLayout();
        setLayout(gbl);
        gbc = new GridBagConstraints();
        JLabel lbl_1 = new JLabel("IP address");
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(10, 5, 5, 5);
        gbl.setConstraints(lbl_1, gbc);
        add(lbl_1);
        JLabel lbl_2 = new JLabel("Port");
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.insets = new Insets(10, 5, 5, 5);
        gbl.setConstraints(lbl_2, gbc);
        add(lbl_2);
        String[] tip =
                     {"IP address", "of FPGA board"};
        tf_ip =
                Handler.instance().createTextField("", 100, 25, tip);
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.insets = new Insets(10, 5, 5, 5);
        gbl.setConstraints(tf_ip, gbc);
        add(tf_ip);
        tip[0] = "Port number";
        tf_port =
                Handler.instance().createTextField("", 100, 25, tip);
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbl.setConstraints(tf_port, gbc);
        add(tf_port);
        tf_status =
                Handler.instance().createTextField("", 200, 25, tip);
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbl.setConstraints(tf_status, gbc);
        add(tf_status);
        tf_status.setEnabled(false);
        tip[0] = "Connect to FPGA board TCP server";
        tip[1] = "Using specified IP address and port";
        btn_connect =
                     Handler.instance().createButton("Connect", null, 200, 25, tip);
        btn_connect.setActionCommand(CONNECT);
        gbc.gridx = 0;
        gbc.gridy = 3;
        // This width stays in gbc until it is reset to 1 for the ChangeIP button.
        gbc.gridwidth = 2;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.anchor = GridBagConstraints.WEST;
        gbl.setConstraints(btn_connect, gbc);
        add(btn_connect);
        tip[0] =
        " Change the statis IP address of the FPGA board TCP server";
        tip[1] = "The IP address need to match the network sub-net";
        btn_change =
                    Handler.instance().createButton("ChangeIP", null, 120, 25, tip);
        btn_change.setActionCommand(CHANGE_IP);
        gbc.gridx = 2;
        gbc.gridy = 1;
        gbc.gridwidth = 1;
        gbl.setConstraints(btn_change, gbc);
        add(btn_change);
        bg_connectionType = new ButtonGroup();
        JPanel btn_panel = new JPanel();
        btn_panel.setBorder(Constants.getBorder(1, "Connection type"));
        BorderLayout bl = new BorderLayout();
        btn_panel.setLayout(bl);
        tip[0] = "Select TCPConnection";
        tip[1] = "";
        JRadioButton rb_tcp =
                            Handler.instance().createRadioButton("TCP Connection",
                                                                 100, 25, tip, null, TCP_TYPE);
        bl.addLayoutComponent(rb_tcp, BorderLayout.NORTH);
        btn_panel.add(rb_tcp);
        tip[0] = "Select USB connection";
        JRadioButton rb_usb =
                            Handler.instance().createRadioButton("USB Connection",
                                                                 100, 25, tip, null, USB_TYPE);
        bl.addLayoutComponent(rb_usb, BorderLayout.SOUTH);
        btn_panel.add(rb_usb);
        bg_connectionType.add(rb_usb);
        bg_connectionType.add(rb_tcp);
        // The selection is made before the item listener is attached below, so it fires no
        // listener; connectionSetting is called directly instead.
        if (ClientPropertiesLoader.getInstance().isUSBConnection())
        {
            rb_usb.setSelected(true);
            connectionSetting(false);
        }
        else
        {
            rb_tcp.setSelected(true);
            connectionSetting(true);
        }
        gbc.gridwidth = 2;
        gbc.gridheight = 2;
        gbc.gridx = 1;
        gbc.gridy = 2;
        // BOTH stays in gbc and is set again in addFindSpec for the finder panel.
        gbc.fill = GridBagConstraints.BOTH;
        gbl.setConstraints(btn_panel, gbc);
        add(btn_panel);
        // Also sets tcp_connection again from the same loader flag.
        initValues();

        // Only rb_tcp has a listener; because both buttons share one ButtonGroup, choosing USB
        // deselects TCP, so this listener handles both directions.
        rb_tcp.addItemListener(new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent e)
            {
                if (e.getStateChange() == ItemEvent.SELECTED)
                {
                    connectionSetting(true);
                    addFindSpec();
                }
                else if (e.getStateChange() == ItemEvent.DESELECTED)
                {
                    connectionSetting(false);
                    addFindSpec();
                }
            }
        });
        // First finder panel, built only after a radio button is selected, because addFindSpec
        // reads the group's selection.
        addFindSpec();
    }

    private void addFindSpec()
    {
        // The old finder panel is removed so only one occupies row 4.
        if (m_findSpec != null)
        {
            remove(m_findSpec);
        }
        gbc.gridx = 0;
        gbc.gridy = 4;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth = 3;
        // The selection is not null here, since a radio button is selected during construction;
        // with USB chosen this yields "usb".
        String connType = bg_connectionType.getSelection().getActionCommand();
        m_findSpec = new FindSpectrometerPanel(connType);
        gbl.setConstraints(m_findSpec, gbc);
        add(m_findSpec);

        // On any property change, the finder's selected record is read; a null or empty record
        // leaves the IP field as it was.
        m_findSpec.addPropertyChangeListener(new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
                String spec_ip = m_findSpec.getSelectedRecord();
                if (StringUtils.isNotEmpty(spec_ip))
                {
                    tf_ip.setText(spec_ip);
                }
            }
        });

        // Null until setActionListener has been called; after that, every rebuilt finder panel
        // receives the same listener.
        if (null != m_actionListener)
        {
            m_findSpec.addActionListener(m_actionListener);
        }
        // Needed because components change while the panel may already be on screen.
        revalidate();
        repaint();
    }

    /**
     * Delegates to whichever finder panel is current.
     */
    public void IP_Read()
    {
        m_findSpec.IP_Read();
    }

    /**
     * Enables IP, port and ChangeIP for TCP and disables them for USB; the Connect button is not
     * touched.
     */
    private void connectionSetting(boolean tcp)
    {
        tf_ip.setEnabled(tcp);
        tf_port.setEnabled(tcp);
        btn_change.setEnabled(tcp);
        tcp_connection = tcp;
    }

    private void initValues()
    {
        ClientPropertiesLoader loader = ClientPropertiesLoader.getInstance();
        // The fields are filled only when loadProperties returns true; otherwise they stay empty.
        if (loader.loadProperties())
        {
            tf_ip.setText(loader.getProperty(ClientPropertiesLoader.IP_ADDRESS));
            tf_port.setText(loader.getProperty(ClientPropertiesLoader.PORT));
        }
        tcp_connection = !loader.isUSBConnection();
    }

    /**
     * Adds the listener to both buttons and the current finder panel; each call adds another
     * registration.
     */
    public void setActionListener(ActionListener listener)
    {
        btn_connect.addActionListener(listener);
        btn_change.addActionListener(listener);
        m_findSpec.addActionListener(listener);
        m_actionListener = listener;
    }

    public boolean isTCPConnection()
    {
        return tcp_connection;
    }

    public String getIPaddress()
    {
        String temp = tf_ip.getText();
        if (StringUtils.isNotBlank(temp))
        {
            temp = temp.trim();
        }
        return temp;
    }

    /**
     * Same trimming rule as getIPaddress.
     */
    public String getPort()
    {
        String temp = tf_port.getText();
        if (StringUtils.isNotBlank(temp))
        {
            temp = temp.trim();
        }
        return temp;
    }

    /**
     * Returns the raw field texts, untrimmed, with the IP first and the port second.
     */
    public String[] getData()
    {
        String[] ret =
        {
            tf_ip.getText(), tf_port.getText()
        };
        return ret;
    }

    /**
     * Returns true only when both fields are non-blank, and marks each blank field with the
     * special border. Example: port "5000" and IP "" sets ret to true, then back to false at the
     * IP check.
     */
    public boolean validateData()
    {
        boolean ret = false;
        if (StringUtils.isNotBlank(tf_port.getText()))
        {
            Handler.instance().setSpecialBorder(tf_port, false);
            ret = true;
        }
        else
        {
            Handler.instance().setSpecialBorder(tf_port, true);
        }
        if (StringUtils.isNotBlank(tf_ip.getText()))
        {
            Handler.instance().setSpecialBorder(tf_ip, false);
        }
        else
        {
            Handler.instance().setSpecialBorder(tf_ip, true);
            ret = false;
        }
        return ret;
    }

    /**
     * Shown in the disabled status field.
     */
    public void setStatus(String status_)
    {
        tf_status.setText(status_);
    }

    /**
     * Standalone launcher that shows the panel alone in a packed, centred frame.
     */
    public static void main(String[] arg)
    {
        Handler.instance().setLookFeel();
        JFrame frm = new JFrame();
        ConnectPanel panel = new ConnectPanel();
        frm.getContentPane().add(panel);
        frm.pack();
        UtilsLeo.centerDialog(frm);
        frm.setVisible(true);
    }

    /**
     * Ignores its argument and returns true.
     */
    public boolean setData(String[] data)
    {
        return true;
    }
}
