/*
 * Stand-in for the spectrometer device (the FPGA board and its firmware), which is not here.
 * It keeps the device's state and answers each request in the layout the client reads;
 * it is not the firmware. Used over TCP by SpectrometerStandIn and over USB by net.sf.yad2xx.Device.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import net.DataResponse;
import net.SpectrometerConstants;
import procimg.FlashImage;
import utils.DataUtils;

/**
 * The device's state and its answers: a request is "47, code, payload", an answer "47, code",
 * a 2-byte length where the client reads one (DataResponse.determineDataLength gives -1), and the payload.
 */
public class SpectrometerDevice {

    public static final String FIRMWARE_VERSION = "1.3-0.5";
    public static final String SERIAL_NUMBER = "SC0042A";
    private static final int PIXELS = 2048;
    /** Places of the lamp's lines, as fractions of the detector */
    private static final double[] LINES = {0.21, 0.43, 0.62, 0.81};
    /** The detector warms up to this without its TEC */
    private static final double MAX_TEMPERATURE = 50.0;

    private final Random m_random = new Random();
    private final double m_warmingPerRead;
    private byte[] m_flash;
    private int m_intTime = 10000;
    private boolean m_darkCorrection;
    private byte m_boxcar;
    private byte m_averages = 1;
    private boolean m_nlCorrection;
    private boolean m_hdwAcceleration;
    private final Map<Integer, Byte> m_spi = new HashMap<>();
    private final Map<Integer, byte[]> m_pwm = new HashMap<>();
    private byte m_gpioMask;
    private byte m_triggerType;
    private int m_triggerDelay;
    private byte[] m_strobe = new byte[7];
    private int m_measFrequency;
    private final byte[][] m_dac = new byte[8][2];
    private byte m_tecEnabled;
    private byte m_tecTarget = -5;
    private double m_detectorTemp = 20.0;
    private byte m_sensitivity;
    private byte m_adcRange;
    private byte[] m_adcGain = DataUtils.toFixedFloatNotation(1.0f);
    private int m_adcOffset;
    private String m_ip = "127.0.0.1";
    private String m_gateway = "127.0.0.1";
    private int m_port;
    private boolean m_dhcp;
    private final Map<Integer, byte[]> m_calibPages = new HashMap<>();
    private byte[] m_calibData = new byte[0];
    private final Map<Integer, byte[]> m_calibTemperatureData = new HashMap<>();

    /**
     * @param port           the port the device says it listens on (fn 102)
     * @param warmingPerRead degrees the detector warms at each temperature read while the TEC is off
     */
    public SpectrometerDevice(int port, double warmingPerRead) {
        m_port = port;
        m_warmingPerRead = warmingPerRead;
        m_flash = defaultFlash();
    }

    /**
     * A valid flash record (version 30) with this device's serial number and a 350-1025 nm wavelength
     * calibration, as FlashImage writes it.
     */
    private static byte[] defaultFlash() {
        try {
            FlashImage image = new FlashImage(0);
            image.setSerNumber(SERIAL_NUMBER);
            image.setWlCoeff(new float[]{350.0f, 0.35f, -1.0e-5f, 0.0f});
            image.setMaster(true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            image.writeData(new DataOutputStream(bytes));
            byte[] data = bytes.toByteArray();
            return Arrays.copyOfRange(data, 2, data.length);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public synchronized String getSerialNumber() {
        return SERIAL_NUMBER;
    }

    /**
     * Reads one request from the stream, skipping the CR LF that ends a request.
     *
     * @return "47, code, payload"; null at the end of the stream
     */
    public static byte[] readRequest(DataInputStream in) throws IOException {
        int start;
        do {
            start = in.read();
        } while (start == '\r' || start == '\n');
        if (start < 0) {
            return null;
        }
        if (start != SpectrometerConstants.MESSAGE_START) {
            throw new IOException("Request does not start with 47: " + start);
        }
        int code = in.readUnsignedByte();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(start);
        bytes.write(code);
        bytes.write(readPayload(code, in));
        return bytes.toByteArray();
    }

    /**
     * The payload as the client's writers put it on the wire (DataRequest.writeData and the images).
     */
    private static byte[] readPayload(int code, DataInputStream in) throws IOException {
        int length;
        switch (code) {
            case 1:
            case 90:
            case 94:
                length = in.readUnsignedShort();
                return concat(DataUtils.unsignedShortToRegister(length), readBytes(in, length));
            case 19:
            case 20:
            case 40:
                length = in.readUnsignedByte();
                return concat(new byte[]{(byte) length}, readBytes(in, length));
            case 97:
                byte[] head = readBytes(in, 6);
                return concat(head, readBytes(in, DataUtils.registerToUnsignedShort(head, 4)));
            case 2:
            case 27:
            case 35:
                return readBytes(in, 3);
            case 3:
            case 4:
            case 12:
            case 21:
            case 82:
            case 98:
                return readBytes(in, 4);
            case 5: case 6: case 7: case 8: case 9: case 10: case 14: case 15:
            case 22: case 33: case 71: case 73: case 75: case 80: case 95:
                return readBytes(in, 1);
            case 25:
            case 62:
            case 84:
                return readBytes(in, 2);
            case 31:
                return readBytes(in, 10);
            case 50:
                return readBytes(in, 38);
            case 60:
                return readBytes(in, 7);
            default:
                return new byte[0];
        }
    }

    private static byte[] readBytes(DataInputStream in, int length) throws IOException {
        byte[] ret = new byte[length];
        in.readFully(ret);
        return ret;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] ret = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, ret, a.length, b.length);
        return ret;
    }

    /**
     * Answers one request.
     *
     * @param request "47, code, payload" (trailing bytes are ignored)
     * @return the whole answer, to be written at once
     */
    public synchronized byte[] answer(byte[] request) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
        in.readUnsignedByte();
        int code = in.readUnsignedByte();
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(payload);
        if (code == 35) {
            return bufferedSpectra(in);
        }
        handle(code, in, out);
        out.flush();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        answer.write(SpectrometerConstants.MESSAGE_START);
        answer.write(code);
        if (DataResponse.determineDataLength(code) == -1) {
            answer.write(DataUtils.unsignedShortToRegister(payload.size()));
        }
        payload.writeTo(answer);
        return answer.toByteArray();
    }

    private void handle(int code, DataInputStream in, DataOutputStream out) throws IOException {
        switch (code) {
            case 0:
                out.write(FIRMWARE_VERSION.getBytes(SpectrometerConstants.CHARS));
                return;
            case 1:
                int length = in.readUnsignedShort();
                in.readUnsignedByte(); // start position
                m_flash = readBytes(in, length - 1);
                break;
            case 2:
                out.write(m_flash);
                return;
            case 3:
                m_intTime = in.readInt();
                break;
            case 4:
                out.writeInt(m_intTime);
                return;
            case 5:
                m_darkCorrection = in.readBoolean();
                break;
            case 6:
                out.writeBoolean(m_darkCorrection);
                return;
            case 7:
                m_boxcar = in.readByte();
                break;
            case 8:
                out.writeByte(m_boxcar);
                return;
            case 9:
                m_averages = in.readByte();
                break;
            case 10:
                out.writeByte(m_averages);
                return;
            case 12:
                int first = in.readUnsignedShort();
                out.write(spectrum(first, in.readUnsignedShort()));
                return;
            case 13:
                Arrays.fill(m_flash, (byte) 0xFF);
                break;
            case 14:
                m_nlCorrection = in.readBoolean();
                break;
            case 15:
                out.writeBoolean(m_nlCorrection);
                return;
            case 19:
                int count = in.readUnsignedByte() - 1;
                int address = in.readUnsignedByte();
                for (int i = 0; i < count; i++) {
                    m_spi.put(address + i, in.readByte());
                }
                break;
            case 20:
                in.readUnsignedByte();
                int from = in.readUnsignedByte();
                int number = in.readUnsignedByte();
                for (int i = 0; i < number; i++) {
                    out.writeByte(m_spi.getOrDefault(from + i, (byte) 0));
                }
                return;
            case 21:
                int channel = in.readUnsignedByte();
                byte[] pwm = readBytes(in, 3);
                m_pwm.put(channel, concat(pwm, new byte[]{1}));
                break;
            case 22:
                out.write(m_pwm.getOrDefault(in.readUnsignedByte(), new byte[4]));
                return;
            case 25:
                byte mask = in.readByte();
                m_gpioMask = in.readBoolean() ? (byte) (m_gpioMask | mask) : (byte) (m_gpioMask & ~mask);
                break;
            case 26:
                out.writeByte(m_gpioMask);
                out.writeByte(0); // direction: out
                return;
            case 27:
                m_triggerType = in.readByte();
                m_triggerDelay = in.readUnsignedShort();
                break;
            case 28:
                out.writeByte(m_triggerType);
                out.writeShort(m_triggerDelay);
                return;
            case 33:
                m_hdwAcceleration = in.readBoolean();
                break;
            case 34:
                out.writeBoolean(m_hdwAcceleration);
                return;
            case 40:
                in.readUnsignedByte();
                int dac = in.readUnsignedByte() & 7;
                in.skipBytes(7); // control bytes
                m_dac[dac] = readBytes(in, 2);
                break;
            case 50:
                String[] ip = new String(readBytes(in, 38), SpectrometerConstants.CHARS).replace("*", "").split(",");
                m_ip = ip[0];
                m_port = Integer.parseInt(ip[1].trim());
                m_gateway = ip[2];
                m_dhcp = false;
                break;
            case 51:
                m_dhcp = true;
                break;
            case 52:
                out.writeBoolean(m_dhcp);
                return;
            case 60:
                m_strobe = readBytes(in, 7);
                break;
            case 61:
                out.write(m_strobe);
                return;
            case 62:
                m_measFrequency = in.readUnsignedShort();
                break;
            case 63:
                out.writeShort(m_measFrequency);
                return;
            case 70:
                m_detectorTemp = m_tecEnabled != 0 ? m_detectorTemp + (m_tecTarget - m_detectorTemp) * 0.5
                        : Math.min(MAX_TEMPERATURE, m_detectorTemp + m_warmingPerRead);
                out.writeShort((int) Math.round(m_detectorTemp * 100));
                out.writeShort(2850 + m_random.nextInt(20));
                out.writeShort(4100 + m_random.nextInt(20));
                return;
            case 71:
                m_sensitivity = in.readByte();
                break;
            case 72:
                out.writeByte(m_sensitivity);
                return;
            case 73:
                m_tecEnabled = in.readByte();
                break;
            case 74:
                out.writeByte(m_tecEnabled);
                return;
            case 75:
                m_tecTarget = in.readByte();
                break;
            case 80:
                m_adcRange = in.readByte();
                break;
            case 81:
                out.writeByte(m_adcRange);
                return;
            case 82:
                m_adcGain = readBytes(in, 4);
                break;
            case 83:
                out.write(m_adcGain);
                return;
            case 84:
                m_adcOffset = in.readUnsignedShort();
                break;
            case 85:
                out.writeShort(m_adcOffset);
                return;
            case 90:
                m_calibData = readBytes(in, in.readUnsignedShort());
                break;
            case 91:
                out.write(m_calibData);
                return;
            case 94:
                int size = in.readUnsignedShort();
                byte sequence = in.readByte();
                m_calibTemperatureData.put((int) sequence, readBytes(in, size - 1));
                break;
            case 95:
                byte seq = in.readByte();
                out.writeByte(seq);
                out.write(m_calibTemperatureData.getOrDefault((int) seq, new byte[0]));
                return;
            case 97:
                in.readUnsignedShort();
                int page = in.readUnsignedShort();
                m_calibPages.put(page, readBytes(in, in.readUnsignedShort()));
                break;
            case 98:
                in.readUnsignedShort();
                out.write(m_calibPages.getOrDefault(in.readUnsignedShort(), new byte[0]));
                return;
            case 102:
                for (String host : new String[]{m_ip, m_gateway}) {
                    for (String part : host.split("\\.")) {
                        out.writeByte(Integer.parseInt(part.trim()));
                    }
                }
                out.writeShort(m_port);
                return;
            default:
                // a write, a stop (11) or a backup (99): done
                break;
        }
        out.writeByte(0); // status of a write: success
    }

    /**
     * One spectrum of the pixels asked for, in 16.16 fixed point: a dark level and dark signal,
     * a lamp continuum with a few lines that grow with the integration time (in microseconds),
     * and noise that averaging reduces; saturated at 65000 counts.
     */
    private byte[] spectrum(int firstPixel, int numPixels) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        double ms = m_intTime / 1000.0;
        double dark = 500 + ms * 2.0 * Math.exp((m_detectorTemp - 25) / 10);
        double noise = 8 / Math.sqrt(Math.max(1, m_averages));
        for (int i = 0; i < numPixels; i++) {
            int pix = firstPixel + i;
            double x = (double) pix / PIXELS;
            double lamp = 40 * Math.exp(-Math.pow((x - 0.55) / 0.25, 2));
            for (double line : LINES) {
                lamp += 120 * Math.exp(-Math.pow((x - line) * PIXELS / 3.0, 2));
            }
            double value = dark + lamp * ms + noise * m_random.nextGaussian();
            bytes.write(DataUtils.toFixedFloatNotation((float) Math.max(0, Math.min(65000, value))), 0, 4);
        }
        return bytes.toByteArray();
    }

    /**
     * fn 35: "47, 35", the length of one spectrum, the number of spectra, then the spectra.
     */
    private byte[] bufferedSpectra(DataInputStream in) throws IOException {
        int numPixels = in.readUnsignedShort();
        int numSpectra = in.readUnsignedByte();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        answer.write(SpectrometerConstants.MESSAGE_START);
        answer.write(35);
        answer.write(DataUtils.unsignedShortToRegister(numPixels * 4));
        answer.write(numSpectra);
        for (int i = 0; i < numSpectra; i++) {
            answer.write(spectrum(0, numPixels));
        }
        return answer.toByteArray();
    }
}
