package net;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Request side of the exchange; the image must be set with setImage before writeData or readData
 * touch it.
 */
public class DataRequest extends DataMessageImpl {

    public DataRequest() {
        super();
    }

    @Override
    public void writeData(DataOutput dout) throws IOException {
        //differentiate first data request
        switch (m_functionCode) {
            case 0x01:
                m_image.getFlashImage().writeData(dout);
                break;
            case 0x02:
                m_image.getFlashImage().prepareReadDataRequest(dout);
                break;
            case 0x03://fire command
            case 0x04://timer config
            case 0x05://cs0 delay
            case 0x06://vdd
            case 0x07://FPSEL
            case 0x08://llimit
            case 0x09://rlimit
            case 0x0A://base wait
            case 0x0E://EXTSEL
            case 0x0F://Spectrometer save command
            case 0x1F://reset INTEGR
            case 0x21: //orig_count_regs
            case 0x22: //spi cycle
            case 0x23: //reset base wait
            case 0x33: //DAC reference
            case 0x34: //temperature config
            case 0x47: //srs
            case 0x49: //dac_offset
            case 0x4A: //FPGA triggered hay mode
            case 0x4B: //special reset for feedback mode
            case 0x63:
                // These codes all delegate to the spectrometer image, which picks the fields to
                // write from the function code.
                m_image.getSpectrometerImage().writeData(dout, m_functionCode);
                break;
            case 0x0C:
                // Passes 0x0C explicitly, the same value m_functionCode holds in this branch.
                m_image.getSpectrometerImage().writeData(dout, 0x0C);
                break;
            case 0x13://spi setup
            case 0x14://spi write
                m_image.getSpectrometerImage().getSPI().writeData(dout);
                break;
            case 0x15://pwm config
            case 0x16://pwm update
                m_image.getSpectrometerImage().getPWM().writeData(dout);
                break;
            case 0x19://gpio write
                m_image.getSpectrometerImage().getGPIO().writeData(dout);
                break;
            case 0x1B://max integration time
            case 0x3C://get trigger config
            case 0x3E://run trigger
                m_image.getTrigger().writeData(dout, m_functionCode);
                break;
            case 0x28://reset DAC
                m_image.getSpectrometerImage().getDACSPI().writeData(dout);
                break;
            case 0x32://test command
                m_image.getSpectrometerImage().getIP_Image().writeData(dout);
                break;
            case 0x50://ch select mux
            case 0x52://get ADC regs
            case 0x54://ADC OSR
                m_image.getADC().writeData(dout, m_functionCode);
                break;
            case 0x5A://get laser calib
            case 0x5E://read master laser
            case 0x5F://read reference laser
                m_image.getCalibData().writeData(dout, m_functionCode);
                break;
            case 0x61://calibration settings
                // Passes 0x61 explicitly, the same value m_functionCode holds in this branch.
                m_image.getCalibFlash().writeData(dout, 0x61);
                break;
            case 0x62://calibration data
                m_image.getCalibFlash().prepareReadDataRequest(dout);
                break;
        }
    }

    @Override
    public void readData(DataInput din) throws IOException {
        //differentiate first data request
        if (m_functionCode == 0x01) {
            if (m_image.getFlashImage().isMaster()) {//read new info
                // The one-byte length is read and discarded; the flash image reads the fields that
                // follow.
                din.readByte();//length byte
                m_image.getFlashImage().readData(din);
            }
        } //end of funct==0x01
        else if (m_functionCode == 0x0C) {
            //debug request
            if (m_image.getSpectrometerImage().isMaster()) {//send more info
                m_image.getSpectrometerImage().testReadRequest(din, m_functionCode);
            }
        }
    }

    /**
     * Create the response for this request.
     *
     * @return DataMessage response
     */
    public DataResponse createResponse() {
        // The response carries the same function code but no image, so the caller must call
        // setImage before using it.
        DataResponse res = new DataResponse();
        res.setFunctionCode(m_functionCode);
        return res;
    }

    /**
     * Create an exception response with the given error code.
     *
     * @param errorCode byte value of the error code
     * @return DataMessage
     */
    public ExceptionResponse createExceptionResponse(byte errorCode) {
        // An error code of 0 is replaced by the default inside ExceptionResponse.
        return new ExceptionResponse(errorCode);
    }

    @Override
    public int calculateLength(int code) {
        return determineDataLength(code);
    }

    /**
     * Determine and return the data length given the function code; -1 means the length is read from the message.
     *
     * @param code int function code
     * @return int data length
     */
    public static int determineDataLength(int code) {
        // Codes not listed keep -1 and are read as variable length, so 0x01, 0x14 or 0x62 make
        // readFrom read a two-byte length field.
        int ret = -1;
        switch (code) {
            case 0x00://no data, just send function code
                ret = 0;
                break;
            case 0x02://Read data
                ret = 3;
                break;
            // The trailing comments list fields, but the length used is the number assigned below.
            case 0x03://Fire command, Spectrometer  index(1)/ worker-thread/ signal id(1) 
            case 0x04://Timer config, Spectrometer  index(1)/ timer id/ mode/ timer id
                ret = 4;
                break;
            case 0x05://cs0 delay
                ret = 1;
                break;
            case 0x06://Reset VDD
            case 0x08://Reset llimit
            case 0x0A://Reset base wait
                ret = 0;
                break;
            case 0x07://FPSEL, Spectrometer  index(1)/FPSEL
            case 0x09://rlimit
                ret = 1;
                break;
            // 0x0B, 0x0D and 0x0F carry no data part, only the function code.
            case 0x0B:
            case 0x0D:
            case 0x0F://Spectrometer save command
                ret = 0;
                break;
            case 0x0C:
                ret = 4;
                break;
            case 0x0E://EXTSEL, Spectrometer  index(1)/ signal id
                ret = 1;
                break;
            case 0x15://PWM config, PWM index(1)/ low threshold/ high threshold
                ret = 4;
                break;
            case 0x16://PWM update, index(1)/ pwm index(1)/ pwm period
                ret = 1;
                break;
            case 0x17:
                ret = 2;
                break;
            case 0x19://GPIO write, Spectrometer index(1)/ GPIO index
                ret = 2;
                break;
            case 0x1A:
                ret = 0;
                break;
            case 0x1B://Max integration time
                ret = 3;
                break;
            case 0x1C:
                ret = 0;
                break;
            case 0x20:
                ret = 0;
                break;
            case 0x32://test command
                // The test command has the largest fixed data part in this table, 38 bytes.
                ret = 38;
                break;
            case 0x34:
                ret = 0;
                break;
            case 0x3C://Read trigger config
                ret = 7;
                break;
            case 0x3E://Run trigger
                ret = 2;
                break;
            case 0x46:
                ret = 0;
                break;
            case 0x47://srs
                ret = 1;
                break;
            case 0x48:
                ret = 0;
                break;
            case 0x49://dac_offset
                ret = 1;
                break;
            case 0x4A://FPGA triggered hay mode
                ret = 0;
                break;
            case 0x4B://special reset for feedback mode
                ret = 1;
                break;
            case 0x5F://read reference laser
                ret = 1;
                break;
            case 0x63:
                ret = 0;
                break;
        }
        return ret;
    }
}
