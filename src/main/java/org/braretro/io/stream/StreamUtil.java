/*
 * Reads and copies byte streams, delegating two reads to methods looked up at run time with keys
 * built from a class-wide seed, and doing the other two with direct read loops. A static string
 * array, stored by setStrings and returned by getStrings, is shared with other classes and changes
 * the loops while it is non-null: readInto then returns after one read, and copyStream stops after
 * one chunk. The static initializer sets a 4096-byte copy buffer and clears the array.
 */
package org.braretro.io.stream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.args.ArgBoxer;
import org.args.ConstantTable;
import org.args.Handler;

public final class StreamUtil {
	
    /**
     * XORed with every caller-supplied key, so each derived key depends on both.
     */
    private static final long seed = ConstantTable.combine( -3578117170286551683L, -6972867318016294250L, null ).advance( 272774688633263L );
    private static String[] strings;
	private static int bufferSize;
	
	static {
		bufferSize= 4096;
		setStrings( null );
	}
	
	public static byte[] readDecoded(final long key, final InputStream in) throws IOException {
		try {
			long streamKey= seed ^ key;
			ByteArrayOutputStream byteOut= new ByteArrayOutputStream();
			Object[] args= ArgBoxer.box( in, streamKey ^ 0x6989af4a050eL, byteOut );
			// The resolved method is called statically with the stream, a derived key and byteOut,
			// and whatever it writes into byteOut is returned.
			Method m= ArgBoxer.resolveMethod( 2697132301910994495L, streamKey );
			try {
				m.invoke( null, args );
			} catch( InvocationTargetException ite ) {
				// The callee's own exception is unwrapped so callers see it, not the reflection
				// wrapper.
				throw ite.getTargetException();
			}
			return byteOut.toByteArray();
		} catch( Throwable t ) {
			throw sneakyThrow( t );
		}
	}
	
	public static int readBlock(final int keyHigh, final InputStream in, final int keyMid, final short keyLow, final byte[] buf) throws IOException {
		try {
			// Bits 63–32 come from keyHigh, bits 31–16 from the low 16 bits of keyMid and bits
			// 15–0 from the low 16 bits of keyLow, before XOR with seed.
			long key= ( ( ( long ) keyHigh << 32 ) | ( ( ( ( long ) keyMid ) << 48 ) >>> 32 ) | ( ( ( ( long ) keyLow << 48 ) >>> 48 ) ) ) ^ seed;
			Object[] args= ArgBoxer.box( in, ( int ) ( ( key ^ 0x3ea39c7436dbL ) >>> 32 ), ( ( ( key ^ 0x3ea39c7436dbL ) << 32 ) >>> 32 ), buf, 0, buf.length );
			Method m= ArgBoxer.resolveMethod( 5810101790355933680L, key );
			try {
				return ( ( Integer ) m.invoke( null, args ) ).intValue();
			} catch( InvocationTargetException ite ) {
				throw ite.getTargetException();
			}
		} catch( Throwable t ) {
			throw sneakyThrow( t );
		}
	}

	public static int readInto(final InputStream in, final int keyHigh, final long keyLow, final byte[] buffer, final int offset, final int length) throws IOException {
		long key= ( ( ( long ) keyHigh << 32 ) | ( keyLow << 32 ) >>> 32 ) ^ seed;
		int totalread= 0;
		String[] s= getStrings();
		int nread;
		// Example: asking for 10 bytes when reads return 6 and then -1 (with keyHigh non-negative)
		// gives 6.
		while( totalread < length ) {
			nread= in.read( buffer, offset + totalread, length - totalread );
			// While the shared array is set, the first read's raw result is returned, which may be
			// -1.
			if( s != null ) return nread;
			if( nread < 0 && keyHigh >= 0 ) break;
			totalread+= nread;
		}
		return totalread;
	}

	public static void copyStream(final InputStream in, final long callKey, final OutputStream out) throws IOException {
		long key= seed ^ callKey;
		byte[] ba= new byte[bufferSize];
		String[] s= getStrings();
		int nread;
		// A read of 0 writes nothing and loops again; only -1 ends the copy.
		while( ( nread= in.read( ba, 0, ba.length ) ) >= 0 ) {
			out.write( ba, 0, nread );
			// With the shared array set, only the first chunk is copied and the handler table is
			// replaced by five empty slots.
			if( s != null ) {
				Handler.setHandlers( new Handler[5] );
				break;
			}
		}
	}

	public static void setStrings(String[] values) {
		strings= values;
	}

	public static String[] getStrings() {
		return strings;
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings( "unchecked" )
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		// The cast is erased at run time, so the throwable is thrown unchanged; the return type
		// lets callers write "throw".
		throw ( T ) thrown;
	}
}
