/*
 * Tracks a growing series of standard deviations of a scalar value for a chart whose x axis is the
 * sequence number. The first eleven calls to addElement only collect values. From the twelfth
 * call, each call appends a deviation and an average: through the twentieth call these come from
 * all collected values, and afterwards they are updated from the previous point through UtilsLeo.
 * updateSignal and updateXRange ignore their arguments; they rescale the mappers from the newest
 * point and fire a change, so the mappers must be set first.
 */
package utils;

import VisualNumerics.math.Statistics;

import java.util.Arrays;

import lt.monarch.chart.AbstractChartDataModel;

import org.apache.commons.lang.ArrayUtils;

import tfcomp.io.ChartMonitorIF;
import tfcomp.utils.UtilsLeo;
import tfcomp.utils.chart.IntegerAxisMapper;
import tfcomp.utils.chart.TFCScrollMathAxisMapper;

/**
 * 
 * keeps track of standard deviation for input data. Should be updated on
 * every data update. Number of propagations of standard deviation is calculated using 
 * {@link #m_sample }
 * filled set of stdDev {@link #m_stDev} and averaged set of values {@link #m_avgValue} 
 * are updated separately from the chart update calls.
 * 
 *         
 */
public class StatisticTrackChartModel
    extends AbstractChartDataModel
    implements ChartDataModel2DLabels, ChartMonitorIF {

    public static final String[] SCALE_INTERVAL = {"1sigma", "2*sigma", "3*sigma"};

    private TFCScrollMathAxisMapper m_yMapper;
    private IntegerAxisMapper m_xMapper;
    
    private int m_lastSequenceNum;
    private double[] m_avgValue;
    private float []m_stDev;
    /**
     * used for calculation of standard deviation
     */
    private double[] m_values;
    
    private String m_XLabel;

    private int m_scale;
    /** number of stdDeviation points, *2-the number to be inserted into list */
    private int m_sample;

    private double m_max=1., m_min=0.;


    /**
     * Both series start with m_sample zeros, so the chart shows that many zero points first; the
     * sequence starts at -1, so the first call makes it 0.
     */
    public StatisticTrackChartModel()
    {
    	m_lastSequenceNum= -1;
    	m_sample = 10;
    	m_scale = 0;
    	m_values = null;
    	m_stDev =  new float[ m_sample ];
		Arrays.fill( m_stDev, 0.f );
		m_avgValue =  new double[ m_sample ];
		Arrays.fill( m_avgValue, 0. );
		m_XLabel = "Measurement Sequence";    	
    }

    /**
     * m_values grows only while the sequence is below 2*m_sample, so with m_sample 10 it keeps at
     * most 21 values.
     */
    public void addElement(float value) {
	if (m_lastSequenceNum < 2 * m_sample) {
	    m_values = org.apache.commons.lang.ArrayUtils.add(m_values, value);
	    m_lastSequenceNum++;
	    if (m_lastSequenceNum > m_sample) {
		copyToFloat(m_values);
		calculateSTdDev(value);
	    }
	} else {
	    // enough points collected, statistics are updated incrementally
	    m_lastSequenceNum++;
	    calculateSTdDev(value);
	}
    }

    private float[] copyToFloat(double[] values) {
	float[] data = new float[m_values.length];
	int leng = values.length;
	for (int i = 0; i < leng; i++) {
	    data[i] = (float) values[i];
	}
	return data;
    }

    /**
     * Once points are added, the series lengths equal m_lastSequenceNum, so index
     * m_lastSequenceNum-2 is the previous point: sequence 20 reads index 18, the last stored
     * point, and the append makes the length 20.
     */
    private void calculateSTdDev(double value) {
		if (m_values != null) {
		    if (m_lastSequenceNum > m_sample && m_lastSequenceNum < 2 * m_sample) {
			// statistics over all collected values
			double stDev = Statistics.standardDeviation(m_values);
			double avg = Statistics.average(m_values);
			m_avgValue = org.apache.commons.lang.ArrayUtils.add(m_avgValue, avg);
			m_stDev = org.apache.commons.lang.ArrayUtils.add(m_stDev, (float) stDev);
		    } else {
			// update the previous statistics with the new value
			int offset = 2;
			double avg = UtilsLeo.updateAverage(
				m_avgValue[m_lastSequenceNum - offset], m_lastSequenceNum,
				value);
	
			m_avgValue = org.apache.commons.lang.ArrayUtils.add(m_avgValue, avg);
			double stDev = UtilsLeo.updateSTdev(
				m_stDev[m_lastSequenceNum - offset], value, m_avgValue[m_lastSequenceNum - offset], 
				avg, m_lastSequenceNum - offset);
			m_stDev = org.apache.commons.lang.ArrayUtils.add(m_stDev, (float) stDev);
		    }
		}
    }

    @Override
    public String getLabelX() {
	return m_XLabel;
    }

    @Override
    public String getLabelY() {
	return SCALE_INTERVAL[m_scale];
    }

    @Override
    public int getValueCount() {
	int ret = m_stDev!=null? m_stDev.length : 0;
	return ret;
    }

    @Override
    public Object getXValueAt(int i) {
	return new Double(i);
    }

    @Override
    public Object getYValueAt(int i) {
	double ret = (m_stDev != null && i < m_stDev.length) ? m_stDev[ i] : 0.;
	return ret;
    }
    
    /**
     * At sequence 2*m_sample the y range becomes 0.9 to 1.1 times the newest deviation, e.g. 4.5
     * to 5.5 for 5. Afterwards it only widens, when a deviation falls below the minimum or rises
     * above the maximum. Before that sequence it stays 0 to 1.
     */
    public void updateSignal( float[] data )
    {
	if (m_lastSequenceNum == 2 * m_sample) {
	    m_min = 0.9 * m_stDev[ m_lastSequenceNum - 1];
	    m_max = 1.1 * m_stDev[m_lastSequenceNum - 1];
	} else if (m_lastSequenceNum > 2 * m_sample) {
	    if (m_min > m_stDev[ m_lastSequenceNum - 1]) {
		m_min = 0.9 * m_stDev[m_lastSequenceNum - 1];
	    }
	    if (m_max < m_stDev[ m_lastSequenceNum - 1]) {
		m_max = 1.1 * m_stDev[ m_lastSequenceNum - 1];
	    }
	}
	m_yMapper.setRange( m_min, m_max);    	
	fireModelChanged();
    }
    
    /**
     * Uses the sequence number as both the value and the text of the x-axis label.
     */
    public void updateXRange( double[]  data )
    {
    	m_xMapper.updateMapper(m_lastSequenceNum, String.valueOf(m_lastSequenceNum));
    	fireModelChanged();
    }
    
    public void setMapper( TFCScrollMathAxisMapper ymap ) {
	this.m_yMapper = ymap;
    }
    public void setMapperX( IntegerAxisMapper xmap ) {
	this.m_xMapper = xmap;
    }
    /**
     * Only picks the y label from SCALE_INTERVAL; a value outside 0 to 2 makes getLabelY throw.
     */
    public void setScaleFactor( int scale ) {
	m_scale = scale;
    }

    public void setXLabel( String label_ ) {
	m_XLabel = label_;
    }
}
