/*
 * A Swing panel stacks three sections: calibration files, calibration data, and a backup button.
 * Files picked from disk go into a shared name-to-bytes map and are listed. Saving puts that map
 * into the selected spectrometer's flash image, then passes a WRITE_CALIBRATION event to the
 * external listener. The read and backup buttons only carry action commands to that listener, and
 * results come back through dataReadyUpdate and a property-change listener on the snapshot's
 * calibration data image. Dark-current data is loaded, range-limited through a dialog and listed
 * as statistics; saving it forwards an event only when the transfer succeeds.
 */
package dialog;

import Calibration.CalibrationLimitPanel;
import Calibration.DarkCurrentTemperatureCalibration;

import java.awt.Event;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.log4j.Category;

import procimg.CalibDataImage;
import procimg.CalibrationFlashImage;
import procimg.ImageSnapshot;

import tfcomp.utils.Constants;
import tfcomp.utils.Handler;
import tfcomp.utils.TFCompException;
import tfcomp.utils.UtilsLeo;

public class FactoryCalibrationPanel extends JPanel 
	{
/**
 * Logger used when reading a chosen calibration file fails.
 */
private static final Category m_cat = Category.getInstance(FactoryCalibrationPanel.class);
private static final long serialVersionUID = -1656443735316053628L;
	private ActionListener m_action;
	/**
	 * Maps a file name to its raw bytes; it starts empty, grows from disk loads, and
	 * dataReadyUpdate replaces it with the flash image's map.
	 */
	private Map<String, byte[]> m_calibData;
	private JButton btn_save;
	private JButton btn_read;
	private JButton btn_backup;
	private JButton btn_saveCalib;
	private JButton btn_readCalib;
	/**
	 * Backs the left list of files loaded from disk and waiting to be saved.
	 */
	private	DefaultListModel<String> m_loadFilesModel;
	/**
	 * Backs the right list of file names and sizes read back from the flash image; dataReadyUpdate
	 * rebuilds it.
	 */
	private	DefaultListModel<String> m_readFilesModel;
	/**
	 * Backs the list of dark-current statistics computed from loaded data; new loads append and
	 * never clear it.
	 */
	private DefaultListModel<String> m_writeCalDataModel;
	/**
	 * Backs the list of coefficients read from the flash; displayReadData clears and refills it on
	 * each change.
	 */
	private DefaultListModel<String> m_readCalDataModel;
	private CalibrationPanel m_calPanel;
	private CalibrationDataPanel m_calDataPanel;
	private BackupPanel m_backupPanel;
	
	public static final String WRITE_CALIBRATION = "write_calibration";
	public static final String WRITE_CALIBRATION_DATA = "write_calibration_data";
	public static final String READ_CALIBRATION = "read_calibration";
	public static final String READ_CALIBRATION_DATA = "read_calibration_data";
	public static final String BACKUP_FACTORY = "factory_backup";
	public static int calSize;
	
	private FlashPanel m_flashPanel;
	
 	public FactoryCalibrationPanel(FlashPanel flash)
 		{
 		super(true);
 		// Must be set before initComponents, because CalibrationDataPanel registers a list
 		// listener on m_flashPanel while it is being built.
 		m_flashPanel = flash;
 		initComponents();
 		}
 	
 	/**
 	 * Runs after a read. With no spectrometer selected it does nothing and leaves the read list
 	 * untouched.
 	 */
 	public void dataReadyUpdate() throws TFCompException
 		{
 		ImageSnapshot snap = m_flashPanel.getSelectedSpectrometer();
 		if(snap != null)
 			{
 			CalibrationFlashImage calib = snap.getCalibFlash();
 			// From here on, m_calibData is whatever map the flash image returned, so later disk
 			// loads are put into that map and the next save writes it back with them.
 			m_calibData = calib.getData();
 			m_readFilesModel.clear();
 			if(m_calibData != null && ! m_calibData.isEmpty())
 				{
 				Iterator<String> it = m_calibData.keySet().iterator();
 				while(it.hasNext())
 					{
 					String name = it.next();
 					byte[] data = m_calibData.get(name);
 					// Each entry reads name:[size bytes]; e.g. a 4096-byte file named dark.bin
 					// shows as "dark.bin:[4096bytes]".
 					m_readFilesModel.addElement(name + ":[" + data.length + "bytes]");
 					}
 				}
 			}
 		}
 	
 	/**
 	 * Must be called before either save button is clicked, since their handlers call m_action
 	 * directly. Only the read and backup buttons get the listener attached here; each extra call
 	 * adds it again to those three.
 	 */
 	public void setActionListener(ActionListener action_)
 		{
 		m_action = action_;
 		btn_read.addActionListener(m_action);
 		btn_backup.addActionListener(m_action);
 		btn_readCalib.addActionListener(m_action);
 		}
 	
 	public DarkCurrentTemperatureCalibration getTemperatureCalibration()
 		{
 		// Returns the instance created by the most recent dark-current load, because each load
 		// replaces it.
 		return m_calDataPanel.s_calibDark;
 		}
	private void initComponents()
		{
		// An empty map lets files be loaded and saved before anything has been read from the
		// flash.
		m_calibData = new HashMap<String, byte[]>();
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		setLayout(gbl);
	// Calibration panel
		m_calPanel = new CalibrationPanel();
		gbl.setConstraints(m_calPanel, gbc);
		add(m_calPanel);
	// Calibration data panel
		m_calDataPanel = new CalibrationDataPanel();
		// Sections sit in one column, at rows 0, 1 and 2 of this panel's grid.
		gbc.gridy = 1;
		gbl.setConstraints(m_calDataPanel, gbc);
		add(m_calDataPanel);
	// Backup panel
		m_backupPanel = new BackupPanel();
		gbc.gridy = 2;
		gbl.setConstraints(m_backupPanel, gbc);
		add(m_backupPanel);
		}
	
	class BackupPanel extends JPanel
		{
		BackupPanel()
			{
			super(true);
			initComponents();
			}
		private void initComponents()
			{
			setBorder(Constants.getTitledBorder("Backup", Constants.title_font));
			GridBagLayout gbl = new GridBagLayout();
			GridBagConstraints gbc = new GridBagConstraints();
			setLayout(gbl);

			gbc.insets = new Insets(20, 50, 20, 50);   // Outer parameters
			String[] tips =
				{       "Backup current configuration to a save area",
						"IP setting and basic calibration"};
			// The backup button carries only the BACKUP_FACTORY command; its work is done by the
			// listener given to setActionListener.
			btn_backup = Handler.instance().createButton("Backup",null, 200, 25, tips);
			btn_backup.setActionCommand(BACKUP_FACTORY);
			gbl.setConstraints(btn_backup, gbc);
			add(btn_backup);
			}
		}
	
	class CalibrationPanel extends JPanel
		{
		private static final long serialVersionUID = 6581001766344995727L;
		CalibrationPanel()
			{
			super(true);
			initComponents();
			}
		private void initComponents()
			{
			setBorder(Constants.getTitledBorder("Calibration Files", Constants.title_font));
			GridBagLayout gbl_cal = new GridBagLayout();
			setLayout(gbl_cal);
			GridBagConstraints gbc_cal = new GridBagConstraints();
			gbc_cal.fill=GridBagConstraints.BOTH;
			gbc_cal.weightx=1.0;
			gbc_cal.weighty=1.0;
			gbc_cal.insets = new Insets(5, 20, 5, 20);
		// Load button
			String[] tip ={"Select calibration file to load",
				"Several files can be selected sequentially",
				"And loaded one by one before saving to firmware"};
			JButton btn_load = Handler.instance().createButton("Load Calibration File",null, 200, 25, tip);
			btn_load.addActionListener(new ActionListener()
				{
				@Override
				public void actionPerformed(ActionEvent e)
					{
					loadCalibrationFile();
					}
				});
			gbl_cal.setConstraints(btn_load, gbc_cal);
			add(btn_load);
		// List of loaded files area
			gbc_cal.gridy = 1;
			// The list spans rows 1 and 2 so that the buttons sit above and below it.
			gbc_cal.gridheight=2;
			m_loadFilesModel = new DefaultListModel<String>();
			JList<String> lst_load = new JList<String>(m_loadFilesModel);
			lst_load.setLayoutOrientation(JList.VERTICAL);
 			// The tip array is reused for each later component, and every slot is overwritten so
 			// that no old line leaks into the next tooltip.
 			tip[0] = "A list of loaded calibration files";
 			tip[1] = "That are prepared to be saved in the firmware";
 			tip[2] = "";
			lst_load.setToolTipText(Handler.instance().assembleHtml(tip));
			JScrollPane sp_load = Handler.instance().createScrolledComponent(
									400, 200, lst_load, "Loaded files");
			gbl_cal.setConstraints(sp_load, gbc_cal);
			add(sp_load);
		// Save button
			gbc_cal.gridy = 3;
			gbc_cal.gridheight=1;
			tip[0] = "Saving loaded files to firmware";
			tip[1] = "All files: name and content will be saved";
			tip[2] = "";
			btn_save = Handler.instance().createButton("Save to Firmware",null, 200, 25, tip);
			btn_save.setActionCommand(WRITE_CALIBRATION);
			gbl_cal.setConstraints(btn_save, gbc_cal);
			add(btn_save);
			btn_save.addActionListener(new ActionListener()
				{

				@Override
				public void actionPerformed(ActionEvent e)
					{
					ImageSnapshot snap = m_flashPanel.getSelectedSpectrometer();
					if(snap != null)
						{
						CalibrationFlashImage calib = snap.getCalibFlash();
						// The map is placed in the flash image before the event is sent, so it is
						// already there when the listener handles WRITE_CALIBRATION. Without a
						// selected spectrometer the click does nothing.
						calib.setData(m_calibData);
						// Event.ACTION_EVENT has the same value as ActionEvent.ACTION_PERFORMED,
						// so this is a normal action event with btn_save as its source.
						m_action.actionPerformed(new ActionEvent(btn_save,
						Event.ACTION_EVENT,WRITE_CALIBRATION));
						}
					}
				});
	 	// List of read files
			gbc_cal.gridy = 1;
			// Switches to the right column; the read list and read button share it, with the same
			// rows as the left column.
			gbc_cal.gridx = 1;
			gbc_cal.gridheight=2;
			JList<String> lst_read = new JList<String>();
			m_readFilesModel = new DefaultListModel<String>();
			lst_read.setModel(m_readFilesModel);
 			tip[0] = "A list of files";
 			tip[1] = "Read from the firmware";
 			tip[2] = "";
			lst_read.setToolTipText(Handler.instance().assembleHtml(tip));
			JScrollPane sp_read = Handler.instance().createScrolledComponent(
									400, 200, lst_read, "Read files");
			gbl_cal.setConstraints(sp_read, gbc_cal);
			add(sp_read);
		// Read button
			gbc_cal.gridy = 3;
			gbc_cal.gridheight=1;
			gbc_cal.gridx = 1;
			tip[0] = "Reading  files to firmware";
			tip[1] = "Read files names and size will be listed";
			tip[2] = "";
			btn_read = Handler.instance().createButton("Read Firmware",null, 200, 25, tip);
			btn_read.setActionCommand(READ_CALIBRATION);
			gbl_cal.setConstraints(btn_read, gbc_cal);
			add(btn_read);
			}
		/**
		 * Returns false only when reading throws. Cancelling the chooser or picking an empty file
		 * returns true and adds nothing.
		 */
		private boolean loadCalibrationFile()
			{
			boolean ret = true;
			File file_ = Handler.instance().getFile(Constants.USER_DIR,"Calibration File Selection",null);
			if(file_ != null)
				{
				 try
					{
					 byte[] content = Files.readAllBytes(Paths.get(file_.getAbsolutePath()));
					 if(content != null && content.length > 0)
					 	{
					 	// Loading a name again replaces its bytes in the map, but the list still
					 	// gains a second line for it.
					 	m_calibData.put(file_.getName(), content);
					 	m_loadFilesModel.addElement(file_.getName() + ":[" + content.length + "bytes]");
					 	}
					}
				catch(Exception ex)
					{
					ret = false;
					m_cat.error("Problem reading file", ex);
					}
				}
			return ret;
			}
		}
	
	class CalibrationDataPanel extends JPanel
		{
		private static final long serialVersionUID = -7364891917073335745L;
		/**
		 * Replaced on every dark-current load, and read by getTemperatureCalibration and by the
		 * save-to-flash handler.
		 */
		DarkCurrentTemperatureCalibration s_calibDark;
		/**
		 * Remembers the last CalibDataImage given a change listener, so the same image is not
		 * given a second one.
		 */
		CalibDataImage s_listenedCalib;
		CalibrationDataPanel()
			{
			super(true);
			initComponents();
			}
		private void initComponents()
			{
			setBorder(Constants.getTitledBorder("Calibration Data ", Constants.title_font));
			GridBagLayout gbl_cal = new GridBagLayout();
			setLayout(gbl_cal);
			GridBagConstraints gbc_cal = new GridBagConstraints();
			gbc_cal.fill=GridBagConstraints.BOTH;
			gbc_cal.weightx=1.0;
			gbc_cal.weighty=1.0;
			gbc_cal.insets = new Insets(5, 20, 5, 20);
		// Load button
			s_calibDark = new DarkCurrentTemperatureCalibration();
			String[] tip ={"You will be prompted to select the type of the files",
							"After that, select one file in appropriate directoty", 
							"All files in this directory will be loaded",
							"And regression coefficents calculated"};
			JButton btn_load = Handler.instance().createButton("Load Data File",null, 200, 25, tip);
			btn_load.addActionListener(new ActionListener()
				{
				@Override
				public void actionPerformed(ActionEvent e)
					{
					String[] message ={"Please select the type of calibration files","That you want to load"};
					String[] options = {"Dark Current Calibration", "Structural noise calibration NIR"};
					// Only the first option (index 0) is acted on here; any other index leaves the
					// current data as it is.
					int index = Handler.instance().popOptionDialog(message, "File type selectioh", "info", options, options[0]);
					if(index == 0)
						{
						// Steps run in order: load, process, then the limit dialog, which reads
						// pixel range and temperatures from the object, then the list, so the list
						// shows its state after any limiting.
						s_calibDark = new DarkCurrentTemperatureCalibration();
						s_calibDark.loadDataTemperature(null);
						s_calibDark.processCalibrationdata();
						displayLimitDialog();
						displayTempDataInList();
						}
					}
				});
			gbl_cal.setConstraints(btn_load, gbc_cal);
			add(btn_load);
		// List of calculated regression data
			gbc_cal.gridy = 1;
			gbc_cal.gridheight=2;
			m_writeCalDataModel = new DefaultListModel<String>();
			JList<String> lst_load = new JList<String>(m_writeCalDataModel);
			lst_load.setLayoutOrientation(JList.VERTICAL);
 			tip[0] = "A list of calculated regression coefficients";
 			tip[1] = "That are prepared to be saved in the firmware";
 			tip[2] = "";
			lst_load.setToolTipText(Handler.instance().assembleHtml(tip));
			JScrollPane sp_load = Handler.instance().createScrolledComponent(
									400, 200, lst_load, "Calculated regression");
			gbl_cal.setConstraints(sp_load, gbc_cal);
			add(sp_load);
		// Save button
			gbc_cal.gridy = 3;
			gbc_cal.gridheight=1;
			tip[0] = "Saving calibration data to firmware flash";
			tip[1] = "";
			tip[2] = "";
			btn_saveCalib = Handler.instance().createButton("Save to Flash",null, 200, 25, tip);
			btn_saveCalib.setActionCommand(WRITE_CALIBRATION_DATA);
			gbl_cal.setConstraints(btn_saveCalib, gbc_cal);
			add(btn_saveCalib);
			btn_saveCalib.addActionListener(new ActionListener()
				{

				@Override
				public void actionPerformed(ActionEvent e)
					{
					// The event reaches the external listener only when transferLowRegressionData
					// returns true.
					if(s_calibDark.transferLowRegressionData())
						m_action.actionPerformed(new ActionEvent(btn_saveCalib,
						Event.ACTION_EVENT,WRITE_CALIBRATION_DATA));
					}
				});
	 	// List of read calibration data
			gbc_cal.gridy = 1;
			gbc_cal.gridx = 1;
			gbc_cal.gridheight=2;
			JList<String> lst_read = new JList<String>();
			m_readCalDataModel = new DefaultListModel<String>();
			lst_read.setModel(m_readCalDataModel);
 			tip[0] = "A list of files";
 			tip[1] = "Read from the firmware";
 			tip[2] = "";
			lst_read.setToolTipText(Handler.instance().assembleHtml(tip));
			JScrollPane sp_read = Handler.instance().createScrolledComponent(
									400, 200, lst_read, "Read Calib data");
			gbl_cal.setConstraints(sp_read, gbc_cal);
			add(sp_read);
		// Read button
			gbc_cal.gridy = 3;
			gbc_cal.gridheight=1;
			gbc_cal.gridx = 1;
			tip[0] = "Reading  data from the firmware";
			tip[1] = "";
			tip[2] = "";
			btn_readCalib = Handler.instance().createButton("Read Flash",null, 200, 25, tip);
			btn_readCalib.setActionCommand(READ_CALIBRATION_DATA);
			gbl_cal.setConstraints(btn_readCalib, gbc_cal);
			add(btn_readCalib);
	 	// Add listener to calibration data read from flash, on the selected spectrometer
			m_flashPanel.addListListener(e ->
				{
			ImageSnapshot snap = m_flashPanel.getSelectedSpectrometer();
			if(snap != null && snap.getCalibData() != s_listenedCalib)
				{
				CalibDataImage calib = snap.getCalibData();
				s_listenedCalib = calib;
			 	calib.addPropertyChangeListener(new PropertyChangeListener()
			 		{
					@Override
					public void propertyChange(PropertyChangeEvent evt)
						{
						displayReadData();
						}
			 		});
				}
				});

			}

		/**
		 * Assumes the temperature array is non-empty: its first and last entries are given as the
		 * range ends. The pixel range is limited only when "Limit" (index 0) is chosen.
		 */
		private void displayLimitDialog()
			{
			CalibrationLimitPanel testPanel =new CalibrationLimitPanel();
			testPanel.setPixelsRange(s_calibDark.getMinMaxPixels());
			int[] temperatures = s_calibDark.getTemperatures();
			testPanel.setValues(s_calibDark.getNumberOfCalibPixels(),s_calibDark.getNumTemperaturePoints(),
			temperatures[0],temperatures[temperatures.length-1]);
			String[] opts = {"Limit","Cancel"};
			int op = Handler.instance().popOptionDialog(testPanel, "Limiting Calibration range", "info", opts, opts[0]);
			if(op == 0)
				{
				int[] range = testPanel.getPixelsRange();
				s_calibDark.limitRange(range[0], range[1]);
				}
			}
		/**
		 * Appends a heading and one line of low statistics, then a separator, a heading and one
		 * line per temperature-regression row. Each row is its index followed by values joined
		 * with " : ". The column count comes from row 0, so the rows are taken to be of equal
		 * length.
		 */
		private void displayTempDataInList()
			{
			StringBuilder sb = new StringBuilder();
			m_writeCalDataModel.addElement(s_calibDark.getLowStatHeading());
			double[] stat = s_calibDark.getLowStatistics();
			for(int i = 0; i < stat.length; i++)
				{
				sb.append(UtilsLeo.trimDoubleToString(stat[i],2));
				sb.append(" : ");
				}
			m_writeCalDataModel.addElement(sb.toString());
			// The single builder is emptied after each line so that rows do not run together.
			sb.delete(0, sb.length());
	// Temperature statistics
			m_writeCalDataModel.addElement("***********************************************");
			m_writeCalDataModel.addElement(s_calibDark.getTemperatureStatHeading());
			double[][] stat_temp = s_calibDark.getStatisticForTempRegression();
			int num_col = stat_temp[0].length;
			for(int i = 0; i < stat_temp.length; i++)
				{
				sb.append(i);
				sb.append(": ");
				for(int j = 0; j < num_col; j++)
					{
					sb.append(UtilsLeo.trimDoubleToString(stat_temp[i][j],2));
					sb.append(" : ");
					}
				m_writeCalDataModel.addElement(sb.toString());
				sb.delete(0, sb.length());
				}
			}
		private void displayDataInList()
			{
			double[][] coeff = s_calibDark.getCoefficients();
			double[] rsq = s_calibDark.getRSquared();
 			int numPix = coeff.length;
			int num = coeff[0].length;
			StringBuilder sb = new StringBuilder();
			String firstLine = "Pixel: R_sq: Regression Coefficients";
			m_writeCalDataModel.addElement(firstLine);
			for(int i = 0; i < numPix; i++)
				{
				sb.append(i);
				sb.append(". ");
				sb.append(UtilsLeo.trimDoubleToString(rsq[i],2));
				sb.append(": ");
				for(int j = 0; j < num; j++)
					{
					String cf;
					if(Math.abs(coeff[i][j]) > 10000 || Math.abs(coeff[i][j]) < 0.01)
						{
						cf = UtilsLeo.trimDoubleToStringExp(coeff[i][j],2);
						}
					else
						cf = UtilsLeo.trimDoubleToString(coeff[i][j],2);
					sb.append(cf);
					sb.append(": ");
					}
				m_writeCalDataModel.addElement(sb.toString());
				sb.delete(0, sb.length());
				}
			}
		/**
		 * Called through the property-change listener. When there is no selection or the data
		 * array is empty, the old list stays.
		 */
		private void displayReadData()
			{
			ImageSnapshot snap = m_flashPanel.getSelectedSpectrometer();
			if(snap != null)
				{
				CalibDataImage calib = snap.getCalibData();
				float[][] calibData = calib.getData();
				if(calibData != null && calibData.length > 0)
					{
		 			int numPix = calibData.length;
					// The coefficient count comes from pixel row 0 and is used for every row.
					int numCoeff = calibData[0].length;
					StringBuffer sb = new StringBuffer();
					String firstLine = "Pixel: Regression Coefficients";
					m_readCalDataModel.clear();
					m_readCalDataModel.addElement(firstLine);
					for(int i = 0; i < numPix; i++)
						{
						sb.append(i);
						sb.append(": ");
						for(int j = 0; j < numCoeff; j++)
							{
							String cf;
							// Values whose magnitude is above 10000 or below 0.01 use exponent
							// form: 25000 and 0.005 do, and so does 0, since its magnitude is
							// below 0.01; 3.14159 uses plain form.
							if(Math.abs(calibData[i][j]) > 10000 || Math.abs(calibData[i][j]) < 0.01)
								{
								cf = UtilsLeo.trimDoubleToStringExp(calibData[i][j],2);
								}
							else
								cf = UtilsLeo.trimDoubleToString(calibData[i][j],2);
							sb.append(cf);
							sb.append(": ");
							}
						m_readCalDataModel.addElement(sb.toString());
						sb.delete(0, sb.length());
						}
					}
				}
			}
		}
	}
