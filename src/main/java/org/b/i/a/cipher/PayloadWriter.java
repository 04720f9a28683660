/*
 * Writes a framed record to a Handler, with each handler method looked up through
 * ArgBoxer.findMethod by a constant and a key derived from SEED. writeFrame splits its key into
 * three parts, calls a method on this writer resolved from that key, and may then advance the
 * sequence. writeSegment checks the data length against a minimum from the handler, then writes
 * the prefix, a 4-byte length, a 2-byte sequence, a 0xFF byte, the suffix and finally the data
 * from offset. setLength and setSequence supply the header values; unset, they are written as
 * zero. Nothing is written while FlowState.current() is non-null.
 */
package org.b.i.a.cipher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.args.ArgBoxer;
import org.args.ConstantTable;
import org.app.io.Handler;

class PayloadWriter
{
  private final byte[] prefix;
  private final byte[] suffix;
  private final Handler target;
  private int length;
  private int sequence;
  private static final long SEED = ConstantTable.combine(1084615845714904075L, -4588373128261876757L, null).advance(281288584956833L);
  /**
   * Message for the exception thrown when data is shorter than the handler's minimum; it is built
   * once, in the static initializer.
   */
  private static final String SHORT_DATA_MESSAGE;
  
  static
  {
    try
    {
      long cipherKey = SEED ^ 0x3283b0557fc6L;
      Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
      // the DES key is the big-endian bytes of the derived long
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (cipherKey >>> 56);
      for (int i = 1; i < 8; i++) {
        // Shifting left by i*8 moves byte i to the top and >>>56 brings it down; for i = 1 this
        // takes bits 55..48.
        keyBytes[i] = (byte) (cipherKey << i * 8 >>> 56);
      }
      // CBC with an all-zero 8-byte IV.
      cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      SHORT_DATA_MESSAGE = decode(cipher.doFinal(""
          .getBytes("ISO-8859-1"))).intern();
    }
    catch (Throwable thrown)
    {
      // rethrow passes checked exceptions through unwrapped; any failure here makes class
      // initialization fail.
      throw rethrow(thrown);
    }
  }
  
  public PayloadWriter(byte[] prefix, byte[] suffix, Handler target)
  {
    this.prefix = prefix;
    this.suffix = suffix;
    this.target = target;
  }
  
  public void setLength(int length)
  {
    this.length = length;
  }
  
  public void setSequence(int sequence)
  {
    this.sequence = sequence;
  }
  
  public byte[] writeSegment(short keyHigh, char keyMid, byte[] data, int offset, int keyLow)
    throws Throwable
  {
    // keyHigh fills bits 63..48, keyMid bits 47..32, and keyLow bits 31..0; the <<32>>>32 drops
    // sign extension, so keyLow = -1 adds 0xFFFFFFFF rather than all ones.
    long key = ((long) keyHigh << 48 | (long) keyMid << 48 >>> 16 | (long) keyLow << 32 >>> 32) ^ SEED;
    long blockKey = key ^ 0x2d00f75baafaL;
    long dataKey = key ^ 0x190fee2a473aL;
    long byteKey = key ^ 0x30fd8459f0f7L;
    String[] flags = FlowState.current();
    int dataLength = data.length;
    if (flags == null)
    {
      Object[] args = ArgBoxer.box();
      Method method = ArgBoxer.findMethod(359941204063020983L, key);
      int required;
      try {
        // A null result would throw NullPointerException on unboxing.
        required = (Integer) method.invoke(this.target, args);
      } catch (InvocationTargetException e) {
        // Unwrapping lets the caller see the handler's own exception instead of the reflection
        // wrapper.
        throw e.getTargetException();
      }
      // Data exactly as long as required is accepted.
      if (dataLength < required) {
        throw new IllegalArgumentException(SHORT_DATA_MESSAGE);
      }
      
      // handler methods are resolved by key and called reflectively
      args = ArgBoxer.box(this.prefix, blockKey, 0, this.prefix.length);
      method = ArgBoxer.findMethod(252642414021750015L, key);
      try {
        method.invoke(this.target, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      
      // length as 4 bytes, big-endian
      args = ArgBoxer.box(byteKey, (byte) (this.length >>> 24));
      method = ArgBoxer.findMethod(387064811248659817L, key);
      try {
        method.invoke(this.target, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      args = ArgBoxer.box(byteKey, (byte) (this.length >>> 16));
      method = ArgBoxer.findMethod(387064811248659817L, key);
      try {
        method.invoke(this.target, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      args = ArgBoxer.box(byteKey, (byte) (this.length >>> 8));
      method = ArgBoxer.findMethod(387064811248659817L, key);
      try {
        method.invoke(this.target, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      args = ArgBoxer.box(byteKey, (byte) this.length);
      method = ArgBoxer.findMethod(387064811248659817L, key);
      try {
        method.invoke(this.target, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      
      // sequence as 2 bytes, big-endian
      args = ArgBoxer.box(byteKey, (byte) (this.sequence >>> 8));
      method = ArgBoxer.findMethod(387064811248659817L, key);
      try {
        method.invoke(this.target, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      args = ArgBoxer.box(byteKey, (byte) this.sequence);
      method = ArgBoxer.findMethod(387064811248659817L, key);
      try {
        method.invoke(this.target, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      
      // A fixed 0xFF byte follows the sequence.
      args = ArgBoxer.box(byteKey, (byte) -1);
      method = ArgBoxer.findMethod(387064811248659817L, key);
      try {
        method.invoke(this.target, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      
      args = ArgBoxer.box(this.suffix, blockKey, 0, this.suffix.length);
      method = ArgBoxer.findMethod(252642414021750015L, key);
      try {
        method.invoke(this.target, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      
      // The data goes out last, from offset; the returned int is discarded.
      args = ArgBoxer.box(dataKey, data, offset);
      method = ArgBoxer.findMethod(280221435429825984L, key);
      try {
        ((Integer) method.invoke(this.target, args)).intValue();
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    }
    // Only while flags are already set does a negative keyLow replace them with a new two-element
    // array.
    if (keyLow < 0 && FlowState.current() != null) {
      FlowState.set(new String[2]);
    }
    // Returns the same array it was given, unchanged by this method.
    return data;
  }
  
  public void writeFrame(long key, byte[] data, boolean advance, int offset)
    throws Throwable
  {
    long frameKey = SEED ^ key;
    // The 64-bit segment key is split 16/16/32 so that writeSegment can reassemble it exactly.
    long segmentKey = frameKey ^ 0x73d33cd49303L;
    int keyHigh = (int) (segmentKey >>> 48);
    int keyMid = (int) (segmentKey << 16 >>> 48);
    int keyLow = (int) (segmentKey << 32 >>> 32);
    String[] flags = FlowState.current();
    if (flags == null)
    {
      Object[] args = ArgBoxer.box((short) keyHigh, (char) keyMid, data, offset, keyLow);
      Method method = ArgBoxer.findMethod(6362248448071057625L, frameKey);
      try {
        method.invoke(this, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // With advance false the sequence stays the same; while flags are set, it is incremented
      // whatever advance is.
      if (!advance) {
        return;
      }
    }
    // Only the low 16 bits reach the header, so 65536 is written as 0.
    ++this.sequence;
  }
  
  // decodes modified UTF-8; a truncated three-byte sequence at the end is skipped
  private static String decode(byte[] bytes)
  {
    int count = 0;
    int length;
    char[] chars = new char[length = bytes.length];
    for (int index = 0; index < length; index++) {
      int lead;
      // Lead bytes below 0xC0, including stray continuation bytes, are copied as single chars.
      if ((lead = 0xff & bytes[index]) < 192) {
        chars[count++] = (char) lead;
      } else if (lead < 224) {
        char high = (char) ((char) (lead & 0x1f) << 6);
        index++;
        char combined = (char) (high | (char) (bytes[index] & 0x3f));
        chars[count++] = combined;
      } else if (index < length - 2) {
        // Example: E2 82 AC gives 0x2000 | 0x80 | 0x2C = 0x20AC.
        char high = (char) ((char) (lead & 0xf) << 12);
        index++;
        char middle = (char) (high | (char) (bytes[index] & 0x3f) << 6);
        index++;
        char combined = (char) (middle | (char) (bytes[index] & 0x3f));
        chars[count++] = combined;
      }
    }
    // count never exceeds the input length, and only the filled part of chars is used.
    return new String(chars, 0, count);
  }
  
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
