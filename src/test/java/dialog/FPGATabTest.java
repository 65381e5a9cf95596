/*
 * Drives the FPGA settings panels against a spectrometer shared through StandInFixture. Each test
 * puts values into the image, sends the Set function and clears the image. It then sends the
 * matching Get and checks that the panel fields show what came back. selectSpectrometer ties a
 * fresh FlashPanel and FPGASettingsPanel to the fixture's snapshot before every test. The client
 * and device come from the fixture, so any setting a test sends is still on the device when the
 * next test starts.
 */
package dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JTextField;

import net.StandInFixture;
import net.TCPClient;
import procimg.ImageSnapshot;
import procimg.SpectrometerImage;
import procimg.TriggerImage;
import utils.DataUtils;

import org.apache.commons.lang.ArrayUtils;
import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 17-26: what a Set sends is what the next Get shows in its field.
 */
public class FPGATabTest {

    private TCPClient m_client;
    private ImageSnapshot m_snap;
    private SpectrometerImage m_spec;
    private FlashPanel m_flash;
    private FPGASettingsPanel m_settings;

    @Before
    public void selectSpectrometer() throws Exception {
        // Client and snapshot come from the fixture, so every test here talks to the same device.
        m_client = StandInFixture.client();
        m_snap = StandInFixture.snapshot();
        m_spec = m_snap.getSpectrometerImage();
        m_flash = new FlashPanel();
        // Selecting the snapshot's row makes it the spectrometer the panels act on.
        SwingFinder.select(m_flash, m_snap.getIndex(), 0);
        m_settings = new FPGASettingsPanel(null, m_flash);
        m_settings.setClient(m_client);
    }

    private void send(int code) {
        // A null answer means the function went unanswered, and the assertion message names its
        // code.
        assertNotNull("answer to fn " + code, m_client.sendRequest(code, 0));
    }

    private boolean shows(java.awt.Container panel, String text) {
        // Matches a field by its exact text anywhere in the panel's component tree.
        return SwingFinder.find(panel, JTextField.class, f -> text.equals(f.getText())) != null;
    }

    @Test
    public void measurementConditionsReadBackIntoTheirFields() {
        MeasConditionPanel panel = m_settings.getMesConditionsPanel();
        m_spec.setIntTime(2500);
        m_spec.setNumAverages((byte) 7);
        m_spec.setBoxCar((byte) 3);
        m_spec.setTempCorrection(true);
        m_spec.setNLCorrection(true);
        m_spec.setHdwAcceleration(true);
        for (int code : new int[]{3, 9, 7, 5, 14, 33}) {
            send(code);
        }
        // Zeroing the image first proves that the values asserted below came back from the device,
        // not from the setters above.
        m_spec.setIntTime(0);
        m_spec.setNumAverages((byte) 0);
        m_spec.setBoxCar((byte) 0);
        m_spec.setTempCorrection(false);
        m_spec.setNLCorrection(false);
        m_spec.setHdwAcceleration(false);
        // Each Get code sits at the same position as its Set code above. readValue copies each
        // answer from the image into its field.
        for (int code : new int[]{4, 10, 8, 6, 15, 34}) {
            send(code);
            panel.readValue(code);
        }
        assertTrue(shows(panel, "2500") && shows(panel, "7") && shows(panel, "3"));
        assertTrue(m_spec.istempCorrection() && m_spec.isNLCorrection() && m_spec.isHdwAcceleration());
        assertEquals(2500, panel.getValue(MeasConditionPanel.INT_TIME_SET));
        SwingFinder.find(panel, JTextField.class, f -> "2500".equals(f.getText())).setText("");
        // With the 2500 field cleared there is nothing to send, so getValue answers -1.
        assertEquals("an empty field sends nothing", -1, panel.getValue(MeasConditionPanel.INT_TIME_SET));
        // The device outlives the test, so it is left at an integration time of 10000 instead of
        // 2500.
        m_spec.setIntTime(10000);
        send(3);
    }

    @Test
    public void triggerStrobeAndFrequencyReadBackIntoTheirFields() throws Exception {
        // A second connection of its own reads function 28 before any listener exists on the
        // trigger image, and it must still be answered.
        TCPClient fresh = new TCPClient("127.0.0.1", StandInFixture.port());
        assertTrue(fresh.connect());
        assertNotNull("a read before any listener", fresh.sendRequest(28, 0));
        fresh.disconnect();
        TriggerImage trigger = m_snap.getTrigger();
        StrobePanel strobe = m_settings.getAuxPanel().getStrobePanel();
        // Routes each property change by its function number: 28 refreshes the trigger panel,
        // every other number refreshes the strobe panel.
        trigger.addPropertyChangeListener(evt -> {
            int func = trigger.getFunctionNum(evt.getPropertyName());
            if (func == 28) {
                m_settings.getTriggerPanel().setValues(func);
            } else {
                strobe.setValues(func);
            }
        });
        trigger.setTriggerType(1);
        trigger.set_extTriggerDelay(250);
        send(27);
        // Zeroed locally so that the 250 asserted below can only come from the Get of function 28.
        trigger.set_extTriggerDelay(0);
        send(28);
        assertEquals(1, trigger.getTriggerType());
        assertTrue(shows(m_settings.getTriggerPanel(), "250"));

        // An empty frequency fails validation and 120 passes. updateImage copies it into the image
        // for Set 62 and Get 63, and the listener shows the answer.
        strobe.tf_freq_set.setText("");
        assertFalse(strobe.validate(StrobePanel.SET_MEAS_FREQUENCY));
        strobe.tf_freq_set.setText("120");
        assertTrue(strobe.validate(StrobePanel.SET_MEAS_FREQUENCY));
        strobe.updateImage(StrobePanel.SET_MEAS_FREQUENCY);
        send(62);
        send(63);
        assertEquals("120", strobe.tf_freq_get.getText());

        // Strobe enable, width 15 and delay 5 go out with 60 and come back with 61 into the get
        // fields through the listener.
        strobe.chb_enable_strobe_set.setSelected(true);
        strobe.tf_pulse_width_set.setText("15");
        strobe.tf_pulse_delay_set.setText("5");
        assertTrue(strobe.validate(StrobePanel.SET_STROBE));
        strobe.updateImage(StrobePanel.SET_STROBE);
        send(60);
        send(61);
        assertEquals("15", strobe.tf_pulse_width_get.getText());
        assertEquals("5", strobe.tf_pulse_delay_get.getText());
        assertTrue(strobe.chb_enable_strobe_get.isSelected());
    }

    @Test
    public void spiPwmAndGpioReadBackIntoTheirFields() {
        AuxilaryIOPanel aux = m_settings.getAuxPanel();
        aux.tf_spiAddress_write.setText("3");
        aux.tf_spiValue_write.setText("0A0B");
        // getValue packs the address and value fields into the bytes that function 19 writes.
        m_spec.getSPI().setWriteData(aux.getValue(AuxilaryIOPanel.WRITE_SPI_ACTION));
        send(19);
        aux.tf_spiAddress_read.setText("3");
        aux.tf_spiBytes_read.setText("2");
        m_spec.getSPI().setWriteData(aux.getValue(AuxilaryIOPanel.READ_SPI_ACTION));
        send(20);
        // The read bytes are shown as two-digit uppercase hex pairs separated by a blank.
        aux.setValue(20, m_spec.getSPI().getReadData());
        assertEquals("0A 0B", aux.tf_spiValue_Read.getText());

        aux.tf_pwmAddress_write.setText("1");
        aux.tf_pwmFreq_write.setText("3000");
        aux.tf_pwmDuty_write.setText("40");
        m_spec.getPWM().setWriteData(aux.getValue(AuxilaryIOPanel.WRITE_PWM_ACTION));
        send(21);
        aux.tf_pwmAddress_read.setText("1");
        m_spec.getPWM().setWriteData(aux.getValue(AuxilaryIOPanel.READ_PWM_ACTION));
        send(22);
        // The read-back frequency goes in as two big-endian bytes followed by the duty byte. 3000
        // is 0x0BB8, so the array is 0x0B, 0xB8, 40.
        aux.setValue(22, ArrayUtils.add(DataUtils.unsignedShortToRegister(m_spec.getPWM().getFreq()),
                m_spec.getPWM().getDuty()));
        assertEquals("3000", aux.tf_pwmFreq_read.getText());
        assertEquals("40", aux.tf_pwmDuty_read.getText());

        aux.tf_gpioAddress_write.setText("2");
        aux.chb_gpioWrite.setSelected(true);
        m_spec.getGPIO().setWriteData(aux.getValue(AuxilaryIOPanel.WRITE_GPIO_ACTION));
        send(25);
        send(26);
        aux.tf_gpioAddress_read.setText("2");
        // The whole GPIO mask goes in as one byte, and the read address field picks channel 2 for
        // the read checkbox.
        aux.setValue(26, new byte[]{m_spec.getGPIO().getMask()});
        assertTrue(aux.chb_gpioRead.isSelected());
    }

    @Test
    public void dacTestCyclesWriteThroughTheSelectedSpectrometer() {
        AtomicInteger written = new AtomicInteger();
        AtomicInteger cycles = new AtomicInteger();
        // Counts the function 40 messages the client sees. The consumer is removed in finally, so
        // later tests on the shared client add nothing.
        m_client.setMessageConsumer(msg -> {
            if (msg.getFunctionCode() == 40) {
                written.incrementAndGet();
            }
        });
        try {
            DACTesterRunner runner = new DACTesterRunner(m_client, m_flash);
            runner.setChannelsData(new byte[]{0, 1}, new int[]{1000, 2000});
            // With 3 as the third argument the runner makes three cycles and reports one progress
            // event for each.
            runner.setDelay(0, 0, 3);
            runner.setProgressListener(progress -> cycles.incrementAndGet());
            runner.run();
        } finally {
            m_client.setMessageConsumer(null);
        }
        assertEquals(3, cycles.get());
        // Two channels times three cycles gives six DAC writes.
        assertEquals(6, written.get());
        assertNull(m_spec.getErrorMessage());
    }

    @Test
    public void temperaturesFollowTheTecTargetAndSensitivityAndAdcReadBack() {
        m_spec.getTempImage().setTECTargetTemperature((byte) -5);
        send(75);
        m_spec.getTempImage().setEnableTEC((byte) 1);
        send(73);
        // Twelve reads of function 70 give the detector temperature time to reach the -5 target
        // within 0.1.
        for (int i = 0; i < 12; i++) {
            send(70);
        }
        float detector = m_spec.getTempImage().getDetectorTemperature();
        m_settings.getTempPanel().setTempDetector(detector);
        assertEquals(-5.0, detector, 0.1);
        // The field shows the temperature trimmed to two decimals.
        assertTrue(shows(m_settings.getTempPanel(), tfcomp.utils.UtilsLeo.trimDoubleToString(detector, 2)));
        // The TEC is switched off again because the device is shared.
        m_spec.getTempImage().setEnableTEC((byte) 0);
        send(73);

        m_spec.setSensitivityMode((byte) 1);
        send(71);
        // Zeroed locally so that the 1 asserted below comes from Get 72.
        m_spec.setSensitivityMode((byte) 0);
        send(72);
        assertEquals(1, m_spec.getSensitivityMode());

        ADCPanel adc = m_settings.getADCPanel();
        adc.cb_range.setSelectedIndex(1);
        adc.tf_setGain.setText("1.25");
        adc.tf_setOffset.setText("12");
        // Each write names the function it is for: the range from combo index 1 with 80, gain 1.25
        // with 82 and offset 12 with 84. 81, 83 and 85 read them back.
        m_snap.getADC().setWriteData(new byte[]{adc.getADCRange()}, 80);
        send(80);
        m_snap.getADC().setWriteData(adc.getADCGain(), 82);
        send(82);
        m_snap.getADC().setWriteData(adc.getADCOffset(), 84);
        send(84);
        for (int code : new int[]{81, 83, 85}) {
            send(code);
        }
        // The panel setters copy the read-back values into the get fields compared below.
        adc.setADCRange(m_snap.getADC().getADCRange());
        adc.setADCGain(m_snap.getADC().getGain());
        adc.setOffset(m_snap.getADC().getOffset());
        assertEquals(String.valueOf(adc.getADCRange()), adc.tf_getAdcRange.getText());
        assertEquals("1.25", adc.tf_getGain.getText());
        assertEquals("12", adc.tf_getOffset.getText());
    }
}
