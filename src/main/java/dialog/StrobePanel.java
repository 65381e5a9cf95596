/*
 * Builds the synchronized-strobe control panel and moves values between its fields and the
 * TriggerImage of the spectrometer currently selected in the FlashPanel. Each button only fires
 * its action command to the shared ActionListener, and that listener decides when to call
 * validate, updateImage and setValues. validate checks the editable set fields and marks each one
 * with a border. updateImage copies those fields into the trigger. setValues fills the disabled
 * get row from the trigger after a read, keyed by a SpectrometerConstants code. The set and get
 * rows use the same columns, so each read-back value sits under the value it mirrors.
 */
package dialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.SpectrometerConstants;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import procimg.ImageSnapshot;
import procimg.TriggerImage;

import tfcomp.utils.Constants;
import tfcomp.utils.Handler;
import tfcomp.utils.UtilsLeo;

public class StrobePanel extends JPanel{
	
	public static final String SET_MEAS_FREQUENCY = "set_meas_frequency";
	public static final String GET_MEAS_FREQUENCY = "Get_meas_frequency";
	public static final String SET_STROBE = "set_strobe";
	public static final String GET_STROBE = "get_strobe";
	/**
	 * Index order matters here: updateImage stores the selected index as the before/after byte and
	 * setValues selects by that byte, so 0 means Before and 1 means After.
	 */
	public static final String[] BEFORE_AFTER = {"Before", "After"};
	/**
	 * Same index rule as BEFORE_AFTER: 0 is Low Normal and 1 is High Normal.
	 */
	public static final String[] UP_DOWN = {"Low Normal", "High Normal"};
	private static final Category m_cat = Category.getInstance(StrobePanel.class);
	private ActionListener m_action;
	/**
	 * Source of the selected spectrometer; updateImage and setValues do nothing when it returns no
	 * snapshot.
	 */
	private FlashPanel m_flashPanel;

	/**
	 * Fields ending in _set hold user input read by validate and updateImage; those ending in _get
	 * are read-only or disabled and are written only by setValues.
	 */
	JTextField tf_freq_set, tf_freq_get;
	JTextField tf_pulse_width_set, tf_pulse_width_get;
	JTextField tf_pulse_delay_set, tf_pulse_delay_get;
	JCheckBox  chb_set_freq, chb_get_freq;
	JCheckBox  chb_enable_strobe_set, chb_enable_strobe_get; 
	JComboBox  cb_before, cb_up;
	JComboBox  cb_before_get, cb_up_get;

	public StrobePanel(ActionListener action_, FlashPanel flash){
		
		m_action = action_;
		m_flashPanel = flash; 
		// Components are built here, so the fields and combo boxes are non-null before validate,
		// updateImage or setValues can run.
		initComponents();
	}
	
	private void initComponents(){
		
		setBorder(Constants.getBorder(2, "Synchronized Strobe"));
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		setLayout(gbl);
		// One GridBagConstraints is reused for every cell; setConstraints stores a copy, so later
		// changes to gridx, gridwidth or anchor do not move components already placed.
		gbc.insets = new Insets(5,5,5,5);
		
		/*----------------------------------------------------------------------------------------
		 * First button + textbox (text box is aligned specifically
		 * to the right of button 
		 */
		String[] tip = {"Set measurement frequency [Hz]"};
		JButton btn_setFreq = Handler.instance().createButton("Set Measurement Frequency", null,200,25,tip);
		btn_setFreq.setActionCommand(StrobePanel.SET_MEAS_FREQUENCY);
		btn_setFreq.addActionListener(m_action);
		gbc.gridx = 0; gbc.gridy = 0;
		// The button spans columns 0 and 1, so its value field lands in column 2, above the Pulse
		// Delay column of the strobe rows.
		gbc.gridwidth = 2;
		gbl.setConstraints(btn_setFreq, gbc);
		add(btn_setFreq);
		
		gbc.gridx = 2; gbc.gridy = 0;
		// gridwidth must drop back to 1 before the next cell, or the text field would also span
		// two columns.
		gbc.gridwidth = 1;
		tf_freq_set = Handler.instance().createTextField("10",50,25,tip);
		gbl.setConstraints(tf_freq_set, gbc);
		add(tf_freq_set);
		
		gbc.gridx = 3; gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;		
		JLabel lbl_set_freq = new JLabel("[Hz]");
		gbl.setConstraints(lbl_set_freq, gbc);
		add(lbl_set_freq);
		// Anchor goes back to CENTER so that only the unit labels are left-aligned.
		gbc.anchor = GridBagConstraints.CENTER;
		

		/*----------------------------------------------------------------------------------------
		 * Second button + read-only text box, aligned to the right
		 * of the Get Measurement Frequency button
		 */
		gbc.gridx = 0; gbc.gridy = 1;
        gbc.gridwidth=2;

		JButton btn_getFreq = Handler.instance().createButton("Get Measurement Frequency", null, 200, 25,tip);
		btn_getFreq.setActionCommand(StrobePanel.GET_MEAS_FREQUENCY);
		btn_getFreq.addActionListener(m_action);
		gbl.setConstraints(btn_getFreq,gbc);
		add(btn_getFreq);

		gbc.gridx = 2; gbc.gridy = 1;
		gbc.gridwidth = 1;
		tf_freq_get = Handler.instance().createTextField("0",50,25,tip);
		// Read-only: only setValues writes the frequency read back from the trigger.
		tf_freq_get.setEditable(false);
		
		gbl.setConstraints(tf_freq_get, gbc);
		add(tf_freq_get);
		
		gbc.gridx = 3; gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.WEST;
		JLabel lbl_get_freq = new JLabel("[Hz]");
		gbl.setConstraints(lbl_get_freq, gbc);
		add(lbl_get_freq);
		gbc.anchor = GridBagConstraints.CENTER;

		/*----------------------------------------------------------------------------------------
		 * Label for Pulse Width ,us
		 * Label for Pulse Delay,us
		 * Label for Pulse Location, Before, After 
		 * Label for Pulse Level, Low Normal, High Normal 
		 */
		gbc.gridx =1; gbc.gridy = 2; 
		// gridwidth is still 1 from the get-frequency row, so each header takes a single column
		// starting at column 1, above the value fields of rows 3 and 4.
		JLabel lbl_width = new JLabel("Pulse Width,us");
		gbl.setConstraints(lbl_width, gbc);
		add(lbl_width);
		gbc.gridx = 2; gbc.gridy =2;
		JLabel lbl_delay = new JLabel("Pulse Delay,us");
		gbl.setConstraints(lbl_delay, gbc);
		add(lbl_delay);
		gbc.gridx = 3; gbc.gridy =2;
		JLabel lbl_loc   = new JLabel("Pulse Position");
		gbl.setConstraints(lbl_loc, gbc);
		add(lbl_loc);
		gbc.gridx = 4; gbc.gridy =2;
		JLabel lbl_shape   = new JLabel("Pulse shape");
		gbl.setConstraints(lbl_shape, gbc);
		add(lbl_shape);

		
		/*----------------------------------------------------------------------------------------
		 * Third Strobe button, first row in width, delay, pulse location, pulse level
		 * and checkbox Enable
		 */
		gbc.gridx = 0; gbc.gridy = 3;
		JButton btn_setStrobe = Handler.instance().createButton("Set Strobe", null,150,25,tip);
		btn_setStrobe.setActionCommand(StrobePanel.SET_STROBE);
		btn_setStrobe.addActionListener(m_action);
		gbl.setConstraints(btn_setStrobe, gbc);
		add(btn_setStrobe);
		
		gbc.gridx = 1; gbc.gridy = 3;
		tf_pulse_width_set = Handler.instance().createTextField("10", 50, 25, tip);
		gbl.setConstraints(tf_pulse_width_set, gbc);
		add(tf_pulse_width_set);
		
		gbc.gridx = 2; gbc.gridy = 3;
		tf_pulse_delay_set = Handler.instance().createTextField("10", 50, 25, tip);
		gbl.setConstraints(tf_pulse_delay_set, gbc);
		add(tf_pulse_delay_set);
		
		gbc.gridx =3; gbc.gridy=3;
		cb_before = Handler.instance().createComboBox(150, 25, tip);
		DefaultComboBoxModel cb_model = new DefaultComboBoxModel<String>(BEFORE_AFTER);
		// The selection is set on the model before the model is installed, so the box starts on
		// Before, index 0.
		cb_model.setSelectedItem(BEFORE_AFTER[0]);
		cb_before.setModel(cb_model);
		gbl.setConstraints(cb_before, gbc);
		add(cb_before);
		
		gbc.gridx = 4; gbc.gridy=3;
		cb_up = Handler.instance().createComboBox(150, 25, tip);
		DefaultComboBoxModel up_model = new DefaultComboBoxModel<String>(UP_DOWN);
		up_model.setSelectedItem(UP_DOWN[0]);
		cb_up.setModel(up_model);
		gbl.setConstraints(cb_up, gbc);
		add(cb_up);
		
		gbc.gridx = 5; gbc.gridy=3;
		// The enable state is sent as it stands by updateImage; validate never looks at it.
		chb_enable_strobe_set = Handler.instance().createCheckBox("Enable", 100,25,tip, null, null);
		
		gbl.setConstraints(chb_enable_strobe_set,gbc);
		add(chb_enable_strobe_set);
		
		/*----------------------------------------------------------------------------------------
		 * Fourth Get Strobe, pulse width, pulse delay, pulse loc. combo box, pulse level combo box
		 * checkbox Enable    
		 */		
		gbc.gridx = 0; gbc.gridy = 4;
		JButton btn_getStrobe = Handler.instance().createButton("Get Strobe", null, 150, 25,tip);
		btn_getStrobe.setActionCommand(StrobePanel.GET_STROBE);
		btn_getStrobe.addActionListener(m_action);
		gbl.setConstraints(btn_getStrobe,gbc);
		add(btn_getStrobe);
		
		gbc.gridx =1 ; gbc.gridy =4;
		tf_pulse_width_get = Handler.instance().createTextField("", 50, 25,tip);
		gbl.setConstraints(tf_pulse_width_get, gbc);
		add(tf_pulse_width_get);
		tf_pulse_width_get.setEditable(false);
		
		gbc.gridx = 2; gbc.gridy = 4;
		tf_pulse_delay_get = Handler.instance().createTextField("", 50, 25, tip);
		tf_pulse_delay_get.setEditable(false);
		gbl.setConstraints(tf_pulse_delay_get, gbc);
		add(tf_pulse_delay_get);
		
		gbc.gridx = 3; gbc.gridy = 4;
		cb_before_get = Handler.instance().createComboBox(150, 25, tip);
		// The get row has its own models, so showing a read-back value leaves the set row
		// unchanged; the box is disabled so only setValues changes it.
		DefaultComboBoxModel before_model_get = new DefaultComboBoxModel<String>(BEFORE_AFTER);
		cb_before_get.setEnabled(false);
		cb_before_get.setModel(before_model_get);
		gbl.setConstraints(cb_before_get, gbc);
		add(cb_before_get);
		
		gbc.gridx = 4; gbc.gridy = 4;
		cb_up_get = Handler.instance().createComboBox(150, 25, tip);
		DefaultComboBoxModel up_model_get = new DefaultComboBoxModel<String>(UP_DOWN);
		cb_up_get.setModel(up_model_get);
		cb_up_get.setEnabled(false);
		gbl.setConstraints(cb_up_get, gbc);
		add(cb_up_get);

		
		gbc.gridx = 5; gbc.gridy = 4;
		chb_enable_strobe_get = Handler.instance().createCheckBox("Enable", 100,25,tip, null, null);
		chb_enable_strobe_get.setEnabled(false);
		gbl.setConstraints(chb_enable_strobe_get, gbc);
		add(chb_enable_strobe_get);
		
	}
	
	/**
	 * Returns true only when the fields for the given command hold acceptable integers. Any other
	 * command, including the GET ones, returns false and touches no border. For SET_MEAS_FREQUENCY
	 * the trimmed text must be non-blank and pass isIntegerString. For SET_STROBE both pulse width
	 * and delay must lie in 0..Integer.MAX_VALUE.
	 */
	public boolean validate(String command ){
		
		boolean ret = false;
		if (SET_MEAS_FREQUENCY.equals(command)){
			String value = tf_freq_set.getText().trim();
			if (StringUtils.isNotBlank(value)) {
				if (UtilsLeo.isIntegerString(value))
					ret = true;
			}
			// The border is set on both outcomes, so a corrected entry loses its error marking on
			// the next check.
			Handler.instance().setSpecialBorder(tf_freq_set,ret);
			
		}
		else if( SET_STROBE.equals(command)){
			
			String value = tf_pulse_width_set.getText().trim();
			if (StringUtils.isNotBlank(value)){
				if (UtilsLeo.isValidIntegerString(value, 0 , Integer.MAX_VALUE))
					ret = true;
			}
			Handler.instance().setSpecialBorder(tf_pulse_width_set,ret);
			// Delay is checked only after width passes; when width fails, false is returned and
			// the delay border keeps its previous state.
			if (ret ){
				value = tf_pulse_delay_set.getText().trim();
				if (StringUtils.isNotBlank(value) && UtilsLeo.isValidIntegerString(value, 0 , Integer.MAX_VALUE))
					ret = true;
				else
					ret = false;
				Handler.instance().setSpecialBorder(tf_pulse_delay_set,ret);
			}
		}
		return ret;

	}

	/**
	 * Copies the set fields for a SET command into the selected spectrometer's TriggerImage. It
	 * does not call validate itself, and it does nothing without a selected snapshot or for other
	 * commands.
	 */
	public void updateImage(String action){

		ImageSnapshot snap = m_flashPanel.getSelectedSpectrometer();
		if (snap != null ) {

			TriggerImage trigger = snap.getTrigger();
			if (SET_MEAS_FREQUENCY.equals(action) ){
				String freq = tf_freq_set.getText().trim();
				// isNumeric accepts digits only, so 10 sets 10 Hz while -5 or 12.5 leave the
				// frequency unchanged; the accepted text is then parsed as a double and truncated
				// to int.
				if (StringUtils.isNumeric(freq)){
					trigger.setFrequency((int)UtilsLeo.stringToDouble(freq));
				}
			}
			else if (SET_STROBE.equals(action)){
				trigger.set_strobeEnable(chb_enable_strobe_set.isSelected());
				// This branch has no format check of its own; width and delay are parsed as double
				// and truncated, so 12.9 becomes 12.
				int p_w = (int) UtilsLeo.stringToDouble(tf_pulse_width_set.getText().trim());
				trigger.set_pulseWidth(p_w);
				int delay = (int) UtilsLeo.stringToDouble(tf_pulse_delay_set.getText().trim());
				trigger.set_pulseDelay(delay);
				// Combo indexes are stored as bytes: Low Normal 0 and High Normal 1, Before 0 and
				// After 1.
				trigger.set_up_down((byte)cb_up.getSelectedIndex());
				trigger.set_beforeAfter((byte)cb_before.getSelectedIndex());
			} 
		}

	}

	/**
	 * Shows values already held in the selected TriggerImage. func is a SpectrometerConstants code
	 * naming the read that just finished, and unknown codes are ignored.
	 */
	public void setValues(int func ){

		ImageSnapshot snap = m_flashPanel.getSelectedSpectrometer();
		if (snap != null ) {

			TriggerImage trigger = snap.getTrigger();
			switch(func){

			case SpectrometerConstants.GET_MEAS_FREQUENCY:
			{

				tf_freq_get.setText(String.valueOf(trigger.getMeasFreq() ));
			}
			break;
			case SpectrometerConstants.GET_SINGLE_STROBE:
			{

				tf_pulse_delay_get.setText(String.valueOf(trigger.get_pulseDelay()));
				tf_pulse_width_get.setText(String.valueOf(trigger.get_pulseWidth()));
				int b_a  = trigger.get_beforeAfter();
				// The stored byte is used directly as an index into a two-entry list; a value
				// above 1 or below -1 makes setSelectedIndex throw IllegalArgumentException.
				cb_before_get.setSelectedIndex(b_a); 
				int u_d  = trigger.get_up_down();
				cb_up_get.setSelectedIndex(u_d); 
				chb_enable_strobe_get.setSelected(trigger.isStrobeEnable());
			}
			break;
			default: { break;}
			}
		}


	}
}
