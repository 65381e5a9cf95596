/*
 * Stand-in for the commercial chart library lt.monarch.chart, which no registry serves:
 * a small working replacement with only the members this project calls.
 */
package lt.monarch.chart;

import java.awt.Color;

import lt.monarch.chart.mapper.AxisMapper;

/**
 * A named, coloured series of a model's points, drawn over two mappers.
 */
public abstract class Series extends ChartObject {

    protected final AxisMapper m_xMapper;
    protected final AxisMapper m_yMapper;
    protected String m_name;
    protected Color m_lineColor = Color.BLUE;

    protected Series(AxisMapper xMapper, AxisMapper yMapper) {
        m_xMapper = xMapper;
        m_yMapper = yMapper;
    }

    public abstract AbstractChartDataModel getModel();

    public void setName(String name) {
        m_name = name;
    }

    public String getName() {
        return m_name;
    }

    public void setLineColor(Color color) {
        m_lineColor = color;
    }

    public Color getLineColor() {
        return m_lineColor;
    }

    protected static double value(Object number) {
        return number instanceof Number ? ((Number) number).doubleValue() : Double.NaN;
    }
}
