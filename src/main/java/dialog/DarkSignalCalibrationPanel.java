/*
 * Edits the four dark-signal calibration settings as signed bytes: minimum temperature, maximum
 * temperature, number of points and number of regression coefficients. Through DataPanelInf,
 * readData copies the first four bytes of the selected spectrometer's flash image into the fields.
 * validateData checks the fields one by one and marks the first bad one. writeData parses the
 * fields back into a four-byte array and stores it in the image. validateData is meant to run
 * before writeData, since writeData turns any parse failure into a TFCompException.
 */
package dialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import procimg.FlashImage;

import tfcomp.utils.Constants;
import tfcomp.utils.Handler;
import tfcomp.utils.TFCompException;
import tfcomp.utils.UtilsLeo;

/**
 * Panel to handle the dark signal panel
 * +-----------+----------+-------------+
 * | Min.Temp. | -30      | Num.Points 3|
 * +-----------+----------+-------------+
 * | Max.Temp  | 70       | Num.Coeff  6|
 * +-----------+----------+-------------+
 */
public class DarkSignalCalibrationPanel extends JPanel implements DataPanelInf
{
    //~ Static fields/initializers ---------------------------------------------------------------

    private static final Category m_cat = Category.getInstance(DarkSignalCalibrationPanel.class);
    private static final long     serialVersionUID = -1575733513711053550L;
    //~ Instance fields --------------------------------------------------------------------------

    private JTextField            tf_minT;
    private JTextField            tf_maxT;
    /**
     * The two right-hand fields sit in column 4; column 3 holds nothing, so GridBagLayout gives it
     * no width.
     */
    private JTextField            tf_numPoints;
    private JTextField            tf_regCoeff;

    private FlashPanel            m_flash;

    //~ Constructors -----------------------------------------------------------------------------

    public DarkSignalCalibrationPanel(FlashPanel flash)
    {
        super(true);
        m_flash = flash;
        initComponents();
    }

    //~ Methods ----------------------------------------------------------------------------------

    private void initComponents()
    {
        setBorder(Constants.getBorder(1, "Dark Signal calibration"));

        GridBagLayout gbl = new GridBagLayout();
        setLayout(gbl);
        GridBagConstraints gbc = new GridBagConstraints();

        /* the labels */
        JLabel lbl_1 = new JLabel("Min.Temperature");
        gbc.gridx  = 0;
        gbc.gridy  = 0;
        gbc.insets = new Insets(10, 5, 5, 5);
        gbl.setConstraints(lbl_1, gbc);
        add(lbl_1);

        JLabel lbl_2 = new JLabel("Max.Temperature");
        gbc.gridx  = 0;
        gbc.gridy  = 1;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbl.setConstraints(lbl_2, gbc);
        add(lbl_2);

        JLabel lbl_3 = new JLabel("Num. Points");
        // Row 0 gets a larger top inset (10) than row 1 (5), so each constraint sets its insets
        // again before use.
        gbc.gridx  = 2;
        gbc.gridy  = 0;
        gbc.insets = new Insets(10, 5, 5, 5);
        gbl.setConstraints(lbl_3, gbc);
        add(lbl_3);

        JLabel lbl_4 = new JLabel("Num. Regression Coeff");
        gbc.gridx  = 2;
        gbc.gridy  = 1;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbl.setConstraints(lbl_4, gbc);
        add(lbl_4);

        /* now add the input fields */
        String[] tip = new String[]
            {
                "Miniumum temperature of",
                    "the calibration data"
            };

        tf_minT    = Handler.instance().createTextField("", 100, 25, tip);
        gbc.gridx  = 1;
        gbc.gridy  = 0;
        gbc.insets = new Insets(10, 5, 5, 5);
        gbl.setConstraints(tf_minT, gbc);
        add(tf_minT);

        tip[0]    = "Maximum temperature of";
        tf_maxT   = Handler.instance().createTextField("", 100, 25, tip);
        gbc.gridx  = 1;
        gbc.gridy  = 1;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbl.setConstraints(tf_maxT, gbc);
        add(tf_maxT);

        tip[0]  = "Number of points of";
        tf_numPoints = Handler.instance().createTextField("", 100, 25, tip);
        gbc.gridx  = 4;
        gbc.gridy  = 0;
        gbc.insets = new Insets(10, 5, 5, 5);
        gbl.setConstraints(tf_numPoints, gbc);
        add(tf_numPoints);

        tip[0]   = "Number of regression";
        tip[1]   = "Coefficients used to approximate calibration";
        tf_regCoeff = Handler.instance().createTextField("", 100, 25, tip);
        gbc.gridx  = 4;
        gbc.gridy  = 1;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbl.setConstraints(tf_regCoeff, gbc);
        add(tf_regCoeff);
    }

    @Override
    public boolean validateData()
    {
        /* check on all sub components */
        String temp = tf_minT.getText();

        // The fields are checked against the byte limits, matching the Byte.parseByte calls in
        // writeData; an empty or out-of-range value gets the failure border and stops the check.
        if (StringUtils.isEmpty(temp) || !UtilsLeo.isValidIntegerString(temp.trim(), Byte.MIN_VALUE, Byte.MAX_VALUE))
        {
            Handler.instance().setSpecialBorder(tf_minT, false);
            return false;
        }

        // Fields are checked in order and the method returns at the first failure, so the fields
        // after it keep whatever border they had before.
        Handler.instance().setSpecialBorder(tf_minT, true);

         temp = tf_maxT.getText();
        if (StringUtils.isEmpty(temp) || !UtilsLeo.isValidIntegerString(temp.trim(), Byte.MIN_VALUE, Byte.MAX_VALUE))
        {
            Handler.instance().setSpecialBorder(tf_maxT, false);
            return false;
        }

        Handler.instance().setSpecialBorder(tf_maxT, true);

         temp = tf_numPoints.getText();
        if (StringUtils.isEmpty(temp) || !UtilsLeo.isValidIntegerString(temp.trim(), Byte.MIN_VALUE, Byte.MAX_VALUE))
        {
            Handler.instance().setSpecialBorder(tf_numPoints, false);
            return false;
        }

        Handler.instance().setSpecialBorder(tf_numPoints, true);

         temp = tf_regCoeff.getText();
        if (StringUtils.isEmpty(temp) || !UtilsLeo.isValidIntegerString(temp.trim(), Byte.MIN_VALUE, Byte.MAX_VALUE))
        {
            Handler.instance().setSpecialBorder(tf_regCoeff, false);
            return false;
        }

        Handler.instance().setSpecialBorder(tf_regCoeff, true);

        return true;
    }

    @Override
    public void readData()  throws TFCompException
    {
        // Assumes a spectrometer is selected, and that getDarkCalibration returns at least four
        // bytes in the order minT, maxT, numPoints, regCoeff.
        FlashImage image = m_flash.getSelectedSpectrometer().getFlashImage();

        byte[]     data  = image.getDarkCalibration();

        // String.valueOf on a byte gives a signed decimal, so a stored 0xE2 is shown as -30.
        tf_minT.setText(String.valueOf(data[0]));
        tf_maxT.setText(String.valueOf(data[1]));
        tf_numPoints.setText(String.valueOf(data[2]));
        tf_regCoeff.setText(String.valueOf(data[3]));
    }

    @Override
    public void writeData()  throws TFCompException
    {
        FlashImage image = m_flash.getSelectedSpectrometer().getFlashImage();

        byte[]     data  = new byte[4];

        // Byte.parseByte throws for any text outside -128 to 127, such as "200", or for text that
        // is not an integer; that failure, or one from setDarkCalibration, becomes a
        // TFCompException.
        try
        {
            data[0] = Byte.parseByte(tf_minT.getText().trim());
            data[1] = Byte.parseByte(tf_maxT.getText().trim());
            data[2] = Byte.parseByte(tf_numPoints.getText().trim());
            data[3] = Byte.parseByte(tf_regCoeff.getText().trim());

            // Reached only when all four fields parse, so the image is never given a partly filled
            // array.
            image.setDarkCalibration(data);
        }
        catch (Exception ex)
        {
            m_cat.error("Exception during writing Dark signal coefficients");
            throw new TFCompException("Problem parsing dark current data", "DarkSignalCalibrationPanel:writeData()", "writing to dat to flash");
        }
    }
}
