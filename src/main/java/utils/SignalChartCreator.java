/*
 * Builds a Swing chart panel that plots a per-pixel signal curve, optionally with a per-pixel
 * statistics curve on a right-hand axis, and forwards incoming frames to the models behind it. The
 * constructor picks the layout, and initChart or initStatChart create the models, give them the
 * axis mappers and register listeners that refresh axis titles when a model fires a change. Later,
 * updateSignal and updateXRange queue work on the Swing event thread, where each model stores the
 * data, rescales its mapper and fires a change that redraws the chart.
 */
package utils;

import java.awt.Color;
import java.awt.Font;

import javax.swing.SwingUtilities;

import lt.monarch.chart.ChartDataModelChangeEvent;
import lt.monarch.chart.ChartDataModelListener;
import lt.monarch.chart.ChartObject;
import lt.monarch.chart.Grid;
import lt.monarch.chart.chart2D.Axis2DX;
import lt.monarch.chart.chart2D.Axis2DY;
import lt.monarch.chart.chart2D.BoxZoomer;
import lt.monarch.chart.chart2D.Chart2D;
import lt.monarch.chart.chart2D.ConnectedSeries;
import lt.monarch.chart.chart2D.PlaneMapper2D;
import lt.monarch.chart.legend.Legend;
import lt.monarch.chart.view.LabeledChart;

import org.apache.log4j.Category;

import tfcomp.io.ChartMonitorIF;
import tfcomp.utils.chart.PrintableChartPanel;
import tfcomp.utils.chart.TFCScrollMathAxisMapper;

public class SignalChartCreator  implements ChartMonitorIF{
		
	private static final Category m_cat = 
			  Category.getInstance(SignalChartCreator.class);	
	
	SignalMonitorChartModel  m_chartModel;
	private SignalMonitorChartStatDataModel m_statModel;
	
	public static int SIGNAL_CHART=0;
	public static int SIGNAL_AND_STAT_CHART=1;
	
	private PrintableChartPanel m_chartPanel;
	private double[] m_wl;
	private int m_prec;
	
	
	/**
	 * Any type other than the two layout codes leaves the panel null. m_prec is reset to 0 only
	 * after the chart is built, so a precision set later reaches the x axis only through the
	 * listener in initChart.
	 */
	public SignalChartCreator( double[] lam, int type )
	{
		if( type == SIGNAL_CHART)
		{	
			m_chartPanel = initChart(lam);		
		}else
		{
			// The statistics layout starts with standard deviation over blocks of 10 frames.
			if( type == SIGNAL_AND_STAT_CHART )
				m_chartPanel = addStatisticsPanel(lam, SignalMonitorChartStatDataModel.SIGNAL_SD,
													10);			
		}
		
		if(lam!=null && lam.length>0)
		{
			m_wl = new double[lam.length];
			System.arraycopy( lam, 0, m_wl, 0, lam.length );
		}
		m_prec =0;		
	}
	
	public PrintableChartPanel getChartPanel()
	{
		return m_chartPanel;
	}
	
	/**
	 * Any code other than SIGNAL_CHART returns the statistics model, which is null for a panel
	 * built by initChart.
	 */
	public ChartDataModel2DLabels getChartModel(int type)
	{
		ChartDataModel2DLabels  ret;
		
		if( type == SIGNAL_CHART)
		{
			ret = m_chartModel;
		}else{
			ret = m_statModel;
		}
		return ret;
	}
	
	/**
	 * Only stores the value; initChart's listener copies it into the x mapper on the next model
	 * change, and the statistics layout never reads it.
	 */
	public void setPrecision( int prec )
	{
		m_prec = prec;
	}
	
	/**
	 * Replaces both models and the panel. On failure the error is logged and the panel held before
	 * the call (null if none) is returned.
	 */
	public PrintableChartPanel addStatisticsPanel( double[] lam, int type, 
			int sampleSize  )
	{		
		try{			
			m_chartPanel = initStatChart( lam, type, sampleSize);			
		}catch(Exception ex ){
			m_cat.error("Problem creating  chart panel", ex);
		}
		return m_chartPanel;
	}
	
	private PrintableChartPanel initChart( final double[] lam )
	{
		m_chartModel = new SignalMonitorChartModel( lam );
		m_statModel = null;
		Chart2D chart= new Chart2D();
		
		// The x mapper spans the smallest to largest wavelength; the y mapper starts at 0..1 and
		// is rescaled by the model on each signal update.
		double[] XMinMax = m_chartModel.getMinMaxX();		
		TFCScrollMathAxisMapper xMapper = new TFCScrollMathAxisMapper(
														XMinMax[0], XMinMax[1] );
		xMapper.getViewRange().setRange(0., 1.);
		xMapper.setPrecision( m_prec );
				
		TFCScrollMathAxisMapper yMapper = new TFCScrollMathAxisMapper( 0., 1.);
		yMapper.setPrecision( 0 );
		
		// The model keeps these mappers and rescales them in updateSignal and updateXRange, so
		// they must be set before any update arrives.
		m_chartModel.setYAxisMapper( yMapper);
		m_chartModel.setXAxisMapper( xMapper );		
		
		
		final Axis2DX xAxis = new Axis2DX(xMapper);
		final Axis2DY yAxis = new Axis2DY(yMapper);
		
		BoxZoomer zoomer = new BoxZoomer( xAxis, yAxis );
		chart.addPlugin(zoomer);
		
		yMapper.setMinimumSteps(10);
		xAxis.setTitle(m_chartModel.getLabelX());
		yAxis.setTitle(m_chartModel.getLabelYL());
		xAxis.setTitlePosition(1);
		yAxis.setTitlePosition(1);			
				
		ConnectedSeries signalSeries = new ConnectedSeries(
				m_chartModel, xAxis, yAxis);	
		Grid grid = new Grid(new PlaneMapper2D(), xMapper, yMapper );
				
		chart.setObjects( new ChartObject[] {grid, signalSeries, xAxis, yAxis});
		chart.setXAxis(xAxis);
		chart.setLeftYAxis(yAxis);
		
		LabeledChart topChart = new LabeledChart(chart);
		topChart.setTitle( "Signal Spectrum" );
		topChart.style.setFont("chart.title", new Font("dialog", Font.PLAIN, 12));	
		
		// Re-reads the x label and the precision whenever the signal model fires.
		m_chartModel.addListener(new ChartDataModelListener() {		
			@Override
			public void modelChanged(ChartDataModelChangeEvent cdmce) {
					xAxis.setTitle(m_chartModel.getLabelX() );
					xMapper.setPrecision( m_prec );
			}
		}
		);	
		return new PrintableChartPanel(topChart);
	}	
	
	private PrintableChartPanel initStatChart( final double[] lam,
			final int type, final int sampleSize )
	{
		
		m_chartModel = new SignalMonitorChartModel( lam );		
		// Type and block size are set before any data arrive, because setSize clears the
		// statistics model's frame buffer.
		m_statModel = new SignalMonitorChartStatDataModel( lam );
		m_statModel.setType(type);
		m_statModel.setSize( sampleSize );
		
		Chart2D chart= new Chart2D();
		
		double[] XMinMax = m_chartModel.getMinMaxX();		
		TFCScrollMathAxisMapper xMapper = new TFCScrollMathAxisMapper(
														XMinMax[0], XMinMax[1] );
		xMapper.getViewRange().setRange(0., 1.);
		
		TFCScrollMathAxisMapper yMapper = new TFCScrollMathAxisMapper( 0., 1.);
		yMapper.setPrecision( 0 );		
		
		// Statistics get their own right-hand mapper with two decimals, so their scale is
		// independent of the signal counts; both models share the x mapper, while box zoom and the
		// grid follow the left axis only.
		TFCScrollMathAxisMapper yMapperR = new TFCScrollMathAxisMapper( 0., 1.);
		yMapperR.setPrecision( 2 );
		
		m_chartModel.setYAxisMapper( yMapper);
		m_chartModel.setXAxisMapper( xMapper );		
		m_statModel.setYAxisMapper( yMapperR );
		m_statModel.setXAxisMapper( xMapper );
		
		final Axis2DX xAxis = new Axis2DX(xMapper);
		final Axis2DY yAxis = new Axis2DY(yMapper);
		final Axis2DY yAxisR = new Axis2DY(yMapperR);
		
		BoxZoomer zoomer = new BoxZoomer( xAxis, yAxis );
		chart.addPlugin(zoomer);
		
		yMapper.setMinimumSteps(10);
		yMapperR.setMinimumSteps(1);
		xAxis.setTitle(m_chartModel.getLabelX());
		yAxis.setTitle(m_chartModel.getLabelYL());
		xAxis.setTitlePosition(1);
		yAxis.setTitlePosition(1);			
		yAxisR.setTitle(m_statModel.getLabelYR() );
		yAxisR.setTitlePosition(1);
		
		ConnectedSeries[] signalSeries = new ConnectedSeries[2];		
		signalSeries[0]= new ConnectedSeries(
				m_chartModel, xAxis, yAxis);		
		signalSeries[0].setName("Signal");		
		signalSeries[0].setLineColor(Color.BLACK);				
		
		signalSeries[1]= new ConnectedSeries(
				m_statModel, xAxis, yAxisR);		
		signalSeries[1].setName("Statistics");		
		signalSeries[1].setLineColor(Color.RED);
		
		
		Grid grid = new Grid(new PlaneMapper2D(), xMapper, yMapper );
				
		chart.setObjects( new ChartObject[] {grid, signalSeries[0], signalSeries[1], xAxis, yAxis,
										yAxisR });
		chart.setXAxis(xAxis);
		chart.setLeftYAxis(yAxis);
		chart.setRightYAxis(yAxisR);
		
		LabeledChart topChart = new LabeledChart(chart);
		topChart.setTitle( "Signal Spectrum" );
		topChart.style.setFont("chart.title", new Font("dialog", Font.PLAIN, 12));	
		
		
		Legend legend = new Legend(chart);
		legend.setMaxColumns(2);
		topChart.setBottomView(legend);
        
        // Keeps the right-axis title in step with the statistics type, since setType fires a model
        // change.
        m_statModel.addListener((ChartDataModelListener) cdmce ->
			yAxisR.setTitle(m_statModel.getLabelYR())
		);
		
		return new PrintableChartPanel(topChart);
	}
	
	public void updateSignal( float[] data )
	{
		// The models change, and the repaint their events trigger happens, on the Swing event
		// thread. The array is read when the task runs, not at call time, and both models receive
		// the same array.
		SwingUtilities.invokeLater(() -> {
			m_chartModel.updateSignal( data);
			if ( m_statModel != null )
				m_statModel.updateSignal( data );
		});
		
	}
	
	public  void updateXRange( double[] data )
	{
		SwingUtilities.invokeLater(() -> {
			m_chartModel.updateXRange( data);
			if ( m_statModel!= null )
				m_statModel.updateXRange( data );
		});
	}
}
