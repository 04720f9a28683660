/*
 * Wraps an integer code in an IntegerValue and renders it as text: a decrypted prefix followed by
 * a label chosen by the code. getInstance turns a code into an Integer cache key and keeps one
 * instance per key in a shared Hashtable, and fromObject first converts an arbitrary object into
 * such a code. Most calls go through methods that ArgBoxer.resolveMethod looks up from a long id
 * and a key made by XOR with the static key. String constants are DES-decrypted when the class
 * loads and on demand, with plaintext cached by slot.
 */
package org.b.h.report;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.args.ArgBoxer;
import org.args.ConstantTable;
import org.args.Handler;
import org.app.core.IntegerValue;
import org.args.Message;

public class EncryptedStrings extends Handler {

	/**
	 * Eleven entries, one for each code from 0 to 10, decrypted in the static initializer.
	 */
	private static final String[] labels;
	/**
	 * Hashtable is synchronized, so each putIfAbsent and get call is atomic on its own.
	 */
	private static final Hashtable instances;
	private IntegerValue state;
	/**
	 * Base key that most methods XOR with an argument or constant before passing the result to
	 * resolveMethod or decrypt.
	 */
	private static final long key = ConstantTable.combine(5483825089858076863L,
			-1428659227702093916L, null).advance(233439315108003L);
	/**
	 * Thirteen ciphertext strings; decryptedCache holds the plaintext for each one at the same
	 * index once it has been decrypted.
	 */
	private static final String[] encryptedValues;
	private static final String[] decryptedCache;
	/**
	 * Maps a thread id to a {Cipher, SecretKeyFactory, IvParameterSpec} triple, so each thread
	 * reuses its own Cipher, which is not thread-safe.
	 */
	private static final Map cipherByThread;

	public static EncryptedStrings fromObject(long contextKey, Object object)
			throws Throwable {
		long key = EncryptedStrings.key ^ contextKey;
		long packedArgs = key ^ 0x20e71ee09a70L;
		// The 64 bits are split into 16, 16 and 32 bits. For packedArgs 0x0001000200000003 this
		// gives char 1, short 2 and int 3, and getInstance shifts them back into the same
		// positions.
		int packedChar = (int) (packedArgs >>> 48);
		int packedShort = (int) (packedArgs << 16 >>> 48);
		int packedInt = (int) (packedArgs << 32 >>> 32);
		long codeKey = key ^ 0x6e2f0ca181b9L;
		long convertKey = key ^ 0x5aa91c1cea11L;
		String lookupKey = ProxyHandle.getLookupKey();
		// With no lookup key, an object that is already an instance is returned unchanged.
		if (lookupKey == null && object instanceof EncryptedStrings) {
			return (EncryptedStrings) object;
		}

		Object value = object;
		// Only a positive combined key runs the object through the resolved static conversion
		// method.
		if (key > 0L) {
			if (lookupKey == null && value == null) {
				return null;
			}

			Object[] convertArgs = ArgBoxer.pack(convertKey, value);
			Method convertMethod = ArgBoxer.resolveMethod(
					-53209693186391988L, key);

			try {
				value = convertMethod.invoke(null, convertArgs);
			} catch (InvocationTargetException e) {
				// Unwraps the reflection wrapper so the caller sees the exception the target
				// itself threw; every reflective call below does the same.
				throw e.getTargetException();
			}
		}

		Object[] codeArgs = ArgBoxer.packLong(codeKey);
		Method codeMethod = ArgBoxer.resolveMethod(
				-467884310107802643L, key);

		int code;

		try {
			// The converted value supplies the int code through an instance method resolved from
			// codeKey.
			code = (Integer) codeMethod.invoke(value, codeArgs);
		} catch (InvocationTargetException e) {
			throw e.getTargetException();
		}

		// The code and the three split key fields go to a static factory resolved by id, and its
		// result is cast to this class.
		Object[] instanceArgs = ArgBoxer.pack((char) packedChar,
				(short) packedShort, code, packedInt);
		Method instanceMethod = ArgBoxer.resolveMethod(
				-139850303940004040L, key);

		try {
			return (EncryptedStrings) instanceMethod.invoke(null, instanceArgs);
		} catch (InvocationTargetException e) {
			throw e.getTargetException();
		}
	}

	/**
	 * Private; getInstance creates instances and passes its instanceKey as contextKey.
	 */
	private EncryptedStrings(int code, long contextKey) {
		super();
		long stateKey = key ^ contextKey ^ 0x36e9d61d025aL;
		this.state = new IntegerValue(stateKey, code);
	}

	@Override
	public String toString() {
		try {
			long methodKey = key ^ 0x3f239637f102L;
			long packedArgs = methodKey ^ 0x3bee56490904L;
			String lookupKey = ProxyHandle.getLookupKey();
			// Unpacks packedArgs into int, short and char, in the parameter order of the instance
			// method resolved below.
			Object[] valueArgs = ArgBoxer.pack((int) (packedArgs >>> 32),
					(short) (packedArgs << 32 >>> 48),
					(char) (packedArgs << 48 >>> 48));
			Method valueMethod = ArgBoxer.resolveMethod(
					9003478293645266184L, methodKey);

			Object value;

			try {
				value = valueMethod.invoke(this, valueArgs);
			} catch (InvocationTargetException e) {
				throw e.getTargetException();
			}

			Object[] intArgs = ArgBoxer.pack();
			Method intMethod = ArgBoxer.resolveMethod(
					8943976414442748279L, methodKey);

			int code;

			try {
				// The value returned above yields the int code that selects the label.
				code = (Integer) intMethod.invoke(value, intArgs);
			} catch (InvocationTargetException e) {
				throw e.getTargetException();
			}

			// Codes 0..10 have their own label, anything else gets a fallback text
			String label;
			if (lookupKey == null) {
				if (code >= 0 && code <= 10) {
					label = labels[code];
				} else {
					label = decrypt(20401, 0x29ef812df996b6a2L ^ methodKey);
				}
			} else if (code <= 10) {
				label = labels[code];
			} else {
				label = decrypt(20401, 0x29ef812df996b6a2L ^ methodKey);
				label = labels[code];
			}

			// For code 3 the result is the decrypted prefix followed by labels[3].
			return decrypt(21899, 0x490d8341c4ce2c93L ^ methodKey) + label;
		} catch (Throwable thrown) {
			// rethrow lets a checked Throwable escape toString, which declares none.
			throw rethrow(thrown);
		}
	}

	public BigInteger toBigInteger(int high, short middle, char low)
			throws Throwable {
		// high fills bits 32–63, middle bits 16–31 and low bits 0–15, so high 1, middle 2, low 3
		// gives 0x0000000100020003.
		long packed = (long) high << 32 | (long) middle << 48 >>> 32
				| (long) low << 48 >>> 48;
		long methodKey = packed ^ key;
		IntegerValue value = this.state;
		Object[] args = ArgBoxer.pack();
		Method method = ArgBoxer.resolveMethod(-163311935273807633L, methodKey);

		try {
			return (BigInteger) method.invoke(value, args);
		} catch (InvocationTargetException e) {
			throw e.getTargetException();
		}
	}

	public Message getState(long contextKey) {
		return this.state;
	}

	public static EncryptedStrings getInstance(char high, short middle, int code,
			int low) throws Throwable {
		// high fills bits 48–63, middle bits 32–47 and low bits 0–31.
		long packed = (long) high << 48 | (long) middle << 48 >>> 16
				| (long) low << 32 >>> 32;
		long methodKey = packed ^ key;
		long instanceKey = methodKey ^ 0x2d53879a5234L;
		String lookupKey = ProxyHandle.getLookupKey();
		Object[] args = ArgBoxer.pack(code);
		Method method = ArgBoxer.resolveMethod(-1380936791866393421L, methodKey);

		Integer cacheKey;

		try {
			// A resolved static method maps the code to the Integer used as the cache key.
			cacheKey = (Integer) method.invoke(null, args);
		} catch (InvocationTargetException e) {
			throw e.getTargetException();
		}

		Object result = instances;
		// The cache is looked up only when low is negative.
		if (low < 0) {
			if (lookupKey == null && !instances.containsKey(cacheKey)) {
				// If another thread inserts between containsKey and putIfAbsent, putIfAbsent keeps
				// the first instance, so get returns one shared instance per key.
				instances.putIfAbsent(cacheKey, new EncryptedStrings(code, instanceKey));
			}

			result = instances.get(cacheKey);
		}

		return (EncryptedStrings) result;
	}

	// Decodes a modified UTF-8 byte sequence of one to three bytes per char
	private static String decodeBytes(byte[] bytes) {
		int count = 0;
		int length = bytes.length;
		// Sized to the byte count, an upper bound because every char takes at least one byte;
		// count tracks the real length.
		char[] chars = new char[length];

		for (int index = 0; index < length; index++) {
			int lead;

			char value;

			// Bytes below 0xC0 map straight to one char.
			if ((lead = 0xff & bytes[index]) < 192) {
				chars[count++] = (char) lead;
			} else if (lead < 224) {
				value = (char) ((char) (lead & 0x1f) << 6);
				index++;
				value = (char) (value | (char) (bytes[index] & 0x3f));
				chars[count++] = value;
			} else if (index < length - 2) {
				value = (char) ((char) (lead & 0xf) << 12);
				index++;
				value = (char) (value | (char) (bytes[index] & 0x3f) << 6);
				index++;
				value = (char) (value | (char) (bytes[index] & 0x3f));
				chars[count++] = value;
			}
		}

		return new String(chars, 0, count);
	}

	// Decrypts the stored string for the slot derived from id and key, caching the result
	private static String decrypt(int id, long stringKey) {
		try {
			// The id and key must combine to a slot from 0 to 12, the length of both arrays.
			int slot = id ^ (int) (stringKey & 0x7fffL) ^ 0x15b;

			// Each slot is decrypted once; later calls return the cached string.
			if (decryptedCache[slot] == null) {
				Object[] cipherParts;

				try {
					Long threadId = Thread.currentThread().getId();
					cipherParts = (Object[]) cipherByThread.get(threadId);
					if (cipherParts == null) {
						cipherParts = new Object[3];
						cipherParts[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
						cipherParts[1] = SecretKeyFactory.getInstance("DES");
						// Eight-byte IV, matching the DES block size.
						cipherParts[2] = new IvParameterSpec(new byte[8]);
						cipherByThread.put(threadId, cipherParts);
					}
				} catch (Exception e) {
					throw new RuntimeException("", e);
				}

				byte[] keyBytes = new byte[8];
				// Key bytes are taken big-endian, so 0x0102030405060708 gives the bytes 01 through
				// 08.
				keyBytes[0] = (byte) (stringKey >>> 56);

				for (int i = 1; i < 8; ++i) {
					keyBytes[i] = (byte) (stringKey << 8 * i >>> 56);
				}

				DESKeySpec spec = new DESKeySpec(keyBytes);
				SecretKey secretKey = ((SecretKeyFactory) cipherParts[1])
						.generateSecret(spec);
				((Cipher) cipherParts[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) cipherParts[2]);
				// ISO-8859-1 maps each char from 0 to 255 to a single byte, so the ciphertext
				// bytes come back unchanged from the stored string.
				byte[] encrypted = encryptedValues[slot]
						.getBytes("ISO-8859-1");
				decryptedCache[slot] = decodeBytes(((Cipher) cipherParts[0])
						.doFinal(encrypted));
			}

			return decryptedCache[slot];
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	static {
		try {
			long seed = key ^ 0x706ccfdb2146L;
			cipherByThread = new HashMap<>(13);
			// One cipher, keyed from seed, decrypts both blocks below into encryptedValues.
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (seed >>> 56);

			for (int i = 1; i < 8; ++i) {
				keyBytes[i] = (byte) (seed << 8 * i >>> 56);
			}

			cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
					new IvParameterSpec(new byte[8]));
			// Thirteen slots, matching decryptedCache and the slot range decrypt expects.
			String[] values = new String[13];
			int count = 0;

			// Each encrypted chunk's length is stored in the char that precedes it
			String firstData = "";
			int firstLength = ""
					.length();
			char firstChunk = '\u0018';
			int firstOffset = -1;
			while (true) {
				// Skips the length char. A chunk of length c whose length char is at p is read
				// from p+1 to p+1+c, and the next length char sits at p+1+c.
				firstOffset++;
				values[count++] = decodeBytes(cipher.doFinal(firstData
						.substring(firstOffset, firstOffset + firstChunk)
						.getBytes("ISO-8859-1"))).intern();
				// Reading stops once the offset reaches the end of the data.
				if ((firstOffset += firstChunk) >= firstLength) {
					break;
				}
				firstChunk = firstData.charAt(firstOffset);
			}

			// The second block uses the same length-prefixed format and keeps filling values from
			// count.
			String secondData = "";
			int secondLength = ""
					.length();
			char secondChunk = ' ';
			int secondOffset = -1;
			while (true) {
				secondOffset++;
				values[count++] = decodeBytes(cipher.doFinal(secondData
						.substring(secondOffset, secondOffset + secondChunk)
						.getBytes("ISO-8859-1"))).intern();
				if ((secondOffset += secondChunk) >= secondLength) {
					break;
				}
				secondChunk = secondData.charAt(secondOffset);
			}

			encryptedValues = values;
			decryptedCache = new String[13];
			// Built only after encryptedValues and decryptedCache are assigned, because decrypt
			// reads both.
			labels = new String[] {
					decrypt(31166, 0x500e8ac07d6050ebL ^ seed),
					decrypt(2860, 0x7d45838ec708a27aL ^ seed),
					decrypt(15271, 0x73875bfc855112f3L ^ seed),
					decrypt(6274, 0x1efd8000c4f0b1d8L ^ seed),
					decrypt(22622, 0x4a4dfa7758abf107L ^ seed),
					decrypt(6414, 0x5fc269786895305cL ^ seed),
					decrypt(10814, 0x58cafa8f4fe00361L ^ seed),
					decrypt(10991, 0x4e7ea924948e03b4L ^ seed),
					decrypt(14434, 0x68f1d85d20cd113cL ^ seed),
					decrypt(15061, 0x31150ccd68459388L ^ seed),
					decrypt(17518, 0x1475174117606d36L ^ seed) };
			instances = new Hashtable<>();
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * The cast to T is erased, so the original Throwable is thrown unchecked; the return type lets
	 * callers write throw rethrow(...) and satisfy flow analysis.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
			throws T {
		throw (T) thrown;
	}

}
