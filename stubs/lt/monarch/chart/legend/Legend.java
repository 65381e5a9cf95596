/*
 * Stand-in for the commercial chart library lt.monarch.chart, which no registry serves:
 * a small working replacement with only the members this project calls.
 */
package lt.monarch.chart.legend;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import lt.monarch.chart.ChartObject;
import lt.monarch.chart.Series;
import lt.monarch.chart.chart2D.Chart2D;

/**
 * The names of a chart's named series with their colours, in rows of at most maxColumns.
 */
public class Legend {

    private final Chart2D m_chart;
    private int m_maxColumns = 1;

    public Legend(Chart2D chart) {
        m_chart = chart;
    }

    public void setMaxColumns(int columns) {
        m_maxColumns = Math.max(1, columns);
    }

    public int getHeight(FontMetrics fm) {
        int count = 0;
        for (ChartObject object : m_chart.getObjects()) {
            if (object instanceof Series && ((Series) object).getName() != null) {
                count++;
            }
        }
        return ((count + m_maxColumns - 1) / m_maxColumns) * (fm.getHeight() + 4);
    }

    public void paint(Graphics2D g, Rectangle bounds) {
        FontMetrics fm = g.getFontMetrics();
        int columnWidth = bounds.width / m_maxColumns;
        int index = 0;
        for (ChartObject object : m_chart.getObjects()) {
            if (!(object instanceof Series) || ((Series) object).getName() == null) {
                continue;
            }
            Series series = (Series) object;
            int x = bounds.x + (index % m_maxColumns) * columnWidth + 20;
            int y = bounds.y + (index / m_maxColumns) * (fm.getHeight() + 4) + fm.getAscent();
            g.setColor(series.getLineColor());
            g.fillRect(x, y - fm.getAscent() / 2 - 2, 18, 4);
            g.setColor(Color.BLACK);
            g.drawString(series.getName(), x + 24, y);
            index++;
        }
    }
}
