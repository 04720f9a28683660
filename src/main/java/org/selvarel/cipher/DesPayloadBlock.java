/*
 * Holds a header and a trailer byte array, each one block size long as reported by a KeyEngine,
 * plus an integer offset, and can lay them back out as one packed array. Most steps call a method
 * that ArgBoxer.resolve looks up from a numeric id and a long key, invoked by reflection.
 * InvocationTargetException is unwrapped so the target's own exception propagates, and every
 * throwable leaves through rethrow unchecked. The constructor creates the engine, asks it for the
 * size, then fills offset, header and trailer either from one packed array or from separate
 * sources; buildBlock writes the packed layout. Error messages come from lookupString, which
 * decrypts and caches entries of a DES-encrypted string table filled at class load.
 */
package org.selvarel.cipher;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.braretro.api.Encodable;
import org.args.ArgBoxer;
import org.args.ConstantTable;

/**
 * Every instance keeps its engine, offset, header and trailer in final fields set once by the
 * constructor; buildBlock, getHeader and getTrailer only read them.
 */
public final class DesPayloadBlock extends BlockCipherBase implements PayloadSink, Encodable {
   /**
    * Created by the constructor through a resolved static factory; buildBlock calls it again to
    * learn the block size.
    */
   private final KeyEngine engine;
   /**
    * Zero when no offset is present; when nonzero and flags are null, buildBlock writes it as a
    * 4-byte prefix.
    */
   private final int offset;
   /**
    * Where the constructor checks a length, this holds exactly size bytes, or is a zero-filled
    * array of that size.
    */
   private final byte[] headerBytes;
   private final byte[] trailerBytes;
   /**
    * Computed once at class load; the constructor, getHeader and getTrailer XOR it with their seed
    * argument to form their keys.
    */
   private static final long constants = ConstantTable.combine(-6137138447865148544L, 1096294013275524553L, null).advance(84655630511426L);
   /**
    * Encrypted entries, one per index that lookupString computes; filled only by the static
    * initializer.
    */
   private static final String[] stringTable;
   /**
    * Decrypted entries, filled lazily by lookupString in the same slots as stringTable.
    */
   private static final String[] stringCache;
   /**
    * Maps a thread id to that thread's Cipher, SecretKeyFactory and IV, so a thread reuses its own
    * cipher objects.
    */
   private static final Map cipherCache = new HashMap(13);

   // decrypts the encoded string table
   static {
      try {
         // The DES key comes from the class-wide constants, so the table can only be decrypted
         // after that field is initialized.
         long key = constants ^ 0x7638e5ae80bdL;
         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         byte[] keyBytes = new byte[8];
         // The key's bytes are taken big-endian: byte 0 is bits 63..56 and byte i is bits
         // (63-8i)..(56-8i), since shifting left by 8i moves those bits to the top before >>> 56
         // extracts them.
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int index = 1; index < 8; ++index) {
            keyBytes[index] = (byte)((int)(key << index * 8 >>> 56));
         }

         // CBC with an all-zero IV; each record is decrypted independently by doFinal, so records
         // don't chain into one another.
         cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         String[] table = new String[4];
         int count = 0;
         String encoded = "";
         int length = encoded.length();
         char chunk = ' ';
         int position = -1;

         // Each record is a length char followed by that many ciphertext chars; the pre-increment
         // skips the length char, and the first length is the initial value of chunk.
         while(true) {
            ++position;
            // ISO-8859-1 turns each char into the single byte with the same value, which keeps
            // chars 0 to 255 intact as ciphertext bytes.
            String value = decodeModifiedUtf8(cipher.doFinal(encoded.substring(position, position + chunk).getBytes("ISO-8859-1"))).intern();
            table[count++] = value;
            if ((position += chunk) >= length) {
               break;
            }

            chunk = encoded.charAt(position);
         }

         // A second encoded segment uses the same cipher and continues filling the table at the
         // current count.
         encoded = "";
         length = encoded.length();
         chunk = '`';
         position = -1;

         while(true) {
            ++position;
            String value = decodeModifiedUtf8(cipher.doFinal(encoded.substring(position, position + chunk).getBytes("ISO-8859-1"))).intern();
            table[count++] = value;
            if ((position += chunk) >= length) {
               break;
            }

            chunk = encoded.charAt(position);
         }

         stringTable = table;
         // The cache matches the four table slots, so any index valid for stringTable is valid
         // here.
         stringCache = new String[4];
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private DesPayloadBlock(SourceParams source, long seed) {
      // The superclass receives the params resolved with a key derived from the same seed that
      // this constructor uses.
      super(false, SourceParams.params(source).resolve(constants ^ seed ^ 0x27da03c97483L));

      try {
         // Each call site below uses key, or a value XORed from it, both to resolve its method and
         // as an argument.
         long key = constants ^ seed;
         long sizeKey = key ^ 0x230e0f5c873eL;
         long intKey = key ^ 0x763101f161c8L;
         long copyKey = key ^ 0x6d6651b363cfL;
         // Whether flags is null or not, together with the sign of key, chooses which of the
         // branches below run.
         String[] flags = BasePatcher.getFlags();

         try {
            Object[] args = ArgBoxer.box(source);
            Method method = ArgBoxer.resolve(-6889179316899034457L, key);
            KeyEngine createdEngine;
            try {
               // The null receiver means the resolved method is static.
               createdEngine = (KeyEngine)method.invoke(null, args);
            } catch (InvocationTargetException e) {
               // Unwraps the reflective wrapper so the engine's own exception reaches the outer
               // catch.
               throw e.getTargetException();
            }

            this.engine = createdEngine;
            KeyEngine target = this.engine;
            Object[] sizeArgs = flags;
            // sizeArgs starts as the flags array and becomes the boxed sizeKey when key is
            // positive.
            if (key > 0L) {
               if (flags == null && target == null) {
                  throw new NullPointerException(lookupString(1041, 0x32f50dd9678b5b81L ^ key));
               }

               sizeArgs = ArgBoxer.boxLong(sizeKey);
            }

            method = ArgBoxer.resolve(-6449026108042064447L, key);
            int size;
            try {
               // The size returned here is the block length that every later length check and copy
               // uses.
               size = (Integer)method.invoke(target, sizeArgs);
            } catch (InvocationTargetException e) {
               throw e.getTargetException();
            }

            args = ArgBoxer.box(source);
            method = ArgBoxer.resolve(-6423821421062586574L, key);
            byte[] packed;
            try {
               packed = (byte[])method.invoke(null, args);
            } catch (InvocationTargetException e) {
               throw e.getTargetException();
            }

            // packed form: header and trailer, optionally preceded by a 4-byte offset
            if (key > 0L && packed != null) {
               if (flags != null) {
                  args = ArgBoxer.box(packed, packed.length + size + size, copyKey, size);
                  method = ArgBoxer.resolve(-6796361460356007091L, key);
                  byte[] trailer;
                  try {
                     trailer = (byte[])method.invoke(null, args);
                  } catch (InvocationTargetException e) {
                     throw e.getTargetException();
                  }

                  this.trailerBytes = trailer;
                  throw new IllegalArgumentException(lookupString(7863, 0x6208509885d5c124L ^ key));
               }

               int position = 0;
               // With size 8, a packed length of 16 means no offset, 20 means a 4-byte offset
               // prefix, and any other length is rejected.
               if (packed.length == size + size) {
                  this.offset = 0;
               } else if (packed.length == 4 + size + size) {
                  // Reads the offset from the first four bytes of packed, then position moves past
                  // them.
                  args = ArgBoxer.box(intKey, packed, 0);
                  method = ArgBoxer.resolve(-6441531715644543412L, key);
                  int packedOffset;
                  try {
                     packedOffset = (Integer)method.invoke(null, args);
                  } catch (InvocationTargetException e) {
                     throw e.getTargetException();
                  }

                  this.offset = packedOffset;
                  position = 4;
               } else {
                  throw new IllegalArgumentException(lookupString(7863, 0x6208509885d5c124L ^ key));
               }

               // The header is copied from position and the trailer from position + size; with
               // size 8 and a prefix, that is bytes 4..11 and 12..19.
               args = ArgBoxer.box(packed, position, copyKey, size);
               method = ArgBoxer.resolve(-6796361460356007091L, key);
               byte[] header;
               try {
                  header = (byte[])method.invoke(null, args);
               } catch (InvocationTargetException e) {
                  throw e.getTargetException();
               }

               this.headerBytes = header;
               position += size;
               args = ArgBoxer.box(packed, position, copyKey, size);
               method = ArgBoxer.resolve(-6796361460356007091L, key);
               byte[] trailer;
               try {
                  trailer = (byte[])method.invoke(null, args);
               } catch (InvocationTargetException e) {
                  throw e.getTargetException();
               }

               this.trailerBytes = trailer;
               // Returning here skips the separate-source path below, since all three fields are
               // already set.
               return;
            }

            // Without packed data, the offset comes from a keyed value obtained from the engine,
            // when one exists.
            KeyedValue keyed = null;
            if (flags == null) {
               args = ArgBoxer.box();
               method = ArgBoxer.resolve(-6663237905781725985L, key);
               try {
                  keyed = (KeyedValue)method.invoke(this.engine, args);
               } catch (InvocationTargetException e) {
                  throw e.getTargetException();
               }
            }

            byte[] headerSource;
            if (keyed != null) {
               args = ArgBoxer.box();
               method = ArgBoxer.resolve(-6663237905781725985L, key);
               Object value;
               try {
                  // The same resolved method is invoked again to obtain the object whose offset is
                  // read next.
                  value = method.invoke(this.engine, args);
               } catch (InvocationTargetException e) {
                  throw e.getTargetException();
               }

               args = ArgBoxer.box();
               method = ArgBoxer.resolve(-6891918105704312612L, key);
               int valueOffset;
               try {
                  valueOffset = (Integer)method.invoke(value, args);
               } catch (InvocationTargetException e) {
                  throw e.getTargetException();
               }

               this.offset = valueOffset;
               if (key < 0L) {
                  headerSource = null;
               } else {
                  args = ArgBoxer.box(source);
                  method = ArgBoxer.resolve(-6435681033272359232L, key);
                  try {
                     headerSource = (byte[])method.invoke(null, args);
                  } catch (InvocationTargetException e) {
                     throw e.getTargetException();
                  }
               }
            } else {
               // No keyed value means no offset, and the header source comes straight from
               // SourceParams.
               this.offset = 0;
               args = ArgBoxer.box(source);
               method = ArgBoxer.resolve(-6435681033272359232L, key);
               try {
                  headerSource = (byte[])method.invoke(null, args);
               } catch (InvocationTargetException e) {
                  throw e.getTargetException();
               }
            }

            byte[] trailerSource;
            if (key >= 0L && flags == null) {
               // A null header source gives a zero-filled header of the block size; a non-null one
               // must already be that size.
               if (headerSource == null) {
                  this.headerBytes = new byte[size];
               } else {
                  if (headerSource.length != size) {
                     throw new IllegalArgumentException(lookupString(6667, 0x33c00c97a86ec59aL ^ key));
                  }

                  this.headerBytes = headerSource;
               }

               args = ArgBoxer.box(source);
               method = ArgBoxer.resolve(-6905613632176934597L, key);
               try {
                  trailerSource = (byte[])method.invoke(null, args);
               } catch (InvocationTargetException e) {
                  throw e.getTargetException();
               }
            } else {
               if (headerSource.length != size) {
                  throw new IllegalArgumentException(lookupString(6667, 0x33c00c97a86ec59aL ^ key));
               }

               if (key < 0L) {
                  this.headerBytes = headerSource;
                  trailerSource = (byte[])(Object)flags;
               } else {
                  this.headerBytes = new byte[size];
                  args = ArgBoxer.box(source);
                  method = ArgBoxer.resolve(-6905613632176934597L, key);
                  try {
                     trailerSource = (byte[])method.invoke(null, args);
                  } catch (InvocationTargetException e) {
                     throw e.getTargetException();
                  }
               }
            }

            if (key > 0L && flags == null) {
               // A null trailer source gives a zero-filled trailer of the block size; otherwise
               // its length must equal size.
               if (trailerSource == null) {
                  this.trailerBytes = new byte[size];
               } else {
                  if (trailerSource.length != size) {
                     throw new IllegalArgumentException(lookupString(10675, 0x59d07948cac77621L ^ key));
                  }

                  this.trailerBytes = trailerSource;
               }
            } else {
               if (trailerSource.length != size) {
                  throw new IllegalArgumentException(lookupString(10675, 0x59d07948cac77621L ^ key));
               }

               // The sign of key chooses between keeping trailerSource and using a fresh
               // zero-filled array.
               this.trailerBytes = key <= 0L ? trailerSource : new byte[size];
            }
         } catch (IllegalArgumentException e) {
            throw unwrap(e);
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public byte[] readPayload(long seed) throws IOException {
      try {
         long key = seed ^ 0x63275a631f5eL;
         // The key is split into three ints: bits 63..32, bits 31..16 and bits 15..0; for
         // 0x123456789ABC they are 0x1234, 0x5678 and 0x9ABC, which matches buildBlock's
         // parameters.
         Object[] args = ArgBoxer.box((int)(key >>> 32), (int)(key << 32 >>> 48), (int)(key << 48 >>> 48));
         Method method = ArgBoxer.resolve(408653136830794475L, seed);
         try {
            return (byte[])method.invoke(this, args);
         } catch (InvocationTargetException e) {
            throw e.getTargetException();
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public byte[] buildBlock(int keyHigh, int keyMid, int keyLow) {
      try {
         // Reverses the readPayload split: shifting keyMid left 48 then right 32 places its low 16
         // bits at bits 31..16, and keyLow keeps only its low 16 bits, so 0x1234, 0x5678, 0x9ABC
         // become 0x123456789ABC.
         long key = (long)keyHigh << 32 | (long)keyMid << 48 >>> 32 | (long)keyLow << 48 >>> 48;
         long sizeKey = key ^ 0x6c766d313ce8L;
         long copyKey = key ^ 0x2c16e98e2288L;
         KeyEngine currentEngine = this.engine;
         // The size comes from the engine on each call rather than from a stored field.
         Object[] args = ArgBoxer.boxLong(sizeKey);
         Method method = ArgBoxer.resolve(2113942582752146967L, key);
         int size;
         try {
            size = (Integer)method.invoke(currentEngine, args);
         } catch (InvocationTargetException e) {
            throw e.getTargetException();
         }

         String[] flags = BasePatcher.getFlags();
         int position = 0;
         byte[] block;

         try {
            header: {
               // With a nonzero offset and null flags, the layout is a 4-byte offset, then the
               // header, then the trailer; for size 8 that is 20 bytes.
               if (flags == null && this.offset != 0) {
                  block = new byte[4 + size + size];
                  Object[] offsetArgs = ArgBoxer.box(this.offset, block, position);
                  Method writeOffset = ArgBoxer.resolve(1988196196053279228L, key);
                  try {
                     writeOffset.invoke(null, offsetArgs);
                     position += 4;
                  } catch (InvocationTargetException e) {
                     throw e.getTargetException();
                  }

                  // A negative keyMid leaves the labelled block early, which skips the header
                  // copy.
                  if (keyMid < 0) {
                     break header;
                  }
               } else {
                  // Otherwise the array has no offset prefix and is size + size long, or offset
                  // bytes long when flags are present.
                  block = new byte[flags != null ? this.offset : size + size];
               }

               Object[] headerArgs = ArgBoxer.box(block, copyKey, this.headerBytes, position);
               Method copyHeader = ArgBoxer.resolve(1913713597584576891L, key);
               try {
                  copyHeader.invoke(null, headerArgs);
               } catch (InvocationTargetException e) {
                  throw e.getTargetException();
               }
            }
         } catch (IllegalArgumentException e) {
            throw unwrap(e);
         }

         // The trailer goes straight after the header, at position + size: byte 8 without a
         // prefix, or byte 12 with one when size is 8.
         Object[] trailerArgs = ArgBoxer.box(block, copyKey, this.trailerBytes, position + size);
         Method copyTrailer = ArgBoxer.resolve(1913713597584576891L, key);
         try {
            copyTrailer.invoke(null, trailerArgs);
            return block;
         } catch (InvocationTargetException e) {
            throw e.getTargetException();
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public byte[] getHeader(long seed) {
      try {
         long key = constants ^ seed;
         // Hands the stored header and a derived key to a resolved static method and returns
         // whatever array it produces.
         Object[] args = ArgBoxer.box(key ^ 0x33b79010081L, this.headerBytes);
         Method method = ArgBoxer.resolve(3383344167312006952L, key);
         try {
            return (byte[])method.invoke(null, args);
         } catch (InvocationTargetException e) {
            throw e.getTargetException();
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public byte[] getTrailer(long seed) {
      try {
         long key = constants ^ seed;
         // Works like getHeader, but applies its own XOR constant and method id to the stored
         // trailer.
         Object[] args = ArgBoxer.box(key ^ 0x2304b4202e2bL, this.trailerBytes);
         Method method = ArgBoxer.resolve(26508846862479746L, key);
         try {
            return (byte[])method.invoke(null, args);
         } catch (InvocationTargetException e) {
            throw e.getTargetException();
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public KeyEngine getEngine() {
      return this.engine;
   }

   // package-private entry point; the second argument only selects this overload
   DesPayloadBlock(SourceParams source, Placeholder marker, long seed) {
      // The private constructor XORs its seed with constants again, which cancels out, so its key
      // is just seed ^ 0x598f09e72f5cL.
      this(source, constants ^ seed ^ 0x598f09e72f5cL);
   }

   private static IllegalArgumentException unwrap(IllegalArgumentException e) {
      // Returns its argument unchanged, so the catch blocks that call it rethrow the same
      // exception.
      return e;
   }

   private static String decodeModifiedUtf8(byte[] bytes) {
      int count = 0;
      int length;
      char[] chars = new char[length = bytes.length];

      for(int index = 0; index < length; ++index) {
         int value;
         // Bytes below 0xC0 become one char each; 0xC0..0xDF start a two-byte sequence; higher
         // bytes start a three-byte sequence only when at least two bytes follow, and are
         // otherwise dropped.
         if ((value = 0xff & bytes[index]) < 192) {
            chars[count++] = (char)value;
         } else if (value < 224) {
            char high = (char)((char)(value & 0x1f) << 6);
            ++index;
            // Two-byte example: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
            chars[count++] = (char)(high | (char)(bytes[index] & 0x3f));
         } else if (index < length - 2) {
            char high = (char)((char)(value & 0xf) << 12);
            ++index;
            char middle = (char)(high | (char)(bytes[index] & 0x3f) << 6);
            ++index;
            chars[count++] = (char)(middle | (char)(bytes[index] & 0x3f));
         }
      }

      // count never exceeds length, so only the filled prefix of chars becomes the string.
      return new String(chars, 0, count);
   }

   private static String lookupString(int id, long key) {
      try {
         // The id, the low 15 bits of the key and a fixed value are XORed into an index, which
         // must fall within the four table slots.
         int index = id ^ (int)(key & 0x7fffL) ^ 0x7a8f;
         if (stringCache[index] == null) {
            Object[] entry;
            try {
               // Using the thread id as the key gives each thread its own Cipher, whose init and
               // doFinal change its state.
               Long threadId = Thread.currentThread().getId();
               entry = (Object[])cipherCache.get(threadId);
               if (entry == null) {
                  entry = new Object[3];
                  entry[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                  entry[1] = SecretKeyFactory.getInstance("DES");
                  entry[2] = new IvParameterSpec(new byte[8]);
                  cipherCache.put(threadId, entry);
               }
            } catch (Exception e) {
               // Wraps a missing algorithm or provider in an unchecked exception with an empty
               // message.
               throw new RuntimeException("", e);
            }

            byte[] keyBytes = new byte[8];
            // Uses the same big-endian byte split as the static initializer, but on the caller's
            // key.
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int position = 1; position < 8; ++position) {
               keyBytes[position] = (byte)((int)(key << position * 8 >>> 56));
            }

            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory)entry[1]).generateSecret(spec);
            ((Cipher)entry[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec)entry[2]);
            byte[] encrypted = stringTable[index].getBytes("ISO-8859-1");
            // The decrypted string is cached, so each index is decrypted at most once unless two
            // calls race before the slot is filled.
            stringCache[index] = decodeModifiedUtf8(((Cipher)entry[0]).doFinal(encrypted));
         }

         return stringCache[index];
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // rethrows any throwable unchanged without declaring it
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // Type erasure makes this cast unchecked at runtime, so checked throwables pass through
      // undeclared; the RuntimeException return type lets callers write throw rethrow(...) so the
      // compiler sees every path ending.
      throw (T)thrown;
   }
}
