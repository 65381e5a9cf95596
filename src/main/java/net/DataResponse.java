package net;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.log4j.Category;

/**
 * Response side of the exchange; like requests, it needs an image set before any code that reaches
 * m_image.
 */
public class DataResponse extends DataMessageImpl {

    private static final Category m_cat = Category.getInstance(DataResponse.class);

    public DataResponse() {
        super();
    }

    @Override
    public void writeData(DataOutput dout) throws IOException {
        //differentiate first data request
        switch (m_functionCode) {
            case 0x00:
                // Sent as a two-byte length and then the bytes; 0x00 has no fixed response length,
                // so readFrom reads that same two-byte field back.
                String ret = "version 0.5,8.26.2013";
                byte[] data = ret.getBytes(SpectrometerConstants.CHARS);
                dout.writeShort(data.length);
                dout.write(data);
                break;
            case 0x01://
                //write success
                dout.write(0);
                break;
            case 0x02://readback info
                //write flash image properties
                boolean master = m_image.getFlashImage().isMaster();
                // Master is forced so the flash image writes its full properties, then the
                // previous flag is put back; that only happens if writeData returns normally.
                m_image.getFlashImage().setMaster(true);
                m_image.getFlashImage().writeData(dout);
                m_image.getFlashImage().setMaster(master);
                break;
            case 0x0C:
                m_image.getSpectrometerImage().testWriteResponse(dout, 0x0C);
                break;
            case 0x0D: //read master Laser power
                dout.write(0);
                break;
        }//end if function code
    }

    /**
     *
     * @param din DataInput
     */
    @Override
    public void readData(DataInput din) throws IOException {
        switch (m_functionCode) {
            case 0x00:

                // Reads exactly m_dataLength bytes, at most 65535; a stream that ends early makes
                // readByte throw EOFException.
                byte[] data = new byte[m_dataLength];
                for (int i = 0; i < m_dataLength; i++) {
                    data[i] = din.readByte();
                }
                String ver = new String(data, SpectrometerConstants.CHARS);
                m_image.getFlashImage().setFirmwareVersion(ver);
                break;
            case 0x02:
                // The flash image decides how much it reads here; m_dataLength is not passed.
                m_image.getFlashImage().readData(din);
                break;
            case 0x03:
            case 0x04:
            case 0x05:
            case 0x06:
            case 0x07:
            case 0x08:
            case 0x09:
            case 0x0A:
            case 0x1F:
            case 0x20:
            case 0x21://Read orig_count_regs
            case 0x22:
            case 0x23:
            case 0x48:
            case 0x66:
                m_image.getSpectrometerImage().readData(din, m_dataLength, m_functionCode);
                break;
            case 0x0C:
                m_cat.debug("Read spectrum length:" + m_dataLength);
                m_image.getSpectrometerImage().readData(din, m_dataLength, 0x0C);
                break;
            case 0x1B://Max integration time
            case 0x1C:
            case 0x3C:
            case 0x3D://Read trigger data
            case 0x3E://Run trigger, Spectrometer index (1)
            case 0x3F:
                m_image.getTrigger().readData(din, m_dataLength, m_functionCode);
                break;
            case 0x50:
            case 0x51:
            case 0x52:
            case 0x53:
            case 0x54:
            case 0x55:
                m_image.getADC().readData(din, m_dataLength, m_functionCode);
                break;
            case 0x5B:
            case 0x5F:
                m_image.getCalibData().readData(din, m_dataLength, m_functionCode);
                break;
            case 0x62://read calibration data
                m_image.getCalibFlash().readData(din, m_dataLength, 0x62);
                break;
            default:
                // Unlisted codes fall through to the spectrometer image, with the data length and
                // code as given.
                m_image.getSpectrometerImage().readData(din, m_dataLength, m_functionCode);
        }//end of switch
    }

    @Override
    public int calculateLength(int code) {
        return determineDataLength(code);
    }

    public static int determineDataLength(int code) {
        // Unlisted codes, including 0x00, 0x02 and 0x0C, keep -1, so their length comes from the
        // two-byte field in the message.
        int ret = -1;
        switch (code) {
            case 0x01://calibration settings download
            case 0x03://Fire command, Spectrometer  index(1)/ worker-thread/ signal id(1) 
            case 0x05://cs0 delay
            case 0x06://VDD
            case 0x07://FPSEL
            case 0x08://Reset llimit
            case 0x09://Reset rlimit
            case 0x0A:
            case 0x0B:
            case 0x0D:
            case 0x0E://EXTSEL, Spectrometer  index(1)/ signal id
            case 0x0F://Spectrometer save command
            case 0x13://Spi setup, Spectrometer index(1)/ SPI index(1)/command byte
            case 0x15://PWM config, PWM index(1)/ low threshold/ high threshold
            case 0x17:
            case 0x19://GPIO write, Spectrometer index(1)/ GPIO index
            case 0x1B://Max integration time
            case 0x1F://reset INTEGR
            case 0x21://orig_count_regs
            case 0x22://spi cycle
            case 0x28://DAC reset
            case 0x32:
            case 0x33://DAC reference
            case 0x34://temperature config
            case 0x3C:
            case 0x3E:
            case 0x48: //get spectrometer INTEGR
            case 0x50: //CH select
            case 0x51:
            case 0x52:
            case 0x54:
            case 0x5A: //laser
            case 0x5E: //master laser
                // All these codes answer with one data byte.
                ret = 1;
                break;
            case 0x04://Timer config, Spectrometer  index(1)/ timer id/ mode/ timer id
                ret = 4;
                break;
            case 0x14://variable length
                // The -1 is set explicitly here, though it is the same as the default.
                ret = -1;
                break;
            case 0x16://PWM update, index(1)/ pwm index(1)/ pwm period
                ret = 4;
                break;
            case 0x1A:
                ret = 2;
                break;
            case 0x1C:
                ret = 3;
                break;
            case 0x3D:
                ret = 7;
                break;
            case 0x3F:
                ret = 2;
                break;
            case 0x46:
                ret = 6;
                break;
            case 0x53:
                ret = 4;
                break;
            case 0x55:
                ret = 2;
                break;
        }
        return ret;
    }
}
