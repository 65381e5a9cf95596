/*
 * Holds the client's fixed version, release date and change-history text, exposed through static
 * getters; nothing is computed or stored at runtime.
 */
package utils;

public class VersionSpecClient {
   /**
    * getVersion reports this string as given; the class never parses or compares it.
    */
   private static final String VERSION = "5.7";
   private static final String DATE = "March 3,2021";
   /**
    * Adjacent literals are joined at compile time with no separator between entries, so
    * getDescription returns one continuous string.
    */
   private static final String DESCRIPTION = "Ver. 5.6: Added Automated dark current vs. Temperature collection" + 
                                              "Calculation and saving Temperature dependent and independent dark current correction " +
                                              " to flash" +
                                             "Added lamps control and related information to the flash memory configuration" +
											 "Ver. 5.5: Added FPGA temperature reading" +
                                             "Ver. 5.4: USB reed modification: added 1ms delay between reads and removed limit on the number of reads for a packet" +
                                             "Ver. 5.3: Added buffered spectra command option" +
                                             "Ver. 5.3: Modified CommunicationSpeed Test to support buffered spectra" +
                                             "Ver.5.1: Changed reset of the USB in/out direction" +
                                             "Ver.5.1 Problem fixed: Pixel statistical chart was interchangeable with the tempearature tracking chart. " +
                                             "In statistical pixel chart  tempearature is not used but temperature sensor was still called. This causes problem when I2C connection freeze." +
                                             "Statistical tracking chart and temperature tracking charts were separated and temperature sensor is called only when temperature trackign chart is used";

    /**
     * All three getters return compile-time constants unchanged, so every call yields the same
     * values and nothing can alter them at runtime.
     */
    public static String getVersion() { return VERSION; }
    public static String getDate() { return DATE; }
    public static String getDescription() { return DESCRIPTION; }

}
