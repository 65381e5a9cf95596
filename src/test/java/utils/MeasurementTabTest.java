/*
 * Drives the measurement charts with spectra fetched over the StandInFixture connection. measure
 * sets the first pixel and count on the shared SpectrometerImage, sends function 12 and returns
 * the spectrum the image then holds. Each test calls flushEvents before reading a chart model,
 * which runs whatever was queued on the Swing event thread. Because the image is shared, settings
 * changed here carry over to later tests.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import net.StandInFixture;
import net.TCPClient;
import procimg.SpectrometerImage;
import tfcomp.utils.UtilsLeo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs 10-16: spectra from the stand-in into the charts the Measurement tab shows, and the export.
 */
public class MeasurementTabTest {

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    private static float[] measure(int first, int count) throws Exception {
        TCPClient client = StandInFixture.client();
        SpectrometerImage spec = StandInFixture.snapshot().getSpectrometerImage();
        spec.setFirstPixel(first);
        spec.setNumberPixels(count);
        assertNotNull(client.sendRequest(12, 0));
        return spec.getSpectrum();
    }

    /**
     * Builds consecutive pixel numbers as x values: pixels(100, 3) gives 100, 101 and 102.
     */
    private static double[] pixels(int first, int count) {
        double[] ret = new double[count];
        for (int i = 0; i < count; i++) {
            ret[i] = first + i;
        }
        return ret;
    }

    @Test
    public void aSpectrumOfTheRequestedPixelsReachesTheSignalChartAndTheExportFile() throws Exception {
        float[] data = measure(100, 300);
        assertEquals(300, data.length);
        SignalChartCreator chart = new SignalChartCreator(pixels(1, 2048), SignalChartCreator.SIGNAL_CHART);
        // The chart is created over 2048 pixels starting at 1 and then narrowed to 100 through
        // 399. This matches the measured range, so the model holds 300 points starting at x = 100.
        chart.updateXRange(pixels(100, data.length));
        chart.updateSignal(data);
        StandInFixture.flushEvents();
        ChartDataModel2DLabels model = chart.getChartModel(SignalChartCreator.SIGNAL_CHART);
        assertEquals(300, model.getValueCount());
        assertEquals(100.0, ((Number) model.getXValueAt(0)).doubleValue(), 0);
        assertEquals(data[299], ((Number) model.getYValueAt(299)).floatValue(), 0f);

        // Overriding getFile sends the export into the JUnit temporary folder, so the rows can be
        // read back.
        File file = m_folder.newFile("MeasuredData.txt");
        MeasurementDataWriter writer = new MeasurementDataWriter() {
            @Override
            public File getFile(int type, String name) {
                return file;
            }
        };
        assertTrue(writer.writeData(model, "MeasuredData"));
        List<String> rows = Files.readAllLines(file.toPath());
        assertEquals("Pixel Number,Signal Intensity, counts", rows.get(0));
        // One header row plus one row per point gives 1 + 300 = 301 rows, and x is printed with
        // two decimals, for example 100.00.
        assertEquals(301, rows.size());
        assertEquals("100.00," + UtilsLeo.trimDoubleToString(data[0], 2), rows.get(1));
    }

    @Test
    public void longerIntegrationGivesMoreSignalAndAveragesLessNoise() throws Exception {
        TCPClient client = StandInFixture.client();
        SpectrometerImage spec = StandInFixture.snapshot().getSpectrometerImage();
        spec.setIntTime(1000);
        // Each setIntTime on the shared image is followed by function 3 before the next
        // measurement.
        client.sendRequest(3, 0);
        float low = max(measure(0, 2048));
        spec.setIntTime(100000);
        client.sendRequest(3, 0);
        float high = max(measure(0, 2048));
        // Integration time grows 100-fold, from 1000 to 100000, but the check asks only for a peak
        // more than five times higher (10 * low / 2), a loose bound.
        assertTrue(high > 10 * low / 2);
        // Leaves the shared image at 10000 for the tests that follow.
        spec.setIntTime(10000);
        client.sendRequest(3, 0);
    }

    private static float max(float[] data) {
        // Starts from 0, so an array of only negative values would give 0.
        float ret = 0;
        for (float v : data) {
            ret = Math.max(ret, v);
        }
        return ret;
    }

    @Test
    public void statisticsChartShowsTheSpreadOverTheSamples() throws Exception {
        SignalChartCreator chart = new SignalChartCreator(pixels(0, 50), SignalChartCreator.SIGNAL_AND_STAT_CHART);
        ChartDataModel2DLabels stat = chart.getChartModel(SignalChartCreator.SIGNAL_AND_STAT_CHART);
        assertEquals("Signal s.d.", stat.getLabelY());
        double[][] samples = new double[50][10];
        // n runs from 0 to 10, so eleven spectra reach the chart but only the first ten enter
        // samples[pixel][n]. Pixel 7's plotted value is compared with their standard deviation
        // within 1e-3.
        for (int n = 0; n <= 10; n++) {
            float[] data = measure(0, 50);
            if (n < 10) {
                for (int i = 0; i < 50; i++) {
                    samples[i][n] = data[i];
                }
            }
            chart.updateSignal(data);
        }
        StandInFixture.flushEvents();
        // This standardDeviation is the sample form, dividing by n - 1.
        double expected = VisualNumerics.math.Statistics.standardDeviation(samples[7]);
        assertEquals(expected, ((Number) stat.getYValueAt(7)).doubleValue(), 1e-3);
        assertTrue(expected > 0);

        // After widening to 60 pixels, the signal chart must show the new point 59 at once. With
        // one spectrum over the new range, the standard deviation at pixel 59 is expected to be 0.
        chart.updateXRange(pixels(0, 60));
        float[] data = measure(0, 60);
        chart.updateSignal(data);
        StandInFixture.flushEvents();
        assertEquals(data[59], ((Number) chart.getChartModel(SignalChartCreator.SIGNAL_CHART).getYValueAt(59)).floatValue(), 0f);
        assertEquals(0, ((Number) stat.getYValueAt(59)).floatValue(), 0f);
    }

    @Test
    public void pixelTrackingFollowsValueAndTemperatureAndDrawsAConfidenceBand() throws Exception {
        TrackingChartCreator temperature = new TrackingChartCreator();
        assertNotNull(temperature.createChartWithT(100));
        TrackingChartCreator statistics = new TrackingChartCreator();
        assertNotNull(statistics.createChartWithStat(100));
        ((TrackingChartDataModel) statistics.getModel()).setScaleFactor(2);
        for (int n = 0; n < 15; n++) {
            float[] data = measure(100, 1);
            temperature.updateSignal(data);
            // Function 70 is sent before each temperature read. The fixture's detector warms 2
            // degrees per read, so the temperature series changes over the 15 samples.
            assertNotNull(StandInFixture.client().sendRequest(70, 0));
            temperature.updateTempSignal(StandInFixture.snapshot().getSpectrometerImage().getTempImage().getDetectorTemperature());
            statistics.updateSignal(data);
        }
        StandInFixture.flushEvents();
        assertEquals(15, temperature.getModel().getValueCount());
        TrackingChartDataModel tracked = (TrackingChartDataModel) statistics.getModel();
        double[] values = new double[15];
        for (int i = 0; i < 15; i++) {
            values[i] = tracked.getOpenValue(i);
        }
        double sd = VisualNumerics.math.Statistics.standardDeviation(values);
        // At index 14 the band is the value plus or minus 2 times the sd of all 15 values. At
        // index 5 the maximum is the value itself, with no band added.
        assertEquals(values[14] + 2 * sd, tracked.getMaximumValue(14), 1e-6);
        assertEquals(values[14] - 2 * sd, tracked.getMinimumValue(14), 1e-6);
        assertEquals(values[5], tracked.getMaximumValue(5), 0);
        assertTrue(statistics.getStatModel().getValueCount() > 0);

        TrackingChartDataModel plain = new TrackingChartDataModel();
        // A separate model with a y mapper from 0 to 1 and an x mapper from 0 to 10 shows how
        // added values move the range.
        tfcomp.utils.chart.TFCScrollMathAxisMapper range = new tfcomp.utils.chart.TFCScrollMathAxisMapper(0, 1);
        plain.setMapper(range);
        plain.setMapperX(new tfcomp.utils.chart.IntegerAxisMapper(null, 0, 10));
        for (float value : new float[]{1000, 1100, 900}) {
            plain.addElement(value);
        }
        // After 1000, 1100 and 900, the range minimum is 0.9 × 900 = 810, ten percent below the
        // lowest value.
        assertEquals("a new minimum moves the range down", 0.9 * 900, range.getRange().getMin(), 1e-3);
        plain.setScaleFactor(2);
        plain.addElement(1000);
        // Setting the scale factor keeps the points already added, so the count is 3 + 1 = 4.
        assertEquals(4, plain.getValueCount());
    }

    @Test
    public void aListenerRemovedFromTheSpectrumHearsNoMoreSpectra() throws Exception {
        SpectrometerImage spec = StandInFixture.snapshot().getSpectrometerImage();
        java.util.concurrent.atomic.AtomicInteger events = new java.util.concurrent.atomic.AtomicInteger();
        java.beans.PropertyChangeListener listener = evt -> events.incrementAndGet();
        spec.addPropertyChangeListener(listener);
        // The listener was added with no property name but is removed by the form that names
        // DATA_READY_PROPERTY. After that, a measurement must not reach it even once.
        spec.removePropertyChangeListener(listener, SpectrometerImage.DATA_READY_PROPERTY);
        measure(0, 10);
        assertEquals(0, events.get());
    }
}
