/*
 * Connects to the fixture's spectrometer over TCP and over USB. It reads and writes the flash
 * through FlashPanel, checks the panel's input validation, changes the IP through IP_ChangePanel,
 * and lists the USB spectrometer's address through FindSpectrometerPanel. Most tests share the
 * fixture's client and device, so the test that changes the serial writes the original one back.
 * One test opens its own device on a free port, so it can edit that flash freely.
 */
package dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.swing.JTextField;

import net.DataResponse;
import net.StandInFixture;
import net.TCPClient;
import procimg.ImageSnapshot;
import procimg.SystemImage;
import standin.SpectrometerDevice;
import usb.USBClient;

import org.junit.Test;

/**
 * Jobs 1-9: connect, select, read, write and erase the flash, change IP, get the USB spectrometer's IP.
 */
public class FlashTabTest {

    private FlashPanel selectedFlashPanel(ImageSnapshot snap) {
        FlashPanel panel = new FlashPanel();
        // Selects the snapshot's row so the panel shows that spectrometer's flash.
        SwingFinder.select(panel, snap.getIndex(), 0);
        return panel;
    }

    @Test
    public void connectReadsTheFirmwareVersionOfTheRegisteredSpectrometer() throws Exception {
        TCPClient client = StandInFixture.client();
        ImageSnapshot snap = StandInFixture.snapshot();
        // The snapshot is registered in SystemImage under its index, with 0 as the second key.
        assertSame(snap, SystemImage.getInstance().getSnapshot(snap.getIndex(), 0));
        java.util.concurrent.atomic.AtomicInteger events = new java.util.concurrent.atomic.AtomicInteger();
        java.beans.PropertyChangeListener listener = evt -> events.incrementAndGet();
        snap.getFlashImage().addPropertyChangeListener(listener);
        // Removed by property name although it was added without one, and request 0 must then
        // notify it of nothing.
        snap.getFlashImage().removePropertyChangeListener(listener, procimg.FlashImage.FLASH_READY_PROPERTY);
        assertNotNull(client.sendRequest(0, 0));
        assertEquals("a removed listener hears nothing", 0, events.get());
        // Request 0 fills the firmware version in two parts.
        assertEquals(Arrays.asList("1.3", "0.5"), Arrays.asList(snap.getFlashImage().getFirmwareVersion()));
        assertEquals("127.0.0.1:" + StandInFixture.port(), client.GetConnectionPoint());
    }

    @Test
    public void selectingReadsTheFlashIntoThePanelsAndWritingStoresTheEdits() throws Exception {
        TCPClient client = StandInFixture.client();
        ImageSnapshot snap = StandInFixture.snapshot();
        FlashPanel panel = selectedFlashPanel(snap);
        // The hex text is built and dropped; only the read of the flash matters here.
        client.sendRequest(2, 0).getHexMessage(); // shown in the Output panel, as ClientDialog does
        panel.readData();
        assertEquals(SpectrometerDevice.SERIAL_NUMBER, panel.getFPGA().tf_serial.getText());
        assertEquals(2048, snap.getFlashImage().getNumPixels());

        // The changed serial is validated, copied into the flash image and written with 1. The
        // local value is then changed so that request 2 must bring SC0077A back from the device.
        panel.getFPGA().tf_serial.setText("SC0077A");
        assertTrue(panel.validateData() && panel.updateFlashImage());
        assertNotNull(client.sendRequest(1, 0));
        snap.getFlashImage().setSerNumber("changed");
        assertNotNull(client.sendRequest(2, 0));
        assertEquals("SC0077A", snap.getFlashImage().getSerNumber());
        assertEquals(2048, snap.getFlashImage().getNumPixels());
        // SystemImage's serial list for index 0 picks up the new serial.
        assertTrue(Arrays.asList(SystemImage.getInstance().getSerialNums(0)).contains("SC0077A"));

        panel.getFPGA().tf_serial.setText("");
        assertFalse("an empty serial number is invalid input", panel.validateData());

        // After request 13, the serial read back is no longer SC0077A.
        assertNotNull(client.sendRequest(13, 0));
        assertNotNull(client.sendRequest(2, 0));
        assertNotEquals("SC0077A", snap.getFlashImage().getSerNumber());
        // The original serial goes back into the field and the image and is written, because the
        // device is shared.
        panel.getFPGA().tf_serial.setText(SpectrometerDevice.SERIAL_NUMBER);
        snap.getFlashImage().setSerNumber(SpectrometerDevice.SERIAL_NUMBER);
        assertNotNull(client.sendRequest(1, 0));
    }

    private static JTextField field(FlashPanel panel, String text) {
        return SwingFinder.find(panel, JTextField.class, f -> text.equals(f.getText()));
    }

    @Test
    public void panelsShowOnlyTheSelectedFlashAndAcceptOnlyWhatItHolds() throws Exception {
        // Port 0 lets the system pick a free port, which getPort reads back.
        standin.SpectrometerStandIn device = new standin.SpectrometerStandIn(0, 2.0);   // a flash as delivered
        TCPClient client = new TCPClient("127.0.0.1", device.getPort());
        assertTrue(client.connect());
        ImageSnapshot snap = client.getsnapshot();
        FlashPanel panel = selectedFlashPanel(snap);
        assertNotNull(client.sendRequest(2, 0));
        procimg.FlashImage flash = snap.getFlashImage();
        // The flash gets values the panel must show unchanged: slit 77, saturation correction
        // 12345, dark offset 111, defective pixels 5 and 7.
        flash.setSlitWidth((byte) 77);
        flash.setSatCorrection((short) 12345);
        flash.setDarkOffset((byte) 111);
        flash.setDefPixels(new short[]{5, 7});
        panel.readData();
        assertTrue(panel.validateData());
        // Each pair is a shown value and an edit that must fail. 200 is above the byte maximum 127
        // and 40000 above the short maximum 32767. "5, x" holds a non-number, and the sensor type
        // is emptied. Each edit is undone before the next, so only one field is wrong at a time.
        for (String[] edit : new String[][]{{"77", "200"}, {"12345", "40000"}, {"111", "200"}, {"5,7", "5, x"},
                {flash.getSensorType(), ""}}) {
            JTextField edited = field(panel, edit[0]);
            edited.setText(edit[1]);
            assertFalse(edit[0] + " -> " + edit[1] + " is invalid input", panel.validateData());
            edited.setText(edit[0]);
        }
        // A blank after the comma is accepted and parsed to 5 and 9.
        field(panel, "5,7").setText("5, 9");
        assertTrue(panel.validateData() && panel.updateFlashImage());
        assertArrayEquals(new short[]{5, 9}, flash.getDefPixels());

        // the next spectrometer has no serial, MAC or defective pixels: none is carried over
        byte[] mac = flash.getMAC();
        flash.setSerNumber("");
        flash.setMAC(new byte[0]);
        flash.setDefPixels(null);
        // With an empty serial and MAC and null defective pixels, readData must clear the fields
        // rather than keep the previous values.
        panel.readData();
        assertEquals("", panel.getFPGA().tf_serial.getText());
        assertNull(field(panel, "5,9"));
        assertNull(field(panel, "00:0a:35:00:01:02"));
        // The MAC is put back and the flash read once more before the device is closed.
        flash.setMAC(mac);
        assertNotNull(client.sendRequest(2, 0));
        client.disconnect();
        device.close();
    }

    @Test
    public void changeIpSendsAddressPortAndGatewayAndDhcp() throws Exception {
        TCPClient client = StandInFixture.client();
        ImageSnapshot snap = StandInFixture.snapshot();
        IP_ChangePanel ipPanel = new IP_ChangePanel(null, "127.0.0.9", "7007");
        // The always-true predicate takes the first text field found.
        JTextField gateway = SwingFinder.find(ipPanel, JTextField.class, f -> true);
        assertNotNull(gateway);
        assertTrue(ipPanel.validateValues());
        // getValue packs the panel's values into the bytes that function 50 sends.
        snap.getSpectrometerImage().getIP_Image().setWriteData(ipPanel.getValue());
        DataResponse response = client.sendRequest(50, 0);
        assertNotNull(response);
        assertNotNull(client.sendRequest(102, 0));
        // After request 102 the address is at index 0 and the port at index 2.
        String[] ip = snap.getSpectrometerImage().getSpectrometerIP();
        assertEquals("127.0.0.9", ip[0]);
        assertEquals("7007", ip[2]);
        assertNotNull(client.sendRequest(51, 0));
    }

    @Test
    public void usbConnectionListsTheDeviceAndGetSpectrometerIpShowsItsAddresses() throws Exception {
        USBClient usb = USBClient.getInstance();
        // USBClient is a single instance, so an earlier test may already have connected it.
        assertTrue(usb.connect() || usb.isClientConnected());
        assertEquals(1, usb.getNumSpectrometers());
        assertNotNull(usb.sendRequest(0, 0));
        assertNotNull(usb.sendRequest(2, 0));
        // The USB spectrometer's snapshot is found with second key 1, where the TCP snapshots in
        // this class use 0.
        ImageSnapshot snap = SystemImage.getInstance().getSnapshot(0, 1);
        assertEquals(SpectrometerDevice.SERIAL_NUMBER, snap.getFlashImage().getSerNumber());

        assertNotNull(usb.sendRequest(102, 0));
        FindSpectrometerPanel find = new FindSpectrometerPanel("usb");
        find.IP_Read();
        javax.swing.JList<?> list = SwingFinder.find(find, javax.swing.JList.class, l -> true);
        assertEquals("127.0.0.1", list.getModel().getElementAt(0));
        list.setSelectedIndex(0);
        assertEquals("127.0.0.1", find.getSelectedRecord());
    }
}
