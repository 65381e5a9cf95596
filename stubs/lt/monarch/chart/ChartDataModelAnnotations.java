/*
 * Stand-in for the commercial chart library lt.monarch.chart, which no registry serves:
 * a small working replacement with only the members this project calls.
 */
package lt.monarch.chart;

/**
 * Text for a point of a model.
 */
public interface ChartDataModelAnnotations {

    String getDescriptionAt(int index);

    String getLabelAt(int index);
}
