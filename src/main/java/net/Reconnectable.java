/*
 * Declares a one-method contract for objects able to re-establish a connection.
 */
package net;

public interface Reconnectable
{
	/**
	 * Implementations report the attempt's outcome as a boolean.
	 */
	public abstract boolean reconnect();
}
