/*
 * Holds detector temperature readings in arrival order and gives them to the chart by index, with
 * the index itself as the X value. Each addElement first extends the shared X mapper through
 * updateXRange and then adjusts the Y mapper through updateSignal. Both mappers must be set before
 * the first reading, since both methods use them without a null check. The array arguments of
 * those two methods are ignored.
 */
package utils;

import lt.monarch.chart.AbstractChartDataModel;

import org.apache.commons.lang.ArrayUtils;

import tfcomp.io.ChartMonitorIF;
import tfcomp.utils.chart.IntegerAxisMapper;
import tfcomp.utils.chart.TFCScrollMathAxisMapper;

public class TemperatureChartDataModel extends AbstractChartDataModel implements ChartDataModel2DLabels, ChartMonitorIF {
    private TFCScrollMathAxisMapper m_yMapper;
    private IntegerAxisMapper m_xMapper;
    private float[] m_values;
    /**
     * Index of the newest reading; it is -1 until the first addElement, so the first reading lands
     * at index 0.
     */
    private int m_lastSequenceNum;
    private String m_xLabel;

    public TemperatureChartDataModel() {
        m_values = null;
        m_lastSequenceNum = -1;
        m_xLabel = "Measurement Sequence";
    }

//  Appends a temperature value to the end of the values list and refreshes both axes.
    public void addElement(float value) {
        m_values = ArrayUtils.add(m_values, value);
        m_lastSequenceNum++;
        updateXRange(null);
        updateSignal(null);
    }

    public String getLabelX() {
      return m_xLabel;
    }

    public String getLabelY() {
      return "Detector Temperature,C";
    }

    public int getValueCount() {
      return m_values != null ? m_values.length : 0;
    }

    public Object getXValueAt(int i) {
      return i;
    }

    public Object getYValueAt(int i) {
      return m_values[i];
    }

    public void updateSignal(float[] signal)
    {
      // The first reading sets the Y range to 0.9 to 1.3 times its value. The factors are swapped
      // for negative values so the lower bound stays lower: 20 gives 18..26, and -10 gives
      // -13..-9. Later readings are passed to updateRange.
      if(m_lastSequenceNum == 0) {
         if(m_values[m_lastSequenceNum] < 0)
            m_yMapper.setRange(1.3 * m_values[m_lastSequenceNum], 0.9 * m_values[m_lastSequenceNum]);
         else
             m_yMapper.setRange(0.9 * m_values[m_lastSequenceNum], 1.3 * m_values[m_lastSequenceNum]);
      } else {
            m_yMapper.updateRange(m_values[m_lastSequenceNum]);
      }

      fireModelChanged();
    }

   public void updateXRange(double x_values[])
    {
	       m_xMapper.updateMapper(m_lastSequenceNum, String.valueOf(m_lastSequenceNum));
       fireModelChanged();
    }

  public void setMapper(TFCScrollMathAxisMapper ymap) {
      m_yMapper = ymap;
  }

  public void setMapperX(IntegerAxisMapper xmap) {
      m_xMapper = xmap;
  }

  public void setXLabel(String label_) {
      m_xLabel = label_;
  }

}
