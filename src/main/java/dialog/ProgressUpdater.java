package dialog;

/** Interface to update progress value.
 */
public interface ProgressUpdater {
    
    /** Update the progress value. */
    public void updateProgress(int value);
    
}
