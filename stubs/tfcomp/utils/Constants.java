/*
 * Stand-in for the maker's tfcomp library (tfcomp.utils.Constants), which no registry serves.
 */
package tfcomp.utils;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * Line end, working folder, fonts and borders used by the panels.
 */
public class Constants {

    public static final String SEPARATOR = System.getProperty("line.separator");

    public static final String USER_DIR = System.getProperty("user.dir");

    public static final Font title_font = new Font("Dialog", Font.BOLD, 12);

    public static final Border defaultBorder = BorderFactory.createEtchedBorder();

    /**
     * Type 1: a titled etched border; type 2: an empty margin, titled when a title is given.
     */
    public static Border getBorder(int type, String title) {
        Border base = type == 1 ? BorderFactory.createEtchedBorder() : BorderFactory.createEmptyBorder(5, 5, 5, 5);
        if (title == null || title.isEmpty()) {
            return base;
        }
        return BorderFactory.createTitledBorder(base, title, TitledBorder.LEFT, TitledBorder.TOP, title_font);
    }

    public static Border getTitledBorder(String title, Font font) {
        return BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), title, TitledBorder.LEFT,
                TitledBorder.TOP, font);
    }
}
