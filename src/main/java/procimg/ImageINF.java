/*
 * Declares the contract for a process image that is read and written by function code over binary
 * streams and reports boolean changes to listeners.
 */
package procimg;

import java.beans.PropertyChangeListener;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface ImageINF {
    void readData(DataInput din, int length, int funcCode) throws IOException;

    void writeData(DataOutput dout, int funcCode) throws IOException;

    void addPropertyChangeListener(PropertyChangeListener newListener);

    void firePropertyChange(String propertyName, boolean oldValue, boolean newValue);
}
