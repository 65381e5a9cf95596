/*
 * Builds the temperature panel: a row with a Get Temperature button and detector, body and FPGA
 * temperature fields, and a row for a TEC set point with an enable check box. Both buttons and the
 * check box report to the one ActionListener passed in, told apart by action command. Readings
 * enter only through the three setTemp methods, and the set point leaves through
 * getTargetDetectorTemperature; none of these talk to the device.
 */
package dialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.lang.StringUtils;

import tfcomp.utils.Constants;
import tfcomp.utils.Handler;
import tfcomp.utils.UtilsLeo;

public class TemperaturePanel  extends JPanel {

	public static final String READ_DET_TEMP  = "read_det_temp";
	public static final String SET_DET_TEMP = "set_det_temp";
	public static final String ENABLE_TEC   = "enable_tec";
	public static final String DISABLE_TEC  = "disable_tec";
	
	private JTextField tf_detTemp, tf_bodyTemp, tf_fpgaTemp; 
	private JTextField tf_setTemp;
	private ActionListener m_action; 
	
	public TemperaturePanel(ActionListener actions_) {
		super(true);
		m_action = actions_;
		initComponents();
	}
	
	private void initComponents(){
		
		GridBagLayout gbl = new GridBagLayout();
		setLayout(gbl);
		setBorder(Constants.getBorder(1, "Temperature Panel"));
		GridBagConstraints gbc = new GridBagConstraints();
		
		String[] tip = {"Read temperature"};
		// gridx and gridy are still RELATIVE here, so the button takes the first cell of row 0;
		// every later cell sets both explicitly.
		JButton btn_read1 = Handler.instance().createButton("Get Temperature",null,130,25,tip);
		btn_read1.addActionListener(m_action);
		btn_read1.setActionCommand(TemperaturePanel.READ_DET_TEMP);
		gbc.insets = new Insets(5,5,5,5);
		gbl.setConstraints(btn_read1,gbc);
		add(btn_read1);
		
		tip[0] = "Detector Temperature,C";
		tf_detTemp = Handler.instance().createTextField("",100,20,tip);
		gbc.gridy = 0; gbc.gridx = 1; 
		gbl.setConstraints(tf_detTemp, gbc);
		add(tf_detTemp);
		
		//Add text for each temp field
		JLabel lbl_detTemp = new JLabel("Detector Temp, C");
		gbc.gridy = 0; gbc.gridx = 2; 
		gbl.setConstraints(lbl_detTemp,gbc);
		add(lbl_detTemp);
		
		tip[0] = "Heatsink Temperature,C";
		tf_bodyTemp = Handler.instance().createTextField("",100,20,tip);
		gbc.gridy = 0; gbc.gridx =3; 
		gbl.setConstraints(tf_bodyTemp, gbc);
		add(tf_bodyTemp);
		
		//Add text for each temp field
		JLabel lbl_bodyTemp = new JLabel("Body Temp, C");
		gbc.gridy = 0; gbc.gridx = 4; 
		gbl.setConstraints(lbl_bodyTemp,gbc);
		add(lbl_bodyTemp);
		
		tip[0] = "FPGA Temperature,C";
		tf_fpgaTemp = Handler.instance().createTextField("",100,20,tip);
		gbc.gridy = 0; gbc.gridx = 5; 
		gbl.setConstraints(tf_fpgaTemp, gbc);
		add(tf_fpgaTemp);
		
		//Add text for each temp field
		JLabel lbl_fpgaTemp = new JLabel("FPGA Temp, C");
		gbc.gridy = 0; gbc.gridx = 6; 
		gbl.setConstraints(lbl_fpgaTemp,gbc);
		add(lbl_fpgaTemp);
		
		tip[0] = "Set TEC temperature";
		gbc.gridy = 1; gbc.gridx = 0;
		
		JButton btn_setTemp = Handler.instance().createButton("Set Temperature",null,130,25,tip);
		btn_setTemp.addActionListener(m_action);
		btn_setTemp.setActionCommand(TemperaturePanel.SET_DET_TEMP);
		
		gbl.setConstraints(btn_setTemp, gbc);
		add(btn_setTemp);
		
		gbc.gridx = 1;
		tip[0] = "Detector TEC temparature";
		tf_setTemp = Handler.instance().createTextField("", 100, 20, tip);
		gbl.setConstraints(tf_setTemp, gbc);
		add(tf_setTemp);
		
		gbc.gridx = 2;
		tip[0] = "Enable or Disable TEC";
		// Declared final so the anonymous listener below can use it as the event source.
		final JCheckBox chb_tec = Handler.instance().createCheckBox("Enable TEC",120,20,tip, null, null);
		gbl.setConstraints(chb_tec, gbc);
		add(chb_tec);
		// Each check or uncheck becomes an ActionEvent carrying ENABLE_TEC or DISABLE_TEC, so the
		// shared listener handles the check box like a button; a setSelected call from code that
		// changes the state fires it too.
		chb_tec.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent e) {
				long time = System.currentTimeMillis();
				ActionEvent event;
				if (e.getStateChange() == ItemEvent.SELECTED) {
					event = new ActionEvent(chb_tec,ActionEvent.ACTION_PERFORMED,ENABLE_TEC,time,0 );
				} else {
					event = new ActionEvent(chb_tec,ActionEvent.ACTION_PERFORMED,DISABLE_TEC,time,0 );
				}
				m_action.actionPerformed(event);
				
			}
		});
	}
	
	public void setTempDetector (float temp){
		
		// Formatted by trimDoubleToString with a precision argument of 2; the float widens to
		// double for the call.
		tf_detTemp.setText(UtilsLeo.trimDoubleToString(temp,2));
	}
	
	public void setTempBody (float temp){
		tf_bodyTemp.setText(UtilsLeo.trimDoubleToString(temp,2));
	}
	
	public void setTempFPGA (float temp){
		tf_fpgaTemp.setText(UtilsLeo.trimDoubleToString(temp,2));
	}
	
	/**
	 * Returns -1 when the field is blank. Otherwise the parsed value is narrowed to a byte, which
	 * drops the fraction and wraps values outside -128..127: 25.8 gives 25 and 200 gives -56.
	 */
	public byte getTargetDetectorTemperature() {
		
		byte ret = -1;
		String temp = tf_setTemp.getText().trim();
		if (StringUtils.isNotBlank(temp)) {
			ret =(byte) UtilsLeo.stringToDouble(temp);
		}
		return ret;
	}
}
