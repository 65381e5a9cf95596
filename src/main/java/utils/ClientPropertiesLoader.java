/*
 * Holds the client's connection settings as a lazily created singleton Properties object.
 * Construction fills a defaults table and then reads the properties file from the init folder
 * under the working directory. Any key missing from the file falls back to its default through
 * getProperty. The boolean accessors parse their entries with Boolean.valueOf, which gives true
 * only for the text true in any letter case. Values changed with setProperty can be written back
 * with saveProperties, and main loads and logs every known key as a quick check.
 */
package utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

/**
 * Loads all properties from properties file
 * ClientConfiguration.properties located in
 * userdir+"\init\"
 */
public final class ClientPropertiesLoader extends Properties {

    public final static String IP_ADDRESS = "ip_address";
    public final static String PORT = "port";
    public final static String GATEWAY = "gateway";
    //parameter which define can request be terminated or not
    public final static String IS_TERMINATED = "request_termination";
    public final static String IS_DHCP = "dhcp_enabled";
    public final static String USB = "usb_connection";
    public final static String ADMIN = "Administrator";
    /**
     * Directory of the file, ending in a separator; it is set in setDefaults, which must therefore
     * run before loadProperties.
     */
    private String m_dir;
    private final static String FILE_NAME = "ClientConfiguration.properties";
    private final static Category m_cat = Category.getInstance(ClientPropertiesLoader.class);
    /**
     * Guards loadProperties so the file is read at most once after a successful load; a failed
     * load leaves it false, so a later call tries again.
     */
    private boolean isLoaded;
    //singleton
    private static ClientPropertiesLoader instance_;

    private ClientPropertiesLoader() {
        setDefaults();
        loadProperties();
    }

    public static ClientPropertiesLoader getInstance() {
        // Created on first call; later calls return the same object with whatever it has already
        // loaded.
        if (instance_ == null) {
            instance_ = new ClientPropertiesLoader();
        }
        return instance_;
    }

    private void setDefaults() {
        try {
            isLoaded = false;
            // Fills the inherited defaults table, which getProperty consults whenever a key is
            // absent from the loaded entries; e.g. with no file, getProperty(PORT) returns 7.
            defaults = new Properties();
            m_dir = System.getProperty("user.dir") + File.separator + "init" + File.separator;
            defaults.put(IP_ADDRESS, "192.168.1.88");
            defaults.put(PORT, "7");
            defaults.put(GATEWAY, "192.168.1.1");
            defaults.put(IS_TERMINATED, "true");
            defaults.put(IS_DHCP, "false");
            defaults.put(USB, "false");
            defaults.put(ADMIN, "false");
        } catch (Exception ex) {
            m_cat.error("Problem setting default properties", ex);
        }
    }

    /**Query if property file was created 
     * (though it is not loaded)
     * 
     * @return 
     */
    public boolean isFileExist() {
        // Only checks that the file exists, unlike loadProperties, which also requires it to be
        // readable.
        File file_ = new File(m_dir + FILE_NAME);
        boolean ret = file_.exists();
        return ret;
    }

    /**
     * Load initialization properties from properties file
     * @return true if load was successful, false otherwise
     *
     */
    public boolean loadProperties() {
        boolean ret = true;
        // Once loaded, further calls return true without rereading, so later edits to the file are
        // not picked up.
        if (!isLoaded) {
            try {
                File file_ = new File(m_dir + FILE_NAME);
                if (file_.exists() && file_.canRead()) {
                    try (FileInputStream in = new FileInputStream(file_)) {
                        load(in);
                    }
                    isLoaded = true;
                } else {
                    isLoaded = false;
                    // A missing or unreadable file leaves only the defaults in effect and reports
                    // false.
                    ret = false;
                }
            } catch (IOException ex) {
                m_cat.error("Problem loading or reading Modbus Properties file", ex);
                ret = false;
                isLoaded = false;
            }
        }
        return ret;
    }

    public boolean hasTermination() {
        // An unrecognised value such as yes parses as false.
        boolean ret = Boolean.valueOf(getProperty(IS_TERMINATED));
        return ret;
    }

    public boolean hasDHCP() {
        boolean ret = Boolean.valueOf(getProperty(IS_DHCP));
        return ret;
    }

    public boolean isUSBConnection() {
        return Boolean.valueOf(getProperty(USB));
    }
    
    public boolean isAdmin() {
        return Boolean.valueOf(getProperty(ADMIN));
    }

    /**
     * Save properties to the properties file.
     *
     * @return <code>true</code> if success.
     */
    public boolean saveProperties() {
        boolean ret = true;
        String comment;
        FileOutputStream out = null;
        try {
            File file_ = new File(m_dir + FILE_NAME);
            out = new FileOutputStream(file_);
            comment = "# Configuration properties of Spectrometer Client";
            // Properties.store writes only entries held directly in this object, not the defaults
            // table, so keys never loaded or set are not saved.
            super.store(out, comment);
        } catch (FileNotFoundException fnf) {
            m_cat.error("Cannot save Client properties info", fnf);
            ret = false;
        } catch (Exception ex) {
            m_cat.error("Problem saving Spectrometer Client Properties file", ex);
            ret = false;
        } finally {
            try {
                if (out != null) {
                    // Closed here because store does not close the stream; a failure on close does
                    // not change the returned result.
                    out.close();
                }
            } catch (IOException io) {
                //ignore exception cause it is on file closing
            }
        }
        return ret;
    }

    public static void main(String[] arg) {
        String log_config_file = System.getProperty("user.dir") + File.separator + "log" + File.separator + "log_config.properties";
        PropertyConfigurator.configure(log_config_file);
        ClientPropertiesLoader loader = ClientPropertiesLoader.getInstance();
        // Values are logged only when the file exists; the loadProperties call below returns true
        // at once if the constructor already loaded the file.
        boolean ret = loader.isFileExist();
        if (ret) {
            m_cat.info("Properties file found");
            ret = loader.loadProperties();
            if (ret) {
                m_cat.info("Properties were loaded successfully");
                m_cat.info("IP address=" + loader.getProperty(ClientPropertiesLoader.IP_ADDRESS));
                m_cat.info("port=" + loader.getProperty(ClientPropertiesLoader.PORT));
                m_cat.info("GATEWAY=" + loader.getProperty(ClientPropertiesLoader.GATEWAY));
                m_cat.info("IS_TERMINATED=" + loader.getProperty(ClientPropertiesLoader.IS_TERMINATED));
                m_cat.info("IS_DHCP=" + loader.getProperty(ClientPropertiesLoader.IS_DHCP));
                m_cat.info("USB=" + loader.getProperty(ClientPropertiesLoader.USB));  
                m_cat.info("Admin=" + loader.getProperty(ClientPropertiesLoader.ADMIN));                
            } else {
                m_cat.warn("Problem loading properties");
            }
        }
    }
}
