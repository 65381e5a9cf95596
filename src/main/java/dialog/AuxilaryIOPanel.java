/*
 * Builds a Swing panel for auxiliary SPI, PWM and GPIO access: six buttons, one write and one read
 * for each, send events to one shared listener. Address or channel fields and value fields fill
 * rows 0 to 5, and a StrobePanel sits below them. getValue maps a command string to a request
 * payload built from the input fields. setValue takes a response id with its bytes and writes the
 * decoded result into the display fields or the read checkbox. The constructor stores the listener
 * and flash panel before initComponents, because the buttons and the StrobePanel are wired from
 * those fields.
 */
package dialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.SpectrometerConstants;

import tfcomp.utils.Constants;
import tfcomp.utils.Handler;
import tfcomp.utils.UtilsLeo;

import utils.DataUtils;

public class AuxilaryIOPanel extends JPanel
{
	/**
	 * Command strings matched in getValue; each is also passed as the first argument to
	 * createButton for its button.
	 */
	public static final String WRITE_SPI_ACTION  = "write_spi";
	
	public static final String READ_SPI_ACTION = "read_spi";
	
	public static final String WRITE_PWM_ACTION  = "write_pwm";
	
	public static final String READ_PWM_ACTION = "read_pwm";
	
	public static final String WRITE_GPIO_ACTION  = "write_gpio";
	
	public static final String READ_GPIO_ACTION = "read_gpio";
	
	/**
	 * Also handed to the StrobePanel, so strobe controls report to the same listener.
	 */
	private ActionListener m_listener;
	
	JTextField tf_spiAddress_write;
	
	JTextField tf_spiAddress_read;
	
	JTextField tf_pwmAddress_write;
	
	JTextField tf_pwmAddress_read;
	
	JTextField tf_gpioAddress_write;
	
	JTextField tf_gpioAddress_read;
	
	
	/**
	 * tf_spiValue_Read, tf_pwmFreq_read, tf_pwmDuty_read and chb_gpioRead are made non-editable
	 * and filled by setValue. The other fields are inputs read by getValue, except
	 * tf_gpioAddress_read, which setValue compares against.
	 */
	JTextField tf_spiValue_write;
	
	JTextField tf_spiBytes_read;
	
	JTextField tf_spiValue_Read;
	
	JTextField tf_pwmFreq_write;
	
	JTextField tf_pwmFreq_read;
	
	JTextField tf_pwmDuty_write;
	
	JTextField tf_pwmDuty_read;
	
	JCheckBox chb_gpioRead;
	
	JCheckBox chb_gpioWrite;
	
	private StrobePanel m_strobe;

	/**
	 * Only handed on to the StrobePanel.
	 */
	private FlashPanel m_flashPanel;

	public AuxilaryIOPanel(ActionListener action_, FlashPanel flash)
	{
		super(true);
		m_listener = action_;
		m_flashPanel = flash;
		initComponents();
	}
	
	
	private void initComponents()
	{
		
		setBorder(Constants.getBorder(1, "Auxialary IO"));
		
	     GridBagLayout     gbl;
	     GridBagConstraints gbc;
	     gbl = new GridBagLayout();
	     setLayout(gbl);
	     gbc = new GridBagConstraints();
	     
	     // SPI
	     String[] tip = {"Write SPI data"};
	     // tip is a one-element array rewritten before each control that uses it.
	     JButton btn_writeSPI = Handler.instance().createButton(WRITE_SPI_ACTION, "Write SPI",
	     		120, 25, tip);
	     btn_writeSPI.addActionListener(m_listener);
	     gbc.gridx = 0;
	     gbc.gridy = 0;
	     // These insets stay in gbc for every later component, since gbc is never reset.
	     gbc.insets = new Insets(5, 5, 5, 5);
	     gbl.setConstraints(btn_writeSPI, gbc);
	     add(btn_writeSPI);
	     
	     tip[0] = "Read SPI data";
	     JButton btn_readSPI = Handler.instance().createButton(READ_SPI_ACTION, "Read SPI",
	     		120, 25, tip);
	     btn_readSPI.addActionListener(m_listener);
	     gbc.gridx = 0;
	     gbc.gridy = 1;
	     gbc.insets = new Insets(5, 5, 5, 5);
	     gbl.setConstraints(btn_readSPI, gbc);
	     add(btn_readSPI);
	     
	     
	     // PWM
	     tip[0] = "Write PWM data";
	     JButton btn_writePWM = Handler.instance().createButton(WRITE_PWM_ACTION, "Write PWM",
	     		120, 25, tip);
	     btn_writePWM.addActionListener(m_listener);
	     gbc.gridx = 0;
	     gbc.gridy = 2;
	     gbl.setConstraints(btn_writePWM, gbc);
	     add(btn_writePWM);
	     
	     tip[0] = "Read PWM data";
	     JButton btn_readPWM = Handler.instance().createButton(READ_PWM_ACTION, "Read PWM",
	     		120, 25, tip);
	     btn_readPWM.addActionListener(m_listener);
	     gbc.gridx = 0;
	     gbc.gridy = 3;
	     gbl.setConstraints(btn_readPWM, gbc);
	     add(btn_readPWM);
	     
	     // GPIO
	     tip[0] = "Write GPIO data";
	     JButton btn_writeGPIO = Handler.instance().createButton(WRITE_GPIO_ACTION, "Write GPIO",
	     		120, 25, tip);
	     btn_writeGPIO.addActionListener(m_listener);
	     gbc.gridx = 0;
	     gbc.gridy = 4;
	     gbl.setConstraints(btn_writeGPIO, gbc);
	     add(btn_writeGPIO);
	     
	     tip[0] = "Read GPIO data";
	     JButton btn_readGPIO = Handler.instance().createButton(READ_GPIO_ACTION, "Read GPIO",
	     		120, 25, tip);
	     btn_readGPIO.addActionListener(m_listener);
	     gbc.gridx = 0;
	     gbc.gridy = 5;
	     gbl.setConstraints(btn_readGPIO, gbc);
	     add(btn_readGPIO);
	     
	     
	     // Column 1 holds the address or channel input for the button in the same row.
	     tip[0] = "SPI Write Adress";
	     tf_spiAddress_write = Handler.instance().createTextField("", 100, 25, tip);
	     gbc.gridx = 1;
	     gbc.gridy = 0;
	     gbl.setConstraints(tf_spiAddress_write, gbc);
	     add(tf_spiAddress_write);
	     
	     tip[0] = "SPI Read Adress";
	     tf_spiAddress_read = Handler.instance().createTextField("", 100, 25, tip);
	     gbc.gridx = 1;
	     gbc.gridy = 1;
	     gbl.setConstraints(tf_spiAddress_read, gbc);
	     add(tf_spiAddress_read);
	     
	     tip[0] = "PWM Write Adress";
	     tf_pwmAddress_write = Handler.instance().createTextField("", 100, 25, tip);
	     gbc.gridx = 1;
	     gbc.gridy = 2;
	     gbl.setConstraints(tf_pwmAddress_write, gbc);
	     add(tf_pwmAddress_write);
	     
	     tip[0] = "PWM Read Adress";
	     tf_pwmAddress_read = Handler.instance().createTextField("", 100, 25, tip);
	     gbc.gridx = 1;
	     gbc.gridy = 3;
	     gbl.setConstraints(tf_pwmAddress_read, gbc);
	     add(tf_pwmAddress_read);
	     
	     tip[0] = "GPIO Write channel";
	     tf_gpioAddress_write = Handler.instance().createTextField("", 100, 25, tip);
	     gbc.gridx = 1;
	     gbc.gridy = 4;
	     gbl.setConstraints(tf_gpioAddress_write, gbc);
	     add(tf_gpioAddress_write);
	     
	     tip[0] = "GPIO Read Channel";
	     tf_gpioAddress_read = Handler.instance().createTextField("", 100, 25, tip);
	     gbc.gridx = 1;
	     gbc.gridy = 5;
	     gbl.setConstraints(tf_gpioAddress_read, gbc);
	     add(tf_gpioAddress_read);
	     
	     // Labels fill columns 2, 4 and 6, each naming the field to its left.
	     JLabel lbl_adress0 = new JLabel("Address");
	     gbc.gridx = 2;
	     gbc.gridy = 0;
	     gbl.setConstraints(lbl_adress0, gbc);
	     add(lbl_adress0);
	     
	     JLabel lbl_adress1 = new JLabel("Address");
	     gbc.gridx = 2;
	     gbc.gridy = 1;
	     gbl.setConstraints(lbl_adress1, gbc);
	     add(lbl_adress1);
	     
	     JLabel lbl_channel0 = new JLabel("Channel");
	     gbc.gridx = 2;
	     gbc.gridy = 2;
	     gbl.setConstraints(lbl_channel0, gbc);
	     add(lbl_channel0);
	     
	     JLabel lbl_channel1 = new JLabel("Channel");
	     gbc.gridx = 2;
	     gbc.gridy = 3;
	     gbl.setConstraints(lbl_channel1, gbc);
	     add(lbl_channel1);
	     
	     JLabel lbl_channel2 = new JLabel("Channel");
	     gbc.gridx = 2;
	     gbc.gridy = 4;
	     gbl.setConstraints(lbl_channel2, gbc);
	     add(lbl_channel2);
	     
	     JLabel lbl_channel3 = new JLabel("Channel");
	     gbc.gridx = 2;
	     gbc.gridy = 5;
	     gbl.setConstraints(lbl_channel3, gbc);
	     add(lbl_channel3);
	     
	     tip[0] = "SPI Write Value";
	     tf_spiValue_write = Handler.instance().createTextField("", 100, 25, tip);
	     gbc.gridx = 3;
	     gbc.gridy = 0;
	     gbl.setConstraints(tf_spiValue_write, gbc);
	     add(tf_spiValue_write);
	     
	     
	     tip[0] = "SPI Number bytes to read";
	     tf_spiBytes_read = Handler.instance().createTextField("", 100, 25, tip);
	     gbc.gridx = 3;
	     gbc.gridy = 1;
	     gbl.setConstraints(tf_spiBytes_read, gbc);
	     add(tf_spiBytes_read);
	     
	     tip[0] = "PWM frequency Value to wtire";
	     tf_pwmFreq_write = Handler.instance().createTextField("", 100, 25, tip);
	     gbc.gridx = 3;
	     gbc.gridy = 2;
	     gbl.setConstraints(tf_pwmFreq_write, gbc);
	     add(tf_pwmFreq_write);
	     
	     
	     tip[0] = "PWM frequency read";
	     tf_pwmFreq_read = Handler.instance().createTextField("", 100, 25, tip);
	     // Display-only; setValue fills it from a PWM read response.
	     tf_pwmFreq_read.setEditable(false);
	     gbc.gridx = 3;
	     gbc.gridy = 3;
	     gbl.setConstraints(tf_pwmFreq_read, gbc);
	     add(tf_pwmFreq_read);
	     
	     tip[0] = "GPIO  Value to wtire";
	     chb_gpioWrite = Handler.instance().createCheckBox("GPIO enable",
	    		100, 25, tip, null, null);
	     gbc.gridx = 3;
	     gbc.gridy = 4;
	     gbl.setConstraints(chb_gpioWrite, gbc);
	     add(chb_gpioWrite);
	     
	     tip[0] = "GPIO  Value read";
	     chb_gpioRead = Handler.instance().createCheckBox("GPIO enabled",
	    		100, 25, tip, null, null);
	     // Disabled so that only setValue changes its state.
	     chb_gpioRead.setEnabled(false);
	     gbc.gridx = 3;
	     gbc.gridy = 5;
	     gbl.setConstraints(chb_gpioRead, gbc);
	     add(chb_gpioRead);
	     
	     JLabel lbl_value0 = new JLabel("Value");
	     gbc.gridx = 4;
	     gbc.gridy = 0;
	     gbl.setConstraints(lbl_value0, gbc);
	     add(lbl_value0);
	     
	     JLabel lbl_bytes = new JLabel("Num. bytes");
	     gbc.gridx = 4;
	     gbc.gridy = 1;
	     gbl.setConstraints(lbl_bytes, gbc);
	     add(lbl_bytes);
	     
	     JLabel lbl_Value1 = new JLabel("Frequncy [Hz]");
	     gbc.gridx = 4;
	     gbc.gridy = 2;
	     gbl.setConstraints(lbl_Value1, gbc);
	     add(lbl_Value1);
	     
	     JLabel lbl_value2= new JLabel("Frequncy [Hz]");
	     gbc.gridx = 4;
	     gbc.gridy = 3;
	     gbl.setConstraints(lbl_value2, gbc);
	     add(lbl_value2);
	     
	     tip[0] = "SPI Read Value";
	     tf_spiValue_Read = Handler.instance().createTextField("", 100, 25, tip);
	     tf_spiValue_Read.setEditable(false);
	     gbc.gridx = 5;
	     gbc.gridy = 1;
	     gbl.setConstraints(tf_spiValue_Read, gbc);
	     add(tf_spiValue_Read);
	     
	     tip[0] = "PWM Write Duty";
	     tf_pwmDuty_write = Handler.instance().createTextField("", 100, 25, tip);
	     gbc.gridx = 5;
	     gbc.gridy = 2;
	     gbl.setConstraints(tf_pwmDuty_write, gbc);
	     add(tf_pwmDuty_write);
	     
	     tip[0] = "PWM Read Duty";
	     tf_pwmDuty_read = Handler.instance().createTextField("", 100, 25, tip);
	     tf_pwmDuty_read.setEditable(false);
	     gbc.gridx = 5;
	     gbc.gridy = 3;
	     gbl.setConstraints(tf_pwmDuty_read, gbc);
	     add(tf_pwmDuty_read);
	     
	     JLabel lbl_valueSPI = new JLabel("Value");
	     gbc.gridx = 6;
	     gbc.gridy = 1;
	     gbl.setConstraints(lbl_valueSPI, gbc);
	     add(lbl_valueSPI);
	     
	     JLabel lbl_valueDutyW = new JLabel("Duty");
	     gbc.gridx = 6;
	     gbc.gridy = 2;
	     gbl.setConstraints(lbl_valueDutyW, gbc);
	     add(lbl_valueDutyW);
	     
	     JLabel lbl_valueDutyR = new JLabel("Duty");
	     gbc.gridx = 6;
	     gbc.gridy = 3;
	     gbl.setConstraints(lbl_valueDutyR, gbc);
	     add(lbl_valueDutyR);
	     
	     
	     // Placed last because the gridwidth and gridheight set here stay in gbc; it spans six
	     // columns and three rows below the GPIO read row.
	     m_strobe = new StrobePanel(m_listener, m_flashPanel);
	     gbc.gridx = 0;
	     gbc.gridy = 6;
	     gbc.gridheight = 3;
	     gbc.gridwidth = 6;
	     gbl.setConstraints(m_strobe, gbc);
	     add(m_strobe);
	     
	}
	
	
	/**
	 * Returns the request payload, or null for any other command, READ_GPIO_ACTION included, since
	 * no branch matches it.
	 */
	public byte[] getValue(String actionCommand)
	{
		byte[] ret = null;
		
		if (WRITE_SPI_ACTION.equals(actionCommand))
		{
			// The address is parsed, truncated and cast to one byte, so 300 becomes 44. The
			// payload is that byte followed by the value bytes DataUtils parses from the text;
			// address 5 with two value bytes gives three bytes.
			int address = (int) UtilsLeo.stringToDouble(tf_spiAddress_write.getText().trim());
			
			String value_str = tf_spiValue_write.getText().trim();
			
			byte[] value = DataUtils.StringToByteArray(value_str);
			
			ret = new byte[value.length + 1];
			ret[0] = (byte)address;
			System.arraycopy(value, 0, ret, 1, value.length);
			
		}
		else if (WRITE_PWM_ACTION.equals(actionCommand))
		{
			int address = (int) UtilsLeo.stringToDouble(tf_pwmAddress_write.getText().trim());
			
			String freq_st = tf_pwmFreq_write.getText().trim();
			
			String duty_st = tf_pwmDuty_write.getText().trim();
			
			int freq = (int)UtilsLeo.stringToDouble(freq_st);
			byte duty = (byte) UtilsLeo.stringToDouble(duty_st);
			
			// The payload is address, frequency byte 0, frequency byte 1, then duty. Only the
			// first two register bytes are used, and duty is truncated to one byte.
			byte[] freq_byte = DataUtils.unsignedShortToRegister(freq);
			
			ret = new byte[4];
			ret[0] = (byte)address;
			ret[1] = freq_byte[0];
			ret[2] = freq_byte[1];
			ret[3] = duty;
		}
		else if (WRITE_GPIO_ACTION.equals(actionCommand))
		{
			String gpio_address = tf_gpioAddress_write.getText().trim();
			
			byte address = (byte) UtilsLeo.stringToDouble(gpio_address);
			
			// The typed channel is converted to DataUtils' address-byte form; the second byte is 1
			// when the enable box is checked, else 0.
			byte addressBits = DataUtils.getAddressByte(address);
			
			ret = new byte[2];
			ret[0] = addressBits;
			ret[1] = chb_gpioWrite.isSelected() ? (byte)1 : (byte)0;
			
		}
		else if (READ_SPI_ACTION.equals(actionCommand))
		{
			// Both inputs are truncated to single bytes, giving address then the number of bytes
			// to read.
			byte address = (byte) UtilsLeo.stringToDouble(tf_spiAddress_read.getText().trim());
			
			byte numBytes = (byte) UtilsLeo.stringToDouble(tf_spiBytes_read.getText().trim());
			
			ret = new byte[2];
			
			ret[0] = address;		// address
			ret[1] = numBytes;		//  num bytes
			
		}
		else if (READ_PWM_ACTION.equals(actionCommand))
		{
			
			// A PWM read sends only the one address byte.
			ret = new byte[1];
			
			ret[0] = (byte) UtilsLeo.stringToDouble(tf_pwmAddress_read.getText().trim());		// address
		}
		
		return ret;
		
	}
	
	
	/**
	 * The id picks the decoding; ids with no case are ignored.
	 */
	public void setValue(int id, byte[] value)
	{
		switch(id)
		{
			// SPI read response
			case SpectrometerConstants.READ_SPI_DATA:
			{
				// Every returned byte is shown as hex text.
				tf_spiValue_Read.setText(DataUtils.toHex(value));
			}
			break;
			
			// PWM read response
			case SpectrometerConstants.READ_PWM:
			{
				// Bytes 0 and 1 give the frequency as an unsigned short and byte 2 the duty, so
				// value must hold at least three bytes.
				int freq = DataUtils.registerToUnsignedShort(value, 0);
					
				tf_pwmFreq_read.setText(String.valueOf(freq));
					
				tf_pwmDuty_read.setText(String.valueOf(value[2]));
			}
			break;
			
			// GPIO read response
			case SpectrometerConstants.READ_GPIO:
			{
				// The box is ticked only when the channel decoded from the first response byte
				// equals the channel typed in the read field; "3" against a decoded 3 ticks it.
				byte channel = DataUtils.getAddressFromBits(value[0]);
				
				byte address_status = (byte) UtilsLeo.stringToDouble(tf_gpioAddress_read.getText().trim());
				
				if (channel == address_status)
				{
					chb_gpioRead.setSelected(true);
				}
				else
				{
					chb_gpioRead.setSelected(false);
				}
				
			}
			break;
		}
	}
	
	
	/**
	 * Gives callers the strobe controls built in initComponents.
	 */
	public StrobePanel getStrobePanel()
	{
		return m_strobe;
	}
	
	
	/**
	 * Shows the panel alone in a centered frame to check its layout, with no listener or flash
	 * panel attached.
	 */
	public static void main(String[] arg)
	{
        Handler.instance().setLookFeel();  
        Handler.instance().configureLog();
		
		JFrame frm = new JFrame();
		AuxilaryIOPanel panel = new AuxilaryIOPanel(null, null);
		frm.getContentPane().add(panel);
		frm.pack();
		UtilsLeo.centerDialog(frm);
		frm.setVisible(true);
	}
	
}
