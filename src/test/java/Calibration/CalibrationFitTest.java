/*
 * Writes made-up spectra into temporary folders, then runs three things on them: the non-linearity
 * calibration, the neon wavelength calibration and the temperature file consistency check. Each
 * test asserts on the log or on the results. The nonLinearity helper writes the files, points
 * NLCalibration.main at the folder and captures what it logs, and times builds the
 * integration-time lists it is fed. Each test makes its own folder under the TemporaryFolder rule,
 * so no files pass from one test to another.
 */
package Calibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import utils.LogCapture;
import utils.MeasurementDataWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs 41 and 42: the non-linearity and wavelength fits on spectra the test writes.
 */
public class CalibrationFitTest {

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    /** Runs NLCalibration.main on NLSignal_<t>us.csv files of pixels (pixel, t) and returns its log. */
    private LogCapture nonLinearity(String name, int[] times, java.util.function.BiFunction<Integer, Integer, Double> signal,
            int pixels) throws Exception {
        // One file per integration time t, named NLSignal_<t>us.csv, holding signal(pixel, t) for
        // each of the pixels.
        File dir = m_folder.newFolder(name);
        MeasurementDataWriter writer = new MeasurementDataWriter();
        for (int t : times) {
            float[] data = new float[pixels];
            for (int pixel = 0; pixel < pixels; pixel++) {
                data[pixel] = signal.apply(pixel, t).floatValue();
            }
            assertTrue(writer.writeIntensity(data, new File(dir, "NLSignal_" + t + "us.csv")));
        }
        // main gets no arguments here, so the folder is handed over by swapping user.home. The
        // finally block closes the capture and restores the old home even when main throws, so
        // later tests see the real home again.
        String home = System.getProperty("user.home");
        System.setProperty("user.home", dir.getPath());
        LogCapture log = new LogCapture(NLCalibration.class);
        try {
            NLCalibration.main(new String[0]);
        } finally {
            log.close();
            System.setProperty("user.home", home);
        }
        return log;
    }

    private static int[] times(int first, int step, int last) {
        // The last value is included: times(50, 50, 600) gives the twelve values 50, 100, ...,
        // 600.
        return java.util.stream.IntStream.iterate(first, t -> t <= last, t -> t + step).toArray();
    }

    @Test
    public void nonLinearityFitFindsTheLinearRangeAndCorrectsAboveIt() throws Exception {
        // Pixel 0 stays at 100 in every spectrum. The other pixels follow s = 100t, bent down by
        // 2e-7·s²: 5 counts (0.1 %) at t = 50 and 720 counts (1.2 %) at t = 600.
        LogCapture log = nonLinearity("nl", times(50, 50, 600), (pixel, t) -> {
            double s = 100.0 * t;
            return pixel == 0 ? 100 : s - 2e-7 * s * s;
        }, 10);
        assertTrue(log.contains("SUCCESS: low intensity nonlinearity is acceptable"));
        assertTrue(log.contains("Final linearity Coeff (high int)="));

        // With no times there are no files, and the null signal is never applied because the loop
        // body never runs.
        assertTrue(nonLinearity("none", new int[0], null, 0).contains("Data was NOT loaded successfully"));

        // readings below the fitted line count as non-linearity too
        int[] bent = {250, 260, 270, 280, 290, 306, 350, 400, 450, 500, 550, 600};
        // At t = 306 the reading is 29990 instead of 30600, which is 610 below the line. The
        // pattern below accepts only a percentage that starts with a non-zero digit.
        log = nonLinearity("bent", bent, (pixel, t) -> pixel == 0 ? 100 : t == 306 ? 29990 : 100.0 * t, 10);
        assertTrue(log.lines().stream().anyMatch(line -> line.matches("Maximum nonLinearity\\(low intensity\\)=[1-9].*%")));

        // a dark level left in the spectra: the range falls to the first reading, whose one-point fit is exact
        log = nonLinearity("dark", times(50, 50, 600), (pixel, t) -> pixel == 0 ? 100 : 500 + 100.0 * t, 10);
        assertTrue(log.contains("Number of points used: 0"));
        assertTrue(log.contains("SUCCESS: low intensity nonlinearity is acceptable"));
        assertTrue(log.contains("Final linearity Coeff (high int)="));
    }

    @Test
    public void nonLinearityFitStartsAtTheFirstSpectrumAboveTheMinimum() throws Exception {
        // the first spectrum is below the minimum but for pixel 1000, which saturates after six spectra
        LogCapture log = nonLinearity("offset", times(30, 15, 900),
                (pixel, t) -> pixel == 1000 ? 600.0 * t : pixel == 0 ? 100 : 100.0 * t, 1001);
        // times(30, 15, 900) gives 59 spectra. Pixel 1000 reads 600t, which is 63000 at t = 105
        // and 72000 at t = 120. Every other pixel but 0 reads 100t, only 3000 in the first
        // spectrum.
        String coeff = log.lines().stream().filter(line -> line.startsWith("Final linearity Coeff (high int)="))
                .findFirst().get();
        // Splitting "label=a,b,..." on '=' and ',' puts the label at index 0, so index 2 is the
        // second coefficient. It should be 1, because every pixel is linear in t.
        assertEquals(1, Double.parseDouble(coeff.split("[=,]")[2]), 1e-3);
    }

    @Test
    public void wavelengthCalibrationFindsTheNeonLinesAndFitsPixelToWavelength() throws Exception {
        double[] lines = WlCalibrationHelper.Ne_VIS_LINES;
        float[] data = new float[2048];
        Arrays.fill(data, 100);
        for (double line : lines) {
            // Each line sits at pixel round((λ − 300) / 0.3), so the expected fit is λ = 300 +
            // 0.3·pixel. The two neighbours get 5000 and 6000, so every peak is three pixels wide
            // and uneven.
            int pixel = (int) Math.round((line - 300) / 0.3);
            data[pixel - 1] = 5000;
            data[pixel] = 10000;
            data[pixel + 1] = 6000;
        }
        File file = m_folder.newFile("Ne_lines.csv");
        assertTrue(new MeasurementDataWriter().writeIntensity(data, file));
        WlCalibrationHelper helper = new WlCalibrationHelper(WlCalibrationHelper.Ne_SOURCE);
        // Both shoulders are above 4000 as well, yet the count assertion below still expects
        // exactly one maximum per line.
        helper.setIntLevel(4000);
        helper.setMinDistance(3);
        helper.loadData(file.getPath());
        assertEquals(lines.length, helper.getAllMaxIndices().length);
        assertTrue(helper.getRSquared() > 0.9999);
        assertEquals(300, helper.getMinMaxWavelength()[0], 0.5);
        assertEquals(0.3, helper.getCoefficients()[1], 0.01);
        // setData reruns the peak search on the array in memory instead of a file, and it must
        // find the same number of lines.
        helper.setData(data);
        assertEquals(lines.length, helper.getAllMaxIndices().length);

        // With a flat 100 everywhere, nothing rises above the baseline to form a peak.
        Arrays.fill(data, 100);
        assertTrue(new MeasurementDataWriter().writeIntensity(data, file));
        WlCalibrationHelper flat = new WlCalibrationHelper(WlCalibrationHelper.Ne_SOURCE);
        flat.loadData(file.getPath());
        assertNull("no peaks, no regression", flat.getCoefficients());
    }

    @Test
    public void consistencyCheckCountsTheFilesOfEachTemperature() throws Exception {
        File dir = m_folder.newFolder("temps");
        // Thirty files for temperature suffix 11, with times from 10 to 39 us, against a single
        // file for suffix 13.
        for (int i = 0; i < 30; i++) {
            assertTrue(new File(dir, "DarkSignal_" + (10 + i) + "us_11.csv").createNewFile());
        }
        assertTrue(new File(dir, "DarkSignal_10us_13.csv").createNewFile());
        try (LogCapture log = new LogCapture(CheckTempFilesConsstentcy.class)) {
            new CheckTempFilesConsstentcy(dir.getPath());
            assertTrue(log.contains("_11: consistent"));
            assertTrue(log.contains("_13: PROBLEM"));
        }
    }
}
