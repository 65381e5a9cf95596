/*
 * Builds Swing panels that chart one pixel's successive values against their measurement index,
 * and feeds new readings into the chart models behind those panels. Each create method replaces
 * the shared fields with new models and axis mappers, then wires up series, axes, zoom plugins, a
 * legend and a horizontal scroll bar before returning the panel. createChartWithT adds detector
 * temperature on a right-hand Y axis, and createChartWithStat adds a statistics series there
 * instead. A create method must run before updateSignal, because that call uses the tracking model
 * without a null check. updateXRange runs its work later, on the Swing event thread.
 */
package utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

import lt.monarch.chart.ChartObject;
import lt.monarch.chart.Grid;
import lt.monarch.chart.chart2D.Axis2DY;
import lt.monarch.chart.chart2D.BoxZoomer;
import lt.monarch.chart.chart2D.Chart2D;
import lt.monarch.chart.chart2D.ConnectedSeries;
import lt.monarch.chart.chart2D.PlaneMapper2D;
import lt.monarch.chart.chart2D.ScrollableAxis2DX;
import lt.monarch.chart.legend.Legend;
import lt.monarch.chart.mapper.NormalizedMathRange;
import lt.monarch.chart.swing.BoundedRangeModelAdapter;
import lt.monarch.chart.view.LabeledChart;

import org.apache.log4j.Category;

import tfcomp.io.ChartMonitorIF;
import tfcomp.utils.chart.IntegerAxisMapper;
import tfcomp.utils.chart.PrintableChartPanel;
import tfcomp.utils.chart.ScienceSeries;
import tfcomp.utils.chart.TFCScrollMathAxisMapper;

public class TrackingChartCreator  implements ChartMonitorIF
{
   /**
    * Every model of the current chart gets this same instance, so each model's X update moves one
    * shared axis.
    */
   private IntegerAxisMapper xMapper;
   private TFCScrollMathAxisMapper m_yMapperL;
   private TrackingChartDataModel m_chartModel;
   /**
    * Set only by createChartWithT; while it is null, temperature readings are dropped.
    */
   private TemperatureChartDataModel m_detTChart;
    /**
     * Set only by createChartWithStat; while it is null, readings skip the statistics series.
     */
    private StatisticTrackChartModel m_statModel;
   private int m_pixNumber;
  /**
   * Ties the horizontal scroll bar to the X mapper's view range.
   */
  BoundedRangeModelAdapter m_boundedRange;
   private static final Category m_cat = Category.getInstance(TrackingChartCreator.class);

  /**
   * Only data[0] is charted as the pixel value. The statistics model also receives the whole array
   * through its own updateSignal, after the value has been appended to it.
   */
  public void updateSignal(float []data)
  {
     float value = data[0];

     // Appending also makes the tracking model refresh its own Y range and X range and fire a
     // model change.
     m_chartModel.addElement(value);

      if (m_statModel != null) {
          m_statModel.addElement(value);
         m_statModel.updateSignal(data);
      }
  }
  public void updateTempSignal(float value) {
      if (m_detTChart != null) {
          m_detTChart.addElement(value);
      }
 }

   public ChartDataModel2DLabels getModel() { return m_chartModel; }
   public ChartDataModel2DLabels getStatModel() { return m_statModel; }

   /**
    * The work is queued with invokeLater, so the mappers change on the event thread after this
    * method returns. When a temperature model exists, the else-if means the statistics model is
    * not refreshed here.
    */
   public void updateXRange(final double []x_values)
   {
    SwingUtilities.invokeLater(
      new Runnable()
	 {
        public void run()
	    {
         m_chartModel.updateXRange(x_values);
         if (m_detTChart != null)
         m_detTChart.updateXRange(x_values);
         else if (m_statModel != null)
          m_statModel.updateXRange(x_values);
	}});
  }

   public JPanel createChart(int pixelNum)
  {
    m_pixNumber = pixelNum;

    JPanel ret_v = new JPanel();
    ret_v.setLayout(new BorderLayout());
    Chart2D parChart = new Chart2D();

    // The starting range 0..1 is replaced at once by setAxisRange, which needs this field already
    // assigned.
    m_yMapperL = new TFCScrollMathAxisMapper(0, 1);
    // The padding in setAxisRange turns 0..3000 into -0.1..3300.
    setAxisRange(0, 3000);
    m_chartModel = new TrackingChartDataModel();

    String labels[] = {"0"};
    // X starts with a single label "0" over 0..5000, a smaller span than the 100000 the other two
    // layouts use. The model then extends the axis one index at a time through updateMapper.
    xMapper = new IntegerAxisMapper( labels, 0,  5000);
    xMapper.setVisibleRange(0, 1);

    // A step of 1 keeps the X range on whole measurement indices.
    double step = 1;
    ((NormalizedMathRange)xMapper.getRange()).setStep(step);
    xMapper.setMinimumSteps(10);
    m_chartModel.setMapperX(xMapper);

    ScrollableAxis2DX axisX = new ScrollableAxis2DX(xMapper);
    Axis2DY axisY = new Axis2DY(m_yMapperL);
    // The model resizes this same mapper as values arrive, so the left axis follows the data.
    m_chartModel.setMapper(m_yMapperL);

    String axisTitle = "Pixel# " + pixelNum + " Value";
    axisY.setTitle(axisTitle);
    axisX.setTitle("Measurement Sequence");

    axisY.setTitlePosition(1);
    axisX.setTitlePosition(1);
    // Two series read the same model through the same mappers and differ only in draw mode and
    // color.
    ScienceSeries  parSeries = new ScienceSeries(m_chartModel,
       															 	   xMapper,
                                                     m_yMapperL);
    parSeries.setCandleColor(Color.red);
    parSeries.setDrawMode(1);

    ScienceSeries  conSeries = new ScienceSeries(m_chartModel,
          															   xMapper,
                                                   m_yMapperL);
    conSeries.setDrawMode(2);
    conSeries.setLineColor(Color.blue);
    BoxZoomer zoomer = new BoxZoomer(axisX, axisY);
    parChart.addPlugin(zoomer);
    // The grid lines follow the left Y mapper only.
    Grid grid = new Grid(new PlaneMapper2D(), xMapper, m_yMapperL);

    parChart.setObjects(new ChartObject[] { grid, axisX, axisY, parSeries, conSeries });

    parChart.setYAxis(axisY);
    parChart.setXAxis(axisX);
    LabeledChart topChart = new LabeledChart(parChart);
    topChart.setTitle("Pixel Value");
    topChart.style.setFont("chart.title", new Font("dialog", Font.PLAIN, 12));
    Legend legend = new Legend(parChart);
    legend.setMaxColumns(2);
    topChart.setBottomView(legend);
    ret_v.add(new PrintableChartPanel(topChart));

    // The scroll bar drives the X mapper's view range, with its maximum set to 1000.
    m_boundedRange = new BoundedRangeModelAdapter(xMapper.getViewRange());
    m_boundedRange.setMaximum(1000);
    JScrollBar bar = new JScrollBar(JScrollBar.HORIZONTAL);
    bar.setModel(m_boundedRange);
    ret_v.add(BorderLayout.SOUTH, bar);

    return ret_v;
  }

  public JPanel createChartWithT(int pixelNum)
  {
    m_pixNumber = pixelNum;
    JPanel ret_v = new JPanel();
    ret_v.setLayout(new BorderLayout());
    Chart2D parChart = new Chart2D();
    m_chartModel = new TrackingChartDataModel();
    // The temperature model is created only here; updateTempSignal and updateXRange check it for
    // null.
    m_detTChart = new TemperatureChartDataModel();

    m_yMapperL = new TFCScrollMathAxisMapper(0, 1);
    setAxisRange(0, 3000);

    String labels[] = {"0"};
    xMapper = new IntegerAxisMapper( labels, 0,  100000);
    xMapper.setVisibleRange(0, 1);
    double step = 1;
    ((NormalizedMathRange)xMapper.getRange()).setStep(step);
    xMapper.setMinimumSteps(10);
    m_chartModel.setMapperX(xMapper);

    ScrollableAxis2DX axisX = new ScrollableAxis2DX(xMapper);
    Axis2DY axisY = new Axis2DY(m_yMapperL);
    m_chartModel.setMapper(m_yMapperL);
    // Temperature Mapper
    TFCScrollMathAxisMapper yMapperR = new TFCScrollMathAxisMapper(-10, 30);
    yMapperR.setPrecision(2);
    // Sharing the pixel chart's X mapper puts temperature readings on the same measurement-index
    // axis as the pixel values.
    m_detTChart.setMapperX(xMapper);
    // The temperature model replaces this mapper's range on its first reading, so -10..30 is shown
    // only until data arrive.
    m_detTChart.setMapper(yMapperR);
		Axis2DY yAxisR = new Axis2DY(yMapperR);   
    yAxisR.setTitle(m_detTChart.getLabelY());
    yAxisR.setTitlePosition(1);

    String axisTitle = "Pixel# " + pixelNum + " Value";
    axisY.setTitle(axisTitle);
    axisX.setTitle("Measurement Sequence");

    axisY.setTitlePosition(1);
    axisX.setTitlePosition(1);
    ScienceSeries  parSeries = new ScienceSeries(m_chartModel,
       															 	   xMapper,
                                                     m_yMapperL);
    parSeries.setCandleColor(Color.red);
    parSeries.setDrawMode(1);

    ScienceSeries  conSeries = new ScienceSeries(m_chartModel,
          															   xMapper,
                                                   m_yMapperL);
    conSeries.setDrawMode(2);
    conSeries.setLineColor(Color.blue);
    conSeries.setName("Pixel Value");
    // Temperature series
   	ConnectedSeries tempSeries = 
   			new ConnectedSeries(m_detTChart, axisX, yAxisR);
   	// Unlike the two ScienceSeries, this series is built from axes rather than mappers.
   	tempSeries.setName("Temperature");
   	tempSeries.setLineColor(Color.GREEN);

    BoxZoomer zoomer = new BoxZoomer(axisX, axisY);
    parChart.addPlugin(zoomer);
    // Right Y axis tracking zoom
   	BoxZoomer zoomer2 = new BoxZoomer(axisX, yAxisR);
   	// A second zoomer pairs the shared X axis with the right Y axis, next to the left-axis zoomer.
   	parChart.addPlugin(zoomer2);
    // As in the single-axis layout, the grid follows the left mapper, not the right-hand one.
    Grid grid = new Grid(new PlaneMapper2D(), xMapper, m_yMapperL);
    
    parChart.setObjects(new ChartObject[] { grid, axisX, axisY, yAxisR, parSeries, conSeries, tempSeries });

    parChart.setLeftYAxis(axisY);
    parChart.setXAxis(axisX);
    parChart.setRightYAxis(yAxisR);
    LabeledChart topChart = new LabeledChart(parChart);
    topChart.setTitle("Pixel Value");
    topChart.style.setFont("chart.title", new Font("dialog", Font.PLAIN, 12));
    Legend legend = new Legend(parChart);
    legend.setMaxColumns(2);
    topChart.setBottomView(legend);
    ret_v.add(new PrintableChartPanel(topChart));

    m_boundedRange = new BoundedRangeModelAdapter(xMapper.getViewRange());
    m_boundedRange.setMaximum(1000);
    JScrollBar bar = new JScrollBar(JScrollBar.HORIZONTAL);
    bar.setModel(m_boundedRange);
    ret_v.add(BorderLayout.SOUTH, bar);

    return ret_v;
  }

  /**
   * Widens min and max outward by a tenth of each bound's magnitude, using a fixed 0.1 for a zero
   * bound, and applies the result to the left Y mapper. For min -100 and max -50: -100 + (-10) =
   * -110 and -50 - (-5) = -45, giving -110..-45.
   */
  private void setAxisRange(double min, double max)
  {
    double minValue = min;
    double maxValue = max;

    if (minValue < 0)
       minValue += (0.1 * min);
    else if(minValue > 0)
      minValue -= (0.1 * min);
    else
      minValue -= 0.1;

    if (maxValue < 0)
       maxValue -= (0.1 * max);
    else if (maxValue > 0)
       maxValue += (0.1 * max);
    else
       maxValue += 0.1;
    m_yMapperL.setRange(minValue, maxValue);
  }


    /**
     * Same layout as createChartWithT, but the right axis shows the statistics model, named
     * "S.D.", instead of temperature.
     */
    public JPanel createChartWithStat(int pixelNum)
  {
    m_pixNumber = pixelNum;
    JPanel ret_v = new JPanel();
    ret_v.setLayout(new BorderLayout());
    Chart2D parChart = new Chart2D();
    m_chartModel = new TrackingChartDataModel();
    // m_detTChart is left as it was, and updateXRange refreshes the statistics model only while
    // m_detTChart is null.
    m_statModel = new StatisticTrackChartModel();

    m_yMapperL = new TFCScrollMathAxisMapper(0, 1);
    setAxisRange(0, 3000);

    String labels[] = {"0"};
    xMapper = new IntegerAxisMapper( labels, 0,  100000);
    xMapper.setVisibleRange(0, 1);
    double step = 1;
    ((NormalizedMathRange)xMapper.getRange()).setStep(step);
    xMapper.setMinimumSteps(10);
    m_chartModel.setMapperX(xMapper);

    ScrollableAxis2DX axisX = new ScrollableAxis2DX(xMapper);
    Axis2DY axisY = new Axis2DY(m_yMapperL);
    m_chartModel.setMapper(m_yMapperL);

    TFCScrollMathAxisMapper yMapperR = new TFCScrollMathAxisMapper(-10, 30);
    yMapperR.setPrecision(2);
    m_statModel.setMapperX(xMapper);
    m_statModel.setMapper(yMapperR);
		Axis2DY yAxisR = new Axis2DY(yMapperR);   
    // The right axis title comes from the statistics model's Y label.
    yAxisR.setTitle(m_statModel.getLabelY());
    yAxisR.setTitlePosition(1);

    String axisTitle = "Pixel# " + pixelNum + " Value";
    axisY.setTitle(axisTitle);
    axisX.setTitle("Measurement Sequence");

    axisY.setTitlePosition(1);
    axisX.setTitlePosition(1);
    ScienceSeries  parSeries = new ScienceSeries(m_chartModel,
       															 	   xMapper,
                                                     m_yMapperL);
    parSeries.setCandleColor(Color.red);
    parSeries.setDrawMode(1);

    ScienceSeries  conSeries = new ScienceSeries(m_chartModel,
          															   xMapper,
                                                   m_yMapperL);
    conSeries.setDrawMode(2);
    conSeries.setLineColor(Color.blue);
    conSeries.setName("Pixel Value");

   	ConnectedSeries statSeries = 
   			new ConnectedSeries(m_statModel, axisX, yAxisR);
   	// This series reads the statistics model through the right axis, so its scale is independent
   	// of the pixel values.
   	statSeries.setName("S.D.");
   	statSeries.setLineColor(Color.GREEN);

    BoxZoomer zoomer = new BoxZoomer(axisX, axisY);
    parChart.addPlugin(zoomer);
   	BoxZoomer zoomer2 = new BoxZoomer(axisX, yAxisR);
   	parChart.addPlugin(zoomer2);
    Grid grid = new Grid(new PlaneMapper2D(), xMapper, m_yMapperL);
    
    parChart.setObjects(new ChartObject[] { grid, axisX, axisY, yAxisR, parSeries, conSeries, statSeries });

    parChart.setLeftYAxis(axisY);
    parChart.setXAxis(axisX);
    parChart.setRightYAxis(yAxisR);
    LabeledChart topChart = new LabeledChart(parChart);
    topChart.setTitle("Pixel Value");
    topChart.style.setFont("chart.title", new Font("dialog", Font.PLAIN, 12));
    Legend legend = new Legend(parChart);
    legend.setMaxColumns(2);
    topChart.setBottomView(legend);
    ret_v.add(new PrintableChartPanel(topChart));

    // As in the other layouts, the scroll bar is bound to the shared X mapper's view range.
    m_boundedRange = new BoundedRangeModelAdapter(xMapper.getViewRange());
    m_boundedRange.setMaximum(1000);
    JScrollBar bar = new JScrollBar(JScrollBar.HORIZONTAL);
    bar.setModel(m_boundedRange);
    ret_v.add(BorderLayout.SOUTH, bar);

    return ret_v;
  }

}
