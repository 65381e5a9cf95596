/*
 * Keeps a DHCP flag and a copy of outgoing IP settings bytes, which writeData sends unchanged.
 */
package procimg;

import dialog.IP_ChangePanel;

import java.io.DataOutput;
import java.io.IOException;

/**
 *
 *  This class is responsible for holding IP settings state
 *
 */
public class IP_image {

    private byte[] IP_write_data;
    private boolean m_isDHCP = false;

    public void setDHCPStatus(boolean status) {
        m_isDHCP = status;
    }

    public boolean getDHCPStatus() {
        return m_isDHCP;
    }

    public void writeData(DataOutput dout) throws IOException {
        // Nothing is written unless the stored copy has exactly IP_ChangePanel.IP_MESSAGE_LENGTH
        // bytes, so a wrongly sized message is dropped without error.
        if (IP_write_data != null && (IP_write_data.length == IP_ChangePanel.IP_MESSAGE_LENGTH)) {
            dout.write(IP_write_data);
        }
    }

    public void setWriteData(byte[] data) {
        // Null or empty input keeps the previous copy.
        if (data != null && data.length != 0) {
            IP_write_data = new byte[data.length];
            System.arraycopy(data, 0, IP_write_data, 0, data.length);
        }
    }
}
