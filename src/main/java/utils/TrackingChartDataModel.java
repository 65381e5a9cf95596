package utils;

import VisualNumerics.math.Statistics;

import lt.monarch.chart.AbstractChartDataModel;
import lt.monarch.chart.chart2D.StockDataModel;

import org.apache.commons.lang.ArrayUtils;

import tfcomp.io.ChartMonitorIF;
import tfcomp.utils.UtilsLeo;
import tfcomp.utils.chart.IntegerAxisMapper;
import tfcomp.utils.chart.TFCScrollMathAxisMapper;

/**
 * Keeps every pixel value with its running mean and standard deviation. Optional upper and lower
 * bands lie at scale times the deviation around each value.
 */
public class TrackingChartDataModel extends AbstractChartDataModel
	implements StockDataModel, ChartDataModel2DLabels, ChartMonitorIF
{
	
   private TFCScrollMathAxisMapper m_yMapper;
   private IntegerAxisMapper m_xMapper;
   private int m_lastSequenceNum;
   private double[] m_values;
   private float[] m_values_top;
   private float[] m_values_bottom;
   private double[] m_avgValue;
    private double[] m_stDev;
    private double m_scale;
    private int m_sample;

	private double m_max;
	private double m_min;

   public static final String[] SCALE_INTERVAL = {"NONE", "+-1sigma", "+-2*sigma",
                                                  "+-3*sigma"};
   private String m_xLabel;

   public TrackingChartDataModel()
   {
	   	m_values = null;
	    // Starts at -1 so the first added value gets index 0; the per-index arrays grow by one per
	    // addElement.
	    m_lastSequenceNum = -1;
        m_sample = 10;
        m_scale = 0;
    }
 
   /**
    * Sized from m_values; its only caller passes m_values itself.
    */
   private float[] copyToFloat(double[] values) 
   {
      float []data = new float[m_values.length];
      int leng = values.length;
      for(int i = 0; i < leng; i++) 
         data[i] = (float)values[i];
      return data;
   }

   public void addElement(float value)
   {
      m_values = ArrayUtils.add(m_values, value);
      m_lastSequenceNum++;
      float data[] = copyToFloat(m_values);
      // Must run once per value before the band loop, which reads m_stDev at the new index. Only
      // its side effect of appending mean and deviation is used.
      getStandardDev(m_lastSequenceNum);
      if(m_scale != 0.0) {
         // from the first value that has no band yet (the scale may be set after values were added)
         for(int i = m_values_top == null ? 0 : m_values_top.length; i <= m_lastSequenceNum; i++) {
            m_values_top = ArrayUtils.add(m_values_top
                                     , (float)getMaximumValue(i));
            m_values_bottom = ArrayUtils.add(m_values_bottom
                                      , (float)getMinimumValue(i));
         }
      }
      // The bands must be complete first, since updateSignal reads them at the newest index when a
      // scale is set.
      updateSignal(data);
      updateXRange(null);
   }

   public void setMapper(TFCScrollMathAxisMapper ymap) {
      m_yMapper = ymap;
   }

   public void setMapperX(IntegerAxisMapper xmap) {
      m_xMapper = xmap;
   }
    
    public int getValueCount() {
	int ret = m_values != null ? m_values.length: 0;
	return ret;
    }



    /**
     * @return Double; value representing time
     * @param i int; index value to get time for
     */
    public Object getValueTime(int i) {
	return new Double(i);
    }

    /**
     * @param i index of the value
     */
    public double getOpenValue(int i) {
	// An index at or beyond the count yields 0 rather than an exception.
	double ret =  m_values != null && i < m_values.length ? m_values[i] : 0;
        return ret;
    }

    /**
     * @param i int; index of the value
     */
    public double getCloseValue(int i) {
         return getOpenValue(i);
    }

    /**
     * @param i int; index of the value
     */
    public double getMinimumValue(int i) {
        double ret = getOpenValue(i);
        // Bands open only from index m_sample on (10 by default) and only with a positive scale.
        // For example scale 2, value 100 and deviation 5 give 90..110.
        if (i >= m_sample && m_scale > 0 && m_stDev != null && i < m_stDev.length)
    	   ret -= m_scale * m_stDev[i];
        return ret;
    }

     /**
      * @param i int; index of the value
      */
   public double getMaximumValue(int i) {
        double ret = getOpenValue(i);
        if (i >= m_sample && m_scale > 0 && m_stDev != null && i < m_stDev.length)
    	   ret += m_scale * m_stDev[i];
        return ret;
    }

    /**
     * @param i int; index of the value
     */
    public Object getXValueAt(int i) {
        return new Double(i);
    }

    /**
     * @param i index of the value
     */
    public Object getYValueAt(int i) {
         double ret = m_values != null && i < m_values.length ? m_values[i] : 0;
         return ret;
    }


    public int getSize() {
	int ret = m_values != null ? m_values.length : 0;
	return ret;
    }

    /**
     * @param scale int; scale factor for upper and lower bound
     */
    public void setScaleFactor(int scale) {
     	m_scale  = scale;
     }

  /**
     * @param sample int; minimum sample count to calculate standard deviance
     */
    public void setMinSample(int sample) {
     	m_sample = sample;
     }

    /**
     * Extends the running mean and standard deviation with the newest value
     * @param i int; index of the newest value
     */
    private double getStandardDev(int i) {
       // Index 0 seeds the mean with the value and the deviation with 0. Later indices build on
       // entry i-1, so calls must come in index order.
       double avg = (i == 0) ? m_values[0] : UtilsLeo.updateAverage(m_avgValue[i-1], i+1, m_values[i]);
       double ret = (i == 0) ? 0 : UtilsLeo.updateSTdev(m_stDev[i-1], m_values[i], m_avgValue[i-1], avg, i);
       m_avgValue = ArrayUtils.add(m_avgValue, avg);
       m_stDev = ArrayUtils.add(m_stDev, ret);
       return ret;
    }

   public String getLabelX() 
   {
      return "Measurement Sequence";
   }
   public String getLabelY() 
   {
      return "Pixel Measurement & s.d.";
   }
   public void setXLabel(String label_) {
   }

   public void updateSignal(float []signal)
   {
      double max = 0;
      double min = 0;
      // With a scale set, index 12 sets the y range from the band there and takes the extremes
      // over all bands. Other indices only widen the stored extremes.
      if(m_scale != 0.0) 
      {
         if (m_lastSequenceNum == 12)
         {
            m_yMapper.setRange(0.9 * m_values_bottom[m_lastSequenceNum],
                                    1.1 * m_values_top[m_lastSequenceNum]);
			m_max = UtilsLeo.max(m_values_top);
			  m_min = UtilsLeo.min(m_values_bottom);
            min = m_min;
            max = m_max;
		     }
         else
         {
            max = m_max < m_values_top[m_lastSequenceNum] ? m_values_top[m_lastSequenceNum] : m_max;
            min = m_min > m_values_bottom[m_lastSequenceNum] ? m_values_bottom[m_lastSequenceNum] : m_min;
         }
	 }
      else
	  {	  
	      // Without a scale, the first value seeds both extremes and a range of 0.9..1.1 times
	      // itself, e.g. 1000 gives 900..1100.
	      if(m_lastSequenceNum == 0) {
             m_yMapper.setRange(0.9 * m_values[m_lastSequenceNum],
                                     1.1 * m_values[m_lastSequenceNum]);
             m_min = m_max = m_values[m_lastSequenceNum];
          }
          max = m_max < m_values[m_lastSequenceNum] ? m_values[m_lastSequenceNum] : m_max;
          min = m_min > m_values[m_lastSequenceNum] ? m_values[m_lastSequenceNum] : m_min;
		}

      // a new minimum resets the whole range, otherwise only the top is extended
      if (min < m_min)
      {
         m_min = min;
         m_max = max;
         // For example, min 80 and max 120 give a range of 72..132.
         m_yMapper.setRange(0.9 * min, 1.1 * m_max);
      }
      else
      {
         m_min = min;
         m_max = max;
         m_yMapper.updateRange(m_max);
      }
       
     fireModelChanged();
    }

   public void updateXRange(double x_values[])
    {
	       m_xMapper.updateMapper(m_lastSequenceNum, String.valueOf(m_lastSequenceNum));
       fireModelChanged();
    }


}
