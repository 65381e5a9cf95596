/*
 * Stand-in for the maker's tfcomp library (tfcomp.utils.TFCompException), which no registry serves.
 */
package tfcomp.utils;

/**
 * Unchecked exception that carries three lines of description: where, what and what to do.
 */
public class TFCompException extends RuntimeException {

    private final String[] m_description;

    public TFCompException(String where, String what, String todo) {
        super(where + ": " + what + " (" + todo + ")");
        m_description = new String[]{where, what, todo};
    }

    public String[] getMessageDescription() {
        return m_description.clone();
    }
}
