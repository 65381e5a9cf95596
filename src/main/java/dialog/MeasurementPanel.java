/*
 * A Swing panel that shows spectrometer measurements: a left column holds a text dump of the
 * values, the x-axis unit choice, acquisition fields, control check boxes and a time/rate display,
 * and a right side holds a signal chart. The right side can be split vertically to add a per-pixel
 * tracking chart below. External code registers one ActionListener through addListener and passes
 * each acquired spectrum to updateResults. That method converts pixel indices to x-axis values,
 * pushes the data into the charts and text area, then refreshes elapsed time and acquisition rate.
 * Inner classes write straight into the outer fields (m_chartMonitor, m_wavePanel, m_bottomLeft,
 * ta_results, tf_time, tf_rate), so these exist only after construction. Check-box listeners add
 * or remove the statistics and tracking charts by rebuilding the right-hand component.
 */
package dialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.apache.commons.lang.StringUtils;

import procimg.FlashImage;
import procimg.ImageSnapshot;
import procimg.SpectrometerImage;

import tfcomp.core.Ellipsometry.Wavelength;
import tfcomp.utils.Constants;
import tfcomp.utils.Handler;
import tfcomp.utils.UtilsLeo;
import tfcomp.utils.chart.PrintableChartPanel;

import utils.ChartDataModel2DLabels;
import utils.SignalChartCreator;
import utils.SignalMonitorChartStatDataModel;
import utils.StatisticTrackChartModel;
import utils.TrackingChartCreator;
import utils.TrackingChartDataModel;

public class MeasurementPanel extends JPanel {
	
/**
 * Every newly built chart starts with an x axis of pixels 1 to this value, and main uses it as the
 * size of its test spectrum.
 */
static final int  MAX_NUM_PIXELS = 4096;

private static final long serialVersionUID = 5012784208557098622L;

/**
 * Horizontal split: the left column on the left, the chart area on the right.
 */
JSplitPane m_split;
/**
 * Non-null only while a tracking chart is shown; the chart-rebuilding methods check it to decide
 * whether a new signal chart goes into its top half or straight into m_split.
 */
JSplitPane m_split_right;
LeftPane m_leftPanel;
BottomLeftPanel m_bottomLeft;
WavelengthPanel m_wavePanel;
/**
 * Replaced each time a ChartResults is constructed, so it always refers to the most recently built
 * signal chart.
 */
SignalChartCreator m_chartMonitor;
/**
 * Null unless the pixel/temperature tracking chart is shown; updateResults and getChartModels skip
 * it when null.
 */
TrackingChartCreator m_trackTempChart;
/**
 * Null unless the pixel/statistics tracking chart is shown.
 */
TrackingChartCreator m_trackStatChart;
JFrame m_parentFrame;
FlashPanel m_flashPanel;
JTextArea ta_results;
ChartResults m_rightPanel;
/**
 * Zero means no statistics chart; the tracking-chart methods read it to rebuild the top chart with
 * or without statistics.
 */
int m_numSamples;
/**
 * Index chosen in cb_statType, kept so the statistics chart can be rebuilt with the same type.
 */
int m_statType;
public static final String MEASURE_ACTION = "measure";
public static final String STOP_MEASURE_ACTION = "stop_measure";
public static final String EXPORT_DATA_ACTION = "export_data";
public static final String GET_WAVELENGTH_COEFF_ACTION = "wavelength_coeff";

/**
 * -1 means no measurement yet; the first updateTime call replaces it with the current time.
 */
private long m_startTime;
JTextField tf_time;
JTextField tf_rate;
/**
 * Formats an elapsed number of milliseconds as a Date; with a zero-offset zone, 3723000 ms prints
 * as "01 h,02 min,03 sec".
 */
DateFormat tf_df;
/**
 * Counts updateResults calls; updateTime divides it by the elapsed time to get the rate.
 */
long m_measCount;
/**
 * Toggled by the "Enable Text Display" check box; while false, updateResults leaves the text area
 * unchanged.
 */
boolean m_textUpdate;

/**
 * Null until setWavelengthCoefficients runs; initArray reads indices 0 to 3, so wavelength display
 * needs at least four coefficients.
 */
float[] m_wavelengthCoeff;

/**
 * main passes null here; initFields tolerates a null flash panel, but setPixelValues does not. The
 * field is assigned before initComponents because initFields runs during construction.
 */
public MeasurementPanel(FlashPanel flash) {
	super(true);
	m_flashPanel = flash;
	initComponents();
}

/**
 * The frame is re-packed after a tracking chart is added, but only when one has been set here.
 */
public void setParentFrame(JFrame frame) {
	m_parentFrame = frame;	
}

/**
 * Reloads the start-pixel and pixel-count fields from the currently selected spectrometer.
 */
public void initPixelsFields() {
	m_bottomLeft.initFields();
}

/**
 * The chart is built before LeftPane, so m_wavePanel is still null at this point and initArray
 * falls back to plain pixel numbers.
 */
private void initComponents() {
	
	m_startTime = -1;
	m_textUpdate = true;
	setLayout(new BorderLayout());
	
	m_split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
	
	m_rightPanel = new ChartResults(0);	
	Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
	// The scroll viewport is the screen size reduced by 500 px in width and 200 px in height.
	JScrollPane sp = Handler.instance().createScrolledComponent(dim.width-500,dim.height-200, m_rightPanel, null);
	m_split.setRightComponent(sp);
	
	m_leftPanel = new LeftPane();
	m_split.setLeftComponent(m_leftPanel);
	add(m_split);
	
	tf_df = new SimpleDateFormat("HH 'h',mm 'min',ss 'sec'");
	tf_df.setTimeZone(TimeZone.getTimeZone("CMT+0"));
}

/**
 * A null or empty array is ignored, leaving any earlier coefficients and the unit combo state
 * unchanged. Otherwise the values are copied, so later changes to the caller's array do not affect
 * the display, and unit selection is enabled.
 */
public void setWavelengthCoefficients(float[] coeff) {
	if (coeff != null && coeff.length>0) {
		m_wavelengthCoeff = new float[coeff.length];
		System.arraycopy(coeff, 0, m_wavelengthCoeff, 0, coeff.length);
		m_wavePanel.m_cbUnits.setEnabled(true);
	}
}

public boolean hasTrackingTempChart() {
	return (m_trackTempChart != null);
}

public boolean isContinuosMeasurement() {
	boolean ret = m_bottomLeft.chb_contMeasure.isSelected();
	return ret;
}

/**
 * One listener receives the measure, stop, export and wavelength-radio events and tells them apart
 * by the action-command constants above.
 */
public void addListener(ActionListener listener_) {
	m_bottomLeft.btn_measure.addActionListener(listener_);
	m_bottomLeft.btn_stop.addActionListener(listener_);
	m_bottomLeft.btn_export.addActionListener(listener_);
	m_wavePanel.rb_wavelength.addActionListener(listener_);
}

/**
 * values holds consecutive pixels starting at pixel start. initArray turns these into x values
 * and, as a side effect, sets the chart's axis label and precision. After that come the chart
 * updates, the tracked pixel, the optional text dump, and finally the counter and time display.
 */
public void updateResults(float[] values, int start, boolean refresh) {	
	double[] x_values = m_rightPanel.initArray(start, values.length);
	m_chartMonitor.updateXRange(x_values);
	m_chartMonitor.updateSignal(values);
	// the tracked pixel is shown only where it lies in the measured range
	boolean pixMeasured = m_bottomLeft.s_pixelNum >= start && m_bottomLeft.s_pixelNum - start < values.length;
	// Example: with start 100 and 50 values, tracked pixel 120 reads values[20], while pixel 160
	// lies outside the range and is skipped.
	if (m_trackStatChart != null && pixMeasured) {
		int pix = m_bottomLeft.s_pixelNum;
		float[] data = new float[1];
		data[0] = values[pix - start];
		m_trackStatChart.updateSignal(data);
	}
	if (m_trackTempChart != null && pixMeasured) {
		int pix = m_bottomLeft.s_pixelNum;
		float[] data = new float[1];
		data[0] = values[pix - start];
		m_trackTempChart.updateSignal(data);
	}
	
	// The text area is cleared on every call, so it shows only the latest spectrum.
	if(m_textUpdate) {
		ta_results.setText("");
		if (m_wavePanel != null && m_wavePanel.m_isWavelength) {
			// Sets the digits after the decimal point for the x value in the text dump, chosen by
			// unit index; indices outside 0 to 3 keep 1 digit. m_isWavelength follows the radio
			// buttons, not the presence of coefficients.
			int prec = 1;
			switch (m_wavePanel.m_unit) {

			case 0:
				prec = 1;
				break;
			case 1:
				prec = 2;
				break;
			case 2:
				prec = 4;
				break;
			case 3:
				prec = 4;
				break;
			default:
				break;
			}
			for (int i = 0; i < values.length; i++) {
				String temp = "Wavelength= " + UtilsLeo.trimDoubleToString(x_values[i], prec);
				temp += " : Value= " + String.valueOf(values[i]) + "\n";
				ta_results.append(temp);
			}
		} 
		else {
			for (int i = 0; i < values.length; i++) {
				// In pixel mode x_values holds whole pixel numbers, so the int cast drops only the
				// ".0".
				String temp = "Pixel= " + String.valueOf((int) x_values[i]);
				temp += " : Value= " + String.valueOf(values[i]) + "\n";
				ta_results.append(temp);
			}
		}
	}
	
	// The counter is incremented before updateTime, so after the second measurement the rate
	// already counts both calls.
	m_measCount++;
	updateTime();
}

public void updateTemperature(float value) {
	if (m_trackTempChart != null) {
		m_trackTempChart.updateTempSignal(value);
	}
}

public void testActivateCheckBoxes() {
	m_bottomLeft.chb_contMeasure.setSelected(true);
	m_bottomLeft.chb_numSamples.setSelected(true);
	m_bottomLeft.chb_trackPixel.setSelected(true);
}

/**
 * Dereferences m_flashPanel, so it needs a non-null flash panel. Field text is parsed as a double
 * and then truncated toward zero, so "100.7" gives pixel 100.
 */
public void setPixelValues() {
	ImageSnapshot snap = m_flashPanel.getSelectedSpectrometer();
	if (snap != null) {
		SpectrometerImage spec = snap.getSpectrometerImage();
		spec.setFirstPixel((int) UtilsLeo.stringToDouble(m_bottomLeft.tf_firstPix.getText().trim()));
		spec.setNumberPixels((int) UtilsLeo.stringToDouble(m_bottomLeft.tf_numPix.getText().trim()));
	}
}

/**
 * The first call only records the start time and shows "0", with no rate. Later calls show the
 * elapsed time and the rate 1000*count/ms: for example, 50 measurements in 10000 ms give 5.0 per
 * second. If no millisecond has passed, the double division yields Infinity rather than throwing.
 */
public void updateTime() {
	if(m_startTime == -1) {
		m_startTime = System.currentTimeMillis();
		tf_time.setText("0");
	}
	else {
		long timeDiff = System.currentTimeMillis() - m_startTime;
		String timeString = tf_df.format(new Date(timeDiff));
		tf_time.setText(timeString);
		double rate = 1000.0*m_measCount / timeDiff;
		tf_rate.setText(UtilsLeo.trimDoubleToString(rate, 1));
	}
}

/**
 * Collects up to four models in a fixed order: plain signal, signal with statistics, temperature
 * tracking, statistics tracking. Each non-null model is appended by copying into an array one slot
 * longer. Returns null, not an empty array, when none exists.
 */
public ChartDataModel2DLabels[] getChartModels() {
	
	ChartDataModel2DLabels[] models = null;
	ChartDataModel2DLabels signalModel = m_chartMonitor.getChartModel(SignalChartCreator.SIGNAL_CHART);
	if (signalModel != null) {
		models = new ChartDataModel2DLabels[1];
		models[0] = signalModel;
	}
	ChartDataModel2DLabels statModel = m_chartMonitor.getChartModel(SignalChartCreator.SIGNAL_AND_STAT_CHART);
	if (statModel != null) {
		if (models == null) {
			models = new ChartDataModel2DLabels[1];
			models[0] = statModel;
		}
		else {
			ChartDataModel2DLabels[] temp = new ChartDataModel2DLabels[2];
			temp[0] = models[0];
			temp[1] = statModel;
			models = new ChartDataModel2DLabels[2];
			System.arraycopy(temp, 0, models, 0, models.length);
		}
	}
	if (m_trackTempChart != null) {
		ChartDataModel2DLabels tempTrackModel = m_trackTempChart.getModel();
		if (tempTrackModel != null) {
			if (models == null) {
				models = new ChartDataModel2DLabels[1];
				models[0] = tempTrackModel;
			}
			else {
				ChartDataModel2DLabels[] temp = new ChartDataModel2DLabels[models.length+1];
				System.arraycopy(models, 0, temp, 0, models.length);
				temp[models.length] = tempTrackModel;
				models = new ChartDataModel2DLabels[temp.length];
				System.arraycopy(temp, 0, models, 0, models.length);
			}
		}
	}
	if (m_trackStatChart != null) {
		ChartDataModel2DLabels statTrackModel = m_trackStatChart.getModel();
		if (statTrackModel != null) {
			if (models == null) {
				models = new ChartDataModel2DLabels[1];
				models[0] = statTrackModel;
			}
			else {
				ChartDataModel2DLabels[] temp = new ChartDataModel2DLabels[models.length+1];
				System.arraycopy(models, 0, temp, 0, models.length);
				temp[models.length] = statTrackModel;
				models = new ChartDataModel2DLabels[temp.length];
				System.arraycopy(temp, 0, models, 0, models.length);
			}
		}
	}
	
	return models;
}

/**
 * Building a ChartResults replaces m_chartMonitor. The new chart goes into the top of the vertical
 * split when a tracking chart is shown, otherwise directly into m_split.
 */
public void addStatisticsChart(int numSamples, int type) {
	
	m_rightPanel = new ChartResults(SignalChartCreator.SIGNAL_AND_STAT_CHART);
	if (m_split_right == null) {
		m_split.setRightComponent(m_rightPanel);
	} 
	else {
		m_split_right.setTopComponent(m_rightPanel);
	}
	// The cast relies on the statistics chart type returning a SignalMonitorChartStatDataModel for
	// this key.
	SignalMonitorChartStatDataModel model = 
	(SignalMonitorChartStatDataModel)m_chartMonitor.getChartModel(SignalChartCreator.SIGNAL_AND_STAT_CHART);
	model.setSize(numSamples);
	model.setType(type);
	// Storing the sample count and type lets the tracking-chart methods rebuild this chart later
	// with the same settings.
	m_numSamples = numSamples;
	m_statType = type;
}

/**
 * Setting m_numSamples to 0 marks that no statistics chart is shown; m_statType is kept.
 */
public void removeStatChart() {
	
	m_rightPanel = new ChartResults(SignalChartCreator.SIGNAL_CHART);
	if (m_split_right == null) {
		m_split.setRightComponent(m_rightPanel);
	} 
	else {
		m_split_right.setTopComponent(m_rightPanel);
	}
	m_numSamples = 0;
}

/**
 * m_split_right must be assigned before the rebuild below, so that removeStatChart or
 * addStatisticsChart place the signal chart in its top half. scale is the index chosen in the
 * confidence-interval combo.
 */
public void addTrackingTempChart(int pixel, int scale) {
	
	m_split_right = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
	m_split.setRightComponent(m_split_right);
	
	m_trackTempChart = new TrackingChartCreator();
	JPanel panel = m_trackTempChart.createChartWithT(pixel);	
	((TrackingChartDataModel)m_trackTempChart.getModel()).setScaleFactor(scale);

	m_split_right.setBottomComponent(panel);
	
	// The top chart is always rebuilt, which creates a new m_chartMonitor; m_numSamples decides
	// whether it carries statistics.
	if (m_numSamples == 0) {
		removeStatChart();
	} 
	else {
		addStatisticsChart(m_numSamples, m_statType);
	}
	if (m_parentFrame != null) {
		m_parentFrame.pack();
	}
}

/**
 * m_split_right is cleared first so that the rebuild puts the signal chart straight into m_split,
 * discarding the vertical split and the tracking chart.
 */
public void removeTrackingTempChart() {
	m_split_right = null;
	m_trackTempChart = null;
	if(m_numSamples == 0) {
		removeStatChart();	
	}
	else {
		addStatisticsChart(m_numSamples, m_statType);
	}
}

/**
 * Same layout steps as addTrackingTempChart. The statistics model receives the combo index, and
 * the tracking model receives that index plus one.
 */
public void addTrackingStatChart(int pixel,int scale) {
	
	m_split_right = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
	m_split.setRightComponent(m_split_right);
	
	m_trackStatChart = new TrackingChartCreator();
	JPanel panel = m_trackStatChart.createChartWithStat(pixel);
	((StatisticTrackChartModel)m_trackStatChart.getStatModel()).setScaleFactor(scale);
	((TrackingChartDataModel)m_trackStatChart.getModel()).setScaleFactor(scale + 1);

	m_split_right.setBottomComponent(panel);
	
	if (m_numSamples == 0) {
		removeStatChart();
	} 
	else {
		addStatisticsChart(m_numSamples, m_statType);
	}
	if (m_parentFrame != null) {
		m_parentFrame.pack();
	}
}

/**
 * Clears the split before rebuilding, as in removeTrackingTempChart.
 */
public void removeTrackingStatChart() {
	m_split_right = null;
	m_trackStatChart = null;
	if(m_numSamples == 0) {
		removeStatChart();	
	}
	else {
		addStatisticsChart(m_numSamples, m_statType);
	}
}

/**
 * Stacks the text dump, the text check box, the wavelength panel and the bottom panel in one
 * column, and assigns ta_results, m_wavePanel and m_bottomLeft in the outer panel.
 */
class LeftPane extends JPanel {

	LeftPane() {
		
		super(true);
		initComponents();
	}
	private void initComponents () {
		GridBagLayout gbl = new GridBagLayout();
		setLayout(gbl);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridheight = 4;
		gbc.gridwidth=2;
		gbc.fill = GridBagConstraints.BOTH;
		ta_results = new JTextArea();
		// The fixed preferred size sets the area's extent inside the scroll pane.
		ta_results.setPreferredSize(new Dimension(200,70000));
		
		JScrollPane scroll = new JScrollPane();
		scroll.setBorder(Constants.getBorder(1,"Measurement results"));
		scroll.setPreferredSize(new Dimension(200,300));
		scroll.setMinimumSize(new Dimension(200,300));
		scroll.setViewportView(ta_results);
		gbl.setConstraints(scroll, gbc);
		add(scroll);
		
		// define the text display check box
		gbc.gridheight = 1;
		gbc.gridy = 5;
		gbc.gridx = 0;
		JPanel p_text = new JPanel();
		p_text.setLayout(new BorderLayout());
		String[] tip = {"Enables/Disables text display of","Measured data values"};
		final JCheckBox cb_text = Handler.instance().createCheckBox("Enable Text Display", 200, 25, tip, null, null);
		cb_text.setSelected(true);
		p_text.add(cb_text,BorderLayout.CENTER);
		gbl.setConstraints(p_text, gbc);
		add(p_text);
		cb_text.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Unchecking stops further text output; the last dump stays visible.
				m_textUpdate = cb_text.isSelected(); 
			}
		});
		// Wavelength (x-axis display)
		m_wavePanel = new WavelengthPanel();
		gbc.gridy = 6;
		gbc.gridx = 0;
		gbc.gridheight = 1;
		gbl.setConstraints(m_wavePanel, gbc);
		add(m_wavePanel);
		
		m_bottomLeft = new BottomLeftPanel();
		gbc.gridy = 7;
		gbc.gridx = 0;
		gbc.gridheight = 1;
		gbl.setConstraints(m_bottomLeft, gbc);
		add(m_bottomLeft);
	}
}

/**
 * Each instance creates a new SignalChartCreator and stores it in the outer m_chartMonitor.
 * Constructing one therefore switches the chart that updateResults and getChartModels use.
 */
class ChartResults extends JPanel {
	
	ChartResults(int type) {
		super(true);
		initComponents(type);
	}

	private void initComponents(int type) {
		setLayout(new BorderLayout());
		
		// initArray runs before m_chartMonitor is assigned here, so on the first construction its
		// chart-update step is skipped.
		double[] pix = initArray(1, MAX_NUM_PIXELS);
		m_chartMonitor = new SignalChartCreator(pix, type);
		PrintableChartPanel ch_panel = m_chartMonitor.getChartPanel();
		ch_panel.setPreferredSize(getPanelSize());
		add(ch_panel);
	}

	/**
	 * Half the screen width and height, e.g. 960 by 540 on a 1920 by 1080 screen.
	 */
	private Dimension getPanelSize() {
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		dim.width = (int) (0.5*dim.width);
		dim.height = (int) (0.5*dim.height);
		return dim;
	}

	/**
	 * Maps numPoints consecutive pixels starting at startValue to x values. The polynomial path
	 * runs only when the wavelength radio is selected and coefficients exist; otherwise the pixel
	 * numbers themselves are returned.
	 */
	double[] initArray(int startValue, int numPoints) {
		double[] ret = new double[numPoints];
		int prec = 0;
		if (m_wavePanel != null 
		&& m_wavePanel.rb_wavelength.isSelected() 
		&& m_wavelengthCoeff != null) {
			int unit = m_wavePanel.m_cbUnits.getSelectedIndex();
			for (int i=0; i<numPoints; i++) {
				int pix = i + startValue;
				// cubic polynomial pixel -> wavelength in nm
				double nm =  m_wavelengthCoeff[0] 
						+ m_wavelengthCoeff[1]*pix
				        + m_wavelengthCoeff[2]*pix*pix 
				        + m_wavelengthCoeff[3]*pix*pix*pix;
				// Worked example with coefficients {400, 0.1, 0, 0} and pixel 100, so nm = 410:
				// unit 0 gives 4100, index 1 falls to the default and gives 410, unit 2 gives
				// 0.41, unit 3 gives about 3.02, and unit 4 gives about 24390.
				switch(unit) {
				
				case 0:
					ret[i] = 10*nm;
					break;
				case 2:
					ret[i] = nm/1000;
					prec = 3;
					break;
				case 3:
					ret[i] = 1239.98/nm;
					prec = 2;
					break;
				case 4:
					ret[i] = 1.0E7 / nm;
					prec = 0;
					break;
				default:
					ret[i] = nm;
					prec = 1;
					break;
				}
			}
			// Precision and label are set once, from the last loop pass; this works because the
			// unit does not change within the loop. For unit 0 the precision stays at its initial
			// 0.
			String label_ = "Wavelength," + Wavelength.Label[unit];
			if (m_chartMonitor != null) {
				m_chartMonitor.setPrecision(prec);
				m_chartMonitor.getChartModel(SignalChartCreator.SIGNAL_CHART).setXLabel(label_);
			}
		}
		else {
			for (int i=0; i<numPoints; i++) {
				ret[i] = i + startValue;
			}
			// Only the plain signal chart's model gets the "Pixels" label.
			if (m_chartMonitor != null) {
				m_chartMonitor.setPrecision(0);
				m_chartMonitor.getChartModel(SignalChartCreator.SIGNAL_CHART).setXLabel("Pixels");
			}
		}
		return ret;
	}
}

/**
 * Holds acquisition fields, control check boxes, buttons and the time display; the outer class
 * reads its fields directly.
 */
class BottomLeftPanel extends JPanel {
	
	private static final long serialVersionUID = -5830617943530123932L;
	
	JTextField tf_firstPix;
	JTextField tf_numPix;
	JButton btn_measure;
	JButton btn_stop;
	JButton btn_export;
	JCheckBox chb_contMeasure;
	JCheckBox chb_numSamples;
	JCheckBox chb_trackPixel;
	JCheckBox chb_trackStat;
	
	JComboBox cb_statType;
	JComboBox cb_interval;
	JComboBox cb_interval2;
	JTextField tf_numSamples;
	JTextField tf_pixelsNum;
	JTextField tf_pixelsNum2;
	/**
	 * The pixel followed by updateResults. It comes from whichever tracking check box was selected
	 * last and is 0 when that field is blank.
	 */
	int s_pixelNum;
	
	BottomLeftPanel() {
		super(true);
		initComponents();
	}

	private void initComponents() {
		
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(5, 5, 5, 5);
		setLayout(gbl);

		JPanel p_acquisition = initAcquisitionPanel();	
		JPanel p_control = initControlPanel();
		JPanel p_button = initButtonPanel();
		// Time display panel
		JPanel p_time = initTimePanel();
		gbc.gridy = 0;
		gbc.gridx=0;
		
		gbc.fill = GridBagConstraints.BOTH;
		gbl.setConstraints(p_acquisition, gbc);
		add(p_acquisition);
		gbc.gridx = 1;
		gbl.setConstraints(p_control, gbc);
		add(p_control);
		gbc.gridy = 1;
		gbc.gridx = 0;
		gbc.gridwidth = 4;		
		gbl.setConstraints(p_time, gbc);
		add(p_time);
		gbc.gridy = 2;
		gbc.gridwidth = 2;
		gbl.setConstraints(p_button, gbc);
		add(p_button);
	}

	private JPanel initAcquisitionPanel() {
		// Acquisition panel
		final JPanel p_acquisition = new JPanel();		
		GridBagLayout gbl_button = new GridBagLayout();
		GridBagConstraints gbc_button = new GridBagConstraints();
		p_acquisition.setLayout(gbl_button);
		p_acquisition.setBorder(Constants.defaultBorder);
		gbc_button.gridy = 0;
		gbc_button.gridx = 0;
		gbc_button.insets = new Insets(5, 5, 5, 5);
		gbc_button.gridwidth = 1;
		// labels and text filed - First pixel 
		JLabel lbl_pix = new JLabel("Start Pixel");
		p_acquisition.add(lbl_pix);
		gbl_button.setConstraints(lbl_pix, gbc_button);
		String[] tip = { "Set first data pixel" };
		tf_firstPix = Handler.instance().createTextField("", 40, 20, tip);		
		gbc_button.gridy = 0;
		gbc_button.gridx = 1;
		
		p_acquisition.add(tf_firstPix);
		gbl_button.setConstraints(tf_firstPix, gbc_button);
		// Number of pixels
		gbc_button.gridy = 1;
		gbc_button.gridx = 0;
		JLabel lbl_numPix = new JLabel("Number Pixels");
		p_acquisition.add(lbl_numPix);
		gbl_button.setConstraints(lbl_numPix, gbc_button);
		tip[0] = "Number of the data pixels";
		tf_numPix = Handler.instance().createTextField("", 40, 20, tip);
		gbc_button.gridy = 1;
		gbc_button.gridx = 1;		
		
		p_acquisition.add(tf_numPix);
		gbl_button.setConstraints(tf_numPix, gbc_button);
		// initialize fields
		initFields();
		// Measure button
		tip[0] = "Start data acquisition";
		btn_measure = Handler.instance().createButton("Measure", null, 100, 20, tip);
		btn_measure.setActionCommand(MEASURE_ACTION);
		gbc_button.gridx = 0;
		gbc_button.gridy = 2;			
		gbc_button.gridwidth = 2;		
		gbc_button.anchor = GridBagConstraints.WEST;
		gbl_button.setConstraints(btn_measure, gbc_button);		
		p_acquisition.add(btn_measure);
		
		return p_acquisition;
	}

	private JPanel initControlPanel() {
		
		// Panel which controls multiple measurement / tracking
		final JPanel p_control = new JPanel();		
		GridBagLayout gbl_control = new GridBagLayout();
		GridBagConstraints gbc_control = new GridBagConstraints();
		p_control.setLayout(gbl_control);
		p_control.setBorder(Constants.defaultBorder);
		// Continuous measurement
		gbc_control.gridx = 0;
		gbc_control.gridy = 0;
		gbc_control.gridwidth = 3;
		gbc_control.anchor = GridBagConstraints.WEST;
		String[] tip = { 
				"Activates repeated measurement", 
				"Until stop button is pressed" };
		chb_contMeasure = Handler.instance().createCheckBox("Cont. measurement", 120, 20, tip, null, null);
		chb_contMeasure.setSelected(false);
		gbl_control.setConstraints(chb_contMeasure, gbc_control);
		p_control.add(chb_contMeasure);
		// Check box - statistics chart
		gbc_control.gridy = 1;
		gbc_control.gridwidth = 1;
		tip[0] = "Add statistics chart";
		tip[1] = "with specified number of samples";
		chb_numSamples = Handler.instance().createCheckBox("Stat. chart", 100, 20, tip, null, null);
		chb_numSamples.setSelected(false);
		gbl_control.setConstraints(chb_numSamples, gbc_control);
		p_control.add(chb_numSamples);
		chb_numSamples.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent ev) {
				// A blank sample field falls back to 10 samples. Selecting the statistics chart
				// also switches on continuous measurement.
				if (ev.getStateChange()==ItemEvent.SELECTED) {
					int numSamples = 10;
					String num = tf_numSamples.getText().trim();
					if (StringUtils.isNotBlank(num)) {
						numSamples = (int) UtilsLeo.stringToDouble(num);
					}
					int index = cb_statType.getSelectedIndex();
					addStatisticsChart(numSamples,index);
					// switch on continuous measurement
					chb_contMeasure.setSelected(true);
				}
				else {
					removeStatChart();
				}
			}
		});
		gbc_control.gridx = 1;
		tip[0] = "Number of samples";
		tip[1] = "Used in statistics calculation";
		tf_numSamples = Handler.instance().createTextField("10", 30, 20, tip);
		gbl_control.setConstraints(tf_numSamples, gbc_control);
		p_control.add(tf_numSamples);

		// Combo box for statistics type
		gbc_control.gridx = 2;
		tip[0] = "Statistics type";
		tip[1] = "";
		cb_statType = Handler.instance().createComboBox(80, 20, tip);
		cb_statType.setModel(new DefaultComboBoxModel<>(SignalMonitorChartStatDataModel.STATISTICS_TYPE));
		cb_statType.setSelectedIndex(0);
		gbl_control.setConstraints(cb_statType, gbc_control);
		p_control.add(cb_statType);
		
		// check box pixel/Temperature
		gbc_control.gridy = 2;
		gbc_control.gridx = 0;
		gbc_control.gridwidth = 1;
		chb_trackPixel = Handler.instance().createCheckBox ("Pix/Temp Track", 100, 20, tip, null, null);
		chb_trackPixel.setSelected(false);
		gbl_control.setConstraints(chb_trackPixel, gbc_control);
		p_control.add(chb_trackPixel);
		chb_trackPixel.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				
				// The pixel field and interval index are read at the moment of selection; editing
				// them later has no effect until the box is re-checked.
				if (e.getStateChange()==ItemEvent.SELECTED) {
					String pix = tf_pixelsNum.getText().trim();
					int pixNum = 0;					
					if (StringUtils.isNotBlank(pix)) {
						pixNum = (int) UtilsLeo.stringToDouble(pix);
					}
					s_pixelNum = pixNum;
					int index = cb_interval.getSelectedIndex();
					addTrackingTempChart(pixNum, index);
				}
				else
				{
					removeTrackingTempChart();
				}
			}
		});
		tip[0] = "Pixel number";
		tf_pixelsNum = Handler.instance().createTextField("100", 30, 20, tip);
		gbc_control.gridy = 2;
		gbc_control.gridx = 1;
		gbl_control.setConstraints(tf_pixelsNum, gbc_control);
		p_control.add(tf_pixelsNum);
		// display interval
		tip[0] = "Displayed confidence interval";
		gbc_control.gridy = 2;
		gbc_control.gridx = 2;
		cb_interval = Handler.instance().createComboBox(80, 20, tip);
		cb_interval.setModel(new DefaultComboBoxModel<>(TrackingChartDataModel.SCALE_INTERVAL));
		cb_interval.setSelectedIndex(1);
		gbl_control.setConstraints(cb_interval, gbc_control);
		p_control.add(cb_interval);
		// check box pixel/Statistics
		gbc_control.gridy = 3;
		gbc_control.gridx = 0;
		gbc_control.gridwidth = 1;
		chb_trackStat = Handler.instance().createCheckBox("Pix/Stat Track", 100, 20, tip, null, null);
		chb_trackStat.setSelected(false);
		gbl_control.setConstraints(chb_trackStat, gbc_control);
		p_control.add(chb_trackStat);
		chb_trackStat.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange()==ItemEvent.SELECTED) {
					String pix = tf_pixelsNum2.getText().trim();
					int pixNum = 0;					
					if (StringUtils.isNotBlank(pix)) {
						pixNum = (int) UtilsLeo.stringToDouble(pix);
					}
					s_pixelNum = pixNum;
					int index = cb_interval2.getSelectedIndex();
					// Only one tracking chart fits below the signal chart, so the temperature
					// tracking chart is removed first when its box is checked.
					if (chb_trackPixel.isSelected()) {
						removeTrackingTempChart();
					}
					addTrackingStatChart(pixNum, index);
				}
				else {
					removeTrackingStatChart();
				}
				
			}
		});
		tip[0] = "Pixel number";
		tf_pixelsNum2 = Handler.instance().createTextField("100", 30, 20, tip);
		gbc_control.gridy = 3;
		gbc_control.gridx = 1;
		gbl_control.setConstraints(tf_pixelsNum2, gbc_control);
		p_control.add(tf_pixelsNum2);
		// display interval
		tip[0] = "Displayed confidence interval";
		gbc_control.gridy = 3;
		gbc_control.gridx = 2;
		cb_interval2 = Handler.instance().createComboBox(80, 20, tip);
		cb_interval2.setModel(new DefaultComboBoxModel<>(StatisticTrackChartModel.SCALE_INTERVAL));
		cb_interval2.setSelectedIndex(1);
		gbl_control.setConstraints(cb_interval2, gbc_control);
		p_control.add(cb_interval2);
		
		return p_control;
	}

	private JPanel initButtonPanel() {
		
		JPanel p_button = new JPanel();
		GridBagLayout gbl_button = new GridBagLayout();
		GridBagConstraints gbc_button = new GridBagConstraints();
		p_button.setLayout(gbl_button);
		p_button.setBorder(Constants.defaultBorder);
		// Stop measurement
		gbc_button.gridx = 0;
		gbc_button.gridy = 0;
		gbc_button.insets = new Insets(5, 15, 5, 15);
		String[] tip = { "Stops continuous measurement", 
				"If measurement is not active - ignored" };
		btn_stop = Handler.instance().createButton("Stop Measure", null, 120, 25, tip);		
		btn_stop.setActionCommand(STOP_MEASURE_ACTION);
		gbl_button.setConstraints(btn_stop, gbc_button);
		p_button.add(btn_stop);
		gbc_button.gridx = 1;
		gbc_button.gridy = 0;
		tip[0] = "Starts export of the measured data";
		tip[1] = "";
		btn_export = Handler.instance().createButton("Export Data", EXPORT_DATA_ACTION, 120, 25, tip);		
		btn_export.setActionCommand(EXPORT_DATA_ACTION);
		gbl_button.setConstraints(btn_export, gbc_button);
		p_button.add(btn_export);
		
		return p_button;
	}

	private JPanel initTimePanel() {
		
		JPanel p_time = new JPanel();
		GridBagLayout gbl_time = new GridBagLayout();
		GridBagConstraints gbc_time = new GridBagConstraints();
		p_time.setLayout(gbl_time);
		p_time.setBorder(Constants.defaultBorder);

		gbc_time.gridx = 0;
		gbc_time.gridy = 0;
		gbc_time.insets = new Insets(5, 5, 5, 5);
		JLabel lbl_elapsedTime = new JLabel("Elapsed Time");
		gbl_time.setConstraints(lbl_elapsedTime, gbc_time);
		p_time.add(lbl_elapsedTime);
		gbc_time.gridx = 1;
		String[] tip = { "Time elapsed sinse start", "of the measurement" };
		tf_time = Handler.instance().createTextField("", 100, 25, tip);
		tf_time.setEditable(false);
		gbl_time.setConstraints(tf_time, gbc_time);
		p_time.add(tf_time);
		gbc_time.gridx = 2;
		JLabel lbl_rate = new JLabel("Acq /sec");
		gbl_time.setConstraints(lbl_rate, gbc_time);
		p_time.add(lbl_rate);

		gbc_time.gridx = 3;
		tip[0] = "Acquisitions rate";
		tip[1] = "Measurement/ second";
		tf_rate = Handler.instance().createTextField("", 100, 25, tip);
		tf_rate.setEditable(false);
		gbl_time.setConstraints(tf_rate, gbc_time);
		p_time.add(tf_rate);

		return p_time;
	}

	/**
	 * Fills the fields only when a spectrometer is selected and its flash image is initialized;
	 * otherwise the fields keep their text. It is called while the acquisition panel is built,
	 * after both text fields exist.
	 */
	public void initFields() {
		ImageSnapshot snap = (m_flashPanel != null) ? m_flashPanel.getSelectedSpectrometer() : null;
		if (snap != null) {
			FlashImage flash = snap.getFlashImage();
			if(flash.isInitialized()) {
				tf_firstPix.setText(String.valueOf(flash.getFirstPixel()));
				tf_numPix.setText(String.valueOf(flash.getNumPixels()));
			}
		}
	}
}

/**
 * Holds the pixel/wavelength radio pair and the unit combo. m_isWavelength and m_unit mirror these
 * choices for the text formatting in updateResults. The combo starts at index 1 and stays disabled
 * until setWavelengthCoefficients enables it.
 */
class WavelengthPanel extends JPanel {
	boolean m_isWavelength;
	int m_unit;
	private RButtonPanel m_bPanel;
	JComboBox m_cbUnits;
	JRadioButton rb_pixels;
	JRadioButton rb_wavelength;
	final static String PIXELS = "pixels";
	final static String WAVELENGTH = "wavelength";
	
	public WavelengthPanel() {
		super(true);
		initComponents();
	}

	private void initComponents () {
		setBorder(Constants.getBorder(2, ""));
		
		GridBagLayout gbl = new GridBagLayout();
		setLayout(gbl);
		GridBagConstraints gbc = new GridBagConstraints();
		m_bPanel = new RButtonPanel();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridheight = 2;
		gbc.insets = new Insets(5, 10, 5, 10);
		gbl.setConstraints(m_bPanel, gbc);
		add(m_bPanel);
		// Combo box - units
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.gridheight = 1;
		JLabel wlLabel = new JLabel("Wavelength [Unit]");
		gbl.setConstraints(wlLabel, gbc);
		add(wlLabel);
		gbc.gridx = 1;
		gbc.gridy = 1;
		m_cbUnits = Handler.instance().createComboBox(120, 25, null);
		@SuppressWarnings("unchecked")
		DefaultComboBoxModel<String> model = new DefaultComboBoxModel<String>(Wavelength.Label);
		m_cbUnits.setModel(model);
		gbl.setConstraints(m_cbUnits, gbc);
		add(m_cbUnits);
		m_cbUnits.setSelectedIndex(1);
		m_unit = m_cbUnits.getSelectedIndex();
		m_cbUnits.setEnabled(false);
		// Combo box - units
		m_cbUnits.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Keeps m_unit in step with the combo, while initArray reads the combo directly.
				m_unit = m_cbUnits.getSelectedIndex();
			}
		});
	}

	class RButtonPanel extends JPanel {
		
		RButtonPanel() {
			initRButton();
		}
		
		private void initRButton() {
			ButtonGroup bg = new ButtonGroup();
			String[] tip = { "X- axis is displayed in pixels of the CCD detector" };
			rb_pixels = Handler.instance().createRadioButton("Pixels", 100, 25, tip, null, PIXELS);
			tip[0] = "X- axis is displayed in wavelengths";
			
			rb_pixels.addItemListener(new ItemListener() {

				@Override
				public void itemStateChanged(ItemEvent e) {
					JRadioButton rb = (JRadioButton) e.getItem();
					// Fires on both select and deselect of the pixels button. Because the group
					// has two buttons, m_isWavelength is true exactly when the wavelength button
					// is selected, which is why the wavelength button needs no item listener of
					// its own.
					m_isWavelength = !rb.isSelected();
				}
			});
			
			rb_wavelength = Handler.instance().createRadioButton("Wavelength", 100, 25, tip, null, WAVELENGTH);
			// The action command lets the shared listener tell a switch to wavelength mode apart
			// from the panel buttons.
			rb_wavelength.setActionCommand(GET_WAVELENGTH_COEFF_ACTION);
			bg.add(rb_pixels);
			bg.add(rb_wavelength);
			// Added after the listener, so this selection runs it and leaves m_isWavelength false.
			rb_pixels.setSelected(true);
			this.setBorder(Constants.getBorder(2, ""));
			GridBagLayout b_gbl = new GridBagLayout();
			setLayout(b_gbl);
			GridBagConstraints b_gbc = new GridBagConstraints();
			// pixels radio button
			b_gbc.insets = new Insets(5, 5, 5, 5);
			b_gbl.setConstraints(rb_pixels, b_gbc);
			add(rb_pixels);
			// wavelength radio button below
			b_gbc.gridy = 1;
			b_gbl.setConstraints(rb_wavelength, b_gbc);
			add(rb_wavelength);
		}
	}
}

/**
 * Standalone demo with no flash panel: it feeds one random spectrum of 4096 values between 10000
 * and 10100, starting at pixel 1. This first call starts the timer and shows "0".
 */
public static void main(String[] arg) {
	
	Handler.instance().setLookFeel();
	JFrame dialog_ = new JFrame();
	
	MeasurementPanel panel = new MeasurementPanel(null);
	float[] data = new float[MAX_NUM_PIXELS];
	float temp=10000;
	for (int i=0; i<data.length; i++) {
		data[i] = temp + 100*(float)Math.random();
	}
	panel.updateResults(data, 1, true);
	
	
	dialog_.getContentPane().add(panel);
	
	dialog_.pack();
	UtilsLeo.centerDialog(dialog_);
	dialog_.setVisible(true);
}
}
