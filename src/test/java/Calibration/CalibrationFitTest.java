package Calibration;

import static org.junit.Assert.assertEquals;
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

    @Test
    public void nonLinearityFitFindsTheLinearRangeAndCorrectsAboveIt() throws Exception {
        File dir = m_folder.newFolder("nl");
        MeasurementDataWriter writer = new MeasurementDataWriter();
        for (int t = 50; t <= 600; t += 50) {
            double s = 100.0 * t;
            float[] data = new float[10];
            Arrays.fill(data, (float) (s - 2e-7 * s * s));
            data[0] = 100;
            assertTrue(writer.writeIntensity(data, new File(dir, "NLSignal_" + t + "us.csv")));
        }
        String home = System.getProperty("user.home");
        System.setProperty("user.home", dir.getPath());
        try (LogCapture log = new LogCapture(NLCalibration.class)) {
            NLCalibration.main(new String[0]);
            assertTrue(log.contains("SUCCESS: low intensity nonlinearity is acceptable"));
            assertTrue(log.contains("Final linearity Coeff (high int)="));
        } finally {
            System.setProperty("user.home", home);
        }
    }

    @Test
    public void wavelengthCalibrationFindsTheNeonLinesAndFitsPixelToWavelength() throws Exception {
        double[] lines = WlCalibrationHelper.Ne_VIS_LINES;
        float[] data = new float[2048];
        Arrays.fill(data, 100);
        for (double line : lines) {
            int pixel = (int) Math.round((line - 300) / 0.3);
            data[pixel - 1] = 5000;
            data[pixel] = 10000;
            data[pixel + 1] = 6000;
        }
        File file = m_folder.newFile("Ne_lines.csv");
        assertTrue(new MeasurementDataWriter().writeIntensity(data, file));
        WlCalibrationHelper helper = new WlCalibrationHelper(WlCalibrationHelper.Ne_SOURCE);
        helper.setIntLevel(4000);
        helper.setMinDistance(3);
        helper.loadData(file.getPath());
        assertEquals(lines.length, helper.getAllMaxIndices().length);
        assertTrue(helper.getRSquared() > 0.9999);
        assertEquals(300, helper.getMinMaxWavelength()[0], 0.5);
        assertEquals(0.3, helper.getCoefficients()[1], 0.01);
    }

    @Test
    public void consistencyCheckCountsTheFilesOfEachTemperature() throws Exception {
        File dir = m_folder.newFolder("temps");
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
