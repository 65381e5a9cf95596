/*
 * Edits the two GPIO entries of a spectrometer's flash image. Each row has a name field, a channel
 * combo with the choices "0" and "1", an Enable box and an On Startup box. readData copies both
 * entries from the selected spectrometer's flash image into the widgets, and writeData copies them
 * back. Both do nothing when no spectrometer is selected. validateData only rejects blank names
 * and marks each field it checks through the handler's special border.
 */
package dialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.lang.StringUtils;

import procimg.FlashImage;
import procimg.ImageSnapshot;

import tfcomp.utils.Handler;
import tfcomp.utils.TFCompException;

public class GPIOControllerPanel extends JPanel implements DataPanelInf
{
  /**
   * Each of the four arrays has two slots, indexed by GPIO entry 0 or 1, which is the same index
   * passed to FlashImage.
   */
  private JTextField[] tf_name;
  private JComboBox[] cb_port;
  private JCheckBox[] chb_enable;
  private JCheckBox[] chb_OnStartup;

  /**
   * The combo index equals the channel number, so readData and writeData pass the index straight
   * through as the channel.
   */
  private final static String[] GPIO_CHANNELS = {"0", "1"};
  /**
   * Used to find the selected spectrometer on every read and write.
   */
  private final FlashPanel m_flashPanel;

  //=============================================================
  public GPIOControllerPanel(FlashPanel flash)
  {
    super(true);
    m_flashPanel = flash;
    initComponents();
  }


  //=============================================================
  private void initComponents()
  {
    GridBagLayout gbl = new GridBagLayout();
    GridBagConstraints gbc = new GridBagConstraints();
    setLayout(gbl);

    // Row1
    // ===========
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.insets = new Insets(10, 5, 5, 5);

    JLabel lbl_name_1 = new JLabel("GPIO Name");
    gbl.setConstraints(lbl_name_1, gbc);
    add(lbl_name_1);

    gbc.gridx = 1;
    // The tip array is reused and overwritten before each widget is created.
    String tip[] = {"The name of the GPIO ", "Controlled device"};
    tf_name = new JTextField[2];
    tf_name[0] = Handler.instance().createTextField("GPIO", 100, 25, tip);
    gbl.setConstraints(tf_name[0], gbc);
    add(tf_name[0]);

    gbc.gridx = 2;
    JLabel lbl_port1 = new JLabel("Channel");
    gbl.setConstraints(lbl_port1, gbc);
    add(lbl_port1);

    // combo box list
    gbc.gridx = 3;
    tip[0] = "GPIO channel";
    tip[1] = "";

    cb_port = new JComboBox[2];
    cb_port[0] = Handler.instance().createComboBox(125, 25, tip);
    cb_port[0].setModel(new DefaultComboBoxModel(GPIO_CHANNELS));
    // Starts on channel 0 until readData loads a stored value.
    cb_port[0].setSelectedIndex(0);
    gbl.setConstraints(cb_port[0], gbc);
    add(cb_port[0]);

    // enable
    // =================
    gbc.gridx = 4;
    tip[0] = "Enable GPIO";
    tip[1] = "otherwise reserved";
    chb_enable = new JCheckBox[2];
    chb_enable[0] = Handler.instance().createCheckBox("Enable", 100, 25, tip, null, null);
    gbl.setConstraints(chb_enable[0], gbc);
    add(chb_enable[0]);

    // activate onStartup
    //  =================
    gbc.gridx = 5;
    tip[0] = "Activate GPIO";
    tip[1] = "automatically, after startup";

    chb_OnStartup = new JCheckBox[2];
    chb_OnStartup[0] = Handler.instance().createCheckBox("On Startup", 100, 25, tip, null, null);
    gbl.setConstraints(chb_OnStartup[0], gbc);
    add(chb_OnStartup[0]);

    // Row2
    // ========== ===========
    gbc.gridy = 1;
    gbc.gridx = 0;
    // Row 1 has extra top inset and row 2 extra bottom inset, giving the panel an outer margin.
    gbc.insets = new Insets(5, 5, 10, 5);
    JLabel lbl_name_2 = new JLabel("GPIO Name");
    gbl.setConstraints(lbl_name_2, gbc);
    add(lbl_name_2);

    gbc.gridx = 1;
    tip[0] = "The name of the GPIO ";
    tip[1] = "Controlled device";

    tf_name[1] = Handler.instance().createTextField("GPIO_2", 100, 25, tip);
    gbl.setConstraints(tf_name[1], gbc);
    add(tf_name[1]);

    gbc.gridx = 2;
    JLabel lbl_port2 = new JLabel("Channel");
    gbl.setConstraints(lbl_port2, gbc);
    add(lbl_port2);

    // combo box list
    gbc.gridx = 3;
    tip[0] = "GPIO channel";
    tip[1] = "";

    cb_port[1] = Handler.instance().createComboBox(125, 25, tip);
    cb_port[1].setModel(new DefaultComboBoxModel(GPIO_CHANNELS));
    cb_port[1].setSelectedIndex(0);
    gbl.setConstraints(cb_port[1], gbc);
    add(cb_port[1]);

    // enable
    // =================
    gbc.gridx = 4;
    tip[0] = "Enable GPIO";
    tip[1] = "otherwise reserved";
    chb_enable[1] = Handler.instance().createCheckBox("Enable", 100, 25, tip, null, null);
    gbl.setConstraints(chb_enable[1], gbc);
    add(chb_enable[1]);

    // activate onStartup
    //  =================
    gbc.gridx = 5;
    tip[0] = "Activate GPIO";
    tip[1] = "automatically, after startup";

    chb_OnStartup[1] = Handler.instance().createCheckBox("On Startup", 100, 25, tip, null, null);
    gbl.setConstraints(chb_OnStartup[1], gbc);
    add(chb_OnStartup[1]);

  }  // initComponents()


  //=============================================================
  public boolean validateData()
  {
    boolean ret = true;
    // Example: "  " trims to "" and counts as blank, so the first field gets marked and validation
    // fails.
    String name = tf_name[0].getText().trim();
    if (StringUtils.isBlank(name))
      ret = false;
    Handler.instance().setSpecialBorder(tf_name[0], ret);

    // The second name is checked only when the first passes, so its border isn't refreshed after a
    // first-field failure.
    if (ret)
    {
      name = tf_name[1].getText().trim();
      if (StringUtils.isBlank(name))
        ret = false;
      Handler.instance().setSpecialBorder(tf_name[1], ret);
    }

    return ret;
  }


  //=============================================================
  public void readData() throws TFCompException
  {
    ImageSnapshot snap = m_flashPanel.getSelectedSpectrometer();

    if (snap != null)
    {
      FlashImage flash = snap.getFlashImage();

      // GPIO name
      tf_name[0].setText(flash.getGPIOName(0));
      tf_name[1].setText(flash.getGPIOName(1));

      chb_enable[0].setSelected(flash.getGPIOEnable(0));
      chb_enable[1].setSelected(flash.getGPIOEnable(1));

      chb_OnStartup[0].setSelected(flash.getGPIOStartUp(0));
      chb_OnStartup[1].setSelected(flash.getGPIOStartUp(1));

      // A stored channel outside 0..1 makes JComboBox.setSelectedIndex throw
      // IllegalArgumentException.
      cb_port[0].setSelectedIndex(flash.getGPIOChannel(0));
      cb_port[1].setSelectedIndex(flash.getGPIOChannel(1));
    }
  }


  //=============================================================
  public void writeData() throws TFCompException
  {
    // With no selection, or a selected entry that yields no snapshot, nothing is written and no
    // error is raised.
    ImageSnapshot snap = m_flashPanel.getSelectedSpectrometer();

    if (snap != null)
    {
      FlashImage flash = snap.getFlashImage();

      // GPIO name
      flash.setGPIOName(tf_name[0].getText().trim(), 0);
      // GPIO name
      flash.setGPIOName(tf_name[1].getText().trim(), 1);

      flash.setGPIOEnable(chb_enable[0].isSelected(), 0);
      flash.setGPIOEnable(chb_enable[1].isSelected(), 1);

      flash.setGPIOStartUp(chb_OnStartup[0].isSelected(),0);
      flash.setGPIOStartUp(chb_OnStartup[1].isSelected(), 1);

      // The index, always 0 or 1 here, fits in a byte without loss.
      flash.setGPIOChannel((byte) cb_port[0].getSelectedIndex(), 0);
      flash.setGPIOChannel((byte) cb_port[1].getSelectedIndex(), 1);
    }
  }


}
