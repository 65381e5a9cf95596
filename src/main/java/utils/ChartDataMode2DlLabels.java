package utils;

import lt.monarch.chart.ChartDataModel2D;

/**
 * 
 * interface to attach Labels to data plot in XY chart
 */
public interface ChartDataMode2DlLabels extends ChartDataModel2D{
    String getLabelX();    
    String getLabelY();  
    void  setXLabel(String label);    
}
