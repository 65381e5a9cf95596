/*
 * Extends a Modbus byte input stream so callers can write bytes at the current position, with the
 * buffer grown when they don't fit. Callers can also read or move that position directly.
 */
package usb;

import net.wimpi.modbus.io.BytesInputStream;

public class BytesInputStreamExt extends BytesInputStream {
  public BytesInputStreamExt(int size) {
    super(size);
  }

  public void addBytes(byte[] data) {
    int orig = getBufferLength();
    // When the bytes don't fit after pos, a larger buffer is built from the bytes before pos
    // followed by data. Otherwise data overwrites the existing buffer in place starting at pos.
    if (orig < pos + data.length) { // add bytes to remaining:
      byte[] newBuff = new byte[orig + data.length];
      System.arraycopy(this.buf, 0, newBuff, 0, pos);
      System.arraycopy(data, 0, newBuff, pos, data.length);
      buf = new byte[newBuff.length];
      System.arraycopy(newBuff, 0, buf, 0, buf.length);
    } else {
      System.arraycopy(data, 0, buf, pos, data.length);
    }
    // Moving the position past the written bytes makes the next addBytes call place its data after
    // them.
    skip(data.length);
  }

  public void resetPos(int loc) {
    pos = loc;
  }

  public int getPosition() {
    return pos;
  }
}
