/*
 * Builds a one-row panel of Read and Write buttons for one of three targets chosen by the
 * constructor id, plus an admin-gated Erase Flash button for the flash target. The id picks the
 * action commands from READ and WRITE. A single listener attached through setActionListener can
 * therefore tell targets and operations apart by command string.
 */
package dialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

import tfcomp.utils.Constants;
import tfcomp.utils.Handler;

import utils.ClientPropertiesLoader;

public class ButtonPanel extends JPanel
{
    /**
     * Indexed by the panel id: FLASH_ID, DETECTOR_ID and IO_ID select entries 0, 1 and 2; any
     * other id makes the lookups in initComponents throw ArrayIndexOutOfBoundsException.
     */
    public static final String[] READ =
                                              {"READ_FLASH", "READ_DETECTOR", "READ_AUX"};
    public static final String[] WRITE =
                                               {"WRITE_FLASH", "WRITE_DETECTOR", "WRITE_AUX"};
    public static final String ERASE = "erase_flash";
    public static final int FLASH_ID = 0;
    public static final int DETECTOR_ID = 1;
    public static final int IO_ID = 2;
    private JButton btn_read;
    private JButton btn_write;
    private JButton btn_erase;
    private int m_id;

    public ButtonPanel(int id)
    {
        super(true);
        m_id = id;
        initComponents();
    }

    private void initComponents()
    {
        setBorder(Constants.getBorder(2, ""));
        GridBagLayout gbl = new GridBagLayout();
        setLayout(gbl);
        GridBagConstraints gbc = new GridBagConstraints();
        String[] tip =
                     {"Read the content of", "Flash memory"};
        //read button
        btn_read = Handler.instance().createButton("Read", "", 220, 25, tip);
        tip[0] = "Write the content to";
        btn_read.setActionCommand(READ[m_id]);
        //write button
        btn_write = Handler.instance().createButton("Write", "", 220, 25, tip);
        btn_write.setActionCommand(WRITE[m_id]);
        // On the flash panel, writing is enabled only for admin clients; for the other targets the
        // write button keeps its default enabled state.
        if (m_id == FLASH_ID)
        {
            boolean admin = ClientPropertiesLoader.getInstance().isAdmin();
            btn_write.setEnabled(admin);
        }
        // Buttons sit in one row, columns 0, 1 and 2, each with 10-pixel insets; the same
        // constraints object is reused, so only the fields changed before each add differ.
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(10, 10, 10, 10);
        gbl.setConstraints(btn_read, gbc);
        add(btn_read);
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbl.setConstraints(btn_write, gbc);
        add(btn_write);
        if (m_id == FLASH_ID)
        {
            //erase button
            btn_erase = Handler.instance().createButton("Erase Flash", "", 220, 25,
                                                        tip);
            btn_erase.setActionCommand(ERASE);
            btn_erase.setEnabled(ClientPropertiesLoader.getInstance().isAdmin());
            gbc.gridx = 2;
            gbc.gridy = 0;
            gbl.setConstraints(btn_erase, gbc);
            add(btn_erase);
        }
    }

    public void setActionListener(ActionListener act)
    {
        btn_read.addActionListener(act);
        btn_write.addActionListener(act);
        // The erase button is created only on the flash panel, so it is null for the other
        // targets.
        if (btn_erase != null)
        {
            btn_erase.addActionListener(act);
        }
    }
}
