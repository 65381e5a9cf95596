/*
 * Builds the trigger panel: a writable row whose trigger type and delay are sent by Write Trigger,
 * above a disabled row that shows what Read Trigger returned. The buttons only fire WRITE_TRIGGER
 * or READ_TRIGGER to the shared ActionListener. updateImage checks the write delay and stores the
 * type and delay in the TriggerImage of the spectrometer selected in the FlashPanel. setValues
 * copies the same two values back into the read row after a READ_EXTERNAL_TRIG. main shows the
 * panel on its own to view the layout.
 */
package dialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.SpectrometerConstants;

import org.apache.commons.lang.StringUtils;

import procimg.ImageSnapshot;
import procimg.TriggerImage;

import tfcomp.utils.Constants;
import tfcomp.utils.Handler;
import tfcomp.utils.UtilsLeo;

public class TriggerPanel extends JPanel {
	
	
	public static final String WRITE_TRIGGER = "write_trigger";
	public static final String READ_TRIGGER  = "read_trigger";
	private ActionListener m_action;
	private JComboBox  cb_writeTrigger, cb_readTrigger;
	/**
	 * Order matters: the selected index is stored as the trigger type, so 0 is no trigger, 1 is
	 * software and 2 is external, and setValues selects by that number.
	 */
	private String[] TRIGGER_STATUS = {"No trigger", "Software trigger", "External trigger"};
	private JTextField tf_delayWrite, tf_delayRead;
	private final FlashPanel m_flashPanel;
	
	public TriggerPanel(ActionListener actions_, FlashPanel flash) {
		
		super(true);
		m_action = actions_;
		m_flashPanel = flash;
		initComponents();
	}
	
	private void initComponents(){
		
		GridBagLayout gbl = new GridBagLayout();
		setLayout(gbl);
		setBorder(Constants.getBorder(1,"Trigger"));
		GridBagConstraints gbc = new GridBagConstraints();
		
		String[] tip = {"Write trigger parameters"};
		JButton btn_write   = Handler.instance().createButton("Write Trigger",null,120,25,tip);
		btn_write.addActionListener(m_action);
		btn_write.setActionCommand(TriggerPanel.WRITE_TRIGGER);
		gbc.insets = new Insets(5,5,5,5);
		gbl.setConstraints(btn_write,gbc);
		add(btn_write);
		
		tip[0] =  "Read trigger parameters";
		JButton btn_read   = Handler.instance().createButton("Read Trigger",null,120,25,tip);
		btn_read.addActionListener(m_action);
		btn_read.setActionCommand(TriggerPanel.READ_TRIGGER);
		gbc.insets = new Insets(5,5,5,5);
		// gridx is still RELATIVE, so the read button lands at the start of row 1, beneath the
		// write button.
		gbc.gridy = 1;
		gbl.setConstraints(btn_read, gbc);
		add(btn_read);
		
		gbc.gridx = 1; gbc.gridy = 0;
		tip[0]  = "Type of the trigger selected";
		cb_writeTrigger =  Handler.instance().createComboBox(125,25,tip);
		cb_writeTrigger.setModel(new DefaultComboBoxModel<String>(TRIGGER_STATUS));
		cb_writeTrigger.setSelectedIndex(0);
		gbl.setConstraints(cb_writeTrigger, gbc);
		add(cb_writeTrigger);
		
		gbc.gridx = 1; gbc.gridy = 1;
		tip[0]  = "Type of the trigger selected";
		cb_readTrigger =   Handler.instance().createComboBox(125,25,tip);
		cb_readTrigger.setModel(new DefaultComboBoxModel<String>(TRIGGER_STATUS));
		cb_readTrigger.setSelectedIndex(0);
		// The read row is disabled so only setValues changes it.
		cb_readTrigger.setEnabled(false);
		gbl.setConstraints(cb_readTrigger, gbc);
		add(cb_readTrigger);
		
		
		gbc.gridx = 2; gbc.gridy = 0;
		JLabel lbl_trigType1 = new JLabel("Trigger Type");
		gbl.setConstraints(lbl_trigType1, gbc);
		add(lbl_trigType1);
		
		gbc.gridx = 2; gbc.gridy = 1;
		JLabel lbl_trigType2 = new JLabel("Trigger Type");
		gbl.setConstraints(lbl_trigType2, gbc);
		add(lbl_trigType2);
		

		gbc.gridx = 3;  gbc.gridy = 0;
		tip[0] = "Delay between trigger and acquisitions";
		// Starts at 0 so an untouched field passes the delay check in updateImage.
		tf_delayWrite =  Handler.instance().createTextField("0", 100, 25, tip);
		gbl.setConstraints(tf_delayWrite, gbc);
		add(tf_delayWrite);
		
		gbc.gridx = 3;  gbc.gridy = 1;
		tf_delayRead  = Handler.instance().createTextField("", 100, 25, tip);
		tf_delayRead.setEditable(false);
		gbl.setConstraints(tf_delayRead, gbc);
		add(tf_delayRead);
		
		gbc.gridx = 4; gbc.gridy = 0;
		JLabel lbl_trigDealay1 = new JLabel("Delay[us]");
		gbl.setConstraints(lbl_trigDealay1, gbc);
		add(lbl_trigDealay1);
		
		gbc.gridx = 4; gbc.gridy = 1;
		JLabel lbl_trigDealay2 = new JLabel("Delay[us]");
		gbl.setConstraints(lbl_trigDealay2, gbc);
		add(lbl_trigDealay2);
	}
	
	/**
	 * Returns false only for a WRITE_TRIGGER whose delay is blank or not an integer in
	 * 0..Integer.MAX_VALUE; any other action returns true and does nothing. A valid delay with no
	 * selected spectrometer still returns true but writes nothing.
	 */
	public boolean updateImage(String action) {
		boolean ret = true;

		if (WRITE_TRIGGER.equals(action)) {
			String value = tf_delayWrite.getText().trim();
			if (StringUtils.isNotBlank(value)) {
				if (UtilsLeo.isValidIntegerString(value, 0 , Integer.MAX_VALUE)){
					//populate here the TriggerImage parameters
					ImageSnapshot snap = m_flashPanel.getSelectedSpectrometer();
					if (snap != null) {
						TriggerImage trigger = snap.getTrigger();
						trigger.setTriggerType(cb_writeTrigger.getSelectedIndex());
					    // parseInt runs only after isValidIntegerString accepted the text within
					    // 0..Integer.MAX_VALUE; type and delay are written together.
					    trigger.set_extTriggerDelay(Integer.parseInt(value));
					}
				}
				else {
					 ret = false;
				}
			} else {
				ret = false;
			}
			// The border reflects the result either way, clearing an earlier error mark once the
			// delay is valid.
			Handler.instance().setSpecialBorder(tf_delayWrite,ret);
		} 
		return ret;
	}

	
	
	/**
	 * Acts only on READ_EXTERNAL_TRIG when a spectrometer is selected; a trigger type above 2 or
	 * below -1 makes setSelectedIndex throw IllegalArgumentException.
	 */
	public void setValues(int func) {
		if (func == SpectrometerConstants.READ_EXTERNAL_TRIG) {
			ImageSnapshot snap = m_flashPanel.getSelectedSpectrometer();
			if (snap != null) {
				TriggerImage trigger = snap.getTrigger();
				cb_readTrigger.setSelectedIndex(trigger.getTriggerType());
				tf_delayRead.setText(String.valueOf(trigger.get_extTriggerDelay()));
			}
		}
	}
	
	/**
	 * Shows the panel alone in a centred frame with no listener and no FlashPanel, so its buttons
	 * have no effect.
	 */
	public static void main(String[] arg){
		Handler.instance().setLookFeel();
		Handler.instance().configureLog();
		JFrame frm = new JFrame();
		TriggerPanel panel = new TriggerPanel(null, null);
		frm.getContentPane().add(panel);
		frm.pack();
		UtilsLeo.centerDialog(frm);
		frm.setVisible(true);
	}

}
