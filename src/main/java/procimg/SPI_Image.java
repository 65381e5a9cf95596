package procimg;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class SPI_Image
{
/* Attributes */	
   
   private byte[] SPI_read_data;
   private byte[] SPI_write_data;
   private boolean isRead;
    
  /**
   * Read SPI data
   * 
   * @param din		  DataInput stream 
   * @param length_	  No of bytes to be read
   * @throws IOException  Thrown if problems reading SPI data
   */
   public void readData(DataInput din, int length_)
                 throws IOException
   {
     if (length_ < 0)
       throw new IOException("Invalid SPI data length: " + length_);
     SPI_read_data = new byte[length_];
     din.readFully(SPI_read_data);     
   }
   
  /**
   * Write SPI data
   * 
   * @param dout		  DataOutput stream 
   * @throws IOException  Thrown if problems writing SPI data
   */  
   public void writeData(DataOutput dout)
                  throws IOException
   {
     if (SPI_write_data != null && SPI_write_data.length > 0){
       dout.writeByte((byte) SPI_write_data.length);
       dout.write(SPI_write_data);
     }
   }
   
  /**
   * Accepts the Data to be written
   *
   * @param data   - byte [] that will be written to SPI
   *
   */   
   public void setWriteData(byte[] data){
   	 SPI_write_data = new byte[data.length];
     System.arraycopy(data, 0, SPI_write_data, 0, data.length);
   }
   
   /**
   * Returns the array holding  the data that was read from SPI
   *
   * @return  byte[] - array holding  the data that was read from SPI 
   *
   */      
   public  byte[]  getReadData(){
   		return SPI_read_data;
   }
   
}  // end of SPI_Image
