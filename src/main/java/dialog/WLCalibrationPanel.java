/*
 * Swing panel for viewing and editing four float calibration coefficients of the spectrometer
 * currently selected in a FlashPanel. initComponents lays out four label and text-field pairs in
 * two rows. readData copies the coefficients from the selected snapshot's FlashImage into the
 * fields. validateData checks that each field holds a number, and writeData parses the fields back
 * into a new array and stores it on the FlashImage. writeData parses without checking, so callers
 * are expected to run validateData first; any failure in reading or writing is logged and rethrown
 * as TFCompException.
 */
package dialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import procimg.FlashImage;
import procimg.ImageSnapshot;

import tfcomp.utils.Constants;
import tfcomp.utils.Handler;
import tfcomp.utils.TFCompException;
import tfcomp.utils.UtilsLeo;

public class WLCalibrationPanel extends JPanel implements DataPanelInf {

	private static final Category m_cat = Category.getInstance(WLCalibrationPanel.class);
	private JTextField tf_c0;
	private JTextField tf_c1;
	private JTextField tf_c2;
	private JTextField tf_c3;
	/**
	 * Looked up again on every readData and writeData call, so a change of the selected
	 * spectrometer between calls is picked up.
	 */
	FlashPanel m_flashPanel;

	public WLCalibrationPanel(FlashPanel flash) {
		super(true);
		
		m_flashPanel = flash;
		initComponents();
	}

	private void initComponents() {
		setBorder(Constants.getBorder(1, "WL calibration Panel"));
		GridBagLayout gbl = new GridBagLayout();
		setLayout(gbl);
		// One constraints object is reused for all eight components; GridBagLayout.setConstraints
		// stores a clone, so changing gbc afterwards does not move components already placed.
		GridBagConstraints gbc = new GridBagConstraints();
		//first row
		JLabel lbl_1 = new JLabel("c0:");
		gbc.gridx = 0;
		gbc.gridy = 0;
		// Row 0 gets a top inset of 10 against 5 for row 1, which leaves extra space under the
		// titled border.
		gbc.insets = new Insets(10, 5, 5, 5);
		gbl.setConstraints(lbl_1, gbc);
		add(lbl_1);
		//second row
		JLabel lbl_2 = new JLabel("c1:");
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbl.setConstraints(lbl_2, gbc);
		add(lbl_2);
		//second column of labels
		JLabel lbl_3 = new JLabel("c2:");
		// Labels sit in columns 0 and 2 and fields in columns 1 and 4, leaving grid column 3
		// empty.
		gbc.gridx = 2;
		gbc.gridy = 0;
		gbc.insets = new Insets(10, 5, 5, 5);
		gbl.setConstraints(lbl_3, gbc);
		add(lbl_3);
		JLabel lbl_4 = new JLabel("c3:");
		gbc.gridx = 2;
		gbc.gridy = 1;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbl.setConstraints(lbl_4, gbc);
		add(lbl_4);
		//textFields
		String[] tip = {"c0", "Wavelength coefficient"};
		tf_c0 = Handler.instance().createTextField("", 100, 25, tip);
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.insets = new Insets(10, 5, 5, 5);
		gbl.setConstraints(tf_c0, gbc);
		add(tf_c0);
		
		tip[0] = "c1";
		tip[1] = "Wavelength coefficient";
		tf_c1 = Handler.instance().createTextField("", 100, 25, tip);
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbl.setConstraints(tf_c1, gbc);
		add(tf_c1);
		
		tip[0] = "c2";
		tip[1] = "Wavelength coefficient";
		tf_c2 = Handler.instance().createTextField("", 100, 25, tip);
		gbc.gridx = 4;
		gbc.gridy = 0;
		gbc.insets = new Insets(10, 5, 5, 5);
		gbl.setConstraints(tf_c2, gbc);
		add(tf_c2);
		
		tip[0] = "c3";
		tip[1] = "Wavelength coefficient";
		tf_c3 = Handler.instance().createTextField("", 100, 25, tip);
		gbc.gridx = 4;
		gbc.gridy = 1;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbl.setConstraints(tf_c3, gbc);
		add(tf_c3);
		
	}

	@Override
	public boolean validateData() {
		// Checks run in order c0 to c3 and stop at the first failure. For example, if c1 is empty,
		// c0 is marked valid, c1 invalid, and c2 and c3 keep whatever border they had.
		String temp = tf_c0.getText();
		if (!StringUtils.isEmpty(temp) && UtilsLeo.isDoubleString(temp.trim())) {
			Handler.instance().setSpecialBorder(tf_c0, true);
		} else {
			Handler.instance().setSpecialBorder(tf_c0, false);
			return false;
		}
		temp = tf_c1.getText();
		if (!StringUtils.isEmpty(temp) && UtilsLeo.isDoubleString(temp.trim())) {
			Handler.instance().setSpecialBorder(tf_c1, true);
		} else {
			Handler.instance().setSpecialBorder(tf_c1, false);
			return false;
		}
		temp = tf_c2.getText();
		if (!StringUtils.isEmpty(temp) && UtilsLeo.isDoubleString(temp.trim())) {
			Handler.instance().setSpecialBorder(tf_c2, true);
		} else {
			Handler.instance().setSpecialBorder(tf_c2, false);
			return false;
		}
		temp = tf_c3.getText();
		if (!StringUtils.isEmpty(temp) && UtilsLeo.isDoubleString(temp.trim())) {
			Handler.instance().setSpecialBorder(tf_c3, true);
		} else {
			Handler.instance().setSpecialBorder(tf_c3, false);
			return false;
		}
		return true;
	}

	@Override
	public void readData() throws TFCompException {
		try {
			//Read all values and update fields
			ImageSnapshot snap = m_flashPanel.getSelectedSpectrometer();
			// With no selected spectrometer the fields keep their current text.
			if (snap != null) {
				FlashImage flash = snap.getFlashImage();
				// Indexes 0 to 3 are read, so an array shorter than four throws and is reported
				// through the catch below.
				float[] coeff = flash.getWlCoeff();
				tf_c0.setText(UtilsLeo.trimDoubleToString(coeff[0], 8));
				tf_c1.setText(UtilsLeo.trimDoubleToString(coeff[1], 8));
				tf_c2.setText(UtilsLeo.trimDoubleToString(coeff[2], 8));
				tf_c3.setText(UtilsLeo.trimDoubleToString(coeff[3], 8));
			}
		} catch (Exception ex) {
			m_cat.error("Problem reading WL calibration data from the FlashImage", ex);
			throw new TFCompException("WLCalibrationPanel:readData()","Problem reading WL from the FlashImage", ex.getMessage());
		}
	}

	@Override
	public void writeData() throws TFCompException {
		try {
			// All four fields are parsed into a fresh array before the FlashImage is touched, so a
			// parse failure leaves the stored coefficients unchanged.
			float[] data = new float[4];
			data[0] = (float) UtilsLeo.stringToDouble(tf_c0.getText().trim());
			data[1] = (float) UtilsLeo.stringToDouble(tf_c1.getText().trim());
			data[2] = (float) UtilsLeo.stringToDouble(tf_c2.getText().trim());
			data[3] = (float) UtilsLeo.stringToDouble(tf_c3.getText().trim());
			ImageSnapshot snap = m_flashPanel.getSelectedSpectrometer();
			// With no selected spectrometer the parsed values are dropped without error.
			if (snap != null) {
				FlashImage flash = snap.getFlashImage();
				flash.setWlCoeff(data);
			}
		} catch (Exception ex) {
			m_cat.error("Problem writing NL data from the FlashImage", ex);
			throw new TFCompException("NLCalibrationPanel:writeData()","Problem writing NL to FlashImage", ex.getMessage());
		}
	}
	
	
	/**
	 * Standalone launcher that shows the panel in a centred frame with no flash panel attached.
	 */
	public static void main(String[] arg) {
		Handler.instance().setLookFeel();
		JFrame frm = new JFrame();
		WLCalibrationPanel panel = new WLCalibrationPanel(null);
		frm.getContentPane().add(panel);
		frm.pack();
		UtilsLeo.centerDialog(frm);
		frm.setVisible(true);
	}
}
