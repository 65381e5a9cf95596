package net;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.log4j.PropertyConfigurator;

/**
 * Protocol constants: message framing, field lengths, request function codes passed to
 * sendRequest, and network and timeout defaults. Codes absent from the list are undefined.
 */
public class SpectrometerConstants 
{

	public static final int MAX_MESSAGE_LENGTH = 200000;

	public static final byte MESSAGE_START = (byte) '/';

	public static final byte STAR = (byte) '*';

	/**
	 * Every message ends with CR LF.
	 */
	public static final  byte[] TERMINATION = { '\r', '\n' };

	public static final int DETECTOR_NAME_LENGTH = 15;

	public static final int SERIAL_LENGTH = 10;

	// maximum length of lamp name
	public static final int LAMP_NAME_MAX_LENGTH = 12;

	// 5 defective pixels for each of them
	// point number and value of correction current ( 2 bytes)
	// empty (0) value means the pixel is not corrected
	public static final int DEFECT_PIXELS_LENGTH = 10;

	// this code follows by 8 ASCII chars with IP address
	// subnet (4 chars) and default gateway (4 chars)
	public static final int IP_CHANGE_CMD_LENGTH = 38;

	public static final int READ_FIRMWARE_VERSION = 0;

	public static final int WRITE_TO_FLASH = 1;

	public static final int READ_FROM_FLASH = 2;

	public static final int WRITE_INT_TIME = 3;

	public static final int READ_INT_TIME = 4;

	public static final int WRITE_DARK_CORR = 5;

	public static final int READ_DARK_CORR = 6;

	public static final int WRITE_BOXCAR_AVG = 7;

	public static final int READ_BOXCAR_AVG = 8;

	public static final int WRITE_SIGNAL_AVG = 9;

	public static final int READ_SIGNAL_AVG = 10;

	// used to stop continuous measurement
	public static final int WRITE_STOP_MEAS = 11;

	public static final int READ_SPECTRUM = 12;

	public static final int WRITE_ERASE_FLASH = 13;

	public static final int WRITE_NL_CORRECTION_STATUS = 14;

	public static final int READ_NL_CORRECTION_STATUS = 15;

	// 19-20 SPI interface
	public static final int WRITE_SPI_DATA = 19;

	public static final int READ_SPI_DATA = 20;

	// 21 - 23 PWM modulator
	public static final int WRITE_PWM = 21;

	public static final int READ_PWM = 22;

	public static final int WRITE_PWM_ENABLED = 23;

	// 25 - 26 general purpose IO lines
	public static final int WRITE_GPIO = 25;

	public static final int READ_GPIO = 26;

	// 27 - 28 digital trigger in
	public static final int WRITE_EXTERNAL_TRIG = 27;

	public static final int READ_EXTERNAL_TRIG = 28;

	public static final int WRITE_MES_PARAMETERS = 31;

	public static final int READ_MES_PARAMETERS = 32;

	public static final int WRITE_ENABLE_HW_ACCEL = 33;

	public static final int READ_ENABLE_HW_ACCEL = 34;

	// 35
	public static final int READ_BUFFERED_SPECTRA = 35;

	// DAC output
	public static final int WRITE_DAC = 40;

	// 50-52
	public static final int CHANGE_IP = 50;

	public static final int ENABLE_DHCP = 51;

	public static final int GET_DHCP_STATUS = 52;

	// 60-61
	public static final int SET_SINGLE_STROBE = 60;

	public static final int GET_SINGLE_STROBE = 61;

	// 62-63
	public static final int SET_MEAS_FREQUENCY = 62;

	public static final int GET_MEAS_FREQUENCY = 63;

	// 70-75 Cooler

	public static final int READ_TEMPERATURE = 70;

	public static final int SET_MODE = 71;

	public static final int GET_MODE = 72;

	public static final int ENABLE_TEC = 73;

	public static final int GET_TEC_STATUS = 74;

	public static final int SET_DET_TEMPERATURE = 75;

	// 80-85 Calibration functions

	public static final int SET_ADC_RANGE = 80;

	public static final int GET_ADC_RANGE = 81;

	public static final int SET_GAIN = 82;

	public static final int GET_GAIN = 83;

	public static final int SET_OFFSET = 84;

	public static final int GET_OFFSET = 85;

	// 90-99
	public static final int WRITE_CALIBRATION_DATA = 90;

	public static final int READ_CALIBRATION_DATA = 91;

	public static final int WRITE_FPN_CALIBRATION = 92;

	public static final int READ_FPN_CALIBRATION = 93;

	public static final int WRITE_TEMPERATURE_CALIBRATION = 94;

	public static final int READ_TEMPERATURE_CALIBRATION = 95;

	public static final int WRITE_CALIBRATION_TO_FLASH = 97;

	public static final int READ_CALIBRATION_FROM_FLASH = 98;

	public static final int SET_BACKUP = 99;

	public static final int READ_CURRENT_IP = 102;

	/**
	 * Status byte meaning the device accepted the request.
	 */
	public static final byte SUCCESS = 0;

	// CHANGE IF NECESSARY
	public static int DEFAULT_TIMEOUT = 0;
	/**
	 * Values in milliseconds. DEFAULT_TIMEOUT 0 is applied to the listener's accept, so accept
	 * waits with no limit. LONG_TIMEOUT limits each read on an accepted connection to 10 s. These
	 * fields are not final, so any code can change them at run time.
	 */
	public static int LONG_TIMEOUT = 10000;
	// longest wait for the device's answer over USB (a measurement can take seconds)
	public static int USB_READ_TIMEOUT = 60000;

	// default server side port
	public static int DEFAULT_PORT = 500;

	// default multicast group
	public static String MULTICAST_GROUP = "239.239.239.238";

	// default multicast port
	public static int MULTICAST_PORT = 57356;

	public static final boolean DEFAULT_RECONNECTING = false;

	// default number of retries
	public static final int DEFAULT_RETRIES = 3;

	// default transmit delay
	public static final int DEFAULT_TRANSMIT_DELAY = 0;
	//
	// Transaction ID (aka sequence nr.) ID boundaries
	//
	// This are the messages sequence numbers limit to identify the last one.
	//
	public static final int MAX_TRANSACTION_ID = 65534;

	/**
	 * Starting sequence number. Numbers run up to MAX_TRANSACTION_ID.
	 */
	public static final int DEFAULT_TRANSACTION_ID = 2;

	public final static String MAC_EXTRA_PATH = "/TFCompanion.app/Contents/Resources/Java";

	/**
	 * Every non-Windows OS gets the bundle path appended, Linux included. For example, with
	 * user.dir set to /opt/x, log files are looked up under
	 * /opt/x/TFCompanion.app/Contents/Resources/Java/log.
	 */
	public final static String USER_DIR = SystemUtils.IS_OS_WINDOWS ?  System.getProperty("user.dir") :
		System.getProperty("user.dir") + MAC_EXTRA_PATH;

	/**
	 * To ensure that the log is created
	 */
	public static final void configureLog(String log_name) {
		// A null or whitespace-only name falls back to the default config file.
		if (StringUtils.isBlank(log_name)) {
			log_name = "log_config.properties";
		}
		// Gives USER_DIR/log/<name>, for example USER_DIR/log/log_config.properties.
		String log_config_file = USER_DIR + File.separator + "log"
				+ File.separator + log_name;
		PropertyConfigurator.configure(log_config_file);
	}

	/**
	 * Charset for converting text fields to and from bytes.
	 */
	public final static Charset CHARS = Charset.forName("UTF-8");
}
