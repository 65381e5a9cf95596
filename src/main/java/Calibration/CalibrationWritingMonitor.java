/*
 * Shows a non-modal progress dialog while calibration data is written, and refreshes it from a
 * polling thread. The writing code calls setMax, then calls updateStatus for each step; those
 * calls only store values in fields. run, started on its own thread, copies those values into the
 * progress bar and status label every 50 ms. The loop continues until setAlive(false) is called,
 * then hides and disposes of the dialog.
 */
package Calibration;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

import org.apache.log4j.Category;

import tfcomp.utils.Handler;
import tfcomp.utils.UtilsLeo;

/**
 * Calibration monitor during transferring to the flash.
 */
public class CalibrationWritingMonitor implements Runnable {
    private static Category m_cat = 
                            Category.getInstance(CalibrationWritingMonitor.class);
    /**
     * Latest progress position; the polling loop compares it with the bar's maximum to detect
     * completion.
     */
    private int m_index = 0;
    private JDialog m_dialog;
    private JProgressBar m_pbar;
    private JLabel lbl_Status;
    /**
     * Set true at construction, so run keeps polling until setAlive(false) clears it.
     */
    private boolean isAlive;
    private String m_statusText;
    private String m_progressText;
    public CalibrationWritingMonitor() {
        initComponents();
    }

    private void initComponents() {
        m_dialog = new JDialog(UtilsLeo.getFrame(), false);
        m_dialog.setTitle("Dark signal calibration -  to Flash");
        JPanel panel = (JPanel) m_dialog.getContentPane();
        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.gridwidth = 1;
        JLabel lbl_prog = new JLabel("Writing data:");
        gbl.setConstraints(lbl_prog, gbc);
        panel.add(lbl_prog);
        gbc.gridx = 1;
        lbl_Status = new JLabel(" No data yet      ");
        gbl.setConstraints(lbl_Status, gbc);
        panel.add(lbl_Status);
        gbc.gridy = 1;
        gbc.gridx = 0;
        gbc.gridwidth = 2;
        m_pbar = new JProgressBar(SwingConstants.HORIZONTAL);
        m_pbar.setPreferredSize(new Dimension(200, 5));
        m_pbar.setValue(0);
        m_pbar.setStringPainted(true);
        // The real text comes from updateStatus through updateProgress on each poll.
        m_pbar.setString(""); // will be set later
        m_pbar.setIndeterminate(false);
        m_pbar.setPreferredSize(new Dimension(300, 20));
        gbl.setConstraints(m_pbar, gbc);
        panel.add(m_pbar);
        m_dialog.pack();
        UtilsLeo.centerDialog(m_dialog);
        isAlive = true;
    }

    /**
     * Should be called before progress starts, because run treats m_index equal to this maximum as
     * completion.
     */
    public void setMax(int num) {
        m_pbar.setMaximum(num);
    }

    /**
     * Stores the values without touching any Swing component. They appear on screen at the next 50
     * ms poll, so rapid calls between polls show only the last one.
     */
    public void updateStatus(int index, String statusText, String progressText) {
        m_statusText = statusText;
        m_progressText = progressText;
        m_index = index;
    }
    private void updateProgress() {
        m_pbar.setValue(m_index);
        m_pbar.setString(m_progressText);
        lbl_Status.setText(m_statusText);
    }

    public void setAlive(boolean alive) {
        isAlive = alive;
    }

    /**
     * Each pass sleeps 50 ms, then pushes the stored values to the screen. An interrupt is logged
     * and the loop carries on.
     */
    public void run() {
        m_dialog.setVisible(true);
        m_dialog.toFront();
        while (isAlive) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ie) {
                m_cat.warn("Thread is interrupted", ie);
            }
            updateProgress();
            // When the index reaches the maximum, the label shows "Completed..." for one second.
            // The next pass's updateProgress writes m_statusText back over it, so this repeats
            // until setAlive(false).
            if (m_index == m_pbar.getMaximum()) {
                lbl_Status.setText("Completed...");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    m_cat.warn("Thread is interrupted", ie);
                }
            }
        }
        isAlive = false;
        m_dialog.setVisible(false);
        m_dialog.dispose();
    }

    /**
     * Test launcher that only displays the dialog; it never starts run, so nothing is polled.
     */
    public static void main(String[] test) {
        Handler.instance().configureLog();
        Handler.instance().setLookFeel();
        CalibrationWritingMonitor monitor = new CalibrationWritingMonitor();
        monitor.m_dialog.setVisible(true);
    }
    

}
