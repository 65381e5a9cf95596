/*
 * Stand-in for the maker's tfcomp library (tfcomp.io.ChartMonitorIF), which no registry serves.
 */
package tfcomp.io;

/**
 * A chart that follows a signal: new values and a new x range.
 */
public interface ChartMonitorIF {

    void updateSignal(float[] data);

    void updateXRange(double[] data);
}
