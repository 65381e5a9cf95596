/*
 * Chart data model for one curve that pairs each wavelength or pixel position with its latest
 * signal count. The chart reads points through getValueCount and the get...At methods, while
 * updateSignal and updateXRange replace the data, rescale the mapper they were given and fire a
 * change.
 */
package utils;

import VisualNumerics.math.Statistics;

import java.util.Arrays;

import lt.monarch.chart.AbstractChartDataModel;
import lt.monarch.chart.ChartDataModelAnnotations;

import tfcomp.io.ChartMonitorIF;
import tfcomp.utils.UtilsLeo;
import tfcomp.utils.chart.TFCScrollMathAxisMapper;

public class SignalMonitorChartModel extends AbstractChartDataModel 
		implements ChartDataModel2DLabels, ChartMonitorIF, ChartDataModelAnnotations{
			
	private double[] lam;
	private float[] signal;
	
	private TFCScrollMathAxisMapper y_mapper;
	private TFCScrollMathAxisMapper x_mapper;
	
	private String m_xLabel;
	
	
	/**
	 * A null array throws here; the signal starts as zeros of the same length.
	 */
	public SignalMonitorChartModel(double[] wavelengths)
	{
		int size= wavelengths.length;
		lam = new double[size];
		System.arraycopy( wavelengths, 0, lam, 0, size );
		
		this.signal = new float[ size ];
		Arrays.fill( signal, 0.f );		
		m_xLabel = "Pixel Number";
	}

	public int getValueCount() {		
		return lam.length;
	}

	public Object getXValueAt(int index) {
		return new Double( lam[index] );
	}

	public Object getYValueAt(int index) {		
		return new Float( signal[index] );
	}
	
	public void setYAxisMapper( TFCScrollMathAxisMapper mapper )
	{
		this.y_mapper = mapper;		
	}
	
	public void setXAxisMapper( TFCScrollMathAxisMapper mapper )
	{
		this.x_mapper = mapper;
	}
	
	/**
	 * Null or empty input is ignored. A shorter frame keeps older values past its end and a longer
	 * one throws. The y range becomes 1.1 times the peak, e.g. 2000 gives 2200; a peak of zero or
	 * below counts as 0.1.
	 */
	public void updateSignal( float[] counts )
	{
		if( counts!=null && counts.length>0)
		{
			System.arraycopy(counts, 0, signal, 0, counts.length);			
			
			double maxValue = UtilsLeo.max( signal );
			if(maxValue<=0.){
				maxValue=0.1;
			}			
			y_mapper.updateRange( maxValue*1.1);			
			fireModelChanged();		
		}		
	}
	
	/**
	 * The signal is truncated or zero-padded to the new length. The x range runs from the first to
	 * the last entry, not from min to max.
	 */
	public void updateXRange( double[]  wavelengths )
	{
		if( wavelengths!=null && wavelengths.length>0)
		{
			int size= wavelengths.length;
			lam = new double[size];
			System.arraycopy( wavelengths, 0, lam, 0, size );			
			if( signal.length != size)
				signal = Arrays.copyOf( signal, size );
			x_mapper.setRange( lam[0], lam[lam.length-1]);
			fireModelChanged();			
		}
	}
	@Override
	public String getLabelX() {		
		return m_xLabel;
	}

	public String getLabelYL() {		
		return "Signal Intensity, counts";
	}

	public double[] getMinMaxX() {		
		double[] ret_v = new double[2];
		ret_v[0] = Statistics.minimum( lam );
		ret_v[1] = Statistics.maximum( lam );
		return ret_v;
	}

	/**
	 * A flat signal, e.g. all 5, gives 5..5.1, so the range is never empty.
	 */
	public double[] getMinMaxY() {
		double[] ret_v = new double[2];
		ret_v[0] = UtilsLeo.min( signal );
		ret_v[1] = UtilsLeo.max( signal );
		if( ret_v[0]== ret_v[1]) ret_v[1]+=0.1;
		return ret_v;
	}
	
	/**
	 * An index past either array gives an empty string rather than an exception.
	 */
	public String getDescriptionAt(int index) {		
		String ret = "";
		if( lam.length > index && signal.length>index)
		{
			ret = UtilsLeo.trimDoubleToString( lam[index], 1) + "[nm],\n" ;
			ret += signal[index] + " counts";			
		}		
		return ret;
	}

	public String getLabelAt(int index)
	{
		return getDescriptionAt( index );
	}
	
	public String  getLabelY()
	{
		return getLabelYL();
	}
	
	/**
	 * Fires no change, so the new label appears only after the next update.
	 */
	public void setXLabel(String label_ )
	{
		m_xLabel = label_;
	}	
}
