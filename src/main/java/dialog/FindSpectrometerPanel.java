/*
 * Lists spectrometers and tells registered listeners each time the user selects an entry. In TCP
 * mode the find button starts a multicast receiver on a new thread and then sends a search request
 * through the publisher. Every non-null response the receiver reports is appended to the list, and
 * the stop button halts the receiver and closes the publisher. In any other mode the find button
 * is bound to a listener passed to addActionListener, and IP_Read replaces the list with the USB
 * spectrometer's IP strings. getSelectedRecord hands back the chosen entry, cut before its first
 * '('.
 */
package dialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.MulticastPublisher;
import net.MulticastReceiver;
import net.SpectrometerConstants;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import procimg.SpectrometerImage;
import procimg.SystemImage;

import tfcomp.utils.Constants;
import tfcomp.utils.Handler;
import tfcomp.utils.TfcompListModel;

public class FindSpectrometerPanel extends JPanel
{

  private static final long serialVersionUID = 1L;
  private static final Category m_cat = Category.getInstance(FindSpectrometerPanel.class);

  /**
   * Created only in TCP mode and left null otherwise, which is why stopSearch checks both for
   * null.
   */
  private MulticastPublisher m_publisher;
  private MulticastReceiver m_receiver;

  /**
   * In TCP mode the receiver callback casts this list's model to TfcompListModel, so the model it
   * gets must be of that type.
   */
  private JList m_specList;

  private JButton btn_find;
  private JButton btn_stop;

  /**
   * Created lazily by addPropertyChangeListener; until then firePropertyChange returns without
   * doing anything.
   */
  protected PropertyChangeSupport m_changeSupport;

  /**
   * Property name used on every selection change; it is the only name listeners are registered
   * under.
   */
  public static String SPECTROMETER_SELECTED = "spectrometer_selected";

  /**
   * Compared with ConnectPanel.TCP_TYPE; any other value, null included, selects the IP-read
   * layout and wiring.
   */
  private String m_connType;

  /**
   * Listener passed in by the caller for the non-TCP find button.
   */
  private ActionListener m_action;

  //=============================================================
  public FindSpectrometerPanel(String connType)
  {
    super();
    m_connType = connType;

    // Runs after m_connType is set, because the buttons, tips and wiring all depend on it.
    initComponents();
  }


  //=============================================================
  private void initComponents()
  {
    setBorder(Constants.getBorder(2, ""));
    GridBagLayout gbl = new GridBagLayout();
    setLayout(gbl);

    GridBagConstraints gbc = new GridBagConstraints();

    // Row1:
    // ======
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.insets = new Insets(5, 5, 5, 5);

    // One tip array is reused for both buttons, so it is overwritten before each createButton
    // call.
    String tip[] = new String[3];
    if (ConnectPanel.TCP_TYPE.equals(m_connType))
    {
      tip[0] = "Search for Northwind TCP spectrometers";
      tip[1] = "On the local network";
      tip[2] = "Using multicast";
      btn_find = Handler.instance().createButton("Find Spectrometers", null, 150, 25, tip);
    }
    else
    {
      tip[0] = "Find IP parameters of";
      tip[1] = "USB connected spectrometer";
      tip[2] = "Should be connected to LAN as well";
      btn_find = Handler.instance().createButton("Get Spectrometer IP", null, 150, 25, tip);
    }    
    gbl.setConstraints(btn_find, gbc);
    add(btn_find);


    // next to it
    if (ConnectPanel.TCP_TYPE.equals(m_connType))
    {
      tip[0] = "Stop the search of spectrometers";
      tip[1] = "";
      tip[2] = "";
      // The stop button takes column 1 of row 0 and exists only in TCP mode, so btn_stop stays
      // null otherwise.
      gbc.gridx = 1;
      btn_stop = Handler.instance().createButton("Stop Search", null, 150, 25, tip);
      gbl.setConstraints(btn_stop, gbc);
      add(btn_stop);
    }


    // multicast search handling (TCP only)
    if (ConnectPanel.TCP_TYPE.equals(m_connType))
    {
      btn_find.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          findSpectrometers();
        }
      });

      m_publisher = new MulticastPublisher();
      m_receiver = new MulticastReceiver();

      // Reads m_specList only when it runs, after initComponents has assigned it further down, and
      // skips null responses.
      m_receiver.addPropertyChangeListener(new PropertyChangeListener()
      {
        public void propertyChange(PropertyChangeEvent evt)
        {
          String resp = m_receiver.getResponse();
          if (resp != null)
          {
            ((TfcompListModel) m_specList.getModel()).addElement(resp);
          }
        }
      });

      btn_stop.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          stopSearch();
        }
      });
    }
    

    // Row2
    // =====
    m_specList = new JList();
    String title = "Found LAN spectrometers";
    JScrollPane sp_spec = Handler.instance().createList(200, 100, m_specList, title);
    gbc.gridx = 0;
    gbc.gridy = 1;
    // The list spans both button columns and two rows and fills its cell in both directions.
    gbc.gridheight = 2;
    gbc.gridwidth = 2;
    gbc.fill = GridBagConstraints.BOTH;
    gbl.setConstraints(sp_spec, gbc);
    add(sp_spec);

    // Row: Selection
    // ================

    m_specList.addListSelectionListener(new ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent e)
      {
        m_cat.info("Record selected");
        // Old and new values always differ, so PropertyChangeSupport delivers the event on every
        // call. The value-is-adjusting flag isn't checked, so a single click may notify listeners
        // more than once.
        firePropertyChange(SPECTROMETER_SELECTED, false, true);
      }
    });

  }


  //=============================================================
  // Non-TCP mode: the find button is handled by the given listener
  //=============================================================
  public void addActionListener(ActionListener listener_)
  {
    // In TCP mode the call is ignored, because the find button is already bound to
    // findSpectrometers.
    if (!ConnectPanel.TCP_TYPE.equals(m_connType))
    {
      m_action = listener_;
      activateFindButton();
    }
  }


  //=============================================================
  private void activateFindButton()
  {
    btn_find.addActionListener(m_action);
    // The action command carries READ_CURRENT_IP as a decimal string, so the shared listener can
    // tell which request was made.
    btn_find.setActionCommand(String.valueOf(SpectrometerConstants.READ_CURRENT_IP));
  }


  //=============================================================
  public void IP_Read()
  {
    SpectrometerImage spec = SystemImage.getInstance().getSpectrometer(-1, SystemImage.USB_CONNECTED);
    String[] ip = spec.getSpectrometerIP();
    // Replaces the whole list rather than appending to it.
    m_specList.setListData(ip);
  }

  //=============================================================
  public String getSelectedRecord()
  {
    String ret = null;
    String record = (String) m_specList.getSelectedValue();
    if (StringUtils.isNotBlank(record))
      ret = record.indexOf('(') >= 0 ? record.substring(0, record.indexOf('(')) : record;

    return ret;
  }

  //=============================================================
  private void stopSearch()
  {
    if (m_receiver != null)
    {
      m_receiver.stopThread();
    }
    if (m_publisher != null)
    {
      m_publisher.close();
    }
  }


  //=============================================================
  private void findSpectrometers()
  {
    try
    {
      // Each click starts a new thread on the same receiver Runnable.
      Thread td = new Thread(m_receiver);
      td.start();

      // make sure, that thread is started up
      Thread.sleep(20);

      // A false return is turned into an exception so that it reaches the same warning popup as
      // any other failure.
      if (!m_publisher.sendRequest())
      {
        throw new IOException("The search request could not be sent");
      }
    }
    catch (Exception ex)
    {
      m_cat.error("Multicasting problem", ex);
      // String.valueOf turns a null exception message into the text "null" instead of failing.
      String[] message = {"The search for spectrometers failed", String.valueOf(ex.getMessage())};
      Handler.instance().popMessage(message, "Find Spectrometers", "warning");
    }
  }

  //=============================================================
  synchronized public void addPropertyChangeListener(PropertyChangeListener listener)
  {
    if (listener == null)
    {
      return;
    }
    if (m_changeSupport == null)
    {
      m_changeSupport = new PropertyChangeSupport(this);
    }

    m_changeSupport.addPropertyChangeListener(SPECTROMETER_SELECTED, listener);
  }


  //=============================================================
  //  Notify all listeners that have registered interest for
  //  notification on this event type.
  //=============================================================
  public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue)
  {
    if (m_changeSupport == null)
    {
      return;
    }
    m_changeSupport.firePropertyChange(propertyName, oldValue, newValue);
  }



}
