/*
 * Stand-in for the maker's tfcomp library (tfcomp.utils.Handler), which no registry serves.
 */
package tfcomp.utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.PropertyConfigurator;

/**
 * Swing helpers: parts sized as asked with their tip lines as tooltip, dialogs, file choosers and set-up.
 * Without a display the dialogs answer as if the user closed them at once (an option dialog as if the
 * user pressed Enter on its initial option), and the file choosers answer with what they were started
 * on: the folder (listDirectory; the user's default folder when none is given) or the file (getFile) given.
 */
public class Handler {

    public static final String LOG_CONFIG = "log/log_config.properties";

    private static final Handler s_instance = new Handler();
    private static boolean s_logConfigured;

    public static Handler instance() {
        return s_instance;
    }

    public synchronized void configureLog() {
        if (!s_logConfigured) {
            if (new File(LOG_CONFIG).isFile()) {
                PropertyConfigurator.configure(LOG_CONFIG);
            } else {
                BasicConfigurator.configure();
            }
            s_logConfigured = true;
        }
    }

    public void setLookFeel() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
            // the default look and feel stays
        }
    }

    public String assembleHtml(String[] lines) {
        if (lines == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder("<html>");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i] != null && !lines[i].isEmpty()) {
                sb.append(i > 0 ? "<br>" : "").append(lines[i]);
            }
        }
        return sb.append("</html>").toString();
    }

    private <T extends JComponent> T sized(T comp, int width, int height, String[] tip) {
        comp.setPreferredSize(new Dimension(width, height));
        comp.setMinimumSize(new Dimension(width, height));
        if (tip != null) {
            comp.setToolTipText(assembleHtml(tip));
        }
        return comp;
    }

    public JTextField createTextField(String text, int width, int height, String[] tip) {
        return sized(new JTextField(text), width, height, tip);
    }

    /**
     * @param text the button's text, which is also its action command
     * @param icon name of an icon, not drawn here
     */
    public JButton createButton(String text, String icon, int width, int height, String[] tip) {
        return sized(new JButton(text), width, height, tip);
    }

    public JCheckBox createCheckBox(String text, int width, int height, String[] tip, String icon, String command) {
        JCheckBox box = sized(new JCheckBox(text), width, height, tip);
        if (command != null) {
            box.setActionCommand(command);
        }
        return box;
    }

    public JRadioButton createRadioButton(String text, int width, int height, String[] tip, String icon,
            String command) {
        JRadioButton button = sized(new JRadioButton(text), width, height, tip);
        if (command != null) {
            button.setActionCommand(command);
        }
        return button;
    }

    @SuppressWarnings("rawtypes")
    public JComboBox createComboBox(int width, int height, String[] tip) {
        return sized(new JComboBox(), width, height, tip);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public JScrollPane createList(int width, int height, JList list, String title) {
        list.setModel(new TfcompListModel());
        return createScrolledComponent(width, height, list, title);
    }

    public JScrollPane createScrolledComponent(int width, int height, Component comp, String title) {
        JScrollPane pane = new JScrollPane(comp);
        pane.setPreferredSize(new Dimension(width, height));
        if (title != null) {
            pane.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), title,
                    TitledBorder.LEFT, TitledBorder.TOP));
        }
        return pane;
    }

    public JScrollPane createScrolledImage(int width, int height, Component comp, String title) {
        JScrollPane pane = createScrolledComponent(width, height, comp, title);
        pane.getVerticalScrollBar().setUnitIncrement(16);
        return pane;
    }

    /**
     * @param valid false marks the component's input as wrong
     */
    public void setSpecialBorder(JComponent comp, boolean valid) {
        comp.setBorder(valid ? UIManager.getBorder("TextField.border") : BorderFactory.createLineBorder(Color.RED, 2));
    }

    private static boolean noDisplay() {
        return GraphicsEnvironment.isHeadless();
    }

    private static int messageType(String type) {
        if ("error".equals(type)) {
            return JOptionPane.ERROR_MESSAGE;
        }
        return "warning".equals(type) ? JOptionPane.WARNING_MESSAGE : JOptionPane.INFORMATION_MESSAGE;
    }

    public void popMessage(String[] message, String title, String type) {
        System.out.println(title + ": " + String.join(" ", message));
        if (!noDisplay()) {
            JOptionPane.showMessageDialog(UtilsLeo.getFrame(), message, title, messageType(type));
        }
    }

    public void popMessageComponent(Component comp, String title, String type) {
        if (!noDisplay()) {
            JOptionPane.showMessageDialog(UtilsLeo.getFrame(), comp, title, messageType(type));
        }
    }

    /**
     * @return the text entered, null on cancel
     */
    public String popInputDialog(String[] message, String initial) {
        if (noDisplay()) {
            return null;
        }
        return (String) JOptionPane.showInputDialog(UtilsLeo.getFrame(), message, "Input",
                JOptionPane.QUESTION_MESSAGE, null, null, initial);
    }

    /**
     * @return the option chosen, null on cancel
     */
    public String popInputSelectDialog(String[] message, String title, String[] options, String initial) {
        if (noDisplay()) {
            return null;
        }
        return (String) JOptionPane.showInputDialog(UtilsLeo.getFrame(), message, title,
                JOptionPane.QUESTION_MESSAGE, null, options, initial);
    }

    /**
     * @param message text lines or a component
     * @return index of the option chosen, -1 on close
     */
    public int popOptionDialog(Object message, String title, String type, String[] options, String initial) {
        if (noDisplay()) {
            return java.util.Arrays.asList(options).indexOf(initial);
        }
        return JOptionPane.showOptionDialog(UtilsLeo.getFrame(), message, title, JOptionPane.DEFAULT_OPTION,
                messageType(type), null, options, initial);
    }

    /**
     * A message that closes by itself after three seconds.
     */
    public void popFadeWindow(String[] message) {
        showTimed(String.join("  ", message), 3000);
    }

    public void showToaster(String message) {
        showTimed(message, 3000);
    }

    private void showTimed(String message, int millis) {
        System.out.println(message);
        if (noDisplay()) {
            return;
        }
        SwingUtilities.invokeLater(() -> {
            JDialog dialog = new JDialog(UtilsLeo.getFrame(), false);
            dialog.setUndecorated(true);
            JLabel label = new JLabel(message);
            label.setBorder(BorderFactory.createEmptyBorder(15, 25, 15, 25));
            dialog.getContentPane().add(label);
            dialog.pack();
            dialog.setLocationRelativeTo(UtilsLeo.getFrame());
            dialog.setVisible(true);
            Timer timer = new Timer(millis, e -> dialog.dispose());
            timer.setRepeats(false);
            timer.start();
        });
    }

    private static JFileChooser chooser(String dir, String title) {
        JFileChooser chooser = new JFileChooser(dir);
        chooser.setDialogTitle(title);
        return chooser;
    }

    private static boolean hasExtension(File file, String ext) {
        return ext == null || file.getName().toLowerCase().endsWith("." + ext.toLowerCase());
    }

    /**
     * @return the file chosen (with the extension when one is given), null on cancel
     */
    public File getFile(String dir, String title, String ext) {
        if (noDisplay()) {
            return dir != null && new File(dir).isFile() ? new File(dir) : null;
        }
        JFileChooser chooser = chooser(dir, title);
        if (ext != null) {
            chooser.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter(ext, ext));
        }
        return chooser.showOpenDialog(UtilsLeo.getFrame()) == JFileChooser.APPROVE_OPTION
                ? chooser.getSelectedFile() : null;
    }

    /**
     * @return the files with the extension in the folder chosen, null on cancel
     */
    public File[] listDirectory(String dir, String title, String ext) {
        JFileChooser chooser = chooser(dir, title);
        if (noDisplay()) {
            return chooser.getCurrentDirectory().listFiles(f -> f.isFile() && hasExtension(f, ext));
        }
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showOpenDialog(UtilsLeo.getFrame()) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        return chooser.getSelectedFile().listFiles(f -> f.isFile() && hasExtension(f, ext));
    }
}
