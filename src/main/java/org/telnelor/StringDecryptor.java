/*
 * Encodes and decodes byte data by calling methods that ArgBoxer resolves at runtime from fixed
 * ids mixed with a salt, and decrypts the message strings it uses itself. The static block derives
 * a DES key from the base key and splits a packed string into encrypted table entries. Each public
 * method XORs the caller's salt with the base key, boxes its arguments, resolves a Method, invokes
 * it and unwraps InvocationTargetException. encodeRange and decodeBase64 wrap failures in
 * exceptions whose message prefix comes from lookupString. lookupString decrypts table entries
 * lazily with a per-salt key and caches the results.
 */
package org.telnelor;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.args.ArgBoxer;
import org.args.ConstantTable;
import org.args.Handler;

/**
 * Base64 encoding and decoding through a reflectively invoked transform;
 * also decrypts the message strings it uses itself.
 */
@SuppressWarnings("all")
public class StringDecryptor {
	private static final String[] encryptedStrings;

	private static final String[] decryptedCache;

	/**
	 * Maps a thread id to an Object[3] holding a Cipher, a SecretKeyFactory and an eight-byte IV
	 * of zeros, so repeat lookups on one thread reuse these objects.
	 */
	private static final Map threadCipherCache = new HashMap(13);
	private static final ByteTransform transformer;

	// base key; every salt passed in by callers is mixed with it
	private static final long key =
		ConstantTable.combine(
			5906931143327637073L, 5231353464999024501L, null).advance(235662007383554L);

	static {
		// XORing with a fixed mask gives a key separate from the base key; it is split below into
		// eight bytes, most significant first.
		long tableKey = (StringDecryptor.key ^ 0x00006168f6264d19L);
		byte[] data = new byte[8];
		Cipher cipher = null;
		try {
			cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
			data[0] = (byte) (tableKey >>> 56);
			for (int i = 1; i < 8; i++) {
				// Shifting left by i*8 and then unsigned right by 56 isolates byte i; for example,
				// i=1 keeps bits 55 to 48.
				data[i] = (byte) (tableKey << (i * 8) >>> 56);
			}
			cipher.init(
				Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(data)), new IvParameterSpec(new byte[8])
			);
			String encrypted = "";
			int len = encrypted.length();
			encryptedStrings = new String[2];
			int i = 0;
			int index = -1;
			// The packed string holds length-prefixed chunks: the first is 64 chars long, and the
			// char just after each chunk gives the next chunk's length; chunks are decrypted and
			// interned in order.
			for (int rem = 64; ; ) {
				index++;
				String str =
					StringDecryptor.decodeUtf8(cipher.doFinal(encrypted.substring(index, index + rem).getBytes("ISO-8859-1")))
						.intern();
				encryptedStrings[i++] = str;
				index += rem;
				if (index >= len) break;
				rem = encrypted.charAt(index);
			}
		} catch (Throwable x) {
			throw sneakyThrow(x);
		}
		// Same length as encryptedStrings; entries stay null until lookupString fills them.
		decryptedCache = new String[2];

		transformer = new ByteTransformImpl();
	}

	public static byte[] decodeBytes(byte[] b, long salt) throws Throwable {
		salt ^= key;
		// A different mask gives the invoked method a salt distinct from the one used to resolve
		// it.
		Object[] args = ArgBoxer.boxRangeArgs(b, 0, b.length, salt ^ 0x000066eaece72f80L);
		// the target method is resolved at runtime from the salted id
		Method method = ArgBoxer.resolveMethod(-7567972568392205645L, salt);
		try {
			// The receiver is null, so the resolved method must be static; unwrapping lets callers
			// see the original error.
			return (byte[]) method.invoke(null, args);
		} catch (InvocationTargetException x) {
			throw x.getTargetException();
		}
	}

	public static byte[] encodeRange(byte[] b, int offset, int length, long salt)
		throws Throwable {
		salt ^= key;
		long encodeSalt = salt ^ 0x000055dbaece1176L;

		// Four output chars per started three-byte group, e.g. length 5 gives (7/3)*4 = 8; this
		// only sizes the buffer.
		int size = ((length + 2) / 3) * 4;
		int counter = FlowCounter.get();
		ByteArrayOutputStream bout =
			new ByteArrayOutputStream(size);
		try {
			ByteTransform transform = transformer;
			Object[] args = ArgBoxer.boxEncodeArgs(b, encodeSalt, offset, length, bout);
			Method method = ArgBoxer.resolveMethod(4548514339843078952L, salt);
			try {
				method.invoke(transform, args);
			} catch (InvocationTargetException x) {
				throw x.getTargetException();
			}
		} catch (Exception x) {
			throw new DecodeException(
				lookupString(13468, 0x51b5e4caf9817d7dL ^ salt) + x.getMessage(), x);
		}
		try {
			byte[] ret = bout.toByteArray();
			// The counter read before the transform is written back incremented only when the
			// mixed salt is non-negative and handlers are present.
			if (salt >= 0L && Handler.getHandlers() != null) {
				counter++;
				FlowCounter.set(counter);
			}
			return ret;
		} catch (Exception x) {
			throw passThrough(x);
		}
	}

	public static byte[] decodeBase64(String str, long salt)
		throws UnsupportedEncodingException {
		try {
			salt ^= key;
			long decodeSalt = salt ^ 0x0000639951a58ebeL;

			// Three bytes per four input chars, e.g. 8 chars gives 6; this only sizes the buffer.
			ByteArrayOutputStream bout = new ByteArrayOutputStream((str.length() / 4) * 3);
			try {
				ByteTransform transform = transformer;
				Object[] args = ArgBoxer.boxDecodeArgs(decodeSalt, str, bout);
				Method method = ArgBoxer.resolveMethod(-4666547053964664849L, salt);
				try {
					method.invoke(transform, args);
				} catch (InvocationTargetException x) {
					throw x.getTargetException();
				}
			} catch (Exception x) {
				throw new EncodeException(
					lookupString(13357, 0x5fb4ca38f3e87a8cL ^ salt) + x.getMessage(), x);
			}
			return bout.toByteArray();
		} catch (Throwable x) {
			throw sneakyThrow(x);
		}
	}

	private static Exception passThrough(Exception x) {
		return x;
	}

	private static String decodeUtf8(byte[] data) {
		char[] chars = new char[data.length];
		int l = data.length;
		int j = 0;
		for (int i = 0; i < l; i++) {
			int b1 = data[i] & 0xFF;
			// Bytes below 0xC0, including stray continuation bytes, map directly to one char.
			if (b1 < 0xC0) {
				chars[j++] = (char) b1;
			} else if (b1 < 0xE0) {
				// Two-byte sequence: for example, 0xC3 0xA9 gives (0x03<<6)|0x29 = 0xE9.
				char value = (char) ((b1 & 0x1F) << 6);
				char b2 = (char) (data[++i] & 0x3F);
				chars[j++] = (char) (value | b2);
			} else {
				// A three-byte lead is decoded only when two more bytes follow; otherwise it is
				// dropped, so j can end below data.length.
				if (i < l - 2) {
					char value = (char) ((b1 & 0xF) << 12);
					char b2 = (char) ((data[++i] & 0x3F) << 6);
					char b3 = (char) (data[++i] & 0x3F);
					chars[j++] = (char) (value | b2 | b3);
				}
			}
		}

		return new String(chars, 0, j);

	}

	private static String lookupString(final int i, final long salt)
		throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
		InvalidKeyException, InvalidKeySpecException, BadPaddingException,
		IllegalBlockSizeException {
		// XORing the id with the low 15 bits of the salt and a fixed mask must give 0 or 1 to fit
		// the two-entry cache.
		int idx = (i ^ (int) (salt & 0x7fff) ^ 0x75a7);
		if (decryptedCache[idx] == null) {
			long key = salt;
			Object[] threadCache = null;
			try {
				Long thread = Thread.currentThread().getId();
				threadCache = (Object[]) threadCipherCache.get(thread);
				if (threadCache == null) {
					threadCache = new Object[3];

					threadCache[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
					threadCache[1] = SecretKeyFactory.getInstance("DES");
					threadCache[2] = new IvParameterSpec(new byte[8]);
					threadCipherCache.put(thread, threadCache);
				}
			} catch (Exception x) {
				throw new RuntimeException("", x);
			}

			byte[] data = new byte[8];
			// The salt itself, split most significant byte first, is the DES key for this entry.
			data[0] = (byte) (key >>> 56);
			for (int j = 1; j < 8; j++) {
				data[j] = (byte) (key << (j * 8) >>> 56);
			}

			DESKeySpec keySpec = new DESKeySpec(data);
			SecretKey secretKey = ((SecretKeyFactory) threadCache[1]).generateSecret(keySpec);
			((Cipher) threadCache[0]).init(
				Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) threadCache[2]
			);

			byte[] encrypted = encryptedStrings[idx].getBytes("ISO-8859-1");
			decryptedCache[idx] = decodeUtf8(((Cipher) threadCache[0]).doFinal(encrypted));
		}
		return decryptedCache[idx];
	}

	// rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked, so T is inferred as RuntimeException and checked exceptions pass
		// through; the return type lets callers write throw sneakyThrow(x).
		throw (T) thrown;
	}

}
