/*
 * Swing panel for editing a spectrometer's non-linearity settings: eight coefficient fields (NL0
 * to NL7) plus a low and a high count field, laid out in a four-row grid. readData copies the
 * values from the FlashImage of the spectrometer currently selected in the owning FlashPanel into
 * the fields. writeData parses the fields back and stores them in that same FlashImage. The public
 * validateData fills blank fields with defaults and marks malformed ones, so callers should run it
 * before writeData, which parses field text with no checks of its own. Both read and write do
 * nothing when no spectrometer is selected, and wrap any failure in a TFCompException.
 */
package dialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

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

/** Class to handle non-linearity calibration.  
 *
 */ 
public class NLCalibPanel extends JPanel implements DataPanelInf{
    /**
     * Used only to log read and write failures before they are rethrown as TFCompException.
     */
    private static final Category m_cat=Category.getInstance(NLCalibPanel.class);
    
    /**
     * The eight coefficient fields map one-to-one onto indexes 0 to 7 of the FlashImage
     * coefficient array; tf_low and tf_high hold the integer count limits.
     */
    private JTextField tf_n0,tf_n1,tf_n2,tf_n3,tf_n4,tf_n5,tf_n6,
        tf_n7,tf_low,tf_high;
    
    /**
     * Source of the selected ImageSnapshot; it is queried again on every read and write, so the
     * panel always works on whichever spectrometer is current at call time.
     */
    private final FlashPanel m_flashPanel;
    /** Constructor.
     */
    public NLCalibPanel(FlashPanel flash) {
        // Passing true makes the JPanel double-buffered.
        super(true);
        m_flashPanel = flash;
        initComponents();
    }
    
    /** Initialize the GUI. */
    private void initComponents() {
        this.setBorder(Constants.getBorder(1,
            "Non-Linearity calibration Panel"));
        GridBagLayout gbl = new GridBagLayout();
        this.setLayout(gbl);
        // One constraints object is reused for every component, so each block below must set
        // gridx, gridy and insets itself; GridBagLayout.setConstraints stores a copy, so later
        // changes do not move components already added.
        GridBagConstraints gbc = new GridBagConstraints();
        
        /* labels */
        JLabel lbl_1 = new JLabel("NL0:");
        // Labels go in even columns 0, 2 and 4, and each field sits in the odd column to its
        // right, three pairs per row; row 0 gets a top inset of 10 instead of 5 to separate the
        // grid from the border title.
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(10, 5, 5, 5);
        gbl.setConstraints(lbl_1, gbc);
        this.add(lbl_1);
        
        JLabel lbl_2 = new JLabel("NL1:");
        gbc.gridx = 2;
        gbc.gridy = 0;
        gbc.insets = new Insets(10, 5, 5, 5);
        gbl.setConstraints(lbl_2, gbc);
        this.add(lbl_2);
        
        JLabel lbl_3 = new JLabel("NL2:");
        gbc.gridx = 4;
        gbc.gridy = 0;
        gbc.insets = new Insets(10, 5, 5, 5);
        gbl.setConstraints(lbl_3, gbc);
        this.add(lbl_3);
        
        JLabel lbl_4 = new JLabel("NL3:");
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbl.setConstraints(lbl_4, gbc);
        this.add(lbl_4);
        
        JLabel lbl_5 = new JLabel("NL4:");
        gbc.gridx = 2;
        gbc.gridy = 1;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbl.setConstraints(lbl_5, gbc);
        this.add(lbl_5);
        
        JLabel lbl_6 = new JLabel("NL5:");
        gbc.gridx = 4;
        gbc.gridy = 1;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbl.setConstraints(lbl_6, gbc);
        this.add(lbl_6);
        
        JLabel lbl_7 = new JLabel("NL6:");
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbl.setConstraints(lbl_7, gbc);
        this.add(lbl_7);
        
        JLabel lbl_8 = new JLabel("NL7:");
        gbc.gridx = 2;
        gbc.gridy = 2;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbl.setConstraints(lbl_8, gbc);
        this.add(lbl_8);
        
        // Row 3 holds the two count limits; NL6 and NL7 leave row 2 with only two pairs.
        JLabel lbl_9 = new JLabel("Low count:");
        gbc.gridx = 0;
        gbc.gridy = 3;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbl.setConstraints(lbl_9, gbc);
        this.add(lbl_9);
        
        JLabel lbl_10 = new JLabel("High count:");
        gbc.gridx = 2;
        gbc.gridy = 3;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbl.setConstraints(lbl_10, gbc);
        this.add(lbl_10);
  
        /* text fields */
        String tip[] = {"NL0", "Non-linearity coefficient"};
        // All fields start empty; readData or validateData fills them later.
        tf_n0 = Handler.instance().createTextField("",100, 25, tip);
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.insets = new Insets(10, 5, 5, 5);
        gbl.setConstraints(tf_n0, gbc);
        this.add(tf_n0);
        
        // The same tip array is reused; only its first entry changes to name each coefficient
        // field.
        tip[0] = "NL1";
        tf_n1 = Handler.instance().createTextField("",100, 25, tip);
        gbc.gridx = 3;
        gbc.gridy = 0;
        gbc.insets = new Insets(10, 5, 5, 5);
        gbl.setConstraints(tf_n1, gbc);
        this.add(tf_n1);
        
        tip[0] = "NL2";
        tf_n2 = Handler.instance().createTextField("",100, 25, tip);
        gbc.gridx = 5;
        gbc.gridy = 0;
        gbc.insets = new Insets(10, 5, 5, 5);
        gbl.setConstraints(tf_n2, gbc);
        this.add(tf_n2);
        
        tip[0] = "NL3";
        tf_n3 = Handler.instance().createTextField("",100, 25, tip);
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbl.setConstraints(tf_n3, gbc);
        this.add(tf_n3);
        
        tip[0] = "NL4";
        tf_n4 = Handler.instance().createTextField("",100, 25, tip);
        gbc.gridx = 3;
        gbc.gridy = 1;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbl.setConstraints(tf_n4, gbc);
        this.add(tf_n4);
        
        tip[0] = "NL5";
        tf_n5 = Handler.instance().createTextField("",100, 25, tip);
        gbc.gridx = 5;
        gbc.gridy = 1;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbl.setConstraints(tf_n5, gbc);
        this.add(tf_n5);
        
        tip[0] = "NL6";
        tf_n6 = Handler.instance().createTextField("",100, 25, tip);
        gbc.gridx = 1;
        gbc.gridy = 2;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbl.setConstraints(tf_n6, gbc);
        this.add(tf_n6);
        
        tip[0] = "NL7";
        tf_n7 = Handler.instance().createTextField("",100, 25, tip);
        gbc.gridx = 3;
        gbc.gridy = 2;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbl.setConstraints(tf_n7, gbc);
        this.add(tf_n7);
        
        // The second tip entry changes once here and is shared by both count fields.
        tip[0] = "Low count";
        tip[1] = "non-linearity correction limit";
        tf_low = Handler.instance().createTextField("",100, 25, tip);
        gbc.gridx = 1;
        gbc.gridy = 3;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbl.setConstraints(tf_low, gbc);
        this.add(tf_low);
        
        tip[0] = "High count";
        tf_high = Handler.instance().createTextField("",100, 25, tip);
        gbc.gridx = 3;
        gbc.gridy = 3;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbl.setConstraints(tf_high, gbc);
        this.add(tf_high);
        
        
        
    }
    /** Check whether the string can convert to double, and return the same.
     */
    private String validateData(String data) throws TFCompException {
        // Blank input becomes "0"; otherwise the trimmed text is returned if it parses as a
        // double, or else a TFCompException is thrown, e.g. " 1.5 " gives "1.5" and "x" throws.
        String ret = null;
        
        if(StringUtils.isBlank(data)) {
            ret = "0";
        }else {
            ret = data.trim();
            if(!UtilsLeo.isDoubleString(ret)) {
                    throw new TFCompException("NLCalibPanel:validate data",
                    "NL coefficient- "+ret+"- is invalid",
                    "Please correct the data");
            }
        }
        return ret;
    }
    
    
    /** Check the data and highlight invalid data. If all correct return
     * true else return false.
     */
    public boolean validateData() {
        
        // Fields are checked in order NL0 to NL7, then low, then high, and the method returns at
        // the first malformed one. For example, if NL3 holds "abc", NL0 to NL2 are checked and
        // marked, NL3 is marked invalid, and the remaining fields are neither checked nor
        // re-marked. A blank field is replaced by its default and its border is left unchanged.
        String temp = tf_n0.getText();
        if (StringUtils.isBlank(temp)) {
            tf_n0.setText("0");
        }else {
            if(!UtilsLeo.isDoubleString(temp)) {
                Handler.instance().setSpecialBorder(tf_n0, false);
                return false;
            }
            Handler.instance().setSpecialBorder(tf_n0, true);
        }
        
        temp = tf_n1.getText();
        if (StringUtils.isBlank(temp)) {
            tf_n1.setText("0");
        }else {
            if(!UtilsLeo.isDoubleString(temp)) {
                Handler.instance().setSpecialBorder(tf_n1, false);
                return false;
            }
            Handler.instance().setSpecialBorder(tf_n1, true);
        }
        
        temp = tf_n2.getText();
        if (StringUtils.isBlank(temp)) {
            tf_n2.setText("0");
        }else {
            if(!UtilsLeo.isDoubleString(temp)) {
                Handler.instance().setSpecialBorder(tf_n2, false);
                return false;
            }
            Handler.instance().setSpecialBorder(tf_n2, true);
        }
        
        temp = tf_n3.getText();
        if (StringUtils.isBlank(temp)) {
            tf_n3.setText("0");
        }else {
            if(!UtilsLeo.isDoubleString(temp)) {
                Handler.instance().setSpecialBorder(tf_n3, false);
                return false;
            }
            Handler.instance().setSpecialBorder(tf_n3, true);
        }
        
        temp = tf_n4.getText();
        if (StringUtils.isBlank(temp)) {
            tf_n4.setText("0");
        }else {
            if(!UtilsLeo.isDoubleString(temp)) {
                Handler.instance().setSpecialBorder(tf_n4, false);
                return false;
            }
            Handler.instance().setSpecialBorder(tf_n4, true);
        }
        
        temp = tf_n5.getText();
        if (StringUtils.isBlank(temp)) {
            tf_n5.setText("0");
        }else {
            if(!UtilsLeo.isDoubleString(temp)) {
                Handler.instance().setSpecialBorder(tf_n5, false);
                return false;
            }
            Handler.instance().setSpecialBorder(tf_n5, true);
        }
        
        temp = tf_n6.getText();
        if (StringUtils.isBlank(temp)) {
            tf_n6.setText("0");
        }else {
            if(!UtilsLeo.isDoubleString(temp)) {
                Handler.instance().setSpecialBorder(tf_n6, false);
                return false;
            }
            Handler.instance().setSpecialBorder(tf_n6, true);
        }
        
        temp = tf_n7.getText();
        if (StringUtils.isBlank(temp)) {
            tf_n7.setText("0");
        }else {
            if(!UtilsLeo.isDoubleString(temp)) {
                Handler.instance().setSpecialBorder(tf_n7, false);
                return false;
            }
            Handler.instance().setSpecialBorder(tf_n7, true);
        }
        
        // Blank count limits default to 2000 (low) and 65000 (high) instead of 0.
        temp = tf_low.getText();
        if (StringUtils.isBlank(temp)) {
            tf_low.setText("2000");
        }else {
            if(!UtilsLeo.isDoubleString(temp)) {
                Handler.instance().setSpecialBorder(tf_low, false);
                return false;
            }
            Handler.instance().setSpecialBorder(tf_low, true);
        }
            
        temp = tf_high.getText();
        if (StringUtils.isBlank(temp)) {
            tf_high.setText("65000");
        }else {
            if(!UtilsLeo.isDoubleString(temp)) {
                Handler.instance().setSpecialBorder(tf_high, false);
                return false;
            }
            Handler.instance().setSpecialBorder(tf_high, true);
        }
        
        return true; //after checking all data return true
    }
    
    /** Read the data. */
    public void readData() throws TFCompException {
        try {
        // A null snapshot means nothing is selected, and the fields keep their current text.
        ImageSnapshot snap = m_flashPanel.getSelectedSpectrometer();
        
        if(snap != null) {
            FlashImage flash = snap.getFlashImage();
            // At least eight coefficients are read; a shorter array throws an index exception,
            // which the catch below turns into a TFCompException.
            float[] coeff = flash.getNLCoeff();
           
            // Each coefficient is formatted by trimDoubleToString with argument 5 before display.
            tf_n0.setText(UtilsLeo.trimDoubleToString(coeff[0],5));
            tf_n1.setText(UtilsLeo.trimDoubleToString(coeff[1],5));
            tf_n2.setText(UtilsLeo.trimDoubleToString(coeff[2],5));
            tf_n3.setText(UtilsLeo.trimDoubleToString(coeff[3],5));
            tf_n4.setText(UtilsLeo.trimDoubleToString(coeff[4],5));
            tf_n5.setText(UtilsLeo.trimDoubleToString(coeff[5],5));
            tf_n6.setText(UtilsLeo.trimDoubleToString(coeff[6],5));
            tf_n7.setText(UtilsLeo.trimDoubleToString(coeff[7],5));
            
            // The limits are stored as ints, so they are shown without a decimal part.
            int low = flash.getNLLow();
            tf_low.setText(String.valueOf(low));
            
            int high = flash.getNLHigh();
            tf_high.setText(String.valueOf(high));
            
        }
        
        }catch(Exception ex) {
            // Catches every exception, including runtime ones, logs it with its stack trace, and
            // rethrows it as a TFCompException carrying the original message.
            m_cat.error("Problem reading NL data from the FlashImage", ex);
            throw new TFCompException("NLCalibrationPanel:readData()",
                "Problem NL from the FlashImage",
                ex.getMessage());
        }
    }
    
    /** write the data. */
    public void writeData() throws TFCompException {
        try {
            // Same selection rule as readData: with no selected snapshot nothing is written.
            ImageSnapshot snap = m_flashPanel.getSelectedSpectrometer();
            
            if(snap != null) {
                FlashImage flash = snap.getFlashImage();
                
                // A new eight-element array is always built and passed to setNLCoeff, in the same
                // index order that readData uses.
                float[] data = new float[8];
                data[0] = UtilsLeo.stringToFloat(tf_n0.getText().trim());
                data[1] = UtilsLeo.stringToFloat(tf_n1.getText().trim());
                data[2] = UtilsLeo.stringToFloat(tf_n2.getText().trim());
                data[3] = UtilsLeo.stringToFloat(tf_n3.getText().trim());
                data[4] = UtilsLeo.stringToFloat(tf_n4.getText().trim());
                data[5] = UtilsLeo.stringToFloat(tf_n5.getText().trim());
                data[6] = UtilsLeo.stringToFloat(tf_n6.getText().trim());
                data[7] = UtilsLeo.stringToFloat(tf_n7.getText().trim());
                // Coefficients are stored before the limits, so a parse failure in a limit field
                // leaves the new coefficients already set on the FlashImage.
                flash.setNLCoeff(data);
                
                // Limits are parsed as doubles and then cast to int, which truncates toward zero:
                // "2000.9" becomes 2000 and "-1.5" becomes -1.
                flash.setNLLow((int)UtilsLeo.stringToDouble(tf_low.getText().trim()));
                
                flash.setNLHigh((int)UtilsLeo.stringToDouble(tf_high.getText().trim()));
                
            }
            
        }catch(Exception ex) {
            // Failures are logged and rethrown in the same form as in readData.
            m_cat.error("Problem writing NL data from the FlashImage", ex);
            throw new TFCompException("NLCalibrationPanel:writeData()",
                "Problem writing NL to FlashImage",
                ex.getMessage());
        }
    }
    
    /**
     * Shows the panel alone in a centered frame with a null FlashPanel, so only the layout can be
     * checked here; readData and writeData need a real FlashPanel.
     */
    public static void main(String[] arg) {
        Handler.instance().setLookFeel();
        JFrame frm = new JFrame();
        NLCalibPanel panel = new NLCalibPanel(null);
        frm.getContentPane().add(panel);
        frm.pack();
        UtilsLeo.centerDialog(frm);
        frm.setVisible(true);
        
    }
}
