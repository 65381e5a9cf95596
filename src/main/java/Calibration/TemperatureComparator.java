package Calibration;

import java.util.Comparator;

/** The class TemperatureComparator implements the Comparator interface to compare
 *  IntensitySpectrum objects by their detector temperature.
 * 
 */
public class TemperatureComparator implements Comparator 

{
 /** Compares the detector temperatures of two given IntensitySpectrum objects
  * @param o1 first temperature object
  * @param o2 second temperature object
  * @return a negative integer, zero, or a positive integer as the first argument
  * is less than, equal to, or greater than the second
  * 
  */
  
  public int compare(Object o1, Object o2)
  {   int ret = 1;
      if (((IntensitySpectrum)o1).getTemperature()<((IntensitySpectrum)o2).getTemperature())
        {
            ret = -1;
        }
      else if (((IntensitySpectrum)o1).getTemperature()==((IntensitySpectrum)o2).getTemperature())
         {
            ret = 0;
         }
  return ret;
  }//end of method
} //end of Class
