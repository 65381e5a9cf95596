/*
 * Swing test client window for one or more spectrometers reached over TCP or USB. The frame builds
 * tabbed panels for flash, measurement, FPGA settings and, for admin users, factory calibration.
 * Its inner UserAction handler turns each button command into a request: it finds the selected
 * spectrometer's ImageSnapshot, writes the panel's input into that model, sends a function code
 * through the shared SpectrometerClient and echoes the reply bytes in the output panel. Replies
 * that arrive later come back as property-change events on the SystemImage models, and listeners
 * route them to the panel that shows them. Continuous measurement and multi-point temperature
 * calibration run on background threads that use the same client.
 */
package dialog;

import Calibration.CalibrationWritingMonitor;
import Calibration.DarkCurrentTemperatureCalibration;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.DataMessage;
import net.DataResponse;
import net.Reconnectable;
import net.SpectrometerClient;
import net.SpectrometerConstants;
import net.TCPClient;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import procimg.CalibrationFlashImage;
import procimg.FlashImage;
import procimg.GPIOImage;
import procimg.ImageSnapshot;
import procimg.PWM_Image;
import procimg.SPI_DAC_Image;
import procimg.SPI_Image;
import procimg.SpectrometerImage;
import procimg.SystemImage;
import procimg.Temperature_Image;
import procimg.TriggerImage;

import tfcomp.utils.Handler;
import tfcomp.utils.TFCompException;
import tfcomp.utils.ThreadPool;
import tfcomp.utils.UtilsLeo;

import usb.USBClient;

import utils.ChartDataModel2DLabels;
import utils.ClientPropertiesLoader;
import utils.DataUtils;
import utils.MeasurementDataWriter;
import utils.VersionSpecClient;

/**
 * Main frame of the client, and also the MessageConsumer that startClient registers with the
 * connection, so every outgoing message is echoed as hex through displayMessage.
 */
public class ClientDialog extends JFrame implements MessageConsumer
    {

    /**
     * One log4j category, used by the frame and by both inner runner classes for errors, warnings
     * and progress traces.
     */
    private final static Category m_cat = Category.getInstance(ClientDialog.class);

//--Members: Start >>> --------------------------------------------

    private static final long serialVersionUID = -7554042430014505764L;

    /**
     * Set in startClient to a TCPClient or the USB singleton, depending on the flash panel's
     * choice. It is null before the first connect command, and that null state is what the command
     * handlers test before sending anything.
     */
    private SpectrometerClient       m_client;               // Communication channel
    /**
     * Package-private so other classes in the dialog package can reach the tabs and the output
     * area.
     */
    JTabbedPane        m_mainPane;               // Tabbed window
    /**
     * Bottom strip of the window: displayMessage writes sent bytes here and displayResponse writes
     * received bytes here.
     */
    OutputPanel        m_output;                 // Received/sent byte display

    /**
     * Besides flash contents, this panel holds the connection settings, the spectrometer list and
     * its selection. getImage and startClient read these, and most other panels get a reference to
     * it.
     */
    private FlashPanel m_flashPanel;
    private MeasurementPanel m_measurement;

    private FPGASettingsPanel m_FPGAPanel;
    /**
     * A single handler instance, shared by every panel, so that all button commands go through one
     * dispatcher keyed on the action command string.
     */
    private UserAction               m_action;                 // Handler of user actions

    /**
     * Built lazily by displayChangeDialog and then reused. The data-ready listener saves its
     * values once a CHANGE_IP or ENABLE_DHCP reply arrives.
     */
    private IP_ChangePanel           m_ipChangePanel;          // To change IP address
    /**
     * The current continuous-measurement worker. A new one is started only when this is null or
     * reports that its loop has finished.
     */
    private MeasurementRunner        m_runnerMes;              // Measurement runner
    /**
     * Created only when the admin property is set at construction time; otherwise it stays null
     * and no calibration tab exists.
     */
    private FactoryCalibrationPanel m_calibPanel;

    public ClientDialog()
        {
        // initComponents must run before setListeners, because the listeners are attached to
        // panels that initComponents creates.
        super();
        initComponents();
        setListeners();
        }

    private void initComponents()
        {
        // Version and release date come from VersionSpecClient and are shown only in the window
        // title.
        String ver = VersionSpecClient.getVersion();
        String date = VersionSpecClient.getDate();
        setTitle("TCP Test client: ver." + ver + ", release: " + date);
        // The handler is created before the panels because the FPGA and calibration panels receive
        // it when they are built.
        m_action = new UserAction();

        // Screen size minus 100 pixels in each direction. On a 1920x1080 screen this gives
        // 1820x980.
        Dimension dim = getPanelSize();

        // Main components here
        m_mainPane = new JTabbedPane();

        // Flash & Saved Measured Data
        m_flashPanel = new FlashPanel();
        // Wraps the flash panel in a scroll pane sized to the whole panel area, so the form can
        // scroll when the window is smaller than its content.
        JScrollPane pane_ = Handler.instance().createScrolledImage(dim.width, dim.height, m_flashPanel, null);
        // The minimum is 200 pixels below the panel size; for the 1820x980 example that is
        // 1620x780.
        pane_.setMinimumSize(new Dimension(dim.width - 200, dim.height - 200));
        m_mainPane.addTab("Flash Read/Write", pane_);

        // Measurement pane
        m_measurement = new MeasurementPanel(m_flashPanel);
        // The measurement tab is added without a scroll pane. It gets the flash panel so it can
        // reach the shared spectrometer selection and flash data.
        m_mainPane.addTab("Measurement",m_measurement);

         // FPGA functions
        m_FPGAPanel = new FPGASettingsPanel(m_action, m_flashPanel);
        // The FPGA settings panel is sized and scrolled the same way as the flash tab. It later
        // receives the client in startClient.
        JScrollPane scroll_2 = Handler.instance().createScrolledImage(dim.width, dim.height, m_FPGAPanel, null);
        scroll_2.setMinimumSize(new Dimension(dim.width - 200, dim.height - 200));
        m_mainPane.addTab("FPGA Settings", scroll_2);

       // Factory Calibration panel
        if(ClientPropertiesLoader.getInstance().isAdmin())
            {
            // The field is assigned inside the addTab call, so m_calibPanel is non-null exactly
            // when this tab exists.
            m_mainPane.addTab("FactoryCalibration",m_calibPanel= new FactoryCalibrationPanel(m_flashPanel));
            m_calibPanel.setActionListener(m_action);
            }

        // GridBag layout with two rows: the tabbed pane spans five grid rows at the top, and the
        // output panel takes one row at gridy 5 below it.
        GridBagLayout gbl = new GridBagLayout();
        JPanel panel_ = new JPanel();
        panel_.setLayout(gbl);
        GridBagConstraints gbc = new GridBagConstraints();

        // gridx and gridy keep their GridBagConstraints defaults here (RELATIVE), so the tab pane
        // goes into the first free cell.
        gbc.gridheight=5;
        gbl.setConstraints(m_mainPane,gbc);
        panel_.add(m_mainPane);

        // Output panel
        gbc.gridy=5;
        m_output=new OutputPanel();
        // The same constraints object is reused. It is changed after the tab pane's constraints
        // were set, which works because setConstraints stores a copy.
        gbc.gridheight=1;
        // Horizontal fill stretches the output strip to the full width of the tab pane above it.
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbl.setConstraints(m_output,gbc);
        panel_.add(m_output);

        getContentPane().add(panel_);
        // pack sizes the frame from the preferred sizes. setVisible later resizes and centres it.
        pack();
        // Closing the window ends the whole JVM, which also stops any running measurement or
        // calibration threads.
        addWindowListener(new WindowAdapter() { public void windowClosing(WindowEvent e) {System.exit(0);} });
        }

    private Dimension getPanelSize()
        {
        // getScreenSize returns a new Dimension, so reducing it in place does not affect the
        // toolkit.
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        dim.width-=100;
        dim.height-=100;
        return dim;
        }

    @Override
    public void setVisible(boolean visible)
        {
        // Dynamic layout makes the content re-lay out while the user drags the window edge. The
        // frame is sized and centred before it is shown.
        Toolkit.getDefaultToolkit().setDynamicLayout(true);
        UtilsLeo.sizeCenterDialog(this, 100, 100);
        super.setVisible(visible);
        }

      /**
       * Connects with the transport chosen in the flash panel and reports the outcome in a popup.
       * It returns true only when connect succeeds; in that case the frame becomes the message
       * consumer and the FPGA panel gets the client. Any exception is shown and gives false.
       */
      private boolean startClient()
        {
        boolean ret=false, tcp_client;

        try
            {
            // Placeholders used only to build the TCP success or failure text; the USB path never
            // reads them.
            String IP = "0";
            int port=0;
           if (m_flashPanel.isTCPConnection())
               {
               IP = m_flashPanel.getIPAddress();
               // A port field that is not a number throws NumberFormatException, which the generic
               // catch below reports as a connection error.
               port = Integer.parseInt(m_flashPanel.getPort());
               m_client = new TCPClient(IP,port);
               tcp_client=true;
               }
           else
            {
            // USB uses a shared singleton rather than a new object per connect.
            m_client = USBClient.getInstance();
            tcp_client=false;
            }
            if (m_client.connect())
                {
                   String [] mes = new String[2];
                   if(tcp_client)
                       {
                       mes[0]="Client connected successfully";
                       mes[1]="to "+IP+":"+String.valueOf(port);
                       }
                    else
                        {
                       mes[0]="Client connected successfully";
                       mes[1]="USB connection";
                        }
                    // Success shows a fade-out notice rather than a modal dialog, so the user is
                    // not blocked.
                    Handler.instance().popFadeWindow(mes);
                    ret=true;
                // Registration happens only after a successful connect, so a failed attempt never
                // wires the echo or the FPGA panel to the client.
                m_client.setMessageConsumer(this);
                m_FPGAPanel.setClient(m_client);
                }
            else
                {
                String [] mes = new String[2];
                mes[0]="Client can NOT connected ";
                if(tcp_client)
                    mes[1] = "to "+IP+":"+String.valueOf(port);
                else
                    mes[1]= "to  USB";
                Handler.instance().popMessage(mes,"Problem connecting", "warning");
                }
            }
        catch(TFCompException exc)
            {
            // TFCompException carries its own multi-line description, which is shown as is.
            Handler.instance().popMessage(exc.getMessageDescription(),"Problem connecting", "error");
            }
        catch (Exception ex)
            {
            // Other failures, such as a bad port number, are logged with their stack trace and
            // shown with the exception message.
            m_cat.error("Problem",ex);
            String [] mes = {"Problem connecting  ",ex.getMessage()};
            Handler.instance().popMessage(mes ,"Problem connecting", "error");
            }
        return ret;
        }

    /**
     * Watches SystemImage for newly connected spectrometers. Each CONNECT_SPECTROMETER event
     * carries the connection type as its new value; the handler counts devices of that type, adds
     * an entry to the flash panel's list, and wires data listeners to the snapshot at index count
     * - 1.
     */
    private void addNewSpectrometerListener()
        {
        SystemImage.getInstance().addPropertyChangeListener(evt ->
        {
            if (SystemImage.CONNECT_SPECTROMETER.equals(evt.getPropertyName()))
                {
                // Example: if a second TCP device connects, num is 2, the list gets entry 2 and
                // snapshot index 1 receives the listeners.
                int num = SystemImage.getInstance().getNumberSpectrometers((Integer)evt.getNewValue());
                m_flashPanel.addSpectrometer(num,(Integer)evt.getNewValue());
                ImageSnapshot snap = SystemImage.getInstance().getSnapshot(num - 1, (Integer)evt.getNewValue());
                addSpectrometerListener(snap);
                }
            });
        }

    private void addSelectionListener()
            {
            // A change of selection in the spectrometer list refreshes the wavelength coefficients
            // for the newly chosen device.
            m_flashPanel.addListListener( new ListSelectionListener()
                {
                @Override
                public void valueChanged(ListSelectionEvent e)
                    {
                    // Fresh out-parameter array; getImage, called inside updateWavelengthCoeff,
                    // writes the selected index into element 0.
                    int index[] = new int[1];

                    updateWavelengthCoeff(index);
                    }
                });
            }

    // Listeners are chained: each image gets one only if the previous one got its listener
    private void addSpectrometerListener(ImageSnapshot image)
         {
         // Each nested image gets a listener only after the outer one did. A snapshot that already
         // has a spectrometer listener is therefore skipped entirely, and each skip is logged at
         // the level where it stopped.
         SpectrometerImage spec = image.getSpectrometerImage();
         // A count above zero means this snapshot was already wired, for example when a connect
         // event repeats. Checking the count prevents double handling of every reply.
         if(spec!=null && spec.getNumDataReadyListeners()<=0 )
             {
             spec.addPropertyChangeListener(evt ->
                {
               if (null != evt.getPropertyName())
                   switch (evt.getPropertyName())
                       {
                       case SpectrometerImage.DATA_READY_PROPERTY:
                           // For DATA_READY the new value is the function code of the command
                           // whose reply was just parsed, and it selects which panel refreshes.
                           int code = (Integer) evt.getNewValue();
                           switch (code)
                               {
                               case SpectrometerConstants.READ_FIRMWARE_VERSION:
                                    // A firmware-version reply makes the flash panel's FPGA view
                                    // read its data from the model.
                                    m_flashPanel.getFPGA().readData();
                                   break;
                               case SpectrometerConstants.READ_INT_TIME:
                               case SpectrometerConstants.READ_DARK_CORR:
                               case SpectrometerConstants.READ_BOXCAR_AVG:
                               case SpectrometerConstants.READ_SIGNAL_AVG:
                               case SpectrometerConstants.READ_NL_CORRECTION_STATUS:
                               case SpectrometerConstants.READ_ENABLE_HW_ACCEL:
                                   // All measurement-condition read replies share one refresh
                                   // path; the panel uses the code to pick the field.
                                   m_FPGAPanel.getMesConditionsPanel().readValue(code);
                                   break;
                               case SpectrometerConstants.READ_SPI_DATA:
                                   // The SPI reply bytes stored in the model are pushed to the
                                   // auxiliary IO panel.
                                   m_FPGAPanel.getAuxPanel().setValue(code, spec.getSPI().getReadData());
                                   break;
                               case SpectrometerConstants.READ_PWM:
                                   // The PWM display value is the frequency converted to register
                                   // bytes with the duty byte appended, as one byte array.
                                   m_FPGAPanel.getAuxPanel().setValue(code, ArrayUtils.add(
                                       DataUtils.unsignedShortToRegister(spec.getPWM().getFreq()), spec.getPWM().getDuty()));
                                   break;
                               case SpectrometerConstants.READ_GPIO:
                                   // The GPIO mask is wrapped in a one-byte array to fit the
                                   // panel's byte-array setter.
                                   m_FPGAPanel.getAuxPanel().setValue(code, new byte[]{spec.getGPIO().getMask()});
                                   break;
                               case SpectrometerConstants.CHANGE_IP:
                               case SpectrometerConstants.ENABLE_DHCP:
                                   // The IP panel exists only if the change dialog was opened at
                                   // least once; once an IP or DHCP change reply arrives, it saves
                                   // the values it currently shows.
                                   if (m_ipChangePanel != null) m_ipChangePanel.saveCurrentValues();
                                   break;
                               default:
                                   break;
                               }
                           break;
                       case SpectrometerImage.SPECTROMETER_DATA_READY_PROPERTY:
                           // Only single-shot measurements are drawn here. In continuous mode
                           // MeasurementRunner calls updateResults itself after every reply.
                           if (!m_measurement.isContinuosMeasurement())
                               {
                               m_cat.debug("Getting data from Spectrometer Image");
                               float[] data = spec.getSpectrum();
                               m_cat.debug("Got data from Spectrometer Image");

                               m_cat.debug("Updating results");
                               // The spectrum is drawn starting at the model's first pixel.
                               m_measurement.updateResults(data, spec.getFirstPixel(), true);
                               }
                           break;
                       case SpectrometerImage.ERROR_MESSAGE_PROPERTY:
                       default:
                           break;
                       }
                 });
             // Flash listener: a FLASH_READY event reloads the flash panel from the model, and
             // FIRMWARE_READY tells it that the FPGA version is available.
             FlashImage flash = image.getFlashImage();
             if(flash!=null && flash.getNumDataReadyListeners()<=0)
                 {
                 flash.addPropertyChangeListener( evt ->
                     {
                      if(FlashImage.FLASH_READY_PROPERTY.equals(evt.getPropertyName()))
                         {
                         try {  m_flashPanel.readData();    }
                         catch(TFCompException tf)
                            {
                             // A failure to read flash contents into the panel is shown to the
                             // user instead of being thrown out of the event callback.
                             Handler.instance().popMessage(tf.getMessageDescription(),"Problem reading flash", "error");
                            }
                         }
                     else if(FlashImage.FIRMWARE_READY_PROPERTY.equals(evt.getPropertyName()))
                         m_flashPanel.FPGAVersionReady();
                     }
                    );
                CalibrationFlashImage calib = image.getCalibFlash();
                if(calib!=null && calib.getNumDataReadyListeners()<=0)
                    {
                    // Once calibration pages have been read, the calibration panel refreshes. This
                    // listener is reached only where the admin tab created m_calibPanel.
                    calib.addPropertyChangeListener( evt ->
                        {
                        if(CalibrationFlashImage.CALIBRATION_DATA_READ.equals(evt.getPropertyName()))
                            {
                            try {     m_calibPanel.dataReadyUpdate();      }
                            catch (TFCompException ex)
                                {
                                Handler.instance().popMessage(ex.getMessageDescription(),
                                                             "Problem reading calibration from flash", "error");
                                }
                            }
                        }
                        );
                    TriggerImage trigger = image.getTrigger();
                    if(trigger!=null && trigger.getNumDataReadyListeners()<=0)
                        trigger.addPropertyChangeListener( evt ->
                        {
                         String propName = evt.getPropertyName();
                         // The trigger image maps the property name to a function number; -1 marks
                         // a failed command whose error text is shown as a warning.
                         int funcNum = trigger.getFunctionNum(propName);
                         switch(funcNum)
                             {
                             case SpectrometerConstants.READ_EXTERNAL_TRIG:
                                 // An external-trigger read reply refreshes the trigger panel,
                                 // while the two strobe replies refresh the strobe panel inside
                                 // the auxiliary panel.
                                 m_FPGAPanel.getTriggerPanel().setValues(funcNum);
                                 break;
                             case SpectrometerConstants.GET_SINGLE_STROBE:
                             case SpectrometerConstants.GET_MEAS_FREQUENCY:
                                 m_FPGAPanel.getAuxPanel().getStrobePanel().setValues(funcNum);
                                 break;
                             case -1:
                                 String[] msg = {trigger.getErrorMessage()};
                                 Handler.instance().popMessage(msg, "Command failed", "warning");
                             }
                         }
                         );
                     else     m_cat.info("TriggerImage cannot add listener: either null or alaready has listener");
                     }
                 else   m_cat.info("CalibrationFlashImage cannot add listener: either  is null or already has a listener");
                 }
             else    m_cat.info("FlashImage cannot add listener: either  is null or already has a listener");
             }
         else   m_cat.warn("Cannot add listener: SpectrometerImage either null or already bhas listener");
         }

    /**
     * The same UserAction handles flash and measurement panel commands. The SystemImage listener
     * is registered here, so devices connected later get their data listeners.
     */
    private void setListeners()
        {
        m_flashPanel.addListener(m_action);
        m_measurement.addListener(m_action);

        addNewSpectrometerListener();
        addSelectionListener();
        }

      @Override
      public void displayMessage(DataMessage msg)
        {
        // Called by the client for each outgoing message, given the message in hex.
        m_output.writeSendData(msg.getHexMessage());
        }

    /**
     * Called by the handlers after each request that returned a response, to echo the received
     * bytes.
     */
    public void displayResponse(DataMessage msg)
        {
        m_output.writeReceivedData(msg.getHexMessage());
        }

    private void displayConnectionMessage()
        {
        // Modal error shown whenever a command needs the client or a selected spectrometer and one
        // is missing.
        String [] message = { "The client is not connected","Please connect the client and try again"};
        Handler.instance().popMessage(message, "No connection to Master", "error");
       }

    private void displayChangeDialog()
        {
        // Built once with the flash panel's current IP and port; later openings reuse the same
        // panel and so keep what was last typed.
        if(m_ipChangePanel == null )
                {
                m_ipChangePanel = new IP_ChangePanel(m_action,
                    m_flashPanel.getIPAddress(),m_flashPanel.getPort());
                }
        // The panel is shown inside a popup, and its write button fires WRITE_IP_ACTION back into
        // UserAction.
        Handler.instance().popMessageComponent(m_ipChangePanel, "IP change","info");
        }

    private void writeToFile(MeasurementDataWriter writer, ChartDataModel2DLabels model, String name)
        {
        // writeData returns false on failure. Then a three-line warning names the channel, and
        // nothing else is attempted.
        if(!writer.writeData(model, name))
        {
            String [] message = new String[3];
            message[0] = "Problem saving intensity data";
            message[1] = "For channel: "+name;
            message[2] = "Operation was aborted";

            Handler.instance().popMessage(message, "Dato NOT saved", "warning");
        }

    }
    /**
     * Asks which measured chart to save and writes it under the fixed name "MeasuredData". With no
     * models nothing happens; a blank or cancelled choice shows a "No data was selected" warning.
     */
    private void exportData()
        {
        MeasurementDataWriter writer = new MeasurementDataWriter();
        ChartDataModel2DLabels[] models = m_measurement.getChartModels();
        if(models!=null && models.length>0)
            {
            String [] names = null;
            // ArrayUtils.add treats a null array as empty, so this builds an array of the Y
            // labels. For two charts labelled A and B, names becomes {A, B}.
            for(int i=0;i<models.length;i++) names = (String[])ArrayUtils.add(names,models[i].getLabelY());
            String[] message = {"Please select the data", "You would like to save"};
            // The first label is preselected. The returned string is the chosen label, or blank
            // when nothing was chosen.
            String ret = Handler.instance().popInputSelectDialog(message, "Saving Measured data", names, names[0]);
            if (StringUtils.isNotBlank(ret)&&names != null)
                {
                for(int i=0;i<names.length;i++)
                    if(ret.equals(names[i]))
                        {
                        // Labels and models share the same index, so the first matching label
                        // picks its model. A duplicate label always resolves to the earlier chart.
                        writeToFile(writer,models[i],"MeasuredData");
                        return;
                        }
                // A non-blank choice that matches no label simply returns without a warning.
                return;
                }
            String[] warn_message = new String[2];
            warn_message[1] = "Operation was aborted";
            warn_message[0] = "No data was selected";
            Handler.instance().popMessage(warn_message, "Data is not saved", "warning");
            }
    }

    /**
     * Returns the selected spectrometer's snapshot and writes its list index into index[0] for the
     * caller's request. With no selection it warns and returns null; with an empty list value it
     * returns null silently.
     */
    private ImageSnapshot getImage(int [] index)
        {
        ImageSnapshot ret = null;
        index[0] = m_flashPanel.getSelectedSpectrometerIndex();
        if (index[0] < 0)
            {
            String [] message = { "Please select the spectrometer", "In the list"};
            Handler.instance().popMessage(message, "No Spectrometer selected", "warning");
            }
        else
            {
            String value = m_flashPanel.getSelectedValue(index[0]);
            // Any list entry whose text contains "USB" is looked up among USB devices, and every
            // other entry among TCP devices, under the same list index.
            if(StringUtils.isNotEmpty(value))
                if(StringUtils.contains(value,"USB"))
                    ret = SystemImage.getInstance().getSnapshot(index[0],SystemImage.USB_CONNECTED);
                else
                     ret = SystemImage.getInstance().getSnapshot(index[0],SystemImage.TCP_CONNECTED);
            }
        return ret;
        }

    /**
     * Writes calibration to flash one page per request. The page count comes from the calibration
     * image, is stored back as the saved-page count, and each page number is set on the image
     * before its WRITE request.
     */
    private void writeCalibrationData()
        {
        int [] index = new int[1];
        ImageSnapshot image = getImage(index);
        if(image!=null)
            {
            CalibrationFlashImage calib = image.getCalibFlash();
            int numPages = calib.getNumberOfWritePages();
            if(numPages>0)
                {
                // The count is stored as a byte, so page counts above 127 would not survive the
                // cast unchanged.
                calib.setNumberSavedPages((byte)numPages);
                for(int i=0;i<numPages;i++)
                    {
                    // Pages are numbered from 1. For numPages 3 the requests carry pages 1, 2 and
                    // 3.
                    calib.setPage(i+1);
                    DataResponse response = m_client.sendRequest(SpectrometerConstants.WRITE_CALIBRATION_TO_FLASH,index[0]);
                    if (response != null)   displayResponse(response);
                    }
                }
            }
        }

    /**
     * Reads all saved calibration pages into the calibration image and then rebuilds its data
     * files. A null response is skipped, not treated as an error, and reading continues.
     */
    private void readCalibrationFromFlash() throws IOException
        {
        int [] index = new int[1];
        ImageSnapshot image = getImage(index);
                   if(image!=null)
                       {
                       CalibrationFlashImage calib = image.getCalibFlash();
                       // Old pages are cleared first so data from an earlier read cannot mix with
                       // the new pages.
                       calib.clearData();
                       // the first page tells the number of saved pages
                       for(int i=0;i==0 || i<calib.getNumberSavedPages();i++)
                           {
                           // The loop bound is re-read each pass. Page 1 always goes out because
                           // of i==0, and once its reply has set the saved-page count, for example
                           // 3, pages 2 and 3 follow. With a count of 0 or 1 only page 1 is read.
                           calib.setPage(i+1);
                           DataResponse response = m_client.sendRequest(SpectrometerConstants.READ_CALIBRATION_FROM_FLASH,index[0]);
                           if (response != null)   displayResponse(response);
                           }
                       // Called after the loop, once all pages are in the image.
                       calib.restoreDataFiles();
                   }
    }

    /**
     * Gives the measurement panel the selected device's wavelength coefficients and refreshes its
     * pixel fields. If the flash image is not loaded yet, the flash is read first, and the
     * coefficients are applied only when that read returned a response.
     */
    private void updateWavelengthCoeff(int [] index)
        {
        ImageSnapshot image = getImage(index);
        if (image != null && m_client != null)
            {
           // A loaded flash image is used directly, without another round trip.
           if (!image.getFlashImage().isLoaded())
               {
                       DataResponse response = m_client.sendRequest(SpectrometerConstants.READ_FROM_FLASH,index[0]);
                       if (response != null)
                            {
                            float [] coeff = image.getFlashImage().getWlCoeff();
                            m_measurement.setWavelengthCoefficients(coeff);
                            m_measurement.initPixelsFields();

                            }
                      }
           else
            {
                                    float [] coeff = image.getFlashImage().getWlCoeff();
                                    m_measurement.setWavelengthCoefficients(coeff);
                                    m_measurement.initPixelsFields();
            }
            }
        else if (m_client == null)
            {
           // Without a client, a warning is shown. The case of a missing selection with a client
           // present was already reported by getImage.
           String [] message = {"Client is not connected", "Please connect and try again"};
           Handler.instance().popMessage(message, "Not connected", "warning");
           }
      }

 //- Handlers ---------------------------- Inner class ---
    class UserAction implements ActionListener
        {
        /**
         * Central dispatcher: compares the action command with each panel's command constant in
         * order and runs the first branch that matches. Any exception from a branch is caught at
         * the end and logged, so a failing command never reaches the Swing event thread.
         */
        @Override
        public void actionPerformed(ActionEvent e)
            {
            String cmd = e.getActionCommand();
            // Shared out-parameter; branches that call getImage read the selected list index from
            // element 0.
            int [] index = new int[1];
            try{
                if (cmd.equals(ButtonPanel.READ[0])) // Flash Read
                    {
                    ImageSnapshot image = getImage(index);
                    if ((m_client == null) || (image == null))   displayConnectionMessage();
                    else
                        {
                        DataResponse response = m_client.sendRequest(SpectrometerConstants.READ_FROM_FLASH,index[0]);
                        if (response != null)   displayResponse(response);
                       }
                    }
                else if (cmd.equals(ButtonPanel.WRITE[0])) // Flash Write
                    {
                    ImageSnapshot image = getImage(index);
                    if(image!=null)
                        {
                        // Validation runs first, and the panel copies its fields into the flash
                        // image only if validation passed; either failure aborts with a warning.
                        if(m_flashPanel.validateData() && m_flashPanel.updateFlashImage())
                                {
                                if (m_client != null)
                                    {
                                    DataResponse response = m_client.sendRequest(SpectrometerConstants.WRITE_TO_FLASH,index[0]);
                                    if (response != null)  displayResponse(response);
                                    }
                                else  displayConnectionMessage();
                                }
                            else
                                {
                                String [] message = {"Data input problem", "Please that all the data is valid","Operation is aborted"};
                                Handler.instance().popMessage(message, "Invalid input", "warning");
                                }
                        }
                   }
                else if(cmd.equals(FactoryCalibrationPanel.READ_CALIBRATION))
                    {
                    ImageSnapshot image = getImage(index);
                    // Calibration commands need both a client and a selection. When either is
                    // missing they do nothing, with no message beyond getImage's own warning.
                    if ((m_client != null) && (image != null))
                        {
                       try { readCalibrationFromFlash();   }
                       catch (IOException ex)
                           {
                           String[] message = {"Problem Reading Calibration", ex.getMessage()};
                           Handler.instance().popMessage(message, "Calibration Reading", "error");
                           }
                       }
                    }
                else if(cmd.equals(FactoryCalibrationPanel.WRITE_CALIBRATION))
                    {
                    ImageSnapshot image = getImage(index);
                    if ((m_client != null) && (image != null)) writeCalibrationData();
                    }
                else if(cmd.equals(FactoryCalibrationPanel.WRITE_CALIBRATION_DATA))
                    {
                    ImageSnapshot image = getImage(index);
                    if ((m_client != null) && (image != null))
                        {
                        DataResponse response = m_client.sendRequest(SpectrometerConstants.WRITE_CALIBRATION_DATA, index[0]);
                        if (response != null)
                            {
                            displayResponse(response);
                            // After the calibration data is written, a temperature-dependent
                            // calibration, if present, is written in batches on a worker thread
                            // starting at a point the user enters.
                            DarkCurrentTemperatureCalibration calib = m_calibPanel.getTemperatureCalibration();
                            int numPoints = calib.getNumTemperaturePoints();
                            if(numPoints>0)
                               {
                                String [] message = {"Temperature dependent calibration is found","There are total of - "+
                                                      String.valueOf(numPoints),"Please select the starting point","Only 10 points will be saved- you will need to repeat if there are more points"};
                                 // The user types the starting point index, with 0 as the default.
                                 // Text that is not an integer only logs a warning and nothing is
                                 // written.
                                 String value = Handler.instance().popInputDialog(message, "0");
                                 if (UtilsLeo.isIntegerString(value))
                                     {
                                     int start = Integer.parseInt(value);
                                     // The runner starts its progress monitor in its constructor,
                                     // then is queued on the shared thread pool.
                                     TemperatureCalibrationRunner runner = new TemperatureCalibrationRunner(calib,start,index[0]);
                                     ThreadPool.instance().addRequest(runner);
                                     }
                                 else m_cat.warn("Wrong selection of the starting point");
                               }
                            }
                        }
                    }
                else if(cmd.equals(FactoryCalibrationPanel.READ_CALIBRATION_DATA))
                    {
                    ImageSnapshot image = getImage(index);
                    if ((m_client != null) && (image != null))
                       {
                        DataResponse response;
                        // Calibration temperatures from flash become a choice list. Entry 0 is the
                        // temperature-independent set, and each temperature follows at index i+1.
                        String [] tempPoints = image.getFlashImage().getCalibrationTemperatures();
                        if(tempPoints!=null)
                            {
                            String []selection = new String[tempPoints.length+1];
                            selection[0]="Tind (low integration)";
                            System.arraycopy(tempPoints, 0, selection, 1, tempPoints.length);
                            String [] message = {"Please select the data below", "CMOS detectors, there is", "Temperature independent coeff (Iind) and",
                                                 "Several sets of coefficients for different", "Temperature point"};
                            String item = Handler.instance().popInputSelectDialog(message,"Select the dataset",selection,selection[0]);
                            if(!selection[0].equals(item))
                                {
                                int count = 0;
                                for(int i=1;i<selection.length;i++)
                                    if(selection[i].equals(item))
                                        {
                                        // Example: temperatures {"20","30"} give selection {Tind,
                                        // 20, 30}; choosing "30" matches i=2, so sequence number 1
                                        // is requested.
                                        count=i-1;
                                        break;
                                        }
                                image.getCalibData().setSequenceNumber((byte) count);
                                // A temperature set is read with its own request using the
                                // sequence number just stored in the calibration data.
                                response = m_client.sendRequest(SpectrometerConstants.READ_TEMPERATURE_CALIBRATION,index[0]);
                                }
                                else response = m_client.sendRequest(SpectrometerConstants.READ_CALIBRATION_DATA, index[0]);
                            }
                        else response = m_client.sendRequest(SpectrometerConstants.READ_CALIBRATION_DATA, index[0]);
                        if (response != null)   displayResponse(response);
                        }
                    }
                else if(cmd.equals(ButtonPanel.ERASE))
                    {
                    ImageSnapshot image = getImage(index);
                    if ((m_client != null) && (image != null))
                        {
                        DataResponse response = m_client.sendRequest(SpectrometerConstants.WRITE_ERASE_FLASH,index[0]);
                        if (response != null)   displayResponse(response);
                        }
                    else  displayConnectionMessage();
                    }
                else if (cmd.equals(MeasurementPanel.MEASURE_ACTION))
                    {
                    ImageSnapshot image = getImage(index);
                    if ((m_client != null) && (image != null))
                        {
                        // Pixel range values are pushed from the panel into the model before any
                        // spectrum request.
                        m_measurement.setPixelValues();
                        if(!m_measurement.isContinuosMeasurement())
                            {
                            // Single-shot mode sends one READ_SPECTRUM, and the data-ready
                            // listener draws the result. A null response is reported as a missing
                            // connection.
                            DataResponse response = m_client.sendRequest(SpectrometerConstants.READ_SPECTRUM,index[0]);
                            if (response != null)  displayResponse(response);
                            else displayConnectionMessage();
                            }
                        else //run measurement in a separate thread
                            {
                            // A second start is ignored while a runner is still looping; a stopped
                            // runner only counts as finished after its loop exits and sets
                            // isCompleted.
                            if(m_runnerMes == null || m_runnerMes.isMeasurementStopped() )
                                {
                                m_runnerMes = new MeasurementRunner();
                                m_runnerMes.setImage(image);
                                m_runnerMes.setIndex(index[0]);
                                Thread thd = new Thread(m_runnerMes, "Measurement-runner");
                                thd.start();
                                }
                            }
                        }
                    else displayConnectionMessage();
                    }
                else if (cmd.equals(MeasurementPanel.STOP_MEASURE_ACTION))
                    {
                    // Stopping only sets a flag; the runner finishes its current pass before it
                    // exits.
                    if(m_runnerMes!=null) m_runnerMes.stopMeasure();
                    }
                else if(cmd.equals(MeasurementPanel.EXPORT_DATA_ACTION))  exportData();
                else if (cmd.equals(MeasConditionPanel.INT_TIME_SET))
                    {
                    ImageSnapshot image = getImage(index);
                    if (image != null)
                        {
                        // The panel returns the parsed field for this command. Only positive
                        // values are sent; zero or a negative result leaves the device unchanged.
                        int ret = m_FPGAPanel.getMesConditionsPanel().getValue(cmd);
                        if(ret>0)
                            {
                            image.getSpectrometerImage().setIntTime(ret);
                            if(m_client!=null)
                                {
                                DataResponse response = m_client.sendRequest(SpectrometerConstants.WRITE_INT_TIME,index[0]);
                                if (response != null)   displayResponse(response);
                                }
                            else displayConnectionMessage();
                            }
                        }
                    }
                else if (cmd.equals(MeasConditionPanel.NUM_AVERAGES_SET))
                    {
                    ImageSnapshot image = getImage(index);
                    if (image != null)
                        {
                        int ret = m_FPGAPanel.getMesConditionsPanel().getValue(cmd);
                        if(ret>0)
                            {
                            // The averages value is cast to a byte for the model, so only values
                            // up to 127 keep their sign.
                            image.getSpectrometerImage().setNumAverages((byte)ret);
                            if(m_client!=null)
                                {
                                DataResponse response = m_client.sendRequest(SpectrometerConstants.WRITE_SIGNAL_AVG, index[0]);
                                if (response != null)   displayResponse(response);
                                }
                            else displayConnectionMessage();
                            }
                        }
                    }
                else if (cmd.equals(MeasConditionPanel.BOXCAR_AVERAGE_SET))
                    {
                    ImageSnapshot image = getImage(index);
                    if((m_client!=null) && (image != null))
                        {
                        // Unlike the other setters, the boxcar value is sent without a positivity
                        // check, whatever the panel returned.
                        byte numPixels = (byte)m_FPGAPanel.getMesConditionsPanel().getValue(cmd);
                        image.getSpectrometerImage().setBoxCar(numPixels);
                        DataResponse response = m_client.sendRequest(SpectrometerConstants.WRITE_BOXCAR_AVG,index[0]);
                        if (response != null)   displayResponse(response);
                        }
                    else displayConnectionMessage();
                    }
                else if (cmd.equals(MeasConditionPanel.NUM_AVERAGES_READ))
                    {
                    if(m_client!=null)
                        {
                        // Read commands need a selected device but no model update; the reply is
                        // handled by the data-ready listener.
                        if (getImage(index) == null) return;
                        DataResponse response = m_client.sendRequest(SpectrometerConstants.READ_SIGNAL_AVG,index[0]);
                        if (response != null)   displayResponse(response);
                       }
                    else  displayConnectionMessage();
                    }
                else if (cmd.equals(MeasConditionPanel.BOXCAR_AVERAGE_READ))
                    {
                    if(m_client!=null)
                        {
                        if (getImage(index) == null) return;
                        DataResponse response = m_client.sendRequest(SpectrometerConstants.READ_BOXCAR_AVG,index[0]);
                        if (response != null)   displayResponse(response);
                        }
                    else  displayConnectionMessage();
                    }
                else if (cmd.equals(MeasConditionPanel.INT_TIME_READ))
                    {
                    if(m_client!=null)
                        {
                        if (getImage(index) == null) return;
                        DataResponse response = m_client.sendRequest(SpectrometerConstants.READ_INT_TIME,index[0]);
                        if (response != null)   displayResponse(response);
                        }
                    else  displayConnectionMessage();
                    }
                else if (cmd.equals(MeasConditionPanel.TEMP_CORRECTION_READ))
                    {
                    if(m_client!=null)
                        {
                        if (getImage(index) == null) return;
                         DataResponse response = m_client.sendRequest(SpectrometerConstants.READ_DARK_CORR,index[0]);
                        if (response != null)   displayResponse(response);
                        }
                    else  displayConnectionMessage();
                    }
                  else if (cmd.equals(MeasConditionPanel.TEMP_CORRECTION_SET))
                    {
                    ImageSnapshot image = getImage(index);
                    if (image != null)
                        {
                        int ret = m_FPGAPanel.getMesConditionsPanel().getValue(cmd);
                        // Zero disables temperature correction and any other value enables it. NL
                        // correction and hardware acceleration below map their values the same
                        // way.
                        if(ret==0) image.getSpectrometerImage().setTempCorrection(false);
                        else image.getSpectrometerImage().setTempCorrection(true);

                        if(m_client!=null)
                            {
                            DataResponse response = m_client.sendRequest(SpectrometerConstants.WRITE_DARK_CORR,index[0]);
                            if (response != null)   displayResponse(response);
                            }
                        else  displayConnectionMessage();
                        }
                    }
                else if (cmd.equals(MeasConditionPanel.NL_READ))
                    {
                    if(m_client!=null)
                        {
                        if (getImage(index) == null) return;
                       DataResponse response = m_client.sendRequest(SpectrometerConstants.READ_NL_CORRECTION_STATUS,index[0]);
                        if (response != null)   displayResponse(response);
                        }
                    else  displayConnectionMessage();
                    }
                else if (cmd.equals(MeasConditionPanel.NL_SET))
                    {
                    ImageSnapshot image = getImage(index);
                    if (image != null)
                        {
                        int ret = m_FPGAPanel.getMesConditionsPanel().getValue(cmd);
                        boolean status = (ret == 0)?false:true;
                        image.getSpectrometerImage().setNLCorrection(status);
                        if(m_client!=null)
                            {
                           DataResponse response = m_client.sendRequest(SpectrometerConstants.WRITE_NL_CORRECTION_STATUS,index[0]);
                            if (response != null)   displayResponse(response);
                            }
                        else   displayConnectionMessage();
                       }
                    }
                else if (cmd.equals(MeasConditionPanel.HDW_ACCEL_WRITE))
                    {
                    ImageSnapshot image = getImage(index);
                    if (image != null)
                        {
                        int ret = m_FPGAPanel.getMesConditionsPanel().getValue(cmd);
                        boolean status = (ret == 0)?false:true;
                        image.getSpectrometerImage().setHdwAcceleration(status);
                        if(m_client!=null)
                            {
                            DataResponse response = m_client.sendRequest(SpectrometerConstants.WRITE_ENABLE_HW_ACCEL,index[0]);
                            if (response != null)   displayResponse(response);
                            }
                        else   displayConnectionMessage();
                       }
                    }
                else if (cmd.equals(MeasConditionPanel.HDW_ACCEL_READ))
                    {
                    if(m_client!=null)
                        {
                        if (getImage(index) == null) return;
                        DataResponse response = m_client.sendRequest(SpectrometerConstants.READ_ENABLE_HW_ACCEL,index[0]);
                        if (response != null)   displayResponse(response);
                        }
                    else  displayConnectionMessage();
                    }
                else if (cmd.equals(AuxilaryIOPanel.WRITE_SPI_ACTION)) // Write SPI command
                    {
                    ImageSnapshot image = getImage(index);
                    if ((m_client!= null) && (image != null))
                        {
                        byte [] value = m_FPGAPanel.getAuxPanel().getValue(AuxilaryIOPanel.WRITE_SPI_ACTION);
                        // An SPI sub-image is created on first use so the write data has somewhere
                        // to live; the PWM, GPIO and DAC branches do the same for their images.
                        if(image.getSpectrometerImage().getSPI()==null)
                            image.getSpectrometerImage().setSPI(new SPI_Image());
                        image.getSpectrometerImage().getSPI().setWriteData(value);
                        DataResponse response = m_client.sendRequest(SpectrometerConstants.WRITE_SPI_DATA,index[0]);
                        if (response != null)   displayResponse(response);
                        else m_cat.warn("No response to WRITE_SPI is received");
                        }
                    }
                else if (cmd.equals(AuxilaryIOPanel.READ_SPI_ACTION)) // Read SPI command
                    {
                    ImageSnapshot image = getImage(index);
                   if ((m_client != null) && (image != null))
                        {
                        if(image.getSpectrometerImage().getSPI()==null)
                                image.getSpectrometerImage().setSPI(new SPI_Image());
                        // A SPI read also stores bytes taken from the panel as write data before
                        // the read request.
                        image.getSpectrometerImage().getSPI().setWriteData(m_FPGAPanel.getAuxPanel().getValue(AuxilaryIOPanel.READ_SPI_ACTION));
                        DataResponse response = m_client.sendRequest(SpectrometerConstants.READ_SPI_DATA, index[0]);
                        if (response != null)   displayResponse(response);
                        else m_cat.warn("No response to READ_SPI is received");
                        }
                    }
                else if (cmd.equals(AuxilaryIOPanel.WRITE_PWM_ACTION)) // Write PWM command
                    {
                    ImageSnapshot image = getImage(index);
                    if ((m_client!= null) && (image != null))
                        {
                        byte [] value = m_FPGAPanel.getAuxPanel().getValue(AuxilaryIOPanel.WRITE_PWM_ACTION);
                        if(image.getSpectrometerImage().getPWM()==null)
                            image.getSpectrometerImage().setPWM(new PWM_Image());
                        image.getSpectrometerImage().getPWM().setWriteData(value);
                        DataResponse response = m_client.sendRequest(SpectrometerConstants.WRITE_PWM,index[0]);
                        if (response != null)   displayResponse(response);
                       else m_cat.warn("No response to WRITE_PWM is received");
                        }
                    }
                else if (cmd.equals(AuxilaryIOPanel.READ_PWM_ACTION)) // Read PWM command
                    {
                  ImageSnapshot image = getImage(index);
                    if ((m_client != null) && (image != null))
                        {
                        // A PWM read sends panel bytes as well; the decoded frequency and duty
                        // come back through the listener.
                        byte [] value = m_FPGAPanel.getAuxPanel().getValue(AuxilaryIOPanel.READ_PWM_ACTION);
                        if(image.getSpectrometerImage().getPWM()==null)
                                image.getSpectrometerImage().setPWM(new PWM_Image());
                        image.getSpectrometerImage().getPWM().setWriteData(value);
                        DataResponse response = m_client.sendRequest(SpectrometerConstants.READ_PWM, index[0]);
                        if (response != null)   displayResponse(response);
                        else m_cat.warn("No response to READ_SPI is received");
                        }
                    }
                else if (cmd.equals(AuxilaryIOPanel.WRITE_GPIO_ACTION)) // Write GPIO command
                    {
                    ImageSnapshot image = getImage(index);
                    if ((m_client != null) && (image != null))
                        {
                        byte [] value = m_FPGAPanel.getAuxPanel().getValue(AuxilaryIOPanel.WRITE_GPIO_ACTION);
                        if(image.getSpectrometerImage().getGPIO()==null)
                            image.getSpectrometerImage().setGPIO(new GPIOImage());
                        image.getSpectrometerImage().getGPIO().setWriteData(value);
                        DataResponse response = m_client.sendRequest(SpectrometerConstants.WRITE_GPIO,index[0]);
                        if (response != null)   displayResponse(response);
                        else m_cat.warn("No response to WRITE_GPIO is received");
                        }
                     }
                else if (((cmd.equals(StrobePanel.SET_MEAS_FREQUENCY)) || (cmd.equals(StrobePanel.SET_STROBE)))
                         && m_FPGAPanel.getAuxPanel().getStrobePanel().validate(cmd))
                    {
                    // Strobe and frequency setters reach here only if the strobe panel validated
                    // the input. The panel writes into the model, and the function code follows
                    // the command.
                    if (getImage(index) == null) return;
                    m_FPGAPanel.getAuxPanel().getStrobePanel().updateImage(cmd);
                    int funcNum = SpectrometerConstants.SET_SINGLE_STROBE;
                    if(cmd.equals(StrobePanel.SET_MEAS_FREQUENCY))funcNum = SpectrometerConstants.SET_MEAS_FREQUENCY;
                    DataResponse response = m_client.sendRequest(funcNum, index[0]);
                    if (response != null)   displayResponse(response);
                    else m_cat.warn("No response to "+cmd);
                    }
                else if ((cmd.equals(StrobePanel.GET_MEAS_FREQUENCY)) || (cmd.equals(StrobePanel.GET_STROBE)))
                    {
                        {
                        if (getImage(index) == null) return;
                        // Defaults to reading the single strobe and switches to the frequency read
                        // for GET_MEAS_FREQUENCY.
                        int funcNum = SpectrometerConstants.GET_SINGLE_STROBE;
                        if(cmd.equals(StrobePanel.GET_MEAS_FREQUENCY))funcNum = SpectrometerConstants.GET_MEAS_FREQUENCY;

                        DataResponse response = m_client.sendRequest(funcNum,index[0]);
                        if(response != null)   displayResponse(response);
                        else m_cat.warn("No response to "+cmd);
                        }
                     }
                else if (cmd.equals(AuxilaryIOPanel.READ_GPIO_ACTION)) // Read GPIO command
                    {
                   ImageSnapshot image = getImage(index);
                   if ((m_client != null) && (image != null))
                        {
                        if(image.getSpectrometerImage().getGPIO()==null)
                                image.getSpectrometerImage().setGPIO(new GPIOImage());
                        DataResponse response = m_client.sendRequest(SpectrometerConstants.READ_GPIO, index[0]);
                        if (response != null)   displayResponse(response);
                        else m_cat.warn("No response to READ_GPIO is received");
                        }
                    }
                else if (cmd.equals(DACPanel.WRITE_DAC_ACTION)) // Write DAC command
                    {
                    ImageSnapshot image = getImage(index);
                    if((m_client!=null) && (image != null))
                        {
                        byte [] value = m_FPGAPanel.getDACPanel().getValue();
                        if(image.getSpectrometerImage().getDACSPI()==null)
                            image.getSpectrometerImage().setSPIDAC(new SPI_DAC_Image());
                        image.getSpectrometerImage().getDACSPI().setWriteData(value);
                       DataResponse response = m_client.sendRequest(SpectrometerConstants.WRITE_DAC,index[0]);
                        if (response != null)   displayResponse(response);
                        else m_cat.warn("No response to WRITE_DAC is received");
                       }
                    }
                else if(cmd.equals(TemperaturePanel.READ_DET_TEMP))
                    {
                    ImageSnapshot image = getImage(index);
                   if((m_client != null) && (image != null))
                        {
                        DataResponse response = m_client.sendRequest(SpectrometerConstants.READ_TEMPERATURE, index[0]);
                        if (response != null)
                            {
                            displayResponse(response);
                            // Temperatures are read from the model after the request returns and
                            // copied to the three fields of the temperature panel.
                            Temperature_Image t_image = image.getSpectrometerImage().getTempImage();
                            m_FPGAPanel.getTempPanel().setTempDetector(t_image.getDetectorTemperature());
                            m_FPGAPanel.getTempPanel().setTempBody(t_image.getBodyTemperature());
                            m_FPGAPanel.getTempPanel().setTempFPGA(t_image.getFPGATemperature());
                           }
                        else m_cat.warn("No response to read_Temp is received");
                        }
                    }
                 else if (cmd.equals(DetectorSensitivityPanel.SET_SENSITIVITY))// Set sensitivity mode
                    {
                    ImageSnapshot image = getImage(index);
                    if((m_client != null) && (image != null))
                        {
                        byte mode = m_FPGAPanel.getModePanel().getSelectedMode();
                        // A negative selection, such as no mode picked, is sent as mode 0.
                        if(mode<0) mode = 0;
                        image.getSpectrometerImage().setSensitivityMode(mode);
                        DataResponse response = m_client.sendRequest(SpectrometerConstants.SET_MODE, index[0]);
                        if (response != null)  displayResponse(response);
                        else m_cat.warn("No response to setMode is received");
                        }
                     }
                else if (cmd.equals(DetectorSensitivityPanel.GET_SENSITIVITY))// Get Sensitivity mode
                    {
                    ImageSnapshot image = getImage(index);
                    if((m_client != null) && (image != null))
                            {
                            DataResponse response = m_client.sendRequest(SpectrometerConstants.GET_MODE,index[0]);
                            if (response != null)
                                {
                                 displayResponse(response);
                                // The mode is read from the model after the reply and shown in the
                                // mode panel.
                                byte mode = image.getSpectrometerImage().getSensitivityMode();
                                m_FPGAPanel.getModePanel().setMode(mode);
                                 }
                            else m_cat.warn("No response to setMode is received");
                             }
                    }
                else if (cmd.equals(TemperaturePanel.SET_DET_TEMP))// Detector temperature set target
                    {
                   ImageSnapshot image = getImage(index);
                   if((m_client != null) && (image != null))
                        {// set temperature
                        // The target temperature is a single byte taken from the panel and stored
                        // in the temperature image before SET_DET_TEMPERATURE.
                        byte value = m_FPGAPanel.getTempPanel().getTargetDetectorTemperature();
                        image.getSpectrometerImage().getTempImage().setTECTargetTemperature(value);
                        DataResponse response = m_client.sendRequest(SpectrometerConstants.SET_DET_TEMPERATURE, index[0]);
                        if (response != null) displayResponse(response);
                        }
                    else  m_cat.warn("No response to setDetectorTemperature is received");
                    }
                else if (cmd.equals(TemperaturePanel.ENABLE_TEC))
                    {
                    ImageSnapshot image = getImage(index);
                    if ((m_client != null) && (image != null))
                        {
                        // Enable and disable send the same ENABLE_TEC function; only the flag
                        // stored in the image differs, 1 to enable and 0 to disable.
                        image.getSpectrometerImage().getTempImage().setEnableTEC((byte)1);
                        DataResponse response = m_client.sendRequest(SpectrometerConstants.ENABLE_TEC, index[0]);
                        if (response != null)  displayResponse(response);
                        else m_cat.warn("No response to enable TEC is received");
                        }
                    }
                else if (cmd.equals(TemperaturePanel.DISABLE_TEC))
                    {
                   ImageSnapshot image = getImage(index);
                    if ((m_client != null) && (image != null))
                        {
                        image.getSpectrometerImage().getTempImage().setEnableTEC((byte) 0);
                        DataResponse response = m_client.sendRequest(SpectrometerConstants.ENABLE_TEC, index[0]);
                        if (response != null) displayResponse(response);
                        else m_cat.warn("No response to disable TEC is received");
                        }
                   }
              else if (cmd.equals(ButtonPanel.WRITE[1]) ||  cmd.equals(ButtonPanel.WRITE[2]))// nothing to do
                    { }
                else if (cmd.equals(ConnectPanel.CONNECT))
                    {
                    // After a successful connect, the flash panel shows the connection point and
                    // firmware versions are requested, whose replies feed the FPGA view through
                    // the data-ready listener.
                    if(startClient())
                        {
                        m_flashPanel.setConnectPoint(m_client.GetConnectionPoint());
                        // With several devices, each index from 0 to numDev - 1 is queried and
                        // replies are not echoed; a null reply only logs a warning.
                        int numDev = m_client.getNumSpectrometers();
                        if(numDev>1)
                        {
                            for(int i=0;i<numDev;i++)
                              {
                                DataResponse response = m_client.sendRequest(SpectrometerConstants.READ_FIRMWARE_VERSION, i);
                                if (response == null) m_cat.warn("Problem reading firmware id");
                               }
                         }
                        else
                            {
                             // With one device getImage was not called, so index[0] is still 0 and
                             // the first device is queried.
                             DataResponse response = m_client.sendRequest(SpectrometerConstants.READ_FIRMWARE_VERSION, index[0]);
                             if(response!=null) displayResponse(response);
                            }
                         }
                     }
                else if (cmd.equals(ConnectPanel.CHANGE_IP))  displayChangeDialog();
                else if (cmd.endsWith(IP_ChangePanel.WRITE_IP_ACTION))
                    {
                    // The IP panel validates its fields before anything is sent; invalid input
                    // stops the command here.
                    if(m_ipChangePanel.validateValues())
                        {
                        ImageSnapshot image = getImage(index);
                        if(m_client != null && m_ipChangePanel!= null &&  image !=null) // change IP
                            {
                            DataResponse response;
                            // A static address sends the panel's bytes through the IP image with
                            // CHANGE_IP, while DHCP mode sends ENABLE_DHCP with no payload.
                            if(!m_ipChangePanel.isDHCP())//no DHCP
                                {
                                byte [] value = m_ipChangePanel.getValue();
                                image.getSpectrometerImage().getIP_Image().setWriteData(value);
                                response= m_client.sendRequest(SpectrometerConstants.CHANGE_IP,index[0]);
                                }
                            else response= m_client.sendRequest(SpectrometerConstants.ENABLE_DHCP,index[0]);
                            if (response != null)   displayResponse(response);
                            else m_cat.warn("No response to WRITE_DAC is received");
                            }
                        }
                    }
                else if(cmd.equals(FactoryCalibrationPanel.BACKUP_FACTORY))
                     {
                     if(m_client !=null)
                         {
                         if (getImage(index) == null) return;
                         DataResponse response = m_client.sendRequest(SpectrometerConstants.SET_BACKUP, index[0]);
                         if(response!=null)displayResponse(response);
                         }
                     else  displayConnectionMessage();
                    }
                else if (String.valueOf(SpectrometerConstants.SET_ADC_RANGE).equals(cmd))
                    {
                    // ADC commands arrive with the function number as their action string, which
                    // is why the comparison uses String.valueOf.
                    ImageSnapshot image = getImage(index);
                    if(image !=null)
                        {
                        byte value = m_FPGAPanel.getADCPanel().getADCRange();
                        // The range is one byte, wrapped in a one-element array and tagged with
                        // its function code in the ADC image.
                        byte [] setValue = new byte[1];setValue[0] = value;
                        image.getADC().setWriteData(setValue, SpectrometerConstants.SET_ADC_RANGE);
                        m_cat.info("Setting ADC range="+value);
                        DataResponse response = m_client.sendRequest(SpectrometerConstants.SET_ADC_RANGE, index[0]);
                        if(response!=null)displayResponse(response);
                        }
                    }
                else if (String.valueOf(SpectrometerConstants.GET_ADC_RANGE).equals(cmd))
                    {
                    m_cat.info("Getting ADC range");
                    ImageSnapshot image = getImage(index);
                    if(image !=null)
                        {
                        DataResponse response = m_client.sendRequest(SpectrometerConstants.GET_ADC_RANGE, index[0]);
                        if(response!=null)displayResponse(response);
                        // Get commands read the model after the request and push the value to the
                        // ADC panel, even when the response was null.
                        byte value = image.getADC().getADCRange();
                        m_FPGAPanel.getADCPanel().setADCRange(value);
                        }
                    }
                else if (String.valueOf(SpectrometerConstants.SET_GAIN).equals(cmd))
                    {
                    ImageSnapshot image = getImage(index);
                    if(image !=null)
                        {
                        byte [] value = m_FPGAPanel.getADCPanel().getADCGain();
                        // The gain bytes are in fixed-point form and are converted here only for
                        // the log line; the raw bytes are what is sent.
                        float gain = DataUtils.fromFixedFloatNotation(value);
                        m_cat.info("Seting gain= "+gain);
                        image.getADC().setWriteData(value, SpectrometerConstants.SET_GAIN);
                        DataResponse response = m_client.sendRequest(SpectrometerConstants.SET_GAIN, index[0]);
                        if(response!=null)displayResponse(response);
                        }
                    }
                else if (String.valueOf(SpectrometerConstants.GET_GAIN).equals(cmd))
                    {
                    ImageSnapshot image = getImage(index);
                    if(image !=null)
                        {
                        DataResponse response = m_client.sendRequest(SpectrometerConstants.GET_GAIN, index[0]);
                        if(response!=null)displayResponse(response);
                        float gain = image.getADC().getGain();
                        m_FPGAPanel.getADCPanel().setADCGain(gain);
                        }
                    }
                else if (String.valueOf(SpectrometerConstants.SET_OFFSET).equals(cmd))
                    {
                    ImageSnapshot image = getImage(index);
                    if(image !=null)
                        {
                        byte [] offset =  m_FPGAPanel.getADCPanel().getADCOffset();
                        // The two offset bytes are converted to an unsigned short only for
                        // logging; the raw bytes are what is stored and sent.
                        int offset_int = DataUtils.registerToUnsignedShort(offset);
                        m_cat.info("Seeting offset= "+offset_int);
                        image.getADC().setWriteData(offset, SpectrometerConstants.SET_OFFSET);
                        DataResponse response = m_client.sendRequest(SpectrometerConstants.SET_OFFSET, index[0]);
                        if(response!=null)displayResponse(response);
                        }
                    }
                else if (String.valueOf(SpectrometerConstants.GET_OFFSET).equals(cmd))
                    {
                    ImageSnapshot image = getImage(index);
                    if(image !=null)
                        {
                        DataResponse response = m_client.sendRequest(SpectrometerConstants.GET_OFFSET, index[0]);
                        if(response!=null)displayResponse(response);
                        int value = image.getADC().getOffset();
                        m_FPGAPanel.getADCPanel().setOffset(value);
                        }
                    }
               else if(cmd.equals(TriggerPanel.WRITE_TRIGGER) ||cmd.equals(TriggerPanel.READ_TRIGGER))
                    {
                    ImageSnapshot image = getImage(index);
                    if((m_client != null) && (image != null))
                        {
                        // The trigger panel copies its values into the model first and returns
                        // false for invalid input, which stops the command.
                        if (!m_FPGAPanel.getTriggerPanel().updateImage(cmd)) return;
                        int func_num = cmd.equals(TriggerPanel.WRITE_TRIGGER)? SpectrometerConstants.WRITE_EXTERNAL_TRIG : SpectrometerConstants.READ_EXTERNAL_TRIG;
                        DataResponse response = m_client.sendRequest(func_num,index[0]);
                        if (response != null)  displayResponse(response);
                       }
                    }
                else if (String.valueOf(SpectrometerConstants.READ_CURRENT_IP).equals(cmd))
                {
                    ImageSnapshot image = getImage(index);
                    if ((m_client != null) && (image != null))
                    {
                        DataResponse response = m_client.sendRequest(SpectrometerConstants.READ_CURRENT_IP, index[0]);
                        if (response != null)
                        {
                            // After the current IP arrives, the connect panel takes it from the
                            // model before the bytes are echoed.
                            m_flashPanel.getConnectPanel().IP_Read();
                            displayResponse(response);
                        }
                    }
                }
                else if (MeasurementPanel.GET_WAVELENGTH_COEFF_ACTION.equals(cmd)) updateWavelengthCoeff(index);
                }
            catch(Exception ex)
                {
                // All branch exceptions, including runtime ones, end here and are only logged.
                m_cat.error("Error processing event", ex);
                }
           }
        }

    /**
     * Background writer for temperature-dependent dark-current calibration. Starting at a
     * user-chosen point, it writes at most ten temperature points, one request each, and reports
     * progress to a CalibrationWritingMonitor running on the thread pool. It stops at the first
     * request with no response.
     */
    class TemperatureCalibrationRunner implements Runnable
        {
        private final DarkCurrentTemperatureCalibration s_calib;
        private CalibrationWritingMonitor monitor;
        private final int s_startPoint;
        private final int s_index;
        /**
         * The batch size is recomputed in startMonitor; the initial 10 is the cap.
         */
        private int s_maxNumPoints=10;

        TemperatureCalibrationRunner(DarkCurrentTemperatureCalibration calib, int startPoint, int index)
            {
            s_calib = calib;
            s_startPoint = startPoint;
            s_index = index;
            // The monitor is started from the constructor, so it is already queued before the
            // runner itself is queued.
            startMonitor();
            }

        private void startMonitor()
            {
            monitor = new CalibrationWritingMonitor();
            // Points left from the start, capped at 10. Example: 25 points starting at 5 leave 20,
            // which is capped to 10; starting at 20 leaves 5.
            s_maxNumPoints = s_calib.getNumTemperaturePoints()-s_startPoint;
            if(s_maxNumPoints>10)s_maxNumPoints=10;
            // The monitor's maximum is the last status index, so 10 points give indices 0 to 9.
            monitor.setMax(s_maxNumPoints-1);
            ThreadPool.instance().addRequest(monitor);
            }

        @Override
        public void run()
            {
            int num = s_calib.getNumTemperaturePoints();
            // The end point is exclusive and capped at the total. For 25 points starting at 5 the
            // loop writes points 5 to 14; a start at or past the total gives no iterations.
            int endPoint = s_startPoint + s_maxNumPoints;
            if (endPoint > num) endPoint = num;
            m_cat.info("Start Point:" + s_startPoint + " End Point: " + endPoint +
                       "Number of temperature points: " + num);
            for (int i = s_startPoint; i < endPoint; i++)
                {
                m_cat.info("Run: " + i);
                // Loads point i into the calibration registers before the write request that sends
                // them.
                s_calib.transferTemperatureRegData((byte) i);
                // Status slots are counted from the start point, so point 5 reports to slot 0.
                monitor.updateStatus(i-s_startPoint, "writing data", "Began writing "+String.valueOf(i));
                DataResponse response;
                response = m_client.sendRequest(SpectrometerConstants.WRITE_TEMPERATURE_CALIBRATION, s_index);
                if(response!=null)
                    {
                    m_cat.info("Success: " + i);
                    displayResponse(response);
                    monitor.updateStatus(i-s_startPoint, "writing data", "Success");
                    try {
                        // A short pause after each successful write before the next point is sent.
                        Thread.sleep(20);
                    } catch (InterruptedException ex)
                        {  m_cat.error("Thread interrupted", ex);
                        }
                } else
                {
                    monitor.updateStatus(i-s_startPoint, "writing data", "Failed");
                    m_cat.info("Failed: " + i);
                    // The first missing response ends the batch, and the remaining points are not
                    // attempted.
                    break;
                }
            }
            // Tells the monitor to finish, on success and on failure alike.
            monitor.setAlive(false);
        }
    }

    /**
     * Continuous-measurement loop on its own thread. It requests spectra until stopMeasure is set,
     * draws each one, and optionally reads detector temperature on each pass. A null reply
     * triggers one reconnect attempt on reconnectable clients, and if that fails the loop ends.
     */
    class MeasurementRunner implements Runnable
        {
        /**
         * Both flags are volatile because stopMeasure is set from the Swing thread, and
         * isCompleted is read there while the worker sets it.
         */
        volatile boolean stopMeasure;
        volatile boolean isCompleted;
        ImageSnapshot m_image;
        int m_index;

        public void setImage(ImageSnapshot img) { m_image = img; }
        public void setIndex(int index){ m_index = index; }
        public void stopMeasure(){ stopMeasure=true;}
        public boolean isMeasurementStopped(){ return isCompleted; }

        @Override
        public void run()
            {
            if(m_client!=null)
                {
                // The flag is checked only at the top of each pass, so a stop request takes effect
                // after the current request and drawing finish.
                while(!stopMeasure)
                    {
                    DataResponse response = m_client.sendRequest(SpectrometerConstants.READ_SPECTRUM,m_index);
                    if(response!=null)
                        {
                        try {
                            displayResponse(response);
                            // If the model has no fresh spectrum yet, the thread waits 10 ms once
                            // and then draws whatever the model holds.
                            if(!m_image.getSpectrometerImage().hasFreshMeasurement())
                                Thread.sleep(10);
                            float[] data = m_image.getSpectrometerImage().getSpectrum();
                            // A null or empty spectrum is not drawn.
                            if(data!=null && data.length>0)
                                m_measurement.updateResults(data, m_image.getSpectrometerImage().getFirstPixel(),true);
                              }
                            catch(Exception ex)
                                {
                                m_cat.error("Problem during measurement",ex);
                               }
                    }
                else
                {
                    // Only clients that implement Reconnectable get a retry; a successful
                    // reconnect restarts the pass without reporting an error.
                    if (m_client instanceof Reconnectable) {
                        Handler.instance().showToaster("Trying to reconnect. wait 10 sec");
                        boolean ret = ((Reconnectable) m_client).reconnect();
                        if (ret) {
                            continue;
                        }
                    }
                    displayConnectionMessage();
                    // The loop ends after the error popup, but the rest of this pass still runs.
                    stopMeasure = true;
                  }
                // Temperature is requested only when the measurement panel tracks it, and the
                // detector temperature is then read from the model.
                if(m_measurement.hasTrackingTempChart())
                    {
                    response = m_client.sendRequest(SpectrometerConstants.READ_TEMPERATURE, m_index);
                        if(response!=null)
                            {
                            Temperature_Image image = m_image.getSpectrometerImage().getTempImage();
                            m_measurement.updateTemperature(image.getDetectorTemperature());
                            }
                        else m_cat.error("No detector temperature data");
                    }

                }
                }
            // Set only after the loop ends, so the Measure command can start a new runner from
            // then on.
            isCompleted=true;
            }
        }

//-----------------------------------------------------
      public static void main(String[] arg)
        {
         // Logging is configured and the look and feel set before any Swing component is built,
         // then the window is shown.
         SpectrometerConstants.configureLog(null);
         Handler.instance().setLookFeel();
         ClientDialog dialog_ = new ClientDialog ();
         dialog_.setVisible(true);
        }
   }
