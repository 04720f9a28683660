/*
 * Wraps a Handler obtained at construction and turns a numbered prefix block plus two caller
 * arrays into one blockSize-long result. The three length-checking entry points split a mixed key
 * into short, char and int parts and reflectively invoke a method on this instance with arguments
 * that line up with transferBlock's parameters, passing mode 0, 1 or 3. Every reflective call
 * unwraps InvocationTargetException so the callee's own exception reaches the caller. Exception
 * messages come from a DES-encrypted string table that the static initializer loads and
 * decryptString decrypts and caches per entry on first use.
 */
package org.selvarel.cipher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.selvarel.engine.Handler;
import org.selvarel.engine.VariableOutputHandler;
import org.args.ArgBoxer;
import org.args.Buffer;
import org.args.ConstantTable;

final class CipherWriter {
	/**
	 * Set only by the constructor; transferBlock feeds every input into it and reads the block
	 * from it.
	 */
	private Handler target;
	/**
	 * Size of each produced block and the length the entry points demand of their inputs.
	 */
	private int blockSize;
	private static final long seed = ConstantTable.combine(5198467606509208932L, 6436233560066396361L, null).advance(187044169180087L);
	private static final String[] strings;
	private static final String[] cache;
	/**
	 * Maps a thread id to that thread's Cipher, SecretKeyFactory and zero IV, so decryptString
	 * reuses them per thread.
	 */
	private static final Map cipherCache = new HashMap(13);

	static {
		try {
			// The 64-bit value becomes the DES key big-endian: byte 0 is bits 63..56, and each
			// loop pass i shifts left 8*i and keeps the top byte, so i = 1 takes bits 55..48.
			long mixed = seed ^ 0x51CB900ACDEBL;
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (mixed >>> 56);
			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte) (mixed << i * 8 >>> 56);
			}

			DESKeySpec keySpec = new DESKeySpec(keyBytes);
			SecretKey secretKey = secretKeyFactory.generateSecret(keySpec);
			// CBC with an all-zero IV, so each chunk decrypts on its own without state from
			// earlier chunks.
			cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
			String[] decoded = new String[6];
			int index = 0;
			// each chunk's length is stored in the char that follows the previous chunk
			String s = "";
			int length = "".length();
			// Length of the first chunk; each later length is read from the char just past the
			// chunk before it.
			char chunkLength = '(';
			int pos = -1;
			while (true) {
				pos++;
				// pos is pre-incremented past the length char, so a chunk of chunkLength chars
				// starts right after it.
				decoded[index++] = decodeBytes(cipher.doFinal(s.substring(pos, pos + chunkLength).getBytes("ISO-8859-1"))).intern();
				// Ends once the position reaches or passes the end, so a table must end exactly
				// after its last chunk.
				if ((pos += chunkLength) >= length) {
					break;
				}
				chunkLength = s.charAt(pos);
			}

			String s2 = "";
			int length2 = "".length();
			char chunkLength2 = '\u0018';
			int pos2 = -1;
			while (true) {
				pos2++;
				decoded[index++] = decodeBytes(cipher.doFinal(s2.substring(pos2, pos2 + chunkLength2).getBytes("ISO-8859-1"))).intern();
				if ((pos2 += chunkLength2) >= length2) {
					break;
				}
				chunkLength2 = s2.charAt(pos2);
			}

			strings = decoded;
			// One slot per entry in strings, filled lazily by decryptString.
			cache = new String[6];
		} catch (Throwable thrown) {
			// Any failure during class initialization propagates as is, without being wrapped.
			throw rethrow(thrown);
		}
	}

	protected CipherWriter(long key, Buffer buffer, int blockSize) {
		try {
			long mixed = seed ^ key;
			long packKey = mixed ^ 0x62484DD087AAL;
			String[] flags = BasePatcher.getFlags();
			// When getFlags returns non-null, no handler is built and target and blockSize keep
			// their defaults.
			if (flags == null) {
				try {
					if (buffer == null)
						throw new NullPointerException(decryptString(20079, 0x72784DE7E1D91714L ^ mixed));
				} catch (IllegalArgumentException ex) {
					throw passThrough(ex);
				}
				Object[] args = ArgBoxer.pack(packKey, buffer);
				Method method = ArgBoxer.resolveMethod(3736056840125816148L, mixed);
				try {
					// The resolved method is static, so null is the receiver; its result must be a
					// Handler or the cast fails.
					target = (Handler) method.invoke(null, args);
				} catch (InvocationTargetException ex) {
					throw ex.getTargetException();
				}
				this.blockSize = blockSize;
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	// feeds a block derived from the mode, then both inputs, into the handler and returns blockSize output bytes
	private byte[] transferBlock(int i, byte[] firstInput, short keyHigh, char keyMid, int keyLow, byte[] secondInput) throws Throwable {
		// Reassembles the parts the callers split: keyHigh fills bits 63..48, the unsigned char
		// keyMid bits 47..32, and keyLow bits 31..0 with its sign extension shifted out, before
		// XOR with seed.
		long mixed = ((long) keyHigh << 48 | (long) keyMid << 48 >>> 16
				| (long) keyLow << 32 >>> 32) ^ seed;
		long updateKey = mixed ^ 0xED3401D7ADBL;
		long finishKey = mixed ^ 0x3ADC596C971BL;
		long prefixKey = mixed ^ 0x73BC8CFA1299L;
		long extendedKey = mixed ^ 0x1DE0A07F575CL;
		Object[] prefixArgs = ArgBoxer.box((long) i, blockSize, prefixKey);
		Method method = ArgBoxer.resolveMethod(-3198894732395098466L, mixed);
		byte[] bytes;
		try {
			// Builds the prefix block from the mode number i and blockSize; the handler receives
			// it before either input.
			bytes = (byte[]) method.invoke(null, prefixArgs);
		} catch (InvocationTargetException ex) {
			throw ex.getTargetException();
		}
		byte[] result = bytes;
		Handler handler = target;
		// The prefix, firstInput and secondInput go through the same handler method in this order,
		// each as the whole array from offset 0; changing the order changes the result.
		Object[] resultArgs = ArgBoxer.pack(result, updateKey, 0, result.length);
		Method resultMethod = ArgBoxer.resolveMethod(-3197358663380468514L, mixed);
		try {
			resultMethod.invoke(handler, resultArgs);
		} catch (InvocationTargetException ex) {
			throw ex.getTargetException();
		}
		Handler firstHandler = target;
		Object[] firstArgs = ArgBoxer.pack(firstInput, updateKey, 0, firstInput.length);
		Method firstMethod = ArgBoxer.resolveMethod(-3197358663380468514L, mixed);
		try {
			firstMethod.invoke(firstHandler, firstArgs);
		} catch (InvocationTargetException ex) {
			throw ex.getTargetException();
		}
		Handler secondHandler = target;
		Object[] secondArgs = ArgBoxer.pack(secondInput, updateKey, 0, secondInput.length);
		Method secondMethod = ArgBoxer.resolveMethod(-3197358663380468514L, mixed);
		try {
			secondMethod.invoke(secondHandler, secondArgs);
		} catch (InvocationTargetException ex) {
			throw ex.getTargetException();
		}
		String[] flags = BasePatcher.getFlags();
		// A fresh array each call, so the result never aliases either input.
		byte[] output = new byte[blockSize];
		try {
			boolean extended = target instanceof VariableOutputHandler;
			if (flags != null) {
				// With flags present, the caller receives an all-zero block.
				return output;
			}
			if (extended) {
				VariableOutputHandler variableHandler = (VariableOutputHandler) target;
				Object[] extendedArgs = ArgBoxer.pack(extendedKey, output, 0, blockSize);
				Method extendedMethod = ArgBoxer.resolveMethod(-3156624546910875364L, mixed);
				try {
					// A VariableOutputHandler writes exactly blockSize bytes into output, and this
					// path returns without the finish call below.
					extendedMethod.invoke(variableHandler, extendedArgs);
				} catch (InvocationTargetException ex) {
					throw ex.getTargetException();
				}
				if (flags == null) {
					return output;
				}
			}
		} catch (IllegalArgumentException ex) {
			throw passThrough(ex);
		}
		try {
			Handler finishHandler = target;
			Object[] finishArgs = ArgBoxer.pack(finishKey, output, 0);
			Method finishMethod = ArgBoxer.resolveMethod(-3187800616571732511L, mixed);
			try {
				((Integer) finishMethod.invoke(finishHandler, finishArgs)).intValue();
				return output;
			} catch (InvocationTargetException ex) {
				throw ex.getTargetException();
			}
		} catch (IllegalArgumentException ex) {
			throw passThrough(ex);
		}
	}

	protected byte[] processBlock(byte[] buffer, int keyHigh, int keyMid, byte keyLow, byte[] output)
			throws Throwable {
		// keyHigh fills bits 63..32, the low 24 bits of keyMid fill bits 31..8 and keyLow's byte
		// fills bits 7..0; for keyHigh 1, keyMid 2, keyLow 3 this gives 0x0000000100000203 before
		// XOR with seed.
		long mixed = ((long) keyHigh << 32 | (long) keyMid << 40 >>> 32
				| (long) keyLow << 56 >>> 56) ^ seed;
		long partsKey = mixed ^ 0x63134964494dL;
		int high = (int) (partsKey >>> 48);
		int middle = (int) (partsKey << 16 >>> 48);
		int low = (int) (partsKey << 32 >>> 32);
		String[] flags = BasePatcher.getFlags();
		int length = buffer.length;
		int expected = blockSize;
		// With flags present, only buffer's length is checked, against blockSize.
		if (flags == null) {
			if (length != expected)
				throw new IllegalArgumentException(decryptString(31094, 0xD0AB79BACDC649EL ^ mixed));
			length = output.length;
			expected = blockSize;
		}
		if (length != expected)
			throw new IllegalArgumentException(decryptString(28183, 0x3BAD6FD7F58BF3FAL ^ mixed));
		// Mode 0; buffer becomes the first handler input and output the second, and the returned
		// array is a new one rather than output.
		Object[] args = ArgBoxer.box(0, buffer, (short) high, (char) middle, low, output);
		Method method = ArgBoxer.resolveMethod(-671527968138613180L, mixed);
		try {
			return (byte[]) method.invoke(this, args);
		} catch (InvocationTargetException ex) {
			throw ex.getTargetException();
		}
	}

	protected byte[] writeBlock(byte[] buffer, byte[] output, long key)
			throws Throwable {
		long mixed = seed ^ key;
		long partsKey = mixed ^ 0x728B2FACFBF8L;
		int high = (int) (partsKey >>> 48);
		int middle = (int) (partsKey << 16 >>> 48);
		int low = (int) (partsKey << 32 >>> 32);
		String[] flags = BasePatcher.getFlags();
		int length = buffer.length;
		int expected = blockSize;
		if (flags == null) {
			if (length != expected)
				throw new IllegalArgumentException(decryptString(31094, 0xD0AA603CA14D62BL ^ mixed));
			length = output.length;
			// Here output must be twice blockSize, so a blockSize of 16 requires 32 bytes.
			expected = 2 * blockSize;
		}
		if (length != expected)
			throw new IllegalArgumentException(decryptString(29164, 0x601DD44A093EDEB3L ^ mixed));
		Object[] args = ArgBoxer.box(1, buffer, (short) high, (char) middle, low, output);
		Method method = ArgBoxer.resolveMethod(4907605582532517105L, mixed);
		try {
			return (byte[]) method.invoke(this, args);
		} catch (InvocationTargetException ex) {
			throw ex.getTargetException();
		}
	}

	protected byte[] encryptBlock(byte[] buffer, long key, byte[] output)
			throws Throwable {
		long mixed = seed ^ key;
		long partsKey = mixed ^ 0x5CDC107BC36EL;
		int high = (int) (partsKey >>> 48);
		int middle = (int) (partsKey << 16 >>> 48);
		int low = (int) (partsKey << 32 >>> 32);
		String[] flags = BasePatcher.getFlags();
		int length = buffer.length;
		int expected = blockSize;
		if (flags == null) {
			if (length != expected)
				throw new IllegalArgumentException(decryptString(9584, 0x431B5897B7B5B2B8L ^ mixed));
			length = output.length;
			// The second array must be exactly 32 bytes whatever blockSize is.
			expected = 32;
		}
		if (length != expected)
			throw new IllegalArgumentException(decryptString(18265, 0x2F2F83BBB950D093L ^ mixed));
		Object[] args = ArgBoxer.box(3, buffer, (short) high, (char) middle, low, output);
		Method method = ArgBoxer.resolveMethod(8974969346283807847L, mixed);
		try {
			return (byte[]) method.invoke(this, args);
		} catch (InvocationTargetException ex) {
			throw ex.getTargetException();
		}
	}

	/**
	 * Returns its argument unchanged, so callers rethrow the same exception object.
	 */
	private static IllegalArgumentException passThrough(IllegalArgumentException ex) {
		return ex;
	}

	private static String decodeBytes(byte[] bytes) {
		int i = 0;
		int j;
		char[] arrayOfChars = new char[j = bytes.length];
		for (int k = 0; k < j; k++) {
			int m;
			// Values under 192 become one char directly, 192 to 223 start a two-byte sequence, and
			// higher values start a three-byte one.
			if ((m = 0xFF & bytes[k]) < 192) {
				arrayOfChars[(i++)] = ((char) m);
			} else if (m < 224) {
				char c = (char) ((char) (m & 0x1F) << '\006');
				// Five bits from the lead byte and six from the next; for 0xC3 0xA9 this gives
				// (0x03 << 6) | 0x29 = 0xE9.
				c = (char) (c | (char) (bytes[(++k)] & 0x3F));
				arrayOfChars[(i++)] = c;
			} else if (k < j - 2) {
				char c = (char) ((char) (m & 0xF) << '\f');
				c = (char) (c | (char) (bytes[(++k)] & 0x3F) << '\006');
				c = (char) (c | (char) (bytes[(++k)] & 0x3F));
				arrayOfChars[(i++)] = c;
			}
		}
		return new String(arrayOfChars, 0, i);
	}

	// decrypts the string table entry selected by the key once and caches it
	private static String decryptString(int i, long key) {
		try {
			// The caller's number is unmasked with the key's low 15 bits and a constant to select
			// the table slot.
			i ^= (int) (key & 32767L) ^ 0x6E4C;
			if (cache[i] == null) {
				Object[] cipherParts = null;
				try {
					Long threadId = Thread.currentThread().getId();
					cipherParts = (Object[]) cipherCache.get(threadId);
					if (cipherParts == null) {
						cipherParts = new Object[3];
						cipherParts[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
						cipherParts[1] = SecretKeyFactory.getInstance("DES");
						cipherParts[2] = new IvParameterSpec(new byte[8]);
						cipherCache.put(threadId, cipherParts);
					}
				} catch (Exception ex) {
					throw new RuntimeException("org/b/i/a/f/My", ex);
				}
				byte[] keyBytes = new byte[8];
				// Same big-endian key layout as the static initializer, but taken from the key
				// argument.
				keyBytes[0] = (byte) (key >>> 56);
				for (int shift = 1; shift < 8; shift++) {
					keyBytes[shift] = (byte) (key << shift * 8 >>> 56);
				}

				DESKeySpec keySpec = new DESKeySpec(keyBytes);
				SecretKey secretKey = ((SecretKeyFactory) cipherParts[1]).generateSecret(keySpec);
				((Cipher) cipherParts[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) cipherParts[2]);
				byte[] bytesToDecrypt = strings[i].getBytes("ISO-8859-1");
				// Only the first call for a slot decrypts; later calls return the cached string.
				cache[i] = decodeBytes(((Cipher) cipherParts[0]).doFinal(bytesToDecrypt));
			}
			return cache[i];
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * The unchecked cast to T lets a checked Throwable escape undeclared; the RuntimeException
	 * return type lets callers write throw rethrow(...) so the compiler treats that path as
	 * ending.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
		throw (T) throwable;
	}
}
