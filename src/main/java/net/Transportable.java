package net;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Interface implemented by classes that can be transported. Each
 * <code>Transportable</code> gets and gives a stream.
 * <p>
 * 
 * 
 */
public interface Transportable {

	int getOutputLength();

	void writeTo(DataOutput dataOutput) throws IOException;

	
	void readFrom(DataInput dataInput) throws IOException;

}
