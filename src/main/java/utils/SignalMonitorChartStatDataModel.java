/*
 * Computes a per-pixel statistic over blocks of frames. Each frame's counts fill one column of a
 * pixels-by-block matrix, and once the block is full the next call turns each pixel's row into a
 * standard deviation or peak-to-peak value, which becomes the plotted curve. The axis mappers must
 * be set before updates, and changing the block size or pixel count discards collected frames.
 */
package utils;

import VisualNumerics.math.Statistics;

import java.util.Arrays;

import lt.monarch.chart.AbstractChartDataModel;

import org.apache.log4j.Category;

import tfcomp.io.ChartMonitorIF;
import tfcomp.utils.UtilsLeo;
import tfcomp.utils.chart.TFCScrollMathAxisMapper;

public class SignalMonitorChartStatDataModel  extends AbstractChartDataModel
implements ChartDataModel2DLabels, ChartMonitorIF 
{

	private static final Category m_cat = Category.getInstance(SignalMonitorChartStatDataModel.class);
	
	private double[] lam;
	private float[] signal;
	/**
	 * One row per pixel and one column per frame of the current block; m_currentCount is the next
	 * free column.
	 */
	private double[][] m_data;
	private int m_size;
	
	private TFCScrollMathAxisMapper y_mapper;
	private TFCScrollMathAxisMapper x_mapper;
	
	public static final String[] STATISTICS_TYPE = { "Signal s.d.", "Signal peak-to-peak"};	
	public static final int SIGNAL_SD = 0;
	public static final int SIGNAL_PTP = 1;
	
	/**
	 * current type of statistics 
	 */
	private int m_type = SIGNAL_SD;
	private int m_currentCount;
	
	private String m_XLabel;
	
	
	public SignalMonitorChartStatDataModel( double[] wavelengths )
	{
		int size= wavelengths.length;
		lam = new double[size];
		System.arraycopy( wavelengths, 0, lam, 0, size );
		
		this.signal = new float[ size ];
		Arrays.fill( signal, 0.f );
		m_size = 10;
		m_XLabel = "Pixels";
		initMatrix();
	}
	
	/**
	 * Zeroes every row and the block counter, dropping a partly filled block.
	 */
	private void initMatrix(){
		this.m_data = new double[ signal.length ][];
		for( int i= 0; i< signal.length; i++)
		{
			m_data[i] = new double [m_size];
			Arrays.fill( m_data[i], 0.);
		}
		m_currentCount = 0;
	}
	
	public void setType(int type)
	{
		this.m_type = type;
		fireModelChanged(); 
	}
	
	public void setSize( int size )
	{
		m_size = size;
		initMatrix();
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
	 * With block size 10, calls 1 to 10 fill columns 0 to 9. Call 11 computes the statistic from
	 * those ten, sets the y range to the largest value (0.1 if none is positive), resets the
	 * counter and then stores its own frame in column 0, so the curve refreshes on calls 11, 21,
	 * 31 and so on. Frames longer than the pixel count throw.
	 */
	public void updateSignal( float[] counts )
	{
		
		if( m_currentCount== m_size)
		{
			if( m_type == SIGNAL_SD )
			{
				for( int i=0; i< counts.length; i++)
				{
					signal[i] = (float)Statistics.standardDeviation( m_data[i]);
				}
			}
			else{
				for( int i=0; i< counts.length; i++)
				{
					signal[i] = (float)(Statistics.maximum( m_data[i]) - Statistics.minimum( m_data[i])  );
				}

			}
			
			double max = UtilsLeo.max( signal );
			if( max<= 0.)max=0.1;
			
			y_mapper.updateRange( max );
			m_currentCount= 0;
			fireModelChanged();
		}
		
		if( m_currentCount < m_size )
		{
			for( int i= 0; i< counts.length; i++)
			{
				m_data[i][m_currentCount] = (double)counts[i];
			}
			m_currentCount++;			
		}			
	}
	
	/**
	 * When the pixel count changes, the curve and matrix are rebuilt and collected frames are
	 * lost; with the same count they are kept. Null input throws.
	 */
	public void updateXRange( double[]  wavelengths )
	{			
		int size= wavelengths.length;
		lam = new double[size];
		System.arraycopy( wavelengths, 0, lam, 0, size );
		if( signal.length != size)
		{
			signal = new float[ size ];
			initMatrix();
		}
		
		x_mapper.setRange( lam[0], lam[lam.length-1]);
		fireModelChanged();
	}
	
	@Override
	public String getLabelX() {		
		return m_XLabel;
	}

	/**
	 * Indexes STATISTICS_TYPE by type, so only SIGNAL_SD and SIGNAL_PTP are valid.
	 */
	public String getLabelYR() {		
		return STATISTICS_TYPE[m_type];
	}
	

	public double[] getMinMaxX() {		
		double[] ret_v = new double[2];
		ret_v[0] = Statistics.minimum( lam );
		ret_v[1] = Statistics.maximum( lam );
		return ret_v;
	}

	public double[] getMinMaxY() {
		double[] ret_v = new double[2];
		ret_v[0] = UtilsLeo.min( signal );
		ret_v[1] = UtilsLeo.max( signal );
		if( ret_v[0]== ret_v[1]) ret_v[1]+=0.1;
		return ret_v;
	}

	@Override
	public String getLabelY() {		
		return getLabelYR();
	}
	
	public void setXLabel(String label_ )
	{
		m_XLabel = label_;
		fireModelChanged();
	}
}
