/*
 * Frames outgoing payloads and parses incoming byte streams made of packets that each carry an
 * 8-byte header. The header starts with two marker bytes, 0xA1 and 0xA0. Bytes 3 to 7 hold a
 * packet count, a function byte, one further byte and a two-byte payload length at offset 6.
 * Outgoing packets are zero-padded so their total length is a multiple of 4. Incoming data is
 * scanned for marker pairs: the completeness checks decide when enough bytes have arrived, and
 * readTransmission copies each payload into a BytesInputStreamExt. The header array is shared
 * state, so after a read it holds the fields of the last packet parsed, which the getters expose.
 */
package usb;

import java.util.Arrays;

import net.wimpi.modbus.io.BytesOutputStream;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Category;

import tfcomp.utils.Handler;

import utils.DataUtils;

public class USBPacket {

  private static final Category m_cat = Category.getInstance(USBPacket.class);
  private byte[] m_header;
  private static final int HEADER_LENGTH = 8;
  private static final int MAX_PAYLOAD_LENGTH = 500;
  /**
   * 8 + 500 = 508 bytes. isTransmissionComplete treats data up to this size as a single packet.
   */
  private static final int MAX_TRANSMISSION = HEADER_LENGTH + MAX_PAYLOAD_LENGTH ;
  private int m_numReadPackets;

  public USBPacket() {
    initPacket();
  }

  private void initPacket() {
    m_header = new byte[HEADER_LENGTH];
    m_header[0] = (byte) 0xA1;
    m_header[1] = (byte) 0xA0;
    m_header[2] = 1; //n-th packet is being sent
    m_header[3] = 1;

  }
  /**
   * Returns null when length is already 4-aligned. Otherwise it returns a zero-filled array of the
   * bytes up to the next multiple of 4, e.g. length 13: (13 & 0xfffc) = 12, 12 + 4 - 13 = 3 bytes.
   * The mask keeps only 16 bits, so it assumes length below 65536.
   */
  private byte[] determinePadding(int length){
     byte[] ret=null;

     int rem=length % 4;
     if (rem!=0){
      rem=(length & 0xfffc)+4-length;
      ret=new byte[rem];
      Arrays.fill(ret,(byte)0);
    }
    return ret;
  }

  /**
   * Sends the whole stream as one packet, so the count byte is reset to 1. The function byte is
   * taken from payload[1], which requires at least two payload bytes.
   */
  public byte[] createPacket(BytesOutputStream out) {
    byte[] ret = null;
     m_header[3] = 1;
     m_header[5] = 0;
     int length = out.size();

     byte[] length_b = DataUtils.unsignedShortToRegister(length);
     m_header[6] = length_b[0];
     m_header[7] = length_b[1];
     byte[] payload = out.toByteArray();
     m_header[4] = payload[1]; // function

     //comprute byte padding:
     byte[] rem = determinePadding(length + HEADER_LENGTH);
     if (rem == null) {
         // 4 byte aligned:
       ret = new byte[length + HEADER_LENGTH];
       System.arraycopy(m_header, 0, ret, 0, m_header.length);
       System.arraycopy(payload,0,ret,m_header.length,length);
     } else {
       int length2 = length + rem.length;
       // The declared length includes the padding, e.g. 5 + 3 = 8, giving a 16-byte packet.
       length_b = DataUtils.unsignedShortToRegister(length2);
       m_header[6] = length_b[0];
       m_header[7] = length_b[1];
       ret = new byte[length + HEADER_LENGTH + rem.length];
       System.arraycopy(m_header, 0, ret, 0, HEADER_LENGTH);
       System.arraycopy(payload,0,ret,HEADER_LENGTH,length);
       System.arraycopy(rem,0,ret,length+HEADER_LENGTH,rem.length);
     }


    return ret;
  }

  /**
   * Parses the packet whose marker is found at or after pos. It copies its declared payload into
   * the stream and reports header plus payload length in len[0] so the caller can step to the next
   * packet. It returns false when no marker pair is found or the payload is cut short.
   */
  private boolean readPacket(byte[] data, int pos, BytesInputStreamExt m_ByteIn, int[] len) {
    boolean ret = false;

     // find next 0xA1:
     int index = ArrayUtils.indexOf(data, m_header[0], pos);
     if (index >= 0 && data[index + 1] == m_header[1]) {
       // Header fields are copied into m_header, so the getters afterwards reflect the most
       // recently parsed packet.
       m_header[3] = data[index + 3];// # of packets
       m_header[4] = data[index + 4]; // command ID
       m_header[5] = data[index + 5];
       int length = DataUtils.registerToUnsignedShort(data, index + 6); // payload length
       //make sure all data is read:
       int actualLength = data.length - index - HEADER_LENGTH;
       if (length <=actualLength) {
         byte[] clearData = new byte[length];
         System.arraycopy(data, index + HEADER_LENGTH, clearData, 0, length);
         m_ByteIn.addBytes(clearData);
         ret = true;
         m_numReadPackets++;
         if (len!=null) {
             len[0]=length+HEADER_LENGTH; // length of header + length of data
         }

       }else{
           m_cat.warn("Packet length exceed data: declared Length="+length+"; Actual length= "+actualLength);
       }
     }
    return ret;
  }

  /**
   * Returns the index of the first 0xA1 that is followed by 0xA0, searching from pos, or -1. A
   * lone 0xA1 is skipped by resuming one byte after it.
   */
  private int determineIndexPosition(byte[] data,int pos){
      int index=0;
      boolean success=false;
      while(!success && pos<data.length){
          index = ArrayUtils.indexOf(data, m_header[0], pos);
          if (index >= 0 && (index + 1) <data.length){
              if (data[index + 1] == m_header[1]) {
                success=true;
              } else{
                pos=index +1;
              }
          }else{
              index=-1;
              break;
          }
      }
      return index;
  }

  /**
   * Reads packets back to back from the first marker pair and stops with false at the first packet
   * that can't be read. It returns true only if the last step landed exactly at the end of data.
   * Padding is counted in the declared length, so packets made by createPacket step correctly.
   */
  public boolean readTransmission(byte[] data,  BytesInputStreamExt m_ByteIn) {
    boolean ret = false;
    m_numReadPackets = 0;
    //find 0xa1:
    int index = determineIndexPosition(data,0);
    if (index>=0) {
        int[] len={0};
        while(index<data.length){
            ret=readPacket(data,index,m_ByteIn,len);
            if (ret){
                index+=len[0];
            }else{
                ret=false;
                break;
            }
        }
    }
    return ret;
  }

  public int getNumberReadPackets(){
     return m_numReadPackets;
  }
  public void resetPacketCount(){
      m_numReadPackets=0;
      m_header[3] = 1; // # of packets
  }
  /**
   *
   * @param index int
   * @param pak_len int[]
   * @param num_pak int[]
   * @return boolean to indicate if current position holds a complete packet
   */
  public boolean isPacketComplete(byte[] data,int index,int[] pak_len,int[] num_pak){
      boolean ret=false;

      int start=0;
      int length=0;
      if (data!=null && (data.length - index) > HEADER_LENGTH) {
          start = determineIndexPosition(data, index);
          if (start >= 0 && start < data.length) {
              length = DataUtils.registerToUnsignedShort(data, start + 6);
              if (length <= data.length - start - HEADER_LENGTH){
                  pak_len[0] = length + HEADER_LENGTH;
                  ret = true;
                  if (num_pak!=null){
                      num_pak[0] = data[start+3];
                  }
              }else{
                   m_cat.debug("Declared packet length:"+length+" exceeds available data");
              }
          }
      }
      return ret;
  }
  /**
   * Counts every marker pair in data and compares the count with the packet count in the first
   * header. For example, a first header saying 3 with three marker pairs present gives true. A
   * count byte of zero or less always gives false.
   */
  private boolean isNumberPacketsMatch(byte[] data){
      boolean ret=false;

      int numPackets=0;
      int count=0;
      // find first 0xa1 from the start:
      int index = ArrayUtils.indexOf(data, m_header[0]);
      if (index >= 0 && (data.length-index)>= HEADER_LENGTH) {
          if (data[index + 1] == m_header[1]) {
             // retrieve # of packets in this message:
             numPackets=data[index + 3];
             count++;
              // check whether the are any more
             int pos=index;
             // Each search starts one byte after the previous hit. A miss sets pos to -1, which
             // ends the loop.
             while (pos>=0 && pos<data.length) {
                 index = ArrayUtils.indexOf(data, m_header[0],pos+1);
                 if (index >= 0 && (data.length-index)>= HEADER_LENGTH) {
                     if (data[index + 1] == m_header[1]) {
                         count++;
                     }
                 }
                 pos=index;
             }
             ret=numPackets>0 && count==numPackets;
          }

      }
      return ret;
  }
  /**
   * Looks at the last 0xA1 in data and checks that its whole declared payload has arrived.
   */
  private boolean isLastPacketComplete(byte[] data){
      boolean ret=false;
       int index = ArrayUtils.lastIndexOf(data, m_header[0]);
       if (index >= 0 && (data.length-index)>=HEADER_LENGTH){
            if (data[index + 1] == m_header[1]) {
                int length = DataUtils.registerToUnsignedShort(data, index + 6);
                ret=(data.length-index-HEADER_LENGTH)>=length;
            }
       }
      return ret;
  }
  /**
   * Counts packets by markers and checks the tail packet, rather than walking packet lengths as
   * isTransmissionComplete does.
   */
  public boolean isTransmissionFull(byte[] data) {
      boolean ret = false;
      if (!ArrayUtils.isEmpty(data)) {
          ret = isNumberPacketsMatch(data) && isLastPacketComplete(data);
      }
      return ret;
  }

  public boolean isTransmissionComplete(byte[] data){
      boolean ret=false;

      if (data!=null && data.length >HEADER_LENGTH) {
          int[] packet_len = {0};
          int[] num_packets={0};
          // optimize for the case when #of packets is 1:
          if (data.length<=MAX_TRANSMISSION && determineIndexPosition(data,0)>=0){
            ret=isPacketComplete(data,0,packet_len,num_packets);
            ret=ret && num_packets[0]==1;

          }else if (data.length>MAX_TRANSMISSION){
              int counter=0;
              int index=0;
              // Walks the packets by declared length, counting them, until a packet is incomplete
              // or no marker remains.
              while(index<data.length){
                  int pos=determineIndexPosition(data,index);
                  if (pos>=0){
                      ret=isPacketComplete(data,pos,packet_len,num_packets);
                      counter++;
                      if (!ret){
                          break;
                      }else{
                          index=pos+packet_len[0];
                      }
                  }else{
                      break;
                  }
              }
              // Compares the number of packets walked with the count byte of the last header
              // checked.
              ret=ret && (counter==num_packets[0]);


          }
      }
      return ret;
  }

  /**
   *
   * @return byte
   */
  public byte getNumPackets(){
    return m_header[3];
  }

  /**
   * @return int
   */
  public int getMessageLength(){
   // Declared payload length of the last packet parsed or created, padding included.
   return DataUtils.registerToUnsignedShort(m_header,6);
  }

  /**
   * @return byte
   */
  public byte getCommandFunction(){
    return m_header[4];
  }
  public static void main(String[] arg){
    Handler.instance().configureLog();
    // for debugging
     USBPacket usb1=new USBPacket();
     int l=8333;
      usb1.determinePadding(l);

  }
}
