/*
 * Returns milliseconds since the last setStartTimer call, using one static start time shared by
 * all callers.
 */
package utils;

public class Timer 
{ 
   static private long m_setTime = 0;
   static public void setStartTimer() 
   { 
   	m_setTime = System.currentTimeMillis();
   }
   static public long getTimeInterval() 
   { 
	long ret=0;
    long currentTime = System.currentTimeMillis();
	ret = currentTime - m_setTime;
	return ret;
   }
}
