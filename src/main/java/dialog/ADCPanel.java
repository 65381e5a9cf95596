/*
 * Builds a Swing panel for the ADC's range, offset and gain, each with a Set and a Get button that
 * send a numeric SpectrometerConstants id as the action command to one shared listener. The get
 * methods read the combo box and the editable fields and turn them into a byte or register bytes.
 * The set methods decode values read back and show them in the read-only fields. Set controls sit
 * in row 0 and get controls in row 1, in three column pairs.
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

import net.SpectrometerConstants;

import org.apache.commons.lang.StringUtils;

import tfcomp.utils.Constants;
import tfcomp.utils.Handler;
import tfcomp.utils.UtilsLeo;

import utils.DataUtils;

public class ADCPanel extends JPanel
{
	
	/**
	 * tf_get* fields are read-only displays written by the set methods; tf_set* fields and
	 * cb_range hold user input for the get methods.
	 */
	JTextField tf_getAdcRange;
	
	JTextField tf_getOffset;
	
	JTextField tf_setOffset;
	
	JTextField tf_getGain;
	
	JTextField tf_setGain;
	
	JComboBox cb_range;
	
	ActionListener m_action;

	
	public ADCPanel(ActionListener listener)
	{
		super(true);
		// The listener must be stored before initComponents runs, because each button registers it
		// while being built.
		m_action = listener;
		initComponents();
	}
	
	
	/**
	 * Returns the selected item parsed as a byte, or -1 when the selection is blank; with the
	 * model holding "0" and "1" the result is normally 0 or 1.
	 */
	public byte getADCRange()
	{
		byte ret = -1;
		
		String selection = (String) cb_range.getSelectedItem();
		
		if (StringUtils.isNotBlank(selection))
			ret = Byte.parseByte(selection);
		
		return ret;
	}
	
	
	public void setADCRange(byte value)
	{
		tf_getAdcRange.setText(String.valueOf(value));
	}
	
	
	/**
	 * Returns null for a blank field; otherwise the text is parsed as a double and truncated
	 * toward zero, so "12.7" becomes 12, before DataUtils packs it into register bytes.
	 */
	public byte[] getADCOffset()
	{
		byte[] ret = null;
		
		String offset = tf_setOffset.getText().trim();
		
		if (StringUtils.isNotBlank(offset))
		{			
			int value = (int) UtilsLeo.stringToDouble(offset);
			
			ret = DataUtils.unsignedShortToRegister(value);
		}
		
		return ret;
	}
	
	/**
	 * Returns null for a blank field; otherwise the float is packed into the fixed-float byte form
	 * that setADCGain(byte[]) decodes.
	 */
	public byte[] getADCGain()
	{
		byte[] ret = null;
		
		String gain = tf_setGain.getText().trim();
		
		if (StringUtils.isNotBlank(gain))
		{			
			float value = UtilsLeo.stringToFloat(gain);
			
			ret = DataUtils.toFixedFloatNotation(value);
		}
		
		return ret;
	}
	
	
	/**
	 * Decodes the fixed-float bytes and hands the result to the float overload for display.
	 */
	public void setADCGain(byte[] value)
	{
		float gain = DataUtils.fromFixedFloatNotation(value);
		
		setADCGain(gain);
	}
	
	
	/**
	 * Passes 2 as the digit count to trimDoubleToString before showing the gain.
	 */
	public void setADCGain(float value)
	{
		String gain_st = UtilsLeo.trimDoubleToString(value, 2);
		
		tf_getGain.setText(gain_st);
	}
	
	
	/**
	 * Decodes an unsigned short from the register bytes and hands it to the int overload.
	 */
	public void setOffset(byte[] value)
	{
		int offset = DataUtils.registerToUnsignedShort(value);
		
		setOffset(offset);
	}
	
	
	/**
	 * Zero digits are requested, so the offset shows as a whole number.
	 */
	public void setOffset(int value)
	{
		String offset_st = UtilsLeo.trimDoubleToString(value, 0);
		
		tf_getOffset.setText(offset_st);
	}
	
	
	private void initComponents()
	{
	     // tip is reused for every control; its second entry stays with the range buttons and is
	     // blanked from the offset button on.
	     String[] tip = 
		     { "", "0 - default"};
	     
	     setBorder(Constants.getBorder(1, "ADC Panel"));
	     
	     GridBagLayout gbl = new GridBagLayout();
	     setLayout(gbl);
	     
		 // One constraints object is reused, because GridBagLayout.setConstraints keeps a copy and
		 // later changes to gbc do not move components already added.
		 GridBagConstraints gbc = new GridBagConstraints();
		 gbc.gridx = 0;
		 gbc.gridy = 0;
		 gbc.anchor = GridBagConstraints.WEST;
		 gbc.insets = new Insets(5, 5, 5, 5);
		 
		 tip[0] = "Set ADC range";
		 JButton btn_setRange = Handler.instance().createButton("Set Range", null,
				 120, 25, tip);
		 // The listener gets the numeric command id back as a string from getActionCommand.
		 btn_setRange.setActionCommand(String.valueOf(SpectrometerConstants.SET_ADC_RANGE));
		 btn_setRange.addActionListener(m_action);
		 gbl.setConstraints(btn_setRange, gbc);
		 add(btn_setRange);
		 
		 gbc.gridy = 1;
		 tip[0] = "Get ADC range";
		 JButton btn_getRange = Handler.instance().createButton("Get Range", null,
				 120, 25, tip);
		 btn_getRange.setActionCommand(String.valueOf(SpectrometerConstants.GET_ADC_RANGE));
		 btn_getRange.addActionListener(m_action);
		 gbl.setConstraints(btn_getRange, gbc);
		 add(btn_getRange);
		 
		 // gridy is still 1 here, so the range readout sits beside the Get Range button.
		 gbc.gridx = 1;
		 tip[0] = "Get ADC range Text";
		 tf_getAdcRange = Handler.instance().createTextField("", 100, 20, tip);
		 gbl.setConstraints(tf_getAdcRange, gbc);
		 add(tf_getAdcRange);
		 tf_getAdcRange.setEditable(false);
		 
		 gbc.gridy = 0;
		 gbc.gridx = 1;
		 tip[0] = "Set ADC range selection";
		 cb_range = Handler.instance().createComboBox(100, 20, tip);
		 String[] options = new String[] {"0","1"};
		 DefaultComboBoxModel model = new DefaultComboBoxModel(options);
		 cb_range.setModel(model);
		 gbl.setConstraints(cb_range, gbc);
		 add(cb_range);
		 
		 // set offset
		 gbc.gridy = 0;
		 // Columns 2 and 3 hold the offset controls and columns 4 and 5 the gain controls.
		 gbc.gridx = 2;
		 tip[0] = "Set ADC offset";
		 tip[1] = "";
		 JButton btn_setOffset = Handler.instance().createButton("Set Offset", null,
				 120, 25, tip);
		 btn_setOffset.setActionCommand(String.valueOf(SpectrometerConstants.SET_OFFSET));
		 btn_setOffset.addActionListener(m_action);
		 gbl.setConstraints(btn_setOffset, gbc);
		 add(btn_setOffset);
		 
		 gbc.gridy = 0;
		 gbc.gridx = 3;
		 tip[0] = "Set ADC offset value";
		 tf_setOffset = Handler.instance().createTextField("", 120, 20, tip);
		 gbl.setConstraints(tf_setOffset, gbc);
		 add(tf_setOffset);
		 
		 
		 gbc.gridy = 1;
		 gbc.gridx = 2;
		 tip[0] = "Get ADC offset";
		 tip[1] = "";
		 JButton btn_getOffset = Handler.instance().createButton("Get Offset", null,
				 120, 25, tip);
		 btn_getOffset.setActionCommand(String.valueOf(SpectrometerConstants.GET_OFFSET));
		 btn_getOffset.addActionListener(m_action);
		 gbl.setConstraints(btn_getOffset, gbc);
		 add(btn_getOffset);
		 
		 gbc.gridy = 1;
		 gbc.gridx = 3;
		 tip[0] = "Get ADC offset value";
		 tf_getOffset = Handler.instance().createTextField("", 120, 20, tip);
		 gbl.setConstraints(tf_getOffset, gbc);
		 add(tf_getOffset);
		 tf_getOffset.setEditable(false);
		 
		 
		 // set gain
		 gbc.gridy = 0;
		 gbc.gridx = 4;
		 tip[0] = "Set ADC Gain";
		 tip[1] = "";
		 JButton btn_setGain = Handler.instance().createButton("Set Gain", null,
				 120, 25, tip);
		 btn_setGain.setActionCommand(String.valueOf(SpectrometerConstants.SET_GAIN));
		 btn_setGain.addActionListener(m_action);
		 gbl.setConstraints(btn_setGain, gbc);
		 add(btn_setGain);

		 gbc.gridy = 0;
		 gbc.gridx = 5;
		 tip[0] = "Set ADC gain value";
		 tf_setGain = Handler.instance().createTextField("", 120, 20, tip);
		 gbl.setConstraints(tf_setGain, gbc);
		 add(tf_setGain);
		 

		 gbc.gridy = 1;
		 gbc.gridx = 4;
		 tip[0] = "Get ADC Gain";
		 tip[1] = "";
		 JButton btn_getGain = Handler.instance().createButton("Get Gain", null,
				 120, 25, tip);
		 btn_getGain.setActionCommand(String.valueOf(SpectrometerConstants.GET_GAIN));
		 btn_getGain.addActionListener(m_action);
		 gbl.setConstraints(btn_getGain, gbc);
		 add(btn_getGain);
		 
		 gbc.gridy = 1;
		 gbc.gridx = 5;
		 tip[0] = "Get ADC gain value";
		 tf_getGain = Handler.instance().createTextField("", 120, 20, tip);
		 gbl.setConstraints(tf_getGain, gbc);
		 add(tf_getGain);
		 tf_getGain.setEditable(false);
		 
	}
	
}
