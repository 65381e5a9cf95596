package net;

import dialog.MessageConsumer;

/**
 * Interface implemented by spectrometer clients
 *
 */
public interface SpectrometerClient {

	// Set MessageConsumer
	public void setMessageConsumer(MessageConsumer msg);

	// Connect
	public boolean connect();

	// Disconnect from TCP/IP clients.
	public void disconnect();

	// Get the connection point (address:port)
	public String GetConnectionPoint();

	// Check if connected to slave master
	public boolean isClientConnected();

	// Send the request Based on functionID it creates the request
	// and depending on needs sends the response back
	public DataResponse sendRequest(int id, int devNum);

	// Get the number of spectrophotometer connected eg 5 spectras
	public int getNumSpectrometers();

}
