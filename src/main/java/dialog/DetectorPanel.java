/*
 * Edits the detector settings stored in the FlashImage of the spectrometer that the FlashPanel
 * reports as selected. readData copies these values from that image into the form: sensor type,
 * pixel count and read window, ADC offset, gain, temperature target and ADC range. validateData
 * checks the typed values in a fixed order and marks the border of each field it reaches.
 * writeData parses the form back into the same image. Because writeData parses the pixel fields
 * with Short.parseShort, running validateData first keeps blank or non-numeric pixel text from
 * failing there. When nothing is selected, readData and writeData change nothing.
 */
package dialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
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

public class DetectorPanel extends JPanel implements DataPanelInf
{
    /**
     * log4j logger; readData and writeData use it to record a failure before rethrowing it.
     */
    private final Category m_cat = Category.getInstance(DetectorPanel.class);

    private JTextField tf_sens, tf_numPix; 
    private JTextField tf_starPix, tf_endPix;
    private JTextField tf_adcOffset, tf_gain, tf_temp;
    private JComboBox cb_range;

    /**
     * Queried on every readData and writeData call, so both always act on the spectrometer
     * selected at that moment rather than one fixed at construction.
     */
    private final FlashPanel m_flashPanel;
    /**
     * Constructor
     */
    public DetectorPanel(FlashPanel flash)
    {
        // JPanel(true) requests a double-buffered panel.
        super(true);
        m_flashPanel=flash;
        initComponents();
    }

    /**
     * Lays out a two-row grid with labels in the even columns 0, 2, 4 and 6 and their inputs in
     * the odd columns to the right. Row 0 gets a larger top inset (10) than row 1 (5), except in
     * the last column pair, where both rows use 10.
     */
    private void initComponents()
    {
        setBorder(Constants.getBorder(1, "Detector Panel"));
        GridBagLayout gbl=new GridBagLayout();
        setLayout(gbl);

        // One constraints object is reused for every component. This works because
        // GridBagLayout.setConstraints stores a copy, but it means gridx, gridy and insets must be
        // reassigned before each setConstraints call.
        GridBagConstraints gbc=new GridBagConstraints(); 
        JLabel lbl_1=new JLabel("Sensor Type:");
        gbc.gridx=0; gbc.gridy=0; gbc.insets=new Insets(10, 5, 5, 5);
        gbl.setConstraints(lbl_1, gbc);
        add(lbl_1);

        JLabel lbl_2=new JLabel("Number Pixels:");
        gbc.gridx=0; gbc.gridy=1; gbc.insets=new Insets(5, 5, 5, 5);
        gbl.setConstraints(lbl_2, gbc);
        add(lbl_2);

        JLabel lbl_3=new JLabel("Start Pixel:");
        gbc.gridx=2; gbc.gridy=0; gbc.insets=new Insets(10, 5, 5, 5);
        gbl.setConstraints(lbl_3, gbc);
        add(lbl_3);

        JLabel lbl_4=new JLabel("End Pixel:");
        gbc.gridx=2; gbc.gridy=1; gbc.insets=new Insets(5, 5, 5, 5);
        gbl.setConstraints(lbl_4, gbc);
        add(lbl_4);

        JLabel lbl_5=new JLabel("ADC Offset");
        gbc.gridx=4; gbc.gridy=0; gbc.insets=new Insets(10, 5, 5, 5);
        gbl.setConstraints(lbl_5, gbc);
        add(lbl_5);

        JLabel lbl_6=new JLabel("Gain");
        gbc.gridx=4; gbc.gridy=1; gbc.insets=new Insets(5, 5, 5, 5);
        gbl.setConstraints(lbl_6, gbc);
        add(lbl_6);    

        JLabel lbl_7=new JLabel("ADC Range");
        gbc.gridx=6; gbc.gridy=0; gbc.insets=new Insets(10, 5, 5, 5);
        gbl.setConstraints(lbl_7, gbc);
        add(lbl_7);   

        JLabel lbl_8=new JLabel("Detector Temp,C");
        gbc.gridx=6; gbc.gridy=1; gbc.insets=new Insets(10, 5, 5, 5);
        gbl.setConstraints(lbl_8, gbc);
        add(lbl_8);   

        // The same two-element tooltip array is overwritten before each createTextField call that
        // follows.
        String tip[]=new String[]{"Detector type", "name"};
        tf_sens=Handler.instance().createTextField("", 100, 25, tip);
        gbc.gridx=1; gbc.gridy=0; gbc.insets=new Insets(10, 5, 5, 5);
        gbl.setConstraints(tf_sens, gbc);
        add(tf_sens);

        tip[0]="Number of pixels"; tip[1]="Available";
        tf_numPix=Handler.instance().createTextField("", 100, 25, tip);
        gbc.gridx=1; gbc.gridy=1; gbc.insets=new Insets(5, 5, 5, 5);
        gbl.setConstraints(tf_numPix, gbc);
        add(tf_numPix);

        tip[0]="Start pixel"; tip[1]="to read data";
        tf_starPix=Handler.instance().createTextField("", 100, 25, tip);
        gbc.gridx=3; gbc.gridy=0; gbc.insets=new Insets(10, 5, 5, 5);
        gbl.setConstraints(tf_starPix, gbc);
        add(tf_starPix);

        tip[0]="End pixel"; tip[1]="to read data";
        tf_endPix=Handler.instance().createTextField("", 100, 25, tip);
        gbc.gridx=3; gbc.gridy=1; gbc.insets=new Insets(5, 5, 5, 5);
        gbl.setConstraints(tf_endPix, gbc);
        add(tf_endPix);

        tip[0]="ADC offset"; tip[1]="";
        tf_adcOffset=Handler.instance().createTextField("", 100, 25, tip);
        gbc.gridx=5; gbc.gridy=0; gbc.insets=new Insets(10, 5, 5, 5);
        gbl.setConstraints(tf_adcOffset, gbc);
        add(tf_adcOffset);

        tip[0]="Gain"; tip[1]="";
        tf_gain=Handler.instance().createTextField("", 100, 25, tip);
        gbc.gridx=5; gbc.gridy=1; gbc.insets=new Insets(5, 5, 5, 5);
        gbl.setConstraints(tf_gain, gbc);
        add(tf_gain);

        // The combo holds the strings "0" and "1" in that order, so the selected index equals the
        // stored range value. readData and writeData depend on this by converting between the
        // index and the range directly.
        tip[0]="ADC Range"; tip[1]="0- default, 1 - 2V";
        cb_range=Handler.instance().createComboBox(50, 25, tip);
        String[]values={"0", "1"};
        DefaultComboBoxModel model=new DefaultComboBoxModel(values);
        cb_range.setModel(model);
        gbc.gridx=7; gbc.gridy=0; gbc.insets=new Insets(10, 5, 5, 5);
        gbl.setConstraints(cb_range, gbc);
        add(cb_range);

        tf_temp=Handler.instance().createTextField("", 100, 25, tip);
        gbc.gridx=7; gbc.gridy=1; gbc.insets=new Insets(10, 5, 5, 5);
        gbl.setConstraints(tf_temp, gbc);
        add(tf_temp);
    }


    /**
     * Accepts any name containing at least one non-whitespace character. Null, empty and all-space
     * names return false.
     */
    public boolean validateDetector(final String name)
    {
        boolean ret=false;
        if(StringUtils.isNotBlank(name))ret=true;

        return ret;
    }

    /**
     * Returns true only when the text is not blank and UtilsLeo.isIntegerString accepts it.
     */
    public boolean validateData(final String data)
    {
        boolean ret=false;
        if(StringUtils.isNotBlank(data) && UtilsLeo.isIntegerString(data))ret=true;

        return ret;

    }


    /**
     * Checks fields in this order: sensor type, pixel count, start pixel, end pixel, ADC offset,
     * gain. It returns false at the first failure, so the borders of later fields keep whatever
     * state they had. The temperature field and the range combo are not checked.
     */
    @Override
    public boolean validateData()
    {
        String temp=tf_sens.getText();
        if(!validateDetector(temp))
        {
            Handler.instance().setSpecialBorder(tf_sens, false);
            return false;
        }
        else
        {
            Handler.instance().setSpecialBorder(tf_sens, true);
        }

        temp=tf_numPix.getText();
        // Pixel count must be an integer in the 200 to 6000 range. Text is trimmed first, so "
        // 2048 " passes.
        if(!StringUtils.isBlank(temp) && UtilsLeo.isValidIntegerString(temp.trim(), 200, 6000))
        {
            Handler.instance().setSpecialBorder(tf_numPix, true);

            temp=tf_starPix.getText();
            // Start pixel range is 0 to 3000. It is checked independently of the end pixel and of
            // the pixel count.
            if(!StringUtils.isBlank(temp) && UtilsLeo.isValidIntegerString(temp.trim(), 0, 3000))
            {
                Handler.instance().setSpecialBorder(tf_starPix, true);

                temp=tf_endPix.getText();
                if(!StringUtils.isBlank(temp) && UtilsLeo.isValidIntegerString(temp.trim(), 0, 6000))
                {
                    Handler.instance().setSpecialBorder(tf_endPix, true);
                    temp=tf_adcOffset.getText();

                    // ADC offset is checked as a decimal, 0 to 65536, even though writeData later
                    // stores it as an int.
                    if(!StringUtils.isBlank(temp) && UtilsLeo.isValidDoubleString(temp.trim(), 0.0, 65536.0))
                    {
                        Handler.instance().setSpecialBorder(tf_adcOffset, true);
                        temp=tf_gain.getText();

                        if(!StringUtils.isBlank(temp) && UtilsLeo.isValidDoubleString(temp.trim(), 0.0, 10.0))
                        {
                            Handler.instance().setSpecialBorder(tf_gain, true);
                            return true;
                        }
                        else
                        {
                            Handler.instance().setSpecialBorder(tf_gain, false);
                            return false;
                        }
                    }
                    else 
                    {
                        Handler.instance().setSpecialBorder(tf_adcOffset, false);
                        return false;
                    }
                }
                else 
                {
                    Handler.instance().setSpecialBorder(tf_endPix, false);
                    return false;
                }
            }
            else 
            {
                Handler.instance().setSpecialBorder(tf_starPix, false);
                return false;
            }
        }
        else 
        {
            Handler.instance().setSpecialBorder(tf_numPix, false);
            return false;
        }
    }

    /**
     * Any exception raised while copying, including one from setSelectedIndex, is logged and
     * rethrown as TFCompException. Fields filled before the failure keep their new text.
     */
    @Override
    public void readData() throws TFCompException
    {
        try
        {
            ImageSnapshot snap=m_flashPanel.getSelectedSpectrometer();
            if(snap!=null)
            {
                FlashImage flash=snap.getFlashImage();
                tf_numPix.setText(String.valueOf(flash.getNumPixels()));
                tf_sens.setText(flash.getSensorType());

                tf_starPix.setText(String.valueOf(flash.getFirstPixel()));
                tf_endPix.setText(String.valueOf(flash.getLastPixel()));

                tf_adcOffset.setText(String.valueOf(flash.getAdcOffset()));
                tf_gain.setText(String.valueOf(flash.getGain()));

                tf_temp.setText(String.valueOf(flash.getTempTarget()));
                int range=flash.getRange();
                // JComboBox.setSelectedIndex throws IllegalArgumentException for an index outside
                // -1 to 1 here, which the catch below turns into a TFCompException.
                cb_range.setSelectedIndex(range);
            }
        }
        catch(Exception ex)
        {
            m_cat.error("Problem reading sensor data from the FlashImage", ex);
            throw  new TFCompException("DetectorPanel:writeData()", "Problem reading sensor data from the FlashImage", ex.getMessage());
        }

    }

    /**
     * Setters run in sequence on the live FlashImage. If a parse fails part-way, for example on
     * the start pixel, the sensor type and pixel count already written stay changed in the image.
     */
    @Override
    public void writeData() throws TFCompException
    {
        try
        {
            ImageSnapshot snap=m_flashPanel.getSelectedSpectrometer();
            if(snap!=null)
            {
                FlashImage flash=snap.getFlashImage();

                flash.setSensorType(tf_sens.getText().trim());
                // Short.parseShort throws NumberFormatException on blank text, decimals or values
                // beyond 32767. The validated maximum of 6000 fits.
                flash.setNumPixels(Short.parseShort(tf_numPix.getText().trim()));

                flash.setFirstPixel(Short.parseShort(tf_starPix.getText().trim()));
                flash.setLastPixel(Short.parseShort(tf_endPix.getText().trim()));

                // Parsed as float and cast to int, which truncates. "12.7" is stored as 12.
                int adc_offset=(int)UtilsLeo.stringToFloat(tf_adcOffset.getText().trim());
                float gain=UtilsLeo.stringToFloat(tf_gain.getText().trim());

                flash.set_AdcOffset(adc_offset);
                flash.setGain(gain);

                float temp=UtilsLeo.stringToFloat(tf_temp.getText().trim());
                flash.setTempTarget(temp);

                // The selected index, 0 or 1, is stored as the byte range value.
                flash.setRange((byte)cb_range.getSelectedIndex());
            }
        }
        catch(Exception ex)
        {
            m_cat.error("Problem setting detector data in the FlashImage", ex);
            throw  new TFCompException("DetectorPanel:writeData()", "Problem setting sensor data in the FlashImage", ex.getMessage());
        }
    }

    /**
     * Shows the panel alone in a frame with a null FlashPanel, so only the layout is displayed.
     */
    public static void main(String[] arg)
    {
        Handler.instance().setLookFeel();
        JFrame frm=new JFrame();
        DetectorPanel panel=new DetectorPanel(null);
        frm.getContentPane().add(panel);
        frm.pack();
        UtilsLeo.centerDialog(frm);
        frm.setVisible(true);
    }
}
