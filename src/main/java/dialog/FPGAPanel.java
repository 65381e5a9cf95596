/*
 * Shows and edits the identity data stored in the FlashImage of the spectrometer selected in the
 * FlashPanel. readData fills the firmware version and FPGA revision into disabled fields, and the
 * serial number and MAC address into editable ones. validateData requires only a non-blank serial
 * number. writeData stores the serial number and the MAC, which DataUtils converts from text back
 * to bytes; the two version fields are never written back.
 */
package dialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.lang.StringUtils;

import procimg.FlashImage;
import procimg.ImageSnapshot;

import tfcomp.utils.Constants;
import tfcomp.utils.Handler;
import tfcomp.utils.TFCompException;

import utils.DataUtils;

/**
 * FPGA Panel
 */
public class FPGAPanel extends JPanel implements DataPanelInf
{
    JTextField tf_frmVersion;
    JTextField tf_fpgaVersion;
    JTextField tf_serial;
    JTextField tf_mac;
    /**
     * Asked for the selected snapshot on each read and write; a null snapshot makes both do
     * nothing.
     */
    private final FlashPanel m_flashPanel;

    /**
     * Constructor
     */
    public FPGAPanel(FlashPanel flash)
    {
        super(true);
        m_flashPanel=flash;
        initComponents();
    }

    /**
     * Labels sit in column 0 and their fields in column 1, over four rows. The MAC label is added
     * last, but GridBagLayout places it by its constraints, not by the order it was added.
     */
    private void initComponents()
    {
        setBorder(Constants.getBorder(1, "FPGA Panel"));

        GridBagLayout gbl=new GridBagLayout();
        setLayout(gbl);
        GridBagConstraints gbc=new GridBagConstraints();

        JLabel lbl_1=new JLabel("Firmware version");
        gbc.gridx=0; gbc.gridy=0; gbc.insets=new Insets(10, 5, 5, 5);
        gbl.setConstraints(lbl_1, gbc);
        add(lbl_1);

        JLabel lbl_2=new JLabel("FPGA revision");
        gbc.gridx=0; gbc.gridy=1; gbc.insets=new Insets(10, 5, 5, 5);
        gbl.setConstraints(lbl_2, gbc);
        add(lbl_2);

        JLabel lbl_3=new JLabel("Serial Number");
        gbc.gridx=0; gbc.gridy=2; gbc.insets=new Insets(10, 5, 5, 5);
        gbl.setConstraints(lbl_3, gbc);
        add(lbl_3);

        String tip[]=new String[]{"Firware Version",
                                  "loaded in FPGA board"
        };

        tf_frmVersion=Handler.instance().createTextField("", 200, 25, tip);
        // Disabled so the version cannot be edited; writeData ignores this field.
        tf_frmVersion.setEnabled(false);
        gbc.gridx=1; gbc.gridy=0; gbc.insets=new Insets(10, 5, 5, 5);
        gbl.setConstraints(tf_frmVersion, gbc);
        add(tf_frmVersion);

        tip[0]="FPGA board"; tip[1]="Revision";
        tf_fpgaVersion=Handler.instance().createTextField("", 200, 25, tip);
        tf_fpgaVersion.setEnabled(false);
        gbc.gridx=1; gbc.gridy=1; gbc.insets=new Insets(10, 5, 5, 5);
        gbl.setConstraints(tf_fpgaVersion, gbc);
        add(tf_fpgaVersion);

        tip[0]="Serial Number"; tip[1]="of instrument";
        tf_serial=Handler.instance().createTextField("", 200, 25, tip);
        gbc.gridx=1; gbc.gridy=2; gbc.insets=new Insets(10, 5, 5, 5);
        gbl.setConstraints(tf_serial, gbc);
        add(tf_serial);

        tip[0]="MAC id"; tip[1]="of the spectrometer";
        tf_mac=Handler.instance().createTextField("", 200, 25, tip);
        gbc.gridx=1; gbc.gridy=3; gbc.insets=new Insets(10, 5, 5, 5);
        gbl.setConstraints(tf_mac, gbc);
        add(tf_mac);

        JLabel lbl_4=new JLabel("MAC Number");
        gbc.gridx=0; gbc.gridy=3; gbc.insets=new Insets(10, 5, 5, 5);
        gbl.setConstraints(lbl_4, gbc);
        add(lbl_4);
    }

    /**
     * Only the serial number is checked. The MAC text is not validated here, so a malformed value
     * first surfaces when writeData converts it.
     */
    @Override
     public boolean validateData()
    {
        boolean ret=true;
        String value=tf_serial.getText().trim();

        if(StringUtils.isBlank(value))
        {
            Handler.instance().setSpecialBorder(tf_serial, false);
            ret=false;
        }
        else
        {
            Handler.instance().setSpecialBorder(tf_serial, true);
        }
        
        return ret;
    }

    /**
     * Unlike DetectorPanel, exceptions here are not wrapped and propagate directly to the caller.
     */
    @Override
    public void readData() throws TFCompException
    {
        ImageSnapshot snap=m_flashPanel.getSelectedSpectrometer();
        if(snap!=null)
        {
            FlashImage flash=snap.getFlashImage();
            // Element 1 of the version array is shown as the firmware version and element 0 as the
            // FPGA revision.
            String ver[]=flash.getFirmwareVersion();
            tf_frmVersion.setText(ver[1]);
            tf_fpgaVersion.setText(ver[0]);

            String ser=flash.getSerNumber();
            // defaultString turns a null serial into an empty field instead of the text "null".
            tf_serial.setText(StringUtils.defaultString(ser));

            byte macValue[]=flash.getMAC();
            // Only a 6-byte MAC is displayed; null or any other length clears the field.
            if(macValue!=null && macValue.length==6)
            {
                StringBuilder sb=new StringBuilder();

                for(int i=0;i<macValue.length;i++)
                {
                    // %02x on a negative byte adds 256 to it, so (byte)-1 prints "ff". For
                    // example, bytes 0, 26, -1, 1, 2, 3 become "00:1a:ff:01:02:03".
                    sb.append(String.format("%02x", macValue[i]));
                    if(i!=macValue.length-1)sb.append(":");
                }

                tf_mac.setText(sb.toString());
            }
            else tf_mac.setText("");
        }
    }

    /**
     * Sets the serial before converting the MAC, so an exception from macStringToBytes leaves the
     * new serial already stored.
     */
    @Override
    public void writeData() throws TFCompException
    {
        ImageSnapshot snap=m_flashPanel.getSelectedSpectrometer();
        
        if(snap!=null)
        {
            FlashImage flash=snap.getFlashImage();
            flash.setSerNumber(tf_serial.getText().trim());
            String mac_value=tf_mac.getText().trim();
            
            byte mac_bytes[]=DataUtils.macStringToBytes(mac_value);
            flash.setMAC(mac_bytes);
        }
    }
}
