package dialog;

import java.awt.Component;
import java.awt.Container;
import java.util.function.Predicate;

import javax.swing.JList;

/**
 * Finds the components a user would click, by walking a panel's component tree.
 */
final class SwingFinder {

    /**
     * Searches depth first in component order and returns the first match. It gives null when
     * nothing matches, so each caller decides whether absence is a failure.
     */
    static <T> T find(Container root, Class<T> type, Predicate<T> match) {
        for (Component child : root.getComponents()) {
            if (type.isInstance(child) && match.test(type.cast(child))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Adds list entries up to the snapshot's index and selects it, as a click in the spectrometer list does. */
    @SuppressWarnings("rawtypes")
    static void select(FlashPanel panel, int index, int deviceType) {
        // Entries 0 through index must exist for setSelectedIndex(index) to be in range; index 0
        // adds one entry.
        for (int i = 0; i <= index; i++) {
            panel.addSpectrometer(i + 1, deviceType);
        }
        // The spectrometer list is told apart by the "Spec_" text in its first entry.
        JList list = find(panel, JList.class, l -> l.getModel().getSize() > 0
                && String.valueOf(l.getModel().getElementAt(0)).contains("Spec_"));
        list.setSelectedIndex(index);
    }
}
