/*
 * Declares a single callback through which implementers are handed a DataMessage to display.
 */
package dialog;

import net.DataMessage;

public interface MessageConsumer {
	
	public void displayMessage(DataMessage message);	
}
