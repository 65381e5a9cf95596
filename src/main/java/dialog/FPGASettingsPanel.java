/*
 * Builds the FPGA settings view by putting seven sub-panels into a two-column grid and exposing
 * each through a getter. Every sub-panel gets the same action listener, so one handler receives
 * all their button events. The measurement condition, trigger, auxiliary IO and DAC panels also
 * receive the flash panel passed in. setClient forwards the spectrometer client only to the DAC
 * panel. A main method shows the panel alone in a frame with no listener or flash panel.
 */
package dialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JPanel;

import net.SpectrometerClient;

import tfcomp.utils.Handler;
import tfcomp.utils.UtilsLeo;

/**
 * FPGA settings panel
 */
public class FPGASettingsPanel extends JPanel
{
    private ActionListener m_action;
    private MeasConditionPanel m_mesCondition;
    private AuxilaryIOPanel m_auxPanel; //auxilary io
    private TriggerPanel m_triggerPanel;
    private DACPanel m_dacPanel;
    private TemperaturePanel m_tPanel;
    private DetectorSensitivityPanel m_sensPanel;
    private ADCPanel m_adcPanel;
    private FlashPanel m_flashPanel;


    /**
     * Constructor
     * @param listener_
     */
    public FPGASettingsPanel(ActionListener listener_,
                                       FlashPanel flash)
    {
        super(true);
        m_action=listener_;
        m_flashPanel=flash;
        initComponents();
    }


    /**
     * Layout: column 0 holds measurement conditions, trigger, temperature and sensitivity in rows
     * 0 to 3; column 1 holds auxiliary IO across rows 0 and 1, then DAC in row 2 and ADC in row 3.
     */
    private void initComponents()
    {
        GridBagLayout gbl=new GridBagLayout();
        setLayout(gbl);

        // One constraints object is reused for every child; setConstraints stores a copy, so each
        // child keeps the values current at its call, and any field not reset carries over to
        // later children.
        GridBagConstraints gbc=new GridBagConstraints();

        m_mesCondition=new MeasConditionPanel(m_action, m_flashPanel);

        m_triggerPanel=new TriggerPanel(m_action, m_flashPanel);
        m_auxPanel=new AuxilaryIOPanel(m_action, m_flashPanel);
        m_dacPanel=new DACPanel(m_action, m_flashPanel);
        m_tPanel=new TemperaturePanel(m_action);
        m_sensPanel=new DetectorSensitivityPanel(m_action);
        m_adcPanel=new ADCPanel(m_action);
  
        
        gbc.insets=new Insets(5, 5, 5, 5);
        // gridx and gridy are still RELATIVE here, which places this panel at the first cell.
        gbl.setConstraints(m_mesCondition, gbc);

        add(m_mesCondition);

        // gridx stays RELATIVE with row 1 empty, so the trigger panel also lands in column 0.
        gbc.gridy=1;
        gbc.fill=GridBagConstraints.HORIZONTAL;
        gbl.setConstraints(m_triggerPanel, gbc);
        add(m_triggerPanel);

        // Spanning two rows lets the auxiliary IO panel match the height of the two left-hand
        // panels.
        gbc.gridy=0; gbc.gridx=1; gbc.gridheight=2;
        gbc.fill=GridBagConstraints.BOTH;
        gbl.setConstraints(m_auxPanel, gbc);
        add(m_auxPanel);

        // fill is still BOTH from the auxiliary IO panel, so DAC and the ADC panel below it
        // stretch both ways.
        gbc.gridy=2; gbc.gridx=1; gbc.gridheight=1;
        gbl.setConstraints(m_dacPanel, gbc);
        add(m_dacPanel);

        gbc.gridy=3; gbc.gridx=1; gbc.gridheight=1;
        gbl.setConstraints(m_adcPanel, gbc);
        add(m_adcPanel);

        // fill is reset to HORIZONTAL so the left-column panels only stretch in width.
        gbc.gridy=2; gbc.gridx=0; gbc.gridheight=1;
        gbc.fill=GridBagConstraints.HORIZONTAL;
        gbl.setConstraints(m_tPanel, gbc);
        add(m_tPanel);

        gbc.gridy=3; gbc.gridx=0;
        gbc.fill=GridBagConstraints.HORIZONTAL;
        gbl.setConstraints(m_sensPanel, gbc);
        add(m_sensPanel);
    }

    /**
     * Sets client
     * @param client
     */
    public void setClient(SpectrometerClient client)
    {
        // Only the DAC panel is given the client; the other sub-panels hold no reference to it.
        m_dacPanel.setClient(client);
    }

    /**
     * Returns measurement condition panel
     * @return
     */
    public MeasConditionPanel getMesConditionsPanel()
    {
        return m_mesCondition;
    }

    /**
     * Auxilary panel
     * @return
     */
    public AuxilaryIOPanel getAuxPanel()
    {
        return m_auxPanel;
    }

    /**
     * DAC panel
     * @return
     */
    public DACPanel getDACPanel()
    {
        return m_dacPanel;
    }

    /**
     * Returns temperature panel
     * @return
     */
    public TemperaturePanel getTempPanel()
    {
        return m_tPanel;
    }

    /**
     * Mode panel
     * @return
     */
    public DetectorSensitivityPanel getModePanel()
    {
        return m_sensPanel;
    }

    /**
     * Returns ADC panel
     * @return
     */
    public ADCPanel getADCPanel()
    {
        return m_adcPanel;
    }

    /**
     * Trigger panel
     * @return
     */
    public TriggerPanel getTriggerPanel()
    {
        return m_triggerPanel;
    }

    /**
     * Shows the panel alone; the null listener and null flash panel are passed on to every
     * sub-panel that takes them.
     */
    public static void main(String []arg)
    {
        Handler.instance().setLookFeel();
        Handler.instance().configureLog();
        JFrame frm=new JFrame();

        FPGASettingsPanel panel=new FPGASettingsPanel(null, null);
        frm.getContentPane().add(panel);
        frm.pack();
        UtilsLeo.centerDialog(frm);
        frm.setVisible(true);
    }
}
