/*
 * Builds a double-buffered panel holding two stacked, scrolled text areas: the upper one shows
 * data that was sent and the lower one shows data that was read. Callers fill each area through
 * its own write method.
 */
package dialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import tfcomp.utils.Constants;
import tfcomp.utils.Handler;

public class OutputPanel extends JPanel{
    
    private JTextArea ta_write, ta_read;
    
    public OutputPanel() {
        super(true);
        initComponents();
    }
    
    private void initComponents() {
        GridBagLayout gbl = new GridBagLayout();
        setLayout(gbl);
        GridBagConstraints gbc = new GridBagConstraints();
        this.setBorder(Constants.getBorder(2,""));
        
        ta_write = new JTextArea();
        JScrollPane writePane = Handler.instance().createScrolledComponent(600, 100,
            ta_write, "Write data");
        
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 2.0;
        gbc.insets = new Insets(10, 5, 10, 5);
        gbl.setConstraints(writePane, gbc);
        this.add(writePane);
        
        // Only the row changes, so the read pane reuses the write pane's column, horizontal fill,
        // weight and insets and sits directly below it.
        gbc.gridy = 1;
        ta_read = new JTextArea();
        JScrollPane readPane = Handler.instance().createScrolledComponent(600, 100,
            ta_read, "Read data");
        gbl.setConstraints(readPane, gbc);
        this.add(readPane);
    }
    
    /** Used to print what was sent.
     */
    public void writeSendData(String data) {
        // setText replaces any earlier content instead of appending, so only the latest data stays
        // visible.
        ta_write.setText(data);
    }
    
    /** Used to print what was read.
     */
    public void writeReceivedData(String data){
        // As with the write area, each call overwrites the previous text.
        ta_read.setText(data);
    }
}
