/*
 * Builds the flash-image editor page: a list of connected spectrometers, a connection panel, and
 * sub-panels for detector, wavelength, dark signal, non-linearity, FPGA, bench, two lamps and
 * GPIO. Each sub-panel is handed this panel, and the GPIO panel, for one, reaches its data through
 * getSelectedSpectrometer. readData, validateData and updateFlashImage call the matching method on
 * each sub-panel in turn. A read or write stops at the first exception, and validation stops at
 * the first panel that fails. A single external listener serves both the button panel and the
 * connection panel.
 */
package dialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import procimg.ImageSnapshot;
import procimg.SystemImage;

import tfcomp.utils.Handler;
import tfcomp.utils.TFCompException;

//=============================================================
// Flash Image Contents page
//=============================================================
public class FlashPanel extends JPanel
{
  private static final Category m_cat = Category.getInstance(FlashPanel.class);
  private static final long serialVersionUID = 638050258849396036L;

  private DetectorPanel m_detPanel;
  private WLCalibrationPanel m_wlPanel;
  private ConnectPanel m_conPanel;
  private NLCalibPanel m_nlPanel;
  private FPGAPanel m_fpgaPanel;
  private ButtonPanel m_btnPanel;
  private SpectrometerBenchPanel m_bench;
  /**
   * Two lamp panels; slots 0 and 1 are created with indices 0 and 1 and shown in that tab order.
   */
  private LightControlPanel[] m_lightPanel;
  private GPIOControllerPanel m_gpioPanel;
  private DarkSignalCalibrationPanel m_darkSignalPanel;
  private JTabbedPane m_tabPanel;

  /**
   * Holds a DefaultListModel, set in initComponents, with entries such as "(TCP)Spec_0" or
   * "(USB)Spec_1".
   */
  private JList m_connectedList;

  //=============================================================
   public FlashPanel()
   {
     super(true);
     initComponents();
   }

  //=============================================================
  public void addListener(ActionListener listener_)
  {
    // The same listener is given to both panels; the constructor has already created them.
    m_btnPanel.setActionListener(listener_);
    m_conPanel.setActionListener(listener_);
  }


  //=============================================================
  // returns the list index of the selected spectrometer
  //=============================================================
  public int getSelectedSpectrometerIndex()
  {
    // Returns -1 when nothing is selected.
    int index = m_connectedList.getSelectedIndex();
    return index;
  }

  //=============================================================
  // snapshot of the selected spectrometer, or null
  //=============================================================
  public ImageSnapshot getSelectedSpectrometer()
  {
    ImageSnapshot ret = null;

    int index = getSelectedSpectrometerIndex();
    if (index >= 0)
    {
      String value = getSelectedValue(index);
      if (StringUtils.isNotEmpty(value))
      {
        // The list position itself is passed as the snapshot index for either connection type.
        // Example: "(USB)Spec_2" asks for a USB snapshot. Any non-empty entry without "USB" is
        // treated as TCP.
        if (StringUtils.contains(value, "USB"))
        {
          ret = SystemImage.getInstance().getSnapshot(index, SystemImage.USB_CONNECTED);
        }
        else
        {
          ret = SystemImage.getInstance().getSnapshot(index, SystemImage.TCP_CONNECTED);
        }
      }
    }

    return ret;
  }


  //=============================================================
  public void addListListener(ListSelectionListener listener_)
  {
    m_connectedList.addListSelectionListener(listener_);
  }

  //=============================================================
  public String getSelectedValue(int index)
  {
    // No range check is made; an index outside the model makes DefaultListModel throw.
    String ret = (String) m_connectedList.getModel().getElementAt(index);
    return ret;
  }

  //=============================================================
  public void addSpectrometer(int seq, int deviceType)
  {
    // An unknown deviceType leaves name null, so a null entry is added, and
    // getSelectedSpectrometer returns null when that entry is selected.
    String name = null;
    switch (deviceType)
    {
    case SystemImage.TCP_CONNECTED:
      // Example: seq 3 gives "(TCP)Spec_3".
      name = "(TCP)Spec_"+String.valueOf(seq);
      break;

    case SystemImage.USB_CONNECTED:
      name = "(USB)Spec_"+String.valueOf(seq);
      break;

    default:
      break;
    }
    ((DefaultListModel) m_connectedList.getModel()).addElement(name);
  }


  //=============================================================
  public String getIPAddress()
  {
    return m_conPanel.getIPaddress();
  }

  //=============================================================
  public String getPort()
  {
    return m_conPanel.getPort();
  }

  //=============================================================
  public boolean isTCPConnection()
  {
    return m_conPanel.isTCPConnection();
  }


  //=============================================================
  public FPGAPanel getFPGA()
  {
    return m_fpgaPanel;
  }

  //=============================================================
  public void setConnectPoint(String status_)
  {
    m_conPanel.setStatus(status_);
  }

  //=============================================================
  public ConnectPanel getConnectPanel()
  {
    return m_conPanel;
  }


  //=============================================================
  public void readData() throws TFCompException
  {
    try
    {
        // The first exception skips the remaining panels and is rethrown as a TFCompException
        // carrying its message. Panels read before it keep their newly loaded values.
        m_detPanel.readData();
        m_wlPanel.readData();
        m_nlPanel.readData();
        m_fpgaPanel.readData();
        m_bench.readData();
        m_darkSignalPanel.readData();
        m_lightPanel[0].readData();
        m_lightPanel[1].readData();
        m_gpioPanel.readData();
    }
    catch (Exception ex)
    {
      m_cat.error("Error reading flash data from image", ex);
      throw new TFCompException("FlashPanel:dataReadyUpdate()", "Problem reading data from the image", ex.getMessage());
    }}

  //=============================================================
  public boolean validateData()
  {
    // Validation short-circuits, so panels after the first failure are neither checked nor
    // re-marked. The dark-signal panel comes last here, unlike in read and write.
    boolean ret = m_detPanel.validateData();
    if (ret)
      ret = m_wlPanel.validateData();
    if (ret)
      ret = m_nlPanel.validateData();
    if (ret)
      ret = m_fpgaPanel.validateData();
    if (ret)
      ret = m_bench.validateData();
    if (ret)
      ret = m_lightPanel[0].validateData();
    if (ret)
      ret = m_lightPanel[1].validateData();
    if (ret)
      ret = m_gpioPanel.validateData();
    if (ret)
      ret = m_darkSignalPanel.validateData();

    return ret;
  }

  //=============================================================
  // Writes the data of all panels into the flash image
  //=============================================================
  public boolean updateFlashImage()
  {
    // Returns true only when all nine writes succeed. Writes done before a failure stay in the
    // image. A TFCompException is shown to the user; any other exception is only logged.
    boolean ret = false;
    try
    {
        m_detPanel.writeData();
        m_wlPanel.writeData();
        m_nlPanel.writeData();
        m_fpgaPanel.writeData();
        m_bench.writeData();
        m_darkSignalPanel.writeData();
        m_lightPanel[0].writeData();
        m_lightPanel[1].writeData();
        m_gpioPanel.writeData();
      ret = true;
    }
    catch (TFCompException ex)
    {
      m_cat.error("Problem updating Flash Image", ex);
      Handler.instance().popMessage(ex.getMessageDescription(), "Problem update Flash Image", "error");
    }
    catch (Exception e)
    {
      m_cat.error("Problem updatign Flash Image", e);
    }

    return ret;
  }

  //=============================================================
  public void FPGAVersionReady()
  {
    // Reloads only the FPGA panel and leaves the others as they are.
    m_fpgaPanel.readData();
  }

  //=============================================================
  private void initComponents()
  {
    GridBagLayout gbl = new GridBagLayout();
    GridBagConstraints gbc = new GridBagConstraints();
    setLayout(gbl);


    // List of connected spectrometers
    // ================================
    m_connectedList = new JList();
    // addSpectrometer casts this model to DefaultListModel, so it must stay of that type.
    m_connectedList.setModel(new DefaultListModel());
    JScrollPane sp_listSpec = Handler.instance().createList(150, 200, m_connectedList, null);

    gbc.gridx = 0;
    gbc.gridy = 0;
    // The list and the connection panel each span rows 0 to 2, side by side in columns 0 and 1.
    gbc.gridheight = 3;
    gbc.fill = GridBagConstraints.BOTH;
    gbl.setConstraints(sp_listSpec, gbc);
    add(sp_listSpec);


    // Connect panel
    // ==============
    gbc.gridx = 1;
    gbc.gridy = 0;
    gbc.gridheight = 3;
    gbc.fill = GridBagConstraints.BOTH;
    m_conPanel = new ConnectPanel();
    gbl.setConstraints(m_conPanel, gbc);
    add(m_conPanel);


    // FPGA panel
    // ============================
    gbc.gridx = 0;
    gbc.gridy = 3;
    // The FPGA panel spans columns 0 and 1 in row 3. The constraints object is reused, so fill
    // BOTH carries over to later components.
    gbc.gridwidth = 2;
    gbc.gridheight = 1;
    gbc.fill = GridBagConstraints.BOTH;
    m_fpgaPanel = new FPGAPanel(this);
    gbl.setConstraints(m_fpgaPanel, gbc);
    add(m_fpgaPanel);


    // Detector panel
    // ============================
    gbc.gridx = 2;
    gbc.gridy = 0;
    gbc.gridwidth = 2;
    gbc.gridheight = 1;
    // The EAST anchor set here carries over to every later component, because it is never reset.
    gbc.anchor = GridBagConstraints.EAST;
    m_detPanel = new DetectorPanel(this);
    gbl.setConstraints(m_detPanel, gbc);
    add(m_detPanel);

    // Wavelength calibration panel
    // =========== ==========
    gbc.gridx = 2;
    gbc.gridy = 1;
    // The wavelength and dark-signal panels share row 1, in columns 2 and 3.
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    m_wlPanel = new WLCalibrationPanel(this);
    gbl.setConstraints(m_wlPanel, gbc);
    add(m_wlPanel);

    // Dark signal calibration panel
    gbc.gridx = 3;
    gbc.gridy = 1;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    m_darkSignalPanel = new DarkSignalCalibrationPanel(this);
    gbl.setConstraints(m_darkSignalPanel, gbc);
    add(m_darkSignalPanel);


    // Non-linearity calibration panel
    // =========== ===========
    gbc.gridx = 2;
    gbc.gridy = 2;
    gbc.gridwidth = 2;
    gbc.gridheight = 1;
    m_nlPanel = new NLCalibPanel(this);
    gbl.setConstraints(m_nlPanel, gbc);
    add(m_nlPanel);


    // Spectrometer bench panel
    // ===========
    gbc.gridx = 2;
    gbc.gridy = 3;
    gbc.gridwidth = 2;
    m_bench = new SpectrometerBenchPanel(this);
    gbl.setConstraints(m_bench, gbc);
    add(m_bench);


    // Lamp and GPIO tabs
    // =========== ===========
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.gridx = 0;
    gbc.gridy = 4;
    m_tabPanel = new JTabbedPane();
    // The lamp index passed to each panel matches its slot in the array.
    m_lightPanel = new LightControlPanel[2];
    m_lightPanel[0] = new LightControlPanel(0,this);
    m_lightPanel[1] = new LightControlPanel(1,this);

    m_tabPanel.addTab("Lamp 1 Control", null, m_lightPanel[0], "first lamp");
    m_tabPanel.addTab("Lamp 2 Control", null, m_lightPanel[1], "second lamp");

    m_gpioPanel = new GPIOControllerPanel(this);
    // The tabs follow the order Lamp 1, Lamp 2, GPIO, and the tab group sits in row 4, column 0.
    m_tabPanel.addTab("GPIO Control", null, m_gpioPanel, "Gpio control");

    gbl.setConstraints(m_tabPanel, gbc);
    add(m_tabPanel);

    // buttons
    gbc.gridx = 2;
    gbc.gridy = 4;
    gbc.gridwidth = 2;
    // The button panel takes columns 2 and 3 of row 4, beside the tabs.
    m_btnPanel = new ButtonPanel(ButtonPanel.FLASH_ID);
    gbl.setConstraints(m_btnPanel, gbc);
    add(m_btnPanel);

  }

}
