/*
 * Builds a Swing panel that edits the settings of one spectrometer lamp: PWM frequency, duty or
 * intensity, intensity range, settling time, dimmer type and channel, name, and three flags. It
 * moves those settings to and from the FlashImage of the spectrometer currently selected in the
 * shared FlashPanel. m_version picks the lamp: it indexes the default name and is passed to every
 * FlashImage getter and setter. readData fills the fields from the image, validateData checks the
 * fields and marks each checked one with a border, and writeData parses the fields back into the
 * image. readData and writeData do nothing when no spectrometer is selected. writeData parses
 * without its own checks, so text that fails validateData can throw NumberFormatException.
 */
package dialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.SpectrometerConstants;

import org.apache.commons.lang.StringUtils;

import procimg.FlashImage;
import procimg.ImageSnapshot;

import tfcomp.utils.Constants;
import tfcomp.utils.Handler;
import tfcomp.utils.TFCompException;
import tfcomp.utils.UtilsLeo;

/**
 * Panel controls one lamp of the spectrometer
 *
 */
public class LightControlPanel extends JPanel  implements DataPanelInf
{
	private static final long serialVersionUID = 7234764427324925070L;

    JTextField tf_freq;
    JTextField tf_duty;
    JTextField tf_name;
    JTextField tf_stbTime;
    JTextField tf_min;
    JTextField tf_max;
    JComboBox  cb_type;
    JComboBox  cb_channel;
    JCheckBox  chb_std;
    JCheckBox  chb_enabled;
    JCheckBox  chb_OnStartup;

    /**
     * A type's index here is what is stored as its control type: 0 is PWM, 1 is SPI.
     */
    private static final String[] DIMMER_TYPE = {"PWM", "SPI"};
    /**
     * A channel's position in these lists is the channel number stored in the image; SPI offers
     * only channels 0 and 1.
     */
    private static final String[] PWM_CHANNELS = {"0", "1", "2", "3"};
    private static final String[] SPI_CHANNELS = {"0", "1"};

    /**
     * Indexed by m_version, so only versions 0 and 1 can build the panel; any other value throws
     * ArrayIndexOutOfBoundsException in initComponents.
     */
    private static final String[] DEFAULT_LAMP_NAMES = {"5W TH Lamp", "20W TH Lamp"};

    /**
     * Lamp index, used for the default name and in every FlashImage call.
     */
    private int m_version = 0;
    /**
     * Read again on each readData and writeData, so they always act on whichever spectrometer is
     * selected at that moment.
     */
    private final FlashPanel m_flashPanel;

    public LightControlPanel(int ver, FlashPanel flash)
    {
        super(true);
        m_version = ver;
        m_flashPanel = flash;
        // Runs after m_version is set, because the name field's default text depends on it.
        initComponents();
    }

    private void initComponents()
    {
	    setBorder(Constants.getBorder(1, "Light Control"));

        GridBagLayout gbl = new GridBagLayout();
	    setLayout(gbl);
	    GridBagConstraints gbc = new GridBagConstraints();

	    gbc.gridx = 0;
	    gbc.gridy = 0;
	    gbc.insets = new Insets(5, 5, 5, 5);

	    JLabel lbl_frq1 = new JLabel("Frequency [Hz]");
	    gbl.setConstraints(lbl_frq1, gbc);
	    add(lbl_frq1);

	    // Two-line tooltip array, overwritten before each later control is made.
	    String[] tip = {"Frequency of the dimmer in case of PWM", "Ignored in SPI case"};
	    gbc.gridx = 1;
        tf_freq = Handler.instance().createTextField("3000", 100, 25, tip);
		gbl.setConstraints(tf_freq, gbc);
		add(tf_freq);

		gbc.gridx = 2;
	    JLabel lbl_duty1 = new JLabel("Intensity");
	    gbl.setConstraints(lbl_duty1, gbc);
	    add(lbl_duty1);

		gbc.gridx = 3;
        tip[0] = "Duty in the case of PWM";
        tip[1] = "In case of SPI it is interpreted as intensity";
        tf_duty = Handler.instance().createTextField("50", 100, 25, tip);
		gbl.setConstraints(tf_duty, gbc);
		add(tf_duty);

		gbc.gridx = 4;
        JLabel lbl_minValue = new JLabel("Min.Value");
        gbl.setConstraints(lbl_minValue, gbc);
        add(lbl_minValue);

        gbc.gridx = 5;
        tip[0] = "Minimum value of the intensity";
        tip[1] = "duty for PWM, intensity for SPI";
        tf_min = Handler.instance().createTextField("0", 80, 25, tip);
        gbl.setConstraints(tf_min, gbc);
        add(tf_min);

        gbc.gridx = 6;
        JLabel lbl_maxValue = new JLabel("Max.Value");
        gbl.setConstraints(lbl_maxValue, gbc);
        add(lbl_maxValue);

        gbc.gridx = 7;
        tip[0] = "Maximum value of the intensity";
        tip[1] = "duty for PWM, intensity for SPI";
        tf_max = Handler.instance().createTextField("100", 80, 25, tip);
        gbl.setConstraints(tf_max, gbc);
        add(tf_max);

		gbc.gridx = 0;
		gbc.gridy = 1;
	    JLabel lbl_stab1 = new JLabel("Stabilization time [s]");
	    gbl.setConstraints(lbl_stab1, gbc);
	    add(lbl_stab1);

		gbc.gridx = 1;
        tip[0] = "Typical time to stabilize";
        tip[1] = "the lamp intensity";
        tf_stbTime = Handler.instance().createTextField("3000", 100, 25, tip);
		gbl.setConstraints(tf_stbTime, gbc);
		add(tf_stbTime);

		gbc.gridx = 2;
        JLabel lbl_dimType1 = new JLabel("Dimming control");
        gbl.setConstraints(lbl_dimType1, gbc);
        add(lbl_dimType1);

		gbc.gridx = 3;
        tip[0] = "PWM pr SPI dimmer type control selection";
        tip[1] = "based on the lamp type";
        cb_type = Handler.instance().createComboBox(125, 25, tip);
        cb_type.setModel( new DefaultComboBoxModel<>(DIMMER_TYPE));
        cb_type.setSelectedIndex(0);
        gbl.setConstraints(cb_type, gbc);
        add(cb_type);
        // Replaces the channel list whenever a type is chosen. A new DefaultComboBoxModel selects
        // its first entry, so changing the type resets the channel to 0. Example: switching from
        // PWM channel 3 to SPI leaves channel 0 of {0, 1} selected.
        cb_type.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int ind = cb_type.getSelectedIndex();
                // index 0 is PWM
                if( ind == 0 )
                    cb_channel.setModel( new DefaultComboBoxModel<>(PWM_CHANNELS));
                else
                    cb_channel.setModel( new DefaultComboBoxModel<>(SPI_CHANNELS));
            }
        });

		gbc.gridx = 4;
        tip[0] = "Applies to PWM. Standard - no light without PWM";
        tip[1] = "Reversed - 100% intensity without PWM";
        chb_std = Handler.instance().createCheckBox("Standard Duty", 100, 25, tip, null, null);
		gbl.setConstraints(chb_std, gbc);
		add(chb_std);

		gbc.gridx = 5;
        JLabel lbl_channel = new JLabel("Channel");
        gbl.setConstraints(lbl_channel, gbc);
        add(lbl_channel);

		gbc.gridx = 6;
        tip[0] = "Select the channel that is ";
        tip[1] = "used for dimming";
        cb_channel = Handler.instance().createComboBox(50, 25, tip);
        cb_channel.setModel( new DefaultComboBoxModel<>(PWM_CHANNELS));
        cb_channel.setSelectedIndex(0);
        gbl.setConstraints(cb_channel, gbc);
        add(cb_channel);

		// Starts row 2; the second gridx assignment just below repeats this one.
		gbc.gridx = 0;
		gbc.gridy = 2;

		gbc.gridx = 0;
        JLabel lbl_lamp1 = new JLabel("Lamp Name");
        gbl.setConstraints(lbl_lamp1, gbc);
        add(lbl_lamp1);

		gbc.gridx = 1;
        tip[0] = "The name of the lamp";
        tip[1] = "Displayed for identification";
        // Example: version 1 starts with "20W TH Lamp".
        tf_name = Handler.instance().createTextField(DEFAULT_LAMP_NAMES[m_version], 100, 25, tip);
		gbl.setConstraints(tf_name, gbc);
		add(tf_name);

		gbc.gridx = 2;
        tip[0] = "If checked - applied at firmware load";
        tip[1] = "before the client connection";
        chb_OnStartup = Handler.instance().createCheckBox("On StartUp", 100, 25, tip, null, null);
        gbl.setConstraints(chb_OnStartup, gbc);
        add(chb_OnStartup);

		gbc.gridx = 3;
        tip[0] = "If checked - this lamp control is activated";
        tip[1] = "Otherwise it is reserved - not used";
        chb_enabled = Handler.instance().createCheckBox("Enabled", 100, 25, tip, null, null);
        gbl.setConstraints(chb_enabled, gbc);
        add(chb_enabled);

    }

    @Override
    public boolean validateData() {
        boolean ret = true;
        String freq = tf_freq.getText().trim();
        if (StringUtils.isBlank(freq) || !UtilsLeo.isValidIntegerString(freq, 0, 30000)) {
            ret = false;
        }
        Handler.instance().setSpecialBorder(tf_freq, ret);

        if (ret) {
            String duty = tf_duty.getText().trim();
            if (StringUtils.isBlank(duty) || !UtilsLeo.isValidIntegerString(duty, 0, 100)) {
                ret = false;
            }
            Handler.instance().setSpecialBorder(tf_duty, ret);

            if (ret) {
                String name = tf_name.getText().trim();
                if (StringUtils.isBlank(name) || name.length() > SpectrometerConstants.LAMP_NAME_MAX_LENGTH) {
                    ret = false;
                }
                Handler.instance().setSpecialBorder(tf_name, ret);

                if (ret) {
                    String stTime = tf_stbTime.getText().trim();
                    if (StringUtils.isBlank(stTime) || !UtilsLeo.isValidIntegerString(stTime, 0, 32767)) {
                        ret = false;
                    }
                    Handler.instance().setSpecialBorder(tf_stbTime, ret);
                }
                if (ret) {
                    String stTime = tf_min.getText().trim();
                    if (StringUtils.isBlank(stTime) || !UtilsLeo.isValidIntegerString(stTime, 0, 32767)) {
                        ret = false;
                    }
                    Handler.instance().setSpecialBorder(tf_min, ret);
                }
                if (ret) {
                    String stTime = tf_max.getText().trim();
                    // Cannot throw here, because this block runs only after tf_min passed the
                    // integer check above.
                    int min = Integer.parseInt(tf_min.getText().trim());
                    // The lower bound is the current minimum, so max must be at least min.
                    if (StringUtils.isBlank(stTime) || !UtilsLeo.isValidIntegerString(stTime, min, 32767)) {
                        ret = false;
                    }
                    Handler.instance().setSpecialBorder(tf_max, ret);
                }
            }
        }
        return ret;
    }

    @Override
    public void readData() throws TFCompException {
        ImageSnapshot snap = m_flashPanel.getSelectedSpectrometer();
        if( snap != null )
        {
            FlashImage flash = snap.getFlashImage();
            tf_freq.setText( String.valueOf(flash.getPWMFreq(m_version)) );
            tf_duty.setText(String.valueOf(flash.getDuty(m_version)));

            tf_name.setText(flash.getLampName(m_version));
            tf_stbTime.setText(String.valueOf(flash.getStabTime(m_version)));
            // Setting the type fires cb_type's action listener, which replaces the channel list,
            // so the channel index must be set afterwards to land in the right list.
            cb_type.setSelectedIndex(flash.getControlType(m_version));
            cb_channel.setSelectedIndex(flash.getLampChannel(m_version));
            chb_std.setSelected(flash.getStdDuty(m_version));
            chb_enabled.setSelected(flash.getLampEnabled(m_version));
            chb_OnStartup.setSelected(flash.getLampStartUp(m_version));

            // Two entries, [0] the minimum and [1] the maximum, matching the layout writeData
            // uses.
            int[] range = flash.getIntensityRange(m_version);
            tf_min.setText(String.valueOf(range[0]));
            tf_max.setText(String.valueOf(range[1]));
        }
    }

    @Override
    public void writeData() throws TFCompException {
        ImageSnapshot snap = m_flashPanel.getSelectedSpectrometer();
        if( snap != null )
        {
           FlashImage flash = snap.getFlashImage();
           int freq = Integer.parseInt(tf_freq.getText().trim());
           flash.setPWMFreq(freq, m_version);
            // Validated duty is at most 100, which fits in a byte; higher text such as 200 would
            // throw here.
            byte duty = Byte.parseByte( tf_duty.getText().trim() );
            flash.setDuty(duty, m_version);
            flash.setLampName(tf_name.getText().trim() , m_version);
            flash.setStabTime(Integer.parseInt(tf_stbTime.getText().trim()), m_version);
            // Combo positions are stored directly as the type and channel codes, following the
            // array orders above.
            flash.setControlType((byte)cb_type.getSelectedIndex(), m_version);
            flash.setLampChannel((byte)cb_channel.getSelectedIndex(), m_version);
            flash.setStdDuty(chb_std.isSelected() , m_version );
            flash.setLampEnabled(chb_enabled.isSelected(),  m_version);
            flash.setLampStartUp(chb_OnStartup.isSelected(),  m_version);

            // Same [min, max] layout that readData reads back.
            int[] range = new int[2];
            range[0] = Integer.parseInt( tf_min.getText().trim());
            range[1] = Integer.parseInt( tf_max.getText().trim() );
            flash.setIntensityRange(range ,m_version);
        }
    }
}
