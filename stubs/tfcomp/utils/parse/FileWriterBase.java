/*
 * Stand-in for the maker's tfcomp library (tfcomp.utils.parse.FileWriterBase), which no registry serves.
 */
package tfcomp.utils.parse;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import tfcomp.utils.Constants;
import tfcomp.utils.UtilsLeo;

/**
 * Base of the text file writers: a save chooser, the column separator and the writing itself.
 */
public class FileWriterBase {

    /** File types by number, as getFile takes them */
    public static final String[] EXTENSIONS = {"dat", "csv", "txt", "prn", "txt"};
    public static final String[] TOKEN_NAMES = {"Comma", "Tab", "Space", "Semicolon"};
    public static final String[] TOKENS = {",", "\t", " ", ";"};

    /** Column separator of the written rows */
    protected String TOKEN = ",";

    /**
     * A save chooser in the working folder with the name given.
     *
     * @return the file chosen, with the type's extension; null on cancel
     */
    public File getFile(int type, String name) {
        if (GraphicsEnvironment.isHeadless()) {
            return null;
        }
        String ext = EXTENSIONS[Math.max(0, Math.min(type, EXTENSIONS.length - 1))];
        JFileChooser chooser = new JFileChooser(Constants.USER_DIR);
        chooser.setSelectedFile(new File(Constants.USER_DIR, name + "." + ext));
        if (chooser.showSaveDialog(UtilsLeo.getFrame()) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File file = chooser.getSelectedFile();
        return file.getName().contains(".") ? file : new File(file.getPath() + "." + ext);
    }

    /**
     * Asks for the column separator; the last one stays without a display or on cancel.
     */
    public void selectSeparatorToken() {
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        int index = JOptionPane.showOptionDialog(UtilsLeo.getFrame(), "Column separator", "Separator",
                JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, TOKEN_NAMES, TOKEN_NAMES[0]);
        if (index >= 0) {
            TOKEN = TOKENS[index];
        }
    }

    /**
     * @return true when the text was written
     */
    public boolean writeData(File file, String text) {
        try {
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException ex) {
            return false;
        }
    }
}
