/*
 * Stand-in for the commercial chart library lt.monarch.chart, which no registry serves:
 * a small working replacement with only the members this project calls.
 */
package lt.monarch.chart.chart2D;

import lt.monarch.chart.mapper.AxisMapper;

/**
 * An x axis whose visible part follows a scroll bar (see BoundedRangeModelAdapter).
 */
public class ScrollableAxis2DX extends Axis2DX {

    public ScrollableAxis2DX(AxisMapper mapper) {
        super(mapper);
    }
}
