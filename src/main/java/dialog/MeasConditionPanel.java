/*
 * Builds a Swing panel for a spectrometer's measurement settings: averages, integration time,
 * boxcar width, and three on/off corrections. It is laid out as a grid of label or checkbox, input
 * field, "Set" button and "Read" button. Every button forwards its action command to one external
 * ActionListener. getValue turns the matching input into an int (-1 when rejected), and readValue
 * copies one setting from the spectrometer selected in the FlashPanel back into its widget.
 * Validation marks each checked text field with a border through Handler, so the user sees which
 * entry was refused.
 */
package dialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.SpectrometerConstants;

import procimg.ImageSnapshot;
import procimg.SpectrometerImage;

import tfcomp.utils.Constants;
import tfcomp.utils.Handler;
import tfcomp.utils.UtilsLeo;

/**
 * Each setting has a "_SET" and a "_READ" command string, and getValue answers only the set
 * commands.
 */
public class MeasConditionPanel extends JPanel {

	// action commands
	public static final String 	NUM_AVERAGES_SET = "num_averages_set";
	/**
	 * getValue has no branch for read commands, so passing one of them returns -1.
	 */
	public static final String 	NUM_AVERAGES_READ = "num_averages_read";
	public static final String 	INT_TIME_SET = "int_time_set";
	public static final String 	INT_TIME_READ = "int_time_read";
	public static final String 	TEMP_CORRECTION_SET = "temp_corr_set";
	public static final String 	TEMP_CORRECTION_READ = "temp_corr_read";
	public static final String BOXCAR_AVERAGE_SET = "box_avg_set";
	public static final String BOXCAR_AVERAGE_READ = "box_avg_read";
	public static final String NL_SET = "nl_set";
	public static final String NL_READ = "nl_read";
	public static final String HDW_ACCEL_WRITE = "hdw_accel_write";
	public static final String HDW_ACCEL_READ = "hdw_accel_read";
	    
	/**
	 * The input widgets are created in initComponents, so they are non-null once the constructor
	 * returns. getValue reads them and readValue overwrites them.
	 */
	private JTextField tf_numAv;
	private JTextField tf_intTime;
	private JTextField tf_boxAv;
	private JCheckBox chb_tempCorr;	
	private JCheckBox chb_NL;
	private JCheckBox chb_hdwAccel;
	 
	/**
	 * Receives the clicks of all twelve buttons and tells them apart by action command.
	 */
	private ActionListener m_action;
	/**
	 * Source of the selected spectrometer snapshot that readValue displays.
	 */
	private FlashPanel m_flashPanel;
	
	public MeasConditionPanel(ActionListener action, FlashPanel flash) {
		// Passing true makes the JPanel double-buffered.
		super(true);
		
		m_action = action;
		m_flashPanel = flash;
		
		// Must run after both fields are assigned, because initComponents registers m_action on
		// every button it creates.
		initComponents();
	}
	 
	// returns the value entered for the given set command, -1 if it is invalid
	public int getValue(String actionCommand) {
		
		// Stays -1 for a failed validation, a read command or an unknown command.
		int ret = -1;
		
		if(NUM_AVERAGES_SET.equals(actionCommand)) {
			
			// The trimmed text goes through stringToDouble and is then cast to int, and a
			// double-to-int cast truncates toward zero. For example, " 20 " becomes 20.0 and then
			// 20.
			int value = (int)UtilsLeo.stringToDouble(tf_numAv.getText().trim());
			// validate checks the field's own trimmed text against the range, and also sets the
			// field's error or normal border as a side effect.
			if(validate(value,actionCommand)) {
				ret = value;
			}
			
		} else if(INT_TIME_SET.equals(actionCommand)) {
			
			int time_us = (int)UtilsLeo.stringToDouble(tf_intTime.getText().trim());
			if(validate(time_us,actionCommand)) {
				ret = time_us;	
			}
			
		} else if(TEMP_CORRECTION_SET.equals(actionCommand)) {
		
			// Checkbox settings need no validation and map selected to 1 and unselected to 0.
			ret = chb_tempCorr.isSelected() ? 1:0; 
				
		} else if(BOXCAR_AVERAGE_SET.equals(actionCommand)) {
			
			int num = (int)UtilsLeo.stringToDouble(tf_boxAv.getText().trim());
			if(validate(num,actionCommand)) {
				ret = num;	
			}
			
		} else if(NL_SET.equals(actionCommand)) {
		
			ret = chb_NL.isSelected() ? 1:0; 
				
		} else if(HDW_ACCEL_WRITE.equals(actionCommand)) {
		
			ret = chb_hdwAccel.isSelected() ? 1:0; 
				
		}
		
		return ret;
	}
	
	/**
	 * Shows the value of the selected spectrometer for the given feature.
	 * @param id feature id of the value to show
	 */
	public void readValue(int id) {
		
		// With no spectrometer selected, nothing is updated.
		ImageSnapshot snap = m_flashPanel.getSelectedSpectrometer();
		if(snap != null) {
			
			SpectrometerImage spec = snap.getSpectrometerImage();
			 
			// The id is a SpectrometerConstants read code; an id with no matching case leaves
			// every widget unchanged.
			switch(id) {
				
			case SpectrometerConstants.READ_INT_TIME:
				tf_intTime.setText(String.valueOf(spec.getInttime()));
				break;
				
			case SpectrometerConstants.READ_DARK_CORR:
				// The dark-correction read code drives the temperature-correction checkbox.
				chb_tempCorr.setSelected(spec.istempCorrection());
				break;
				
			case SpectrometerConstants.READ_BOXCAR_AVG:
				tf_boxAv.setText(String.valueOf(spec.getBoxCar()));
				break;
				
			case SpectrometerConstants.READ_SIGNAL_AVG:
				tf_numAv.setText(String.valueOf(spec.getNumAverages()));
				break;
				
			case SpectrometerConstants.READ_NL_CORRECTION_STATUS:
				chb_NL.setSelected(spec.isNLCorrection());
				break;
				
			case SpectrometerConstants.READ_ENABLE_HW_ACCEL:
				chb_hdwAccel.setSelected(spec.isHdwAcceleration());
				break;
			}
		}
	}
	
	/**
	 * Only the three text-field commands can return true; any other command returns false and
	 * touches no border.
	 */
	private boolean validate(int value, String actionCommand) {
		
		boolean ret = false;
		
		if(NUM_AVERAGES_SET.equals(actionCommand)) {
			
			// Both number of averages and boxcar width are checked with the limits 0 and 127.
			if(UtilsLeo.isValidIntegerString(tf_numAv.getText().trim(),0,127)) {
				ret = true;
			}
			
			// Runs on both outcomes, so a field marked invalid earlier loses the mark once its
			// text passes.
			Handler.instance().setSpecialBorder(tf_numAv, ret);

		} else if(INT_TIME_SET.equals(actionCommand)) {
			
			// Integration time, in microseconds, may go up to Integer.MAX_VALUE, so any int the
			// check accepts fits the cast in getValue.
			if(UtilsLeo.isValidIntegerString(tf_intTime.getText().trim(),0,Integer.MAX_VALUE)) {
				ret = true;
			}
			
			Handler.instance().setSpecialBorder(tf_intTime, ret);

		} else if(BOXCAR_AVERAGE_SET.equals(actionCommand)) {
			
			if(UtilsLeo.isValidIntegerString(tf_boxAv.getText().trim(),0,127)) {
				ret = true;
			}
			
			Handler.instance().setSpecialBorder(tf_boxAv, ret);
		}
		
		return ret;
	}
	
	private void initComponents() {

		setBorder(Constants.getBorder(1,"Measurement Conditions"));
	
		GridBagLayout gbl = new GridBagLayout();
		setLayout(gbl);
		
		// One GridBagConstraints object is reused for every component, so settings made once carry
		// over to all later components. Here that applies to the insets and the gridwidth of 1.
		GridBagConstraints gbc = new GridBagConstraints();
	 
		JLabel lbl_numAv = new JLabel("Num. Averages");
		gbc.gridx = 0; gbc.gridy = 0;
		// Set only here, so every component in the grid gets the same 10, 5, 5, 5 padding.
		gbc.insets = new Insets(10, 5, 5, 5);
		gbl.setConstraints(lbl_numAv, gbc);
		add(lbl_numAv);
		
		JLabel lbl_intTime = new JLabel("Integration Time(us)");
		gbc.gridx = 0; gbc.gridy = 1;
		gbl.setConstraints(lbl_intTime, gbc);
		add(lbl_intTime);
		
		// Two-line tooltip text, refilled before each widget is created.
		String[] tip = new String[2];
		
		tip[0] = "Dark current correction";
		tip[1] = "Subtract dark signal from 'dark' pixels";
		
		// Column 0 holds the labels and checkboxes, column 1 the text fields, column 2 the "Set"
		// buttons and column 3 the "Read" buttons. Rows 0 to 5 each hold one setting.
		chb_tempCorr = Handler.instance().createCheckBox("DC Temperature Correction", 200, 25, tip, null, null);
		gbc.gridx = 0; gbc.gridy = 2; 
		gbc.gridwidth = 1;
		gbl.setConstraints(chb_tempCorr, gbc);
		add(chb_tempCorr);
		
		tip[0] = "Non-Linearity correction setting"; tip[1] = "";
		
		chb_NL = Handler.instance().createCheckBox("Non_Linearity Correction", 200, 25, tip, null, null);
		gbc.gridx = 0; gbc.gridy = 3; 
		gbc.gridwidth = 1;
		gbl.setConstraints(chb_NL, gbc);
		add(chb_NL);
		
		JLabel lbl_boxAv = new JLabel("Boxcar Averages");
		gbc.gridx = 0; gbc.gridy = 4; 
		gbc.gridwidth = 1;
		gbl.setConstraints(lbl_boxAv, gbc);
		add(lbl_boxAv);
		
		tip[0] = "Hardware acceleration"; tip[1] = "";
		
		chb_hdwAccel = Handler.instance().createCheckBox("Hardware acceleration", 200, 25, tip, null, null);
		gbc.gridx = 0; gbc.gridy = 5; 
		gbc.gridwidth = 1;
		gbl.setConstraints(chb_hdwAccel, gbc);
		add(chb_hdwAccel);
		
		tip[0] = "Number of signal acquisitions"; tip[1] = "Set averaged in FPGA board";
		
		// The default texts "1", "10000" and "1" are what getValue parses if the user changes
		// nothing.
		tf_numAv = Handler.instance().createTextField("1", 50, 25, tip);
		
		gbc.gridx = 1; gbc.gridy = 0;
		gbl.setConstraints(tf_numAv, gbc);
		add(tf_numAv);
		
		tip[0] = "Detector integration time in um"; tip[1] = "";

		tf_intTime = Handler.instance().createTextField("10000", 50, 25, tip);
		
		gbc.gridx = 1; gbc.gridy = 1;
		gbl.setConstraints(tf_intTime, gbc);
		add(tf_intTime);
		
		tip[0] = "Number of pixels for boxcar averaging"; tip[1] = "1 pixels means - no averaging";

		tf_boxAv = Handler.instance().createTextField("1", 50, 25, tip);
		gbc.gridx = 1; gbc.gridy = 4;
		gbl.setConstraints(tf_boxAv, gbc);
		add(tf_boxAv);
		
		tip[0] = "Set number of averages"; tip[1] = "on FPGA board";

		JButton btn_averages = Handler.instance().createButton("Set Averages",null,150,25,tip); 
		btn_averages.setActionCommand(NUM_AVERAGES_SET);
		// The action command is read when the button fires, so calling setActionCommand before or
		// after addActionListener gives the same result.
		btn_averages.addActionListener(m_action);
		
		gbc.gridx = 2; gbc.gridy = 0;
		gbl.setConstraints(btn_averages, gbc);
		add(btn_averages);
		
		tip[0] = "Set integration time"; tip[1] = "in us";

		JButton btn_intTime = Handler.instance().createButton("Set Int.Time",null,150,25,tip); 
		btn_intTime.addActionListener(m_action);
		btn_intTime.setActionCommand(INT_TIME_SET);
		
		gbc.gridx = 2; gbc.gridy = 1;
		gbl.setConstraints(btn_intTime, gbc);
		add(btn_intTime);
		
		tip[0] = "Set temparature correction"; tip[1] = "Enabled/Disabled";

		JButton btn_tempCorr = Handler.instance().createButton("Set Dark Corr",null,150,25,tip); 
		btn_tempCorr.addActionListener(m_action);
		btn_tempCorr.setActionCommand(TEMP_CORRECTION_SET);
		
		gbc.gridx = 2; gbc.gridy = 2;
		gbl.setConstraints(btn_tempCorr, gbc);
		add(btn_tempCorr);
		
		tip[0] = "Set Non-Linearity correction"; tip[1] = "Enabled/Disabled";

		JButton btn_nlCorr = Handler.instance().createButton("Set Non-linearity Corr",null,200,25,tip); 
		btn_nlCorr.addActionListener(m_action);
		btn_nlCorr.setActionCommand(NL_SET);
		
		gbc.gridx = 2; gbc.gridy = 3;
		gbl.setConstraints(btn_nlCorr, gbc);
		add(btn_nlCorr);
		
		tip[0] = "Set Boxcar averaging"; tip[1] = "";

		JButton btn_setBCAverage = Handler.instance().createButton("Set Boxcar",null,150,25,tip); 
		btn_setBCAverage.addActionListener(m_action);
		btn_setBCAverage.setActionCommand(BOXCAR_AVERAGE_SET);
		
		gbc.gridx = 2; gbc.gridy = 4;
		gbl.setConstraints(btn_setBCAverage, gbc);
		add(btn_setBCAverage);
		
		tip[0] = "Set Hardware acceleration"; tip[1] = "Enabled/Disabled";

		JButton btn_hwAccel = Handler.instance().createButton("Set Hdw acceleration",null,200,25,tip); 
		btn_hwAccel.addActionListener(m_action);
		btn_hwAccel.setActionCommand(HDW_ACCEL_WRITE);
		
		gbc.gridx = 2; gbc.gridy = 5;
		gbl.setConstraints(btn_hwAccel, gbc);
		add(btn_hwAccel);
		
		tip[0] = "Get number of averages"; tip[1] = "on FPGA board";

		JButton btn_Getaverages = Handler.instance().createButton("Read Averages",null,150,25,tip); 
		btn_Getaverages.addActionListener(m_action);
		btn_Getaverages.setActionCommand(NUM_AVERAGES_READ);
		
		gbc.gridx = 3; gbc.gridy = 0;
		gbl.setConstraints(btn_Getaverages, gbc);
		add(btn_Getaverages);
		
		tip[0] = "Get integration time"; tip[1] = "in us";

		JButton btn_getIntTime = Handler.instance().createButton("Get Int.Time",null,150,25,tip); 
		btn_getIntTime.addActionListener(m_action);
		btn_getIntTime.setActionCommand(INT_TIME_READ);
		
		gbc.gridx = 3; gbc.gridy = 1;
		gbl.setConstraints(btn_getIntTime, gbc);
		add(btn_getIntTime);
		
		tip[0] = "Get temparature correction"; tip[1] = "Status";

		JButton btn_GetTempCorr = Handler.instance().createButton("Get Dark Corr",null,150,25,tip); 
		btn_GetTempCorr.addActionListener(m_action);
		btn_GetTempCorr.setActionCommand(TEMP_CORRECTION_READ);
		
		gbc.gridx = 3; gbc.gridy = 2;
		gbl.setConstraints(btn_GetTempCorr, gbc);
		add(btn_GetTempCorr);
		
		tip[0] = "Get non-linearity correction"; tip[1] = "Status";

		JButton btn_GetNLCorr = Handler.instance().createButton("Get Non-linearity Corr",null,200,25,tip); 
		btn_GetNLCorr.addActionListener(m_action);
		btn_GetNLCorr.setActionCommand(NL_READ);
		
		gbc.gridx = 3; gbc.gridy = 3;
		gbl.setConstraints(btn_GetNLCorr, gbc);
		add(btn_GetNLCorr);
		
		tip[0] = "Get Boxcar averaging"; tip[1] = "Value";
		
		JButton btn_getBCAverage = Handler.instance().createButton("Get Boxcar","box_avg_set",150,25,tip); 
		btn_getBCAverage.addActionListener(m_action);
		btn_getBCAverage.setActionCommand(BOXCAR_AVERAGE_READ);
		
		gbc.gridx = 3; gbc.gridy = 4;
		gbl.setConstraints(btn_getBCAverage, gbc);
		add(btn_getBCAverage);
		
		tip[0] = "Get hardware acceleration"; tip[1] = "Status";

		JButton btn_GetHdwAccel = Handler.instance().createButton("Get Hardware acceleration",null,200,25,tip); 
		btn_GetHdwAccel.addActionListener(m_action);
		btn_GetHdwAccel.setActionCommand(HDW_ACCEL_READ);
		
		gbc.gridx = 3; gbc.gridy = 5;
		gbl.setConstraints(btn_GetHdwAccel, gbc);
		add(btn_GetHdwAccel);
		
	}
	
	/**
	 * Shows the panel alone in a frame with no listener and no FlashPanel, so the buttons have
	 * nowhere to deliver their commands.
	 */
	public static void main(String[] arg) {
		
		Handler.instance().setLookFeel();
		Handler.instance().configureLog();
		 
		JFrame frm = new JFrame();
		MeasConditionPanel panel = new MeasConditionPanel(null,null);
		frm.getContentPane().add(panel);
	    
		frm.pack();
    	// Centering happens after pack so that the frame's final size is known.
    	UtilsLeo.centerDialog(frm);
    	frm.setVisible(true);
	}
}
