/*
 * Swing panel that lays out text fields for one spectrometer's optical-bench settings and moves
 * their values to and from the FlashImage of whichever spectrometer the FlashPanel has selected.
 * readData fills the fields from that image, validateData checks the text and marks each checked
 * field's border, and writeData parses the text back into the image. writeData parses with
 * Byte.parseByte, Short.parseShort and Integer.parseInt without catching, so it expects
 * validateData to have returned true first; otherwise badly formed text ends in a
 * NumberFormatException. If no spectrometer is selected, both readData and writeData do nothing.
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
import tfcomp.utils.UtilsLeo;

/**
 * Shows and edits the optical bench data of the selected spectrometer
 *
 */
public class SpectrometerBenchPanel extends JPanel implements DataPanelInf {
	private static final long serialVersionUID = 7672013846970201940L;
	
	private JTextField tf_calibRangeMin;
	private JTextField tf_calibRangeMax;
	private JTextField tf_tarRangeMin;
	private JTextField tf_tarRangeMax;
	private JTextField tf_slit;
	private JTextField tf_order;
	private JTextField tf_satCorr;
	private JTextField tf_benchRev;
	private JTextField tf_assemblyDate;
	private JTextField tf_minTime;
	private JTextField tf_maxTime;
	private JTextField tf_defPixels;
	private JTextField tf_darkBaseLevel;
	/**
	 * Asked for its selected spectrometer on every read and write, so each call works on whatever
	 * is selected at that moment, not at construction.
	 */
	private final FlashPanel m_flashPanel; 
	
	/**
	 * Create with the flash panel instance
	 * 
	 * @param flash
	 *    Flash panel to read configuration from
	 */
	public SpectrometerBenchPanel(FlashPanel flash) {
		super(true); // Enables double buffering
		m_flashPanel = flash;
		initComponents();
	}
	
	/**
	 * Builds a GridBagLayout grid of five rows with up to six columns, pairing each label with one
	 * or two fields to its right; row 0 holds the calibrated range and integration time, and row 4
	 * holds bench revision and assembly date.
	 */
	private void initComponents() {
		setBorder(Constants.getBorder(1, "Optical Bench"));
		GridBagLayout gbl = new GridBagLayout();
		setLayout(gbl);
		// One constraints object is reused for every component; GridBagLayout.setConstraints
		// stores a copy, so changing gridx and gridy afterwards does not move components already
		// added.
		GridBagConstraints gbc = new GridBagConstraints();
		
		JLabel lblCalibRange = new JLabel("Calibrated wavelengths range, nm");
		gbc.gridx = 0;
		gbc.gridy = 0; 
		gbc.insets = new Insets(10,5,5,5);
		gbl.setConstraints(lblCalibRange, gbc);
		add(lblCalibRange);	
		
		// calibrated wavelengths range
		String row[] = {"Minimum calibrated wavelength", "of the spectrometer"};
		tf_calibRangeMin = Handler.instance().createTextField("", 100, 25, row);
		gbc.gridx = 1;
		gbc.gridy = 0; 
		gbc.insets = new Insets(10,5,5,5);
		gbl.setConstraints(tf_calibRangeMin, gbc);
		add(tf_calibRangeMin);
		
		row[0] = "Maximum calibrated wavelength";
		tf_calibRangeMax = Handler.instance().createTextField("", 100, 25, row);
		gbc.gridx = 2;
		gbc.gridy = 0;  
		gbc.insets = new Insets(10,5,5,5);
		gbl.setConstraints(tf_calibRangeMax, gbc);
		add(tf_calibRangeMax);
		
		// integration time range
		JLabel lblIntTime = new JLabel("Integration time range, us");
		gbc.gridx = 3;
		gbc.gridy = 0; 
		gbc.insets = new Insets(10,5,5,5);
		gbl.setConstraints(lblIntTime, gbc);
		add(lblIntTime);	
		
		row[0] = "Minimum integration time";
		// The time fields start with 10 and 1000000; readData overwrites them only when the image
		// reports an integration time range.
		tf_minTime = Handler.instance().createTextField("10", 100, 25, row);
		gbc.gridx = 4;
		gbc.gridy = 0; 
		gbc.insets = new Insets(10,5,5,5);
		gbl.setConstraints(tf_minTime, gbc);
		add(tf_minTime);		

		row[0] = "Maximum integration time";
		tf_maxTime = Handler.instance().createTextField("1000000", 100, 25, row);
		gbc.gridx = 5;
		gbc.gridy = 0; 
		gbc.insets = new Insets(10,5,5,5);
		gbl.setConstraints(tf_maxTime, gbc);
		add(tf_maxTime);		
		
		// target wavelengths range
		JLabel lblTarRange = new JLabel("Target wavelengths range, nm");
		gbc.gridx = 0;
		gbc.gridy = 1; 
		gbc.insets = new Insets(10,5,5,5);
		gbl.setConstraints(lblTarRange, gbc);
		add(lblTarRange);	
		
		row[0] = "Minimum target wavelength";
		tf_tarRangeMin = Handler.instance().createTextField("", 100, 25, row);
		gbc.gridx = 1;
		gbc.gridy = 1; 
		gbc.insets = new Insets(10,5,5,5);
		gbl.setConstraints(tf_tarRangeMin, gbc);
		add(tf_tarRangeMin);
		
		row[0] = "Maximum target wavelength";
		tf_tarRangeMax = Handler.instance().createTextField("", 100, 25, row);
		gbc.gridx = 2;
		gbc.gridy = 1; 
		gbc.insets = new Insets(10,5,5,5);
		gbl.setConstraints(tf_tarRangeMax, gbc);
		add(tf_tarRangeMax);
		
		// defect Pixels
		gbc.gridx = 3;
		gbc.gridy = 1; 
		JLabel lblDefPixels = new JLabel("DefectivePixels");
		gbl.setConstraints(lblDefPixels, gbc);
		add(lblDefPixels);
		
		row[0] = "List of defective pixels, comma separated";
		gbc.gridx = 4;
		gbc.gridy = 1;
		tf_defPixels = Handler.instance().createTextField("", 100, 25, row);
		gbl.setConstraints(tf_defPixels, gbc);
		add(tf_defPixels);
		
		// slit size
		JLabel lblSlit = new JLabel("Slit size, \u03bcm");
		gbc.gridx = 0;
		gbc.gridy = 2; 
		gbc.insets = new Insets(10,5,5,5);
		gbl.setConstraints(lblSlit, gbc);
		add(lblSlit);	
		
		row[0] = "Spectrometer slit width";
		row[1] = "The height is fixed at 0.5mm";
		tf_slit = Handler.instance().createTextField("", 100, 25, row);
		gbc.gridx = 1;
		gbc.gridy = 2;
		gbc.insets = new Insets(10,5,5,5);
		gbl.setConstraints(tf_slit, gbc);
		add(tf_slit);
		
		// order filter
		JLabel lblOrder = new JLabel("Second_order filter");
		gbc.gridx = 2;
		gbc.gridy = 2; 
		gbc.insets = new Insets(10,5,5,5);
		gbl.setConstraints(lblOrder, gbc);
		add(lblOrder);
		
		row[0] = "Second order rejection filter";
		row[1] = "type";
		tf_order = Handler.instance().createTextField("", 100, 25, row);
		gbc.gridx = 3; 
		gbc.gridy = 2;
		gbc.insets = new Insets(10,5,5,5);
		gbl.setConstraints(tf_order, gbc);
		add(tf_order);
		
		// saturation correction
		JLabel lblSatCorr = new JLabel("Saturation correction, counts");
		gbc.gridx = 0;
		gbc.gridy = 3; 
		gbc.insets = new Insets(10,5,5,5);
		gbl.setConstraints(lblSatCorr, gbc);
		add(lblSatCorr);	
		
		row[0] = "Saturation correction offset";
		row[1] = "of the ADC maximum value";
		tf_satCorr = Handler.instance().createTextField("", 100, 25, row);
		gbc.gridx = 1;
		gbc.gridy = 3; 
		gbc.insets = new Insets(10,5,5,5);
		gbl.setConstraints(tf_satCorr, gbc);
		add(tf_satCorr);
		
		// darkOffset
		JLabel lblDarkLevel = new JLabel("Dark offset level, counts");
		gbc.gridx = 2;
		gbc.gridy = 3;
		gbc.insets = new Insets(10,5,5,5);
		gbl.setConstraints(lblDarkLevel, gbc);
		add(lblDarkLevel);
		
		row[0] = "Dark signal offset level";
		row[1] = "set to keep dark signal > 0";
		tf_darkBaseLevel = Handler.instance().createTextField("", 100, 25, row);
		gbc.gridx = 3 ; 
		gbc.gridy = 3;
		gbc.insets = new Insets(10,5,5,5);
		gbl.setConstraints(tf_darkBaseLevel, gbc);
		add(tf_darkBaseLevel);		
		
		// Optical bench revision
		JLabel lblBenchRev = new JLabel("Optical Bench Rev.");
		gbc.gridx = 0;
		gbc.gridy = 4; 
		gbc.insets = new Insets(10,5,5,5);
		gbl.setConstraints(lblBenchRev, gbc);
		add(lblBenchRev);	
		
		row[0] = "Revision of the optical bench";
		row[1] = "used in spectrometer";
		tf_benchRev = Handler.instance().createTextField("", 100, 25, row);
		gbc.gridx = 1; 
		gbc.gridy = 4;
		gbc.insets = new Insets(10,5,5,5);
		gbl.setConstraints(tf_benchRev, gbc);
		add(tf_benchRev);
		
		// Assembly date
		JLabel lblAssemblyDate = new JLabel("Assembly Date");
		gbc.gridx = 2;
		gbc.gridy = 4; 
		gbc.insets = new Insets(10,5,5,5);
		gbl.setConstraints(lblAssemblyDate, gbc);
		add(lblAssemblyDate);
		
		row[0] = "Assembly date of the ";
		row[1] = "spectrometer";
		tf_assemblyDate = Handler.instance().createTextField("", 100, 25, row);
		gbc.gridx = 3; 
		gbc.gridy = 4; 
		gbc.insets = new Insets(10,5,5,5);
		gbl.setConstraints(tf_assemblyDate, gbc);
		add(tf_assemblyDate);		
	}
	
	/**
	 * Validate entered data
	 * 
	 * @return
	 *    true if all data are valid
	 */
	@Override
	public boolean validateData() {
		// Checks run in a fixed order and each runs only while ret is still true, so only the
		// first invalid field gets the failure border. For example, a blank minimum calibrated
		// wavelength stops the method there, and the later fields keep whatever border they had
		// before.
		boolean ret = true;
		
		String value = tf_calibRangeMin.getText();
		if (StringUtils.isBlank(value) || !UtilsLeo.isFloatString(value)) {
			Handler.instance().setSpecialBorder(tf_calibRangeMin, false);
			ret = false;
		}
		else
			Handler.instance().setSpecialBorder(tf_calibRangeMin, true);
		
		if (ret) {
			value = tf_calibRangeMax.getText();
			if (StringUtils.isBlank(value) || !UtilsLeo.isFloatString(value)) {
				Handler.instance().setSpecialBorder(tf_calibRangeMax, false);
				ret = false;
			}
			else
				Handler.instance().setSpecialBorder(tf_calibRangeMax, true);
		}
		
		if (ret) {
			value = tf_tarRangeMin.getText();
			if (StringUtils.isBlank(value) || !UtilsLeo.isFloatString(value)) {
				Handler.instance().setSpecialBorder(tf_tarRangeMin, false);
				ret = false;
			}
			else
				Handler.instance().setSpecialBorder(tf_tarRangeMin, true);
		}
		
		if (ret) {
			value = tf_tarRangeMax.getText();
			if (StringUtils.isBlank(value) || !UtilsLeo.isFloatString(value)) {
				Handler.instance().setSpecialBorder(tf_tarRangeMax, false);
				ret = false;
			}
			else
				Handler.instance().setSpecialBorder(tf_tarRangeMax, true);
		}
		
		if (ret) {
			value = tf_slit.getText();
			// The slit width must be an integer from 0 to Byte.MAX_VALUE (127) because writeData
			// stores it with Byte.parseByte.
			if (StringUtils.isBlank(value) || !UtilsLeo.isValidIntegerString(value.trim(), 0, Byte.MAX_VALUE)) {
				Handler.instance().setSpecialBorder(tf_slit, false);
				ret = false;
			}
			else
				Handler.instance().setSpecialBorder(tf_slit, true);
		}
		
		if (ret) {
			value = tf_satCorr.getText();
			// The saturation correction is limited to 0..Short.MAX_VALUE (32767) to match the
			// Short.parseShort in writeData.
			if (StringUtils.isBlank(value) || !UtilsLeo.isValidIntegerString(value.trim(), 0, Short.MAX_VALUE)) {
				Handler.instance().setSpecialBorder(tf_satCorr, false);
				ret = false;
			}
			else
				Handler.instance().setSpecialBorder(tf_satCorr, true);
		}
		
		if (ret) {
			value = tf_order.getText();
			// The order filter, bench revision and assembly date are free text and only need to be
			// non-blank.
			if (StringUtils.isBlank(value)) {
				Handler.instance().setSpecialBorder(tf_order, false);
				ret = false;
			}
			else
				Handler.instance().setSpecialBorder(tf_order, true);
		}
		
		if (ret) {
			value = tf_benchRev.getText();
			if (StringUtils.isBlank(value)) {
				Handler.instance().setSpecialBorder(tf_benchRev, false);
				ret = false;
			}
			else
				Handler.instance().setSpecialBorder(tf_benchRev, true);				
		}
		
		if (ret) {
			value = tf_assemblyDate.getText();
			if (StringUtils.isBlank(value)) {
				Handler.instance().setSpecialBorder(tf_assemblyDate, false);
				ret = false;
			}
			else
				Handler.instance().setSpecialBorder(tf_assemblyDate, true);
		}	
		
		if (ret) {
			value = tf_minTime.getText().trim();
			// Unlike the earlier checks, the border is set from ret after the test, which gives
			// the same result: the failure border on an error and the normal border otherwise. The
			// minimum time must lie within 0..32767.
			if (StringUtils.isBlank(value) || !UtilsLeo.isValidIntegerString(value, 0, 32767))
				ret= false;
			Handler.instance().setSpecialBorder(tf_minTime, ret);
		}
		
		if (ret) {
			value = tf_maxTime.getText().trim();
			// The maximum time may use the whole non-negative int range up to 2147483647, which
			// Integer.parseInt in writeData accepts.
			if (StringUtils.isBlank(value) || !UtilsLeo.isValidIntegerString(value, 0, 0x7fffffff))
				ret= false;
			Handler.instance().setSpecialBorder(tf_maxTime, ret);
		}	
		
		if (ret) {
			value = tf_darkBaseLevel.getText().trim();
			// The dark offset must be 0..127 because writeData converts it with Byte.valueOf.
			if (StringUtils.isBlank(value) || !UtilsLeo.isValidIntegerString(value, 0, Byte.MAX_VALUE))
				ret= false;
			Handler.instance().setSpecialBorder(tf_darkBaseLevel, ret);
		}
		
		// defective pixels, a comma separated list of short values (may be empty)
		if (ret) {
			// An empty field passes because splitting an empty string yields no items. Adjacent
			// commas are treated as one separator, so "3,,17" is checked as 3 and 17. Every item
			// must be an integer between -32768 and 32767.
			for (String pix : StringUtils.split(tf_defPixels.getText().trim(), ','))
				if (!UtilsLeo.isValidIntegerString(pix.trim(), Short.MIN_VALUE, Short.MAX_VALUE))
					ret = false;
			Handler.instance().setSpecialBorder(tf_defPixels, ret);
		}
		
		return ret;
	}

	
	@Override
	public void readData() throws TFCompException {
		
		// With no selected spectrometer the fields keep their current text.
		ImageSnapshot snap = m_flashPanel.getSelectedSpectrometer();
		if (snap != null) {
			FlashImage flash = snap.getFlashImage();
			float wl [] = flash.getCalibWavelengthRange();
			// Both ends of each wavelength range come from a two-element float array and are
			// formatted by UtilsLeo.trimDoubleToString with argument 2.
			tf_calibRangeMin.setText(UtilsLeo.trimDoubleToString(wl[0], 2));
			tf_calibRangeMax.setText(UtilsLeo.trimDoubleToString(wl[1], 2));			
			
			wl = flash.getTargetWavelengthRange();
			tf_tarRangeMin.setText(UtilsLeo.trimDoubleToString(wl[0], 2));
			tf_tarRangeMax.setText(UtilsLeo.trimDoubleToString(wl[1], 2));			
			
			tf_slit.setText(Byte.toString(flash.getSlitWidth()));
			tf_order.setText(flash.getOrderFilter());
			tf_satCorr.setText(Short.toString(flash.getSatCorrection()));
			tf_benchRev.setText(flash.getBenchRev());
			tf_assemblyDate.setText(flash.getAssemblyDate());
			
			int [] range =  flash.getIntTimeRange();
			// A null range leaves the time fields as they were, either the constructor defaults or
			// the previous spectrometer's values.
			if (range != null) {
				tf_minTime.setText(String.valueOf(range[0]));
				tf_maxTime.setText(String.valueOf(range[1]));				
			}
			
			
			short []pix = flash.getDefPixels();
			if (pix != null && pix.length > 0) {
				// Each pixel is appended with a trailing comma, and the last comma is then cut
				// off. For example, {3, 17} builds "3,17," and displays "3,17".
				StringBuffer sb = new StringBuffer();
				for (int i=0; i<pix.length; i++) {
					sb.append(pix[i]);
					sb.append(',');
				}
				String def_pix = sb.toString();
				tf_defPixels.setText(def_pix.substring(0, def_pix.lastIndexOf(',')));
			}
			else tf_defPixels.setText("");
			// The dark offset is written last, after the defective pixel list, so it is set on
			// both branches of the pixel check.
			tf_darkBaseLevel.setText(Byte.toString(flash.getDarkOffset()));
		}
	}
	
	/**
	 * Turns the defective-pixel text into shorts and returns null when the field is blank. "12,
	 * 40" is split on the comma and each item is trimmed, giving {12, 40}. Text without a comma
	 * after its first character, such as "7", is taken as a single value, giving {7}.
	 */
	private short[] getDefPixels() {
		short data[] = null;
		String pix_st = tf_defPixels.getText().trim();
		if (StringUtils.isNotBlank(pix_st)) {
			String def_pix_list[];
			if (pix_st.indexOf(',') > 0)
				def_pix_list = StringUtils.split(pix_st, ',');
			else {
				def_pix_list = new String[1];
				def_pix_list[0] = pix_st;
			}
			data = new short[def_pix_list.length];
			for (int i=0; i<def_pix_list.length; i++)
				data[i] = Short.parseShort(def_pix_list[i].trim());
		}
		
		return data;
	}
	
	
	
	@Override
	public void writeData() throws TFCompException {
		
		ImageSnapshot snap = m_flashPanel.getSelectedSpectrometer();
		if (snap != null) {
			FlashImage flash = snap.getFlashImage();
			
			// Strings are trimmed before conversion because validateData accepted them without
			// trimming the float fields.
			flash.setCalibWavelengthRange(UtilsLeo.stringToFloat(tf_calibRangeMin.getText().trim()), 
										UtilsLeo.stringToFloat(tf_calibRangeMax.getText().trim()));
			flash.setTargetWavelengthRange(UtilsLeo.stringToFloat(tf_tarRangeMin.getText().trim()),
										UtilsLeo.stringToFloat(tf_tarRangeMax.getText().trim()));

			flash.setSlitWidth(Byte.parseByte(tf_slit.getText().trim()));
			flash.setSatCorrection(Short.parseShort(tf_satCorr.getText().trim()));
			flash.setBenchRevision(tf_benchRev.getText().trim());
			flash.setAssemblyDate(tf_assemblyDate.getText().trim());
			flash.setOrderFilter(tf_order.getText().trim());
			// Both limits are packed into a new two-element array in the same {minimum, maximum}
			// order that readData unpacks from getIntTimeRange.
			int [] range = { Integer.parseInt(tf_minTime.getText().trim()), Integer.parseInt(tf_maxTime.getText().trim()) };
			flash.setIntTimeRange(range);			
			
			// A null result, meaning a blank field, skips setDefPixels, so the image keeps the
			// pixel list it already had rather than receiving an empty one.
			short data[] = getDefPixels();
			if (data != null)
				flash.setDefPixels(data);
			
			// Byte.valueOf returns a Byte, which is unboxed for setDarkOffset; values above 127
			// would throw, which the 0..Byte.MAX_VALUE check in validateData prevents.
			flash.setDarkOffset(Byte.valueOf(tf_darkBaseLevel.getText().trim()));
		}
	}

}
