/*
 * Runs three collectors against a SpectrometerStandIn that is bound once for the whole class: dark
 * signal, temperature sweep and non-linearity. It counts the CSV files they write, then feeds the
 * dark signal files to IntensitySpectrum and DarkCurrentCalib.
 */
package Calibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import standin.SpectrometerStandIn;
import utils.MeasurementDataWriter;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs 38-43: the collectors (their TCP clients use port 7, where this test starts a stand-in) and the fitters.
 */
public class CalibrationToolsTest {

    /**
     * Shared by every test in the class, and null when the port could not be bound.
     */
    private static SpectrometerStandIn s_port7;

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    @BeforeClass
    public static void standInOnPort7() {
        try {
            s_port7 = new SpectrometerStandIn(SpectrometerStandIn.DEFAULT_PORT, 2.0);
        } catch (IOException ex) {
            // Turns the failure into an assumption failure, so the tests are skipped instead of
            // failing.
            Assume.assumeNoException("port 7 is taken or not allowed", ex);
        }
    }

    @AfterClass
    public static void stop() throws IOException {
        // Covers the skipped case, where the constructor threw and nothing was opened.
        if (s_port7 != null) {
            s_port7.close();
        }
    }

    private static int count(File dir, String prefix) {
        // Counts only CSV files whose names start with the prefix.
        return dir.listFiles((d, name) -> name.startsWith(prefix) && name.endsWith(".csv")).length;
    }

    @Test
    public void darkSignalCollectionWritesOneFileATimeThatTheFittersRead() throws Exception {
        File dir = m_folder.newFolder("dark");
        DarkSignalCalibrationExecutor executor = new DarkSignalCalibrationExecutor();
        executor.setIPAddress("127.0.0.1");
        assertTrue(executor.setFileDiretory(dir.getPath()));
        assertTrue(executor.connectClient(0));
        // The test expects 30 files from this one call, 13 plus 17.
        executor.measure(2, -1);
        assertEquals(13 + 17, count(dir, "DarkSignal_"));
        // 2049 lines: one per pixel of 2048, plus one more.
        assertEquals(2049, Files.readAllLines(new File(dir, "DarkSignal_10ms.csv").toPath()).size());

        IntensitySpectrum spectrum = new IntensitySpectrum();
        assertNotNull(spectrum.parseSpectrum(new File(dir, "DarkSignal_500us.csv")));
        // A file named 500us yields 0.5, so the integration time is read back in milliseconds.
        assertEquals(0.5, spectrum.getIntegrationTime(), 0);

        DarkCurrentCalib fit = new DarkCurrentCalib();
        assertTrue(fit.loadData(dir.getPath()));
        assertEquals(2048, fit.getCoefficients().length);
        // Pixel 1000 is one of the 2048 pixels fitted, and its fit must explain over 99 % of the
        // variance.
        assertTrue(fit.getRSquared()[1000] > 0.99);
    }

    @Test
    public void temperatureSweepCollectsASetAtEachTemperaturePoint() throws Exception {
        File dir = m_folder.newFolder("sweep");
        DarkCalibrationTempExecutor executor = new DarkCalibrationTempExecutor();
        executor.setIPAddress("127.0.0.1");
        executor.setFileDiretory(dir.getPath());
        assertTrue(executor.connectClient(0));
        executor.measureDarkTempCalibration(0);
        // Twelve temperature points, each with its own DarkSignal_10us_<T> file.
        assertEquals(12, count(dir, "DarkSignal_10us_"));
        assertTrue(new File(dir, "DarkSignal_1000us_44.csv").isFile());
    }

    @Test
    public void nonLinearityCollectionWritesOneFileAnIntegrationTime() throws Exception {
        File collected = m_folder.newFolder("collected");
        NLCalibrationExecutor executor = new NLCalibrationExecutor();
        executor.setIPAddress("127.0.0.1");
        executor.setFileDiretory(collected.getPath());
        assertTrue(executor.connectClient(0));
        executor.setPixels(0, 100);
        executor.setMinMaxTime(100, 500);
        executor.setStep(100);
        executor.measure();
        // 100 to 500 in steps of 100 gives 100, 200, 300, 400 and 500, so one file each.
        assertEquals(5, count(collected, "NLSignal_"));
    }
}
