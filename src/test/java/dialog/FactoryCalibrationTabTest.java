/*
 * Writes folders of made-up dark signal files and runs DarkCurrentTemperatureCalibration on them.
 * It moves the coefficients to the flash and back and checks the FactoryCalibrationPanel buttons
 * and lists. It also writes calibration files over several flash pages and reads them in a second
 * session. dark is the known model the regression must recover, darkFolder writes it under the
 * names the collectors use, and newSession opens a client on the fixture's port.
 */
package dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.JList;

import Calibration.DarkCurrentTemperatureCalibration;
import net.StandInFixture;
import net.TCPClient;
import procimg.CalibrationFlashImage;
import procimg.ImageSnapshot;
import utils.MeasurementDataWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs 27-31: calibration files to and from the firmware, the dark-current temperature calibration,
 * its coefficients to and from the flash, and the backup.
 */
public class FactoryCalibrationTabTest {

    /**
     * Integration times in milliseconds; those under 10 are written in microseconds.
     */
    private static final int[] MS = {1, 2, 5, 10, 20, 50, 100, 200, 500};
    private static final int[] TEMPERATURES = {20, 22, 24};
    /**
     * A 20-pixel spectrum keeps the files small.
     */
    private static final int PIXELS = 20;

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    /** A client whose snapshot is the last registered one, as the calibration classes take it. */
    private static TCPClient newSession() throws Exception {
        TCPClient client = new TCPClient("127.0.0.1", StandInFixture.port());
        assertTrue(client.connect());
        return client;
    }

    private static double dark(int pixel, double ms, int temperature) {
        double log = Math.log(ms);
        // 500 + pixel, plus 2·ms scaled by 5 % per degree above 20, plus 3·(ln ms)². At pixel 7
        // and 22 degrees that is 507 + 2.2·ms + 3·ln²ms.
        return 500 + pixel + 2 * ms * (1 + 0.05 * (temperature - 20)) + 3 * log * log;
    }

    private static void clickRow(FlashPanel flash, ImageSnapshot snap) {
        SwingFinder.select(flash, snap.getIndex(), 0);
    }

    /** A folder of DarkSignal_<t>{us|ms}_<T>.csv files, as the collectors write them. */
    private File darkFolder(String name, int[] temperatures) throws Exception {
        File dir = m_folder.newFolder(name);
        MeasurementDataWriter writer = new MeasurementDataWriter();
        for (int temperature : temperatures) {
            for (int ms : MS) {
                float[] data = new float[PIXELS];
                for (int pixel = 0; pixel < PIXELS; pixel++) {
                    data[pixel] = (float) dark(pixel, ms, temperature);
                }
                // 1, 2 and 5 ms become 1000us, 2000us and 5000us; from 10 on the name keeps ms.
                String time = ms < 10 ? (ms * 1000) + "us" : ms + "ms";
                assertTrue(writer.writeIntensity(data, new File(dir, "DarkSignal_" + time + "_" + temperature + ".csv")));
            }
        }
        return dir;
    }

    @Test
    public void darkCurrentRegressionGoesToTheFlashAndReadsBackIntoTheList() throws Exception {
        File dir = darkFolder("dark", TEMPERATURES);
        DarkCurrentTemperatureCalibration calib = new DarkCurrentTemperatureCalibration();
        assertTrue(calib.loadDataTemperature(dir.getPath()));
        calib.processCalibrationdata();
        assertEquals(3, calib.getNumTemperaturePoints());
        // Pixel 7's low coefficients: the constant 500 + 7, the ms slope 2 × 1.1 as at 22 degrees
        // (the middle of 20, 22 and 24), and the ln² factor 3.
        double[] low = calib.getLowCoeficents()[7];
        assertEquals(507, low[0], 0.02);
        assertEquals(2 * 1.1, low[1], 0.01);
        assertEquals(3, low[2], 0.01);

        TCPClient client = newSession();
        ImageSnapshot snap = client.getsnapshot();
        FlashPanel flash = new FlashPanel();
        FactoryCalibrationPanel panel = new FactoryCalibrationPanel(flash);
        clickRow(flash, snap);

        // The low coefficients go out with 90, then one 94 per temperature point with its sequence
        // number, before 91 reads them back.
        assertTrue(calib.transferLowRegressionData());
        assertNotNull(client.sendRequest(90, 0));
        for (byte seq = 0; seq < calib.getNumTemperaturePoints(); seq++) {
            assertTrue(calib.transferTemperatureRegData(seq));
            assertNotNull(client.sendRequest(94, 0));
        }
        assertNotNull(client.sendRequest(91, 0));
        assertEquals(low[1], snap.getCalibData().getData()[7][1], 1e-4);
        // The list that has one row per pixel plus a header row.
        JList<?> read = SwingFinder.find(panel, JList.class, l -> l.getModel().getSize() == PIXELS + 1);
        assertEquals("Pixel: Regression Coefficients", read.getModel().getElementAt(0));

        // Request 2 reads the flash image, which holds the calibration temperatures.
        assertNotNull(client.sendRequest(2, 0));
        String[] points = snap.getFlashImage().getCalibrationTemperatures();
        assertEquals(11, points.length);
        // Eleven labels, of which the entries checked run from 22deg. to 42deg.
        assertEquals(Arrays.asList("22deg.", "24deg.", "42deg."), Arrays.asList(points[0], points[1], points[10]));
        // Sequence number 2 selects the temperature point that 95 reads. Each pixel has four
        // coefficients there, and the first must equal the fitted one.
        snap.getCalibData().setSequenceNumber((byte) 2);
        assertNotNull(client.sendRequest(95, 0));
        float[] high = snap.getCalibData().getData()[7];
        assertEquals(4, high.length);
        assertEquals(calib.getCoefficients()[7][0], high[0], 1e-3);
        assertNotNull(client.sendRequest(99, 0));
    }

    @Test
    public void saveToFlashNeedsLoadedDataAndEachLoadDataFileStartsAfresh() throws Exception {
        TCPClient client = newSession();
        FlashPanel flash = new FlashPanel();
        FactoryCalibrationPanel panel = new FactoryCalibrationPanel(flash);
        clickRow(flash, client.getsnapshot());
        List<String> sent = new ArrayList<>();
        panel.setActionListener(e -> sent.add(e.getActionCommand()));
        JButton load = SwingFinder.find(panel, JButton.class, b -> "Load Data File".equals(b.getText()));
        JButton save = SwingFinder.find(panel, JButton.class, b -> "Save to Flash".equals(b.getText()));
        JList<?> regression = SwingFinder.find(panel, JList.class,
                l -> String.valueOf(l.getToolTipText()).contains("calculated regression"));

        // Saving before any load fires no action.
        save.doClick();
        assertTrue("nothing loaded, nothing to send", sent.isEmpty());

        // Three loads with three, four and one temperature. Each must replace the temperature set
        // rather than add to it, while the regression list keeps growing.
        for (int[] temperatures : new int[][]{TEMPERATURES, {30, 32, 34, 36}, {40}}) {
            File dir = darkFolder("dark" + temperatures[0], temperatures);
            int listed = regression.getModel().getSize();
            String home = System.getProperty("user.home");
            // The Load button's folder is set through user.home, which finally restores.
            System.setProperty("user.home", dir.getPath());
            try {
                load.doClick();
            } finally {
                System.setProperty("user.home", home);
            }
            assertArrayEquals(temperatures, panel.getTemperatureCalibration().getTemperatures());
            assertTrue(regression.getModel().getSize() > listed);
        }
        // After the loads, one save fires exactly one WRITE_CALIBRATION_DATA action.
        save.doClick();
        assertEquals(Arrays.asList(FactoryCalibrationPanel.WRITE_CALIBRATION_DATA), sent);
    }

    @Test
    public void calibrationFilesOverSeveralPagesReadBackInANewSession() throws Exception {
        Map<String, byte[]> files = new LinkedHashMap<>();
        byte[] big = new byte[70000];
        // Seed 1 makes the 70000 bytes the same on every run. With the 3-byte file they fill two
        // write pages.
        new Random(1).nextBytes(big);
        files.put("dark.cal", big);
        files.put("nl.cal", new byte[]{1, 2, 3});
        TCPClient client = newSession();
        CalibrationFlashImage write = client.getsnapshot().getCalibFlash();
        write.setData(new LinkedHashMap<>(files));
        int pages = write.getNumberOfWritePages();
        assertEquals(2, pages);
        write.setNumberSavedPages((byte) pages);
        for (int i = 0; i < pages; i++) {
            // Pages are numbered from 1, and each is written by its own request 97.
            write.setPage(i + 1);
            assertNotNull(client.sendRequest(97, 0));
        }

        // The read goes through a second client and its snapshot's image, which clearData empties
        // first.
        TCPClient next = newSession();
        CalibrationFlashImage read = next.getsnapshot().getCalibFlash();
        read.clearData();
        // The first page is always read, even while the saved-page count is still 0 after
        // clearData. Further pages follow getNumberSavedPages.
        for (int i = 0; i == 0 || i < read.getNumberSavedPages(); i++) {
            read.setPage(i + 1);
            assertNotNull(next.sendRequest(98, 0));
        }
        assertTrue(read.restoreDataFiles());
        Map<?, ?> restored = read.getData();
        // Compares the file names as sets; the contents are compared byte for byte below.
        assertEquals(files.keySet(), restored.keySet());
        assertArrayEquals(big, (byte[]) restored.get("dark.cal"));
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) restored.get("nl.cal"));
    }
}
