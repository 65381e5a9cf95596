/*
 * Stand-in for the maker's tfcomp library (tfcomp.utils.chart), which no registry serves:
 * chart helpers over the lt.monarch.chart stand-in.
 */
package tfcomp.utils.chart;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import lt.monarch.chart.chart2D.BoxZoomer;
import lt.monarch.chart.view.LabeledChart;

/**
 * The Swing component that paints a LabeledChart; repaints when a model of the chart changes.
 * Drag a box to zoom, double-click to see everything again.
 */
public class PrintableChartPanel extends JPanel {

    private final LabeledChart m_chart;
    private Rectangle m_box;

    public PrintableChartPanel(LabeledChart chart) {
        m_chart = chart;
        setBackground(Color.WHITE);
        chart.getChart().setRepaintHook(() -> SwingUtilities.invokeLater(this::repaint));
        MouseAdapter mouse = new MouseAdapter() {
            private int m_x;
            private int m_y;

            @Override
            public void mousePressed(MouseEvent e) {
                m_x = e.getX();
                m_y = e.getY();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                m_box = new Rectangle(Math.min(m_x, e.getX()), Math.min(m_y, e.getY()), Math.abs(e.getX() - m_x),
                        Math.abs(e.getY() - m_y));
                repaint();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (m_box != null) {
                    Rectangle plot = plotArea();
                    for (BoxZoomer zoomer : m_chart.getChart().getPlugins()) {
                        zoomer.zoom(plot, m_box);
                    }
                    m_box = null;
                    repaint();
                }
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    for (BoxZoomer zoomer : m_chart.getChart().getPlugins()) {
                        zoomer.reset();
                    }
                    repaint();
                }
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    public LabeledChart getChart() {
        return m_chart;
    }

    private Rectangle plotArea() {
        Graphics2D g = (Graphics2D) getGraphics();
        Rectangle bounds = new Rectangle(0, 0, getWidth(), getHeight());
        return m_chart.getChart().getPlotArea(g != null ? m_chart.getChartBounds(g, bounds) : bounds);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        m_chart.paint(g2, new Rectangle(0, 0, getWidth(), getHeight()));
        if (m_box != null) {
            g2.setColor(Color.GRAY);
            g2.draw(m_box);
        }
        g2.dispose();
    }
}
