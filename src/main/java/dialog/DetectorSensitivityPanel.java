/*
 * Shows a small panel for choosing the detector's sensitivity mode and showing the mode currently
 * in effect. Both buttons send events to the single listener given at construction, and that
 * listener tells them apart by action command. It can then read the chosen mode with
 * getSelectedMode and echo a mode back into the read-only field with setMode.
 */
package dialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import tfcomp.utils.Constants;
import tfcomp.utils.Handler;

public class DetectorSensitivityPanel extends JPanel
{
    /**
     * Action commands set on the two buttons, so the shared listener can tell a set request from a
     * get request.
     */
    public static final String SET_SENSITIVITY="set_sensitivity";
    public static final String GET_SENSITIVITY="get_sensitivity";
    private ActionListener m_action;

    public static final int HDR_MODE=0; //high dynamic range
    public static final int HS_MODE=1; //high sensitivity

    /**
     * Order matters: entry 0 is HDR_MODE and entry 1 is HS_MODE, so combo indexes and mode codes
     * are the same numbers.
     */
    private static final String MODE_LIST[]
            ={"High Dynamic range", "High sensitivity"};

    private JComboBox cb_mode; //0, HDR or 1, HS
    private JTextField tf_mode;

    public DetectorSensitivityPanel(ActionListener actions_)
    {
        super(true);
        m_action=actions_;
        initComponents();
    }

    /**
     * Returns selected sensitivity mode (HDR/HS)
     * @return
     */
    public byte getSelectedMode()
    {
        // The model always holds two entries and starts at index 0, so this gives 0 (HDR) or 1
        // (HS).
        byte index=(byte)cb_mode.getSelectedIndex();
        return index;
    }

    private void initComponents()
    {
        GridBagLayout gbl=new GridBagLayout();
        setLayout(gbl);
        setBorder(Constants.getBorder(1, "Detector Sensitivity Panel"));

        GridBagConstraints gbc=new GridBagConstraints();

        // One tip array is reused for each control, with its first entry rewritten before each
        // create call.
        String tip[]=new String[]{"Select the mode", ""};
        cb_mode=Handler.instance().createComboBox(150, 25, tip);
        cb_mode.setModel(new DefaultComboBoxModel(MODE_LIST));
        cb_mode.setSelectedIndex(0);

        gbc.gridx=0; gbc.gridy=0; gbc.insets=new Insets(5, 5, 5, 5);
        gbl.setConstraints(cb_mode, gbc);
        add(cb_mode);

        gbc.gridy=1;
        tip[0]="Current mode status";
        tf_mode=Handler.instance().createTextField("", 150, 25, tip);
        tf_mode.setEditable(false);
        gbl.setConstraints(tf_mode, gbc);
        add(tf_mode);

        // Buttons sit in column 1 beside the combo box and status field in column 0.
        gbc.gridx=1; gbc.gridy=0;
        tip[0]="Sets selected sensitivity mode";
        JButton btn_set=Handler.instance().createButton("Set Mode", null, 150, 25, tip);
        btn_set.addActionListener(m_action);
        btn_set.setActionCommand(SET_SENSITIVITY);
        gbl.setConstraints(btn_set, gbc);
        add(btn_set);

        gbc.gridx=1; gbc.gridy=1;
        tip[0]="Retrieves selected sensitivity mode";
        JButton btn_get=Handler.instance().createButton("Get Mode", null, 150, 25, tip);
        btn_get.addActionListener(m_action);
        btn_get.setActionCommand(GET_SENSITIVITY);
        gbl.setConstraints(btn_get, gbc);
        add(btn_get);
    }

    /**
     * Set current mode
     * @param mode
     */
    public void setMode(final int mode)
    {
        // mode indexes MODE_LIST directly, so only 0 or 1 is valid; any other value throws
        // ArrayIndexOutOfBoundsException.
        tf_mode.setText(MODE_LIST[mode]);
    }
}
