/*
 * Collects a Channel and optional offset, limit, IV, key, data, MAC and listener through chained
 * setters, then hands itself to a new Session. Each byte-array setter passes its input through a
 * reflectively resolved static transform, keyed by a value mixed from SEED and caller key parts,
 * and stores the result instead of the raw input. Package code reads the collected state back
 * through the static getters. Offset defaults to 0, limit to -1, and the arrays and listener to
 * null.
 */
package org.selvarel.cipher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.args.ArgBoxer;
import org.args.ConstantTable;

public class PacketBuilder {
	private final Channel source;
	private int offset = 0;
	/**
	 * A limit of -1 is the default until setLimit is called.
	 */
	private int limit = -1;
	private byte[] iv = null;
	private byte[] key = null;
	private byte[] data = null;
	private byte[] mac = null;
	private Listener listener = null;
	/**
	 * Nothing in this class assigns it, so getHeader returns null.
	 */
	private byte[] header = null;
	private final static long SEED = ConstantTable.combine(420415833079122310L, 5987500614082481210L, null).advance(147323376011904L);

	public PacketBuilder(Channel channel) {
		source = channel;
	}

	public PacketBuilder setOffset(int offset) {
		this.offset = offset;
		return this;
	}

	public PacketBuilder setLimit(int limit) {
		this.limit = limit;
		return this;
	}

	public PacketBuilder setIv(int keyHigh, byte[] iv, byte keyMid, int keyLow) throws Throwable {
		// keyHigh fills bits 63..32, keyMid's byte bits 31..24 and the low 24 bits of keyLow bits
		// 23..0; keyHigh 1, keyMid 2, keyLow 3 give 0x0000000102000003 before XOR with SEED.
		long mixed = SEED ^ ((long)keyHigh << 32 | (long)keyMid << 56 >>> 32 | (long)keyLow << 40 >>> 40);
		Object[] args = ArgBoxer.pack(mixed ^ 0x55863D7B27AAL, iv);
		Method method = ArgBoxer.resolveMethod(711387482398111747L, mixed);
		try {
			iv = (byte[]) method.invoke(null, args);
		} catch (InvocationTargetException ex) {
			throw ex.getTargetException();
		}
		// Stores the transformed array returned by the call, not the caller's argument.
		this.iv = iv;
		return this;
	}

	public PacketBuilder setKey(byte[] in, long keyPart) throws Throwable {
		long mixed = SEED ^ keyPart;
		Object[] args = ArgBoxer.pack(mixed ^ 0x13A9C77EB359L, in);
		Method method = ArgBoxer.resolveMethod(-7121284979510072080L, mixed);
		try {
			in = (byte[]) method.invoke(null, args);
		} catch (InvocationTargetException ex) {
			throw ex.getTargetException();
		}
		key = in;
		return this;
	}

	public PacketBuilder setMac(byte[] in, long keyPart) throws Throwable {
		long mixed = SEED ^ keyPart;
		Object[] args = ArgBoxer.pack(mixed ^ 0x1E8DBAC87564L, in);
		Method method = ArgBoxer.resolveMethod(6562043925808081613L, mixed);
		try {
			in = (byte[]) method.invoke(null, args);
		} catch (InvocationTargetException ex) {
			throw ex.getTargetException();
		}
		mac = in;
		return this;
	}

	public PacketBuilder setData(byte[] data, long keyPart) throws Throwable {
		long mixed = SEED ^ keyPart;
		Object[] args = ArgBoxer.pack(mixed ^ 0x1F20899A1967L, data);
		Method method = ArgBoxer.resolveMethod(3968253479714981582L, mixed);
		try {
			data = (byte[]) method.invoke(null, args);
		} catch (InvocationTargetException ex) {
			throw ex.getTargetException();
		}
		this.data = data;
		return this;
	}

	public PacketBuilder setListener(Listener l) {
		listener = l;
		return this;
	}

	public Session createSession(char keyHigh, long keyLow) {
		// keyHigh fills bits 63..48 and keyLow's low 48 bits the rest, XORed with SEED and a
		// constant.
		long mixed = ((long)keyHigh << 48 | keyLow << 16 >>> 16) ^ SEED ^ 0x22789847F974L;
		// Splits the mixed value into its top byte, bits 55..24 as an int and the low 24 bits for
		// the Session.
		return new Session(this, (byte)(mixed >>> 56), (int)(mixed << 8 >>> 32), null, (int)(mixed << 40 >>> 40));
	}

	static Channel getSource(PacketBuilder builder) {
		return builder.source;
	}

	static byte[] getHeader(PacketBuilder builder) {
		return builder.header;
	}

	static byte[] getIv(PacketBuilder builder) {
		return builder.iv;
	}

	static byte[] getKey(PacketBuilder builder) {
		return builder.key;
	}

	static byte[] getData(PacketBuilder builder) {
		return builder.data;
	}

	static byte[] getMac(PacketBuilder builder) {
		return builder.mac;
	}

	static Listener getListener(PacketBuilder builder) {
		return builder.listener;
	}

	static int getOffset(PacketBuilder builder) {
		return builder.offset;
	}

	static int getLimit(PacketBuilder builder) {
		return builder.limit;
	}
}
