package utils;

import lt.monarch.chart.ChartDataModel2D;

/**
 * 
 * interface to attach Labels to data plot in XY chart
 */
public interface ChartDataModel2DLabels extends ChartDataModel2D{
    String getLabelX();    
    String getLabelY();  
    /**
     * Only the X label has a setter here; the Y label can only be read.
     */
    void  setXLabel(String label);    
}
