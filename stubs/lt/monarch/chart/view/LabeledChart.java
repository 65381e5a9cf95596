/*
 * Stand-in for the commercial chart library lt.monarch.chart, which no registry serves:
 * a small working replacement with only the members this project calls.
 */
package lt.monarch.chart.view;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

import lt.monarch.chart.chart2D.Chart2D;
import lt.monarch.chart.legend.Legend;

/**
 * A chart with a title above it and a view (a legend) below it.
 */
public class LabeledChart {

    /**
     * Fonts by key, such as "chart.title".
     */
    public static class Style {

        private final Map<String, Font> m_fonts = new HashMap<>();

        public void setFont(String key, Font font) {
            m_fonts.put(key, font);
        }

        public Font getFont(String key, Font fallback) {
            return m_fonts.getOrDefault(key, fallback);
        }
    }

    public final Style style = new Style();
    private final Chart2D m_chart;
    private String m_title;
    private Legend m_bottomView;

    public LabeledChart(Chart2D chart) {
        m_chart = chart;
    }

    public Chart2D getChart() {
        return m_chart;
    }

    public void setTitle(String title) {
        m_title = title;
    }

    public void setBottomView(Legend view) {
        m_bottomView = view;
    }

    /**
     * @return the bounds left to the chart
     */
    public Rectangle getChartBounds(Graphics2D g, Rectangle bounds) {
        int top = m_title != null ? g.getFontMetrics(style.getFont("chart.title", g.getFont())).getHeight() + 6 : 0;
        int bottom = m_bottomView != null ? m_bottomView.getHeight(g.getFontMetrics()) + 4 : 0;
        return new Rectangle(bounds.x, bounds.y + top, bounds.width, bounds.height - top - bottom);
    }

    public void paint(Graphics2D g, Rectangle bounds) {
        Rectangle chart = getChartBounds(g, bounds);
        if (m_title != null) {
            Font saved = g.getFont();
            g.setFont(style.getFont("chart.title", saved));
            FontMetrics fm = g.getFontMetrics();
            g.setColor(Color.BLACK);
            g.drawString(m_title, bounds.x + (bounds.width - fm.stringWidth(m_title)) / 2, bounds.y + fm.getAscent() + 3);
            g.setFont(saved);
        }
        m_chart.paint(g, chart);
        if (m_bottomView != null) {
            m_bottomView.paint(g, new Rectangle(bounds.x, chart.y + chart.height + 2, bounds.width,
                    bounds.y + bounds.height - chart.y - chart.height));
        }
    }
}
