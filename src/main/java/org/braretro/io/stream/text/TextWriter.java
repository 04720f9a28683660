/*
 * Writes one record taken from a Source onto a BufferedWriter: a title, key/value lines if the
 * entry has any, the entry's bytes broken into fixed-width rows, and a final text item. Most steps
 * call methods resolved at run time by a numeric id and a key made from the class seed and the
 * caller's arguments; the calls on this writer take arguments shaped like those of writeLine,
 * writeBytes and writeHeader. Fixed text pieces come from DES/CBC encrypted strings: the static
 * initializer decrypts packed tables into cipherStrings once, and decodeString decrypts a selected
 * entry again with a per-call key and caches the plain text in decodedCache. If the shared array
 * from StreamUtil is set, writeRecord stops after the title.
 */
package org.braretro.io.stream.text;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.args.ArgBoxer;
import org.args.ConstantTable;
import org.args.Handler;
import org.braretro.io.stream.StreamUtil;

public class TextWriter extends BufferedWriter {

	private static final long seed = ConstantTable.combine( 1554351410934026090L, -5988890315531692020L, null ).advance( 85262611063608L );

	private static final String[] cipherStrings;
	
	static {
		Cipher cipher;
		try {
			// A zero IV and a key taken from the seed decrypt the packed tables that fill
			// cipherStrings.
			cipher= Cipher.getInstance( "DES/CBC/PKCS5Padding" );
			SecretKeyFactory keyFactory= SecretKeyFactory.getInstance( "DES" );
			byte[] keyData= new byte[8];
			long key= seed ^ 0x5512671ee60cL;
			keyData[0]= ( byte ) ( key >>> 56 );
			// Key bytes are big-endian: byte i holds bits 63-8i down to 56-8i, so a key of
			// 0x0102030405060708 gives bytes 01 to 08.
			for( int i= 1; i < keyData.length; ++i ) {
				keyData[i]= ( byte ) ( key << ( i * 8 ) >>> 56 );
			}
			SecretKey k= keyFactory.generateSecret( new DESKeySpec( keyData ) );
			AlgorithmParameterSpec ivSpec= new IvParameterSpec( new byte[8] );
			cipher.init( Cipher.DECRYPT_MODE, k, ivSpec );
 
			cipherStrings= new String[5];
			
			int index= 0;
			String packed= "";
			byte[] plain= null;
			
			int packedLength= packed.length();
			int step= 16;
			int cur;
			// The first chunk is 16 chars long, and every later chunk is preceded by one char
			// giving its length. The ISO-8859-1 encoding maps each char back to one byte.
			for( cur= -1;; ) {
				cur+= 1;
				plain= cipher.doFinal( packed.substring( cur, cur+step ).getBytes("ISO-8859-1") );

				String s= decodeUtf8( plain );
				cipherStrings[index++]= s.intern();
				cur+= step;
				if( cur >= packedLength ) break;
				step= packed.charAt( cur );
			}
			packed= "";
			packedLength= packed.length();
			step= 16;
			for( cur= -1;; ) {
				cur+= 1;
				plain= cipher.doFinal( packed.substring( cur, cur+step ).getBytes("ISO-8859-1") );

				String s= decodeUtf8( plain );
				cipherStrings[index++]= s.intern();
				cur+= step;
				if( cur >= packedLength ) break;
				step= packed.charAt( cur );
			}
		} catch( Throwable t ) {
			throw sneakyThrow( t );
		}
		decodedCache= new String[5];
	}
	
	// decodes UTF-8 sequences of up to three bytes
	private static String decodeUtf8(final byte[] ansi) {
		char[] utf= new char[ansi.length];
		int dst= 0;
		int len= ansi.length;
		for( int i= 0; i < len; ++i ) {
			int c= 0xff & ansi[i];
			// Bytes below 0xC0 are copied as single chars, and 0xC0–0xDF starts a two-byte
			// sequence. Example: 0xC3 0xA9 gives (0x03<<6)|0x29 = 0xE9. The output never has more
			// chars than the input has bytes, so an array of the input length is enough.
			if( c < 0xc0 ) utf[dst++]= ( char ) c;
			else if( c < 0xe0 ) {
				utf[dst++]= ( char ) ( ( ( c & 0x1f ) << 6 ) | ( ansi[++i] & 0x3f ) );
			} else if( i < ( len - 2 ) ) {
				utf[dst++]= ( char ) ( ( ( c & 0x0f ) << 12 ) | ( ( ansi[++i] & 0x3f ) << 6 ) | ( ansi[++i] & 0x3f ) );
			}
		}
		return new String( utf, 0, dst );
	}
	
	// cipher objects per thread
	private static final Map cipherCache= new HashMap( 13 );

	// decrypts the string in the slot selected by index and key, caching the result
	private static String decodeString(final int index, final long key) {
		try {
			int i= index;
			long key_= key;
			// The slot comes from index XOR the low 15 bits of key XOR 0x7270. For example, if the
			// key's low 15 bits are 0, index 0x7270 selects slot 0. A slot outside 0–4 throws, and
			// the exception is rethrown.
			i= i ^ ( ( int )( key_ & 0x7fff ) ) ^ 0x7270;

			// A slot is decrypted only once, and later calls that hit the same slot get the cached
			// text whatever key they pass.
			if( decodedCache[i] == null ) {
				Object[] cipherStuff;
				try {
					Long thread= new Long( Thread.currentThread().getId() );
					cipherStuff= ( Object[] ) cipherCache.get( thread );
					
					// Each thread id gets its own cipher, key factory and zero IV, created on
					// first use, so no Cipher instance is used by two threads.
					if( cipherStuff == null ) {
						cipherStuff= new Object[] { Cipher.getInstance( "DES/CBC/PKCS5Padding" ), 
							SecretKeyFactory.getInstance( "DES" ), 
							new IvParameterSpec( new byte[8] )
						};
						cipherCache.put( thread, cipherStuff );
					}
				} catch( Exception e ) {
					throw new RuntimeException( "", e );
				}
				
				byte[] keyData= new byte[8];
				keyData[0]= ( byte ) ( key_ >>> 56 );
				for( int x= 1; x < keyData.length; ++x ) {
					keyData[x]= ( byte ) ( key_ << ( x * 8 ) >>> 56 );
				}
				DESKeySpec desKey= new DESKeySpec( keyData );
				SecretKey k= ( ( SecretKeyFactory ) cipherStuff[1] ).generateSecret( desKey );
				
				( ( Cipher ) cipherStuff[0] ).init( Cipher.DECRYPT_MODE, k, ( IvParameterSpec ) cipherStuff[2] );
				
				byte[] cipherBytes= cipherStrings[i].getBytes( "ISO-8859-1" );
				
				byte[] plain= ( ( Cipher ) cipherStuff[0] ).doFinal( cipherBytes );

				String s= decodeUtf8( plain );
				
				decodedCache[i]= s;
			}
			return decodedCache[i];
		} catch( Throwable t ) {
			throw sneakyThrow( t );
		}
	}

	private static final String[] decodedCache;

	public TextWriter(final long callKey, final Writer out) {
		super( out );
		long key= seed ^ callKey;
		try {
			String[] strings= StreamUtil.getStrings();
			// 64 chars is the row width writeBytes uses when splitting bytes into lines.
			buffer= new char[64];
			Object[] args= ArgBoxer.box();
			Method m= ArgBoxer.resolveMethod( 3743718314587766184L, key );
			String s;
			try {
				s= ( String ) m.invoke( null, args );
			} catch( InvocationTargetException ite ) {
				throw ite.getTargetException();
			}
			// For a positive key, state takes the resolved string's length, but only when the
			// shared array is unset and the string is non-null; otherwise it takes 2. For a zero
			// or negative key it takes 2 if the array is set and 0 if not.
			if( key > 0L ) {
				state= ( strings == null && s != null ) ? s.length() : 2;
			} else {
				state= ( strings != null ) ? 2 : 0;
			}
			// Setting the shared array here changes later behaviour in StreamUtil and in
			// writeRecord and writeBytes.
			if( key >= 0L && Handler.getHandlers() != null ) {
				StreamUtil.setStrings( new String[1] );
			}
		} catch( Throwable t ) {
			throw sneakyThrow( t );
		}
	}

	public void writeRecord(final short keyHigh, final int keyMid, final Source source, final char keyLow) throws IOException {
		try {
			// keyHigh fills bits 63–48, keyMid bits 47–16 and keyLow bits 15–0. The short is
			// shifted far enough that its sign bits fall off.
			long key= ( ( ( ( long ) keyHigh ) << 48 ) | ( ( ( ( long ) keyMid ) << 32 ) >>> 16 ) | ( ( ( ( long ) keyLow << 48 ) >>> 48 ) ) ) ^ seed;
			long lineKey= key ^ 0x70bfbe7ee4f8L;
			long bytesKey= key ^ 0x2589e03af3e9L;
			long headerKey= key ^ 0x40029f75a1b1L;
			// headerKey is split into bits 63–56, 55–24 and 23–0. writeHeader joins these same
			// three ranges, so it gets back exactly headerKey before XOR with its seed.
			int headerHigh= ( int ) ( headerKey >>> 56 );
			int headerMid= ( int ) ( headerKey << 8 >>> 32 );
			int headerLow= ( int ) ( headerKey << 40 >>> 40 );
			String[] strings= StreamUtil.getStrings();

			Object[] args= ArgBoxer.box();
			Method m= ArgBoxer.resolveMethod( 4206714058620512525L, key );
			Ent entry;
			try {
				entry= ( Ent ) m.invoke( source, args );
			} catch( InvocationTargetException ite ) {
				throw ite.getTargetException();
			}

			args= ArgBoxer.box();
			m= ArgBoxer.resolveMethod( 4120736393710255032L, key );
			Object title;
			try {
				title= m.invoke( entry, args );
			} catch( InvocationTargetException ite ) {
				throw ite.getTargetException();
			}
			args= ArgBoxer.box( title, lineKey );
			m= ArgBoxer.resolveMethod( 4551241264135223579L, key );
			try {
				m.invoke( this, args );
			} catch( InvocationTargetException ite ) {
				throw ite.getTargetException();
			}
			// strings was read on entry, so a set array ends the record after the title step.
			if( strings != null ) return;

			args= ArgBoxer.box();
			m= ArgBoxer.resolveMethod( 4144754089534335378L, key );
			List ls;
			try {
				ls= ( List ) m.invoke( entry, args );
			} catch( InvocationTargetException ite ) {
				throw ite.getTargetException();
			}
			// The list getter is called a second time and that result is iterated. Only a
			// non-empty list produces key/value lines and the blank line after them.
			if( !ls.isEmpty() ) {
				args= ArgBoxer.box();
				m= ArgBoxer.resolveMethod( 4144754089534335378L, key );
				List lines;
				try {
					lines= ( List ) m.invoke( entry, args );
				} catch( InvocationTargetException ite ) {
					throw ite.getTargetException();
				}
				items:
				for( Line l : ( List<Line> ) lines ) {
					do {
						args= ArgBoxer.box();
						m= ArgBoxer.resolveMethod( 4545984644325845356L, key );
						String left;
						try {
							left= ( String ) m.invoke( l, args );
						} catch( InvocationTargetException ite ) {
							throw ite.getTargetException();
						}
						// Each pair is written as left text, a decoded separator, then right text,
						// and then a line break.
						write( left );
						write( decodeString( 18149, key ^ 0x300c4c93225188bdL ) );
						args= ArgBoxer.box();
						m= ArgBoxer.resolveMethod( 4176619995835308460L, key );
						String right;
						try {
							right= ( String ) m.invoke( l, args );
						} catch( InvocationTargetException ite ) {
							throw ite.getTargetException();
						}
						write( right );
						newLine();
						if( strings == null ) continue items;
						if( keyLow > 0 ) return;
					} while( keyMid <= 0 );
					Handler.setHandlers( new Handler[4] );
					break;
				}
				newLine();
			}

			args= ArgBoxer.box();
			m= ArgBoxer.resolveMethod( 4583929494013690200L, key );
			byte[] bytes;
			try {
				bytes= ( byte[] ) m.invoke( entry, args );
			} catch( InvocationTargetException ite ) {
				throw ite.getTargetException();
			}
			args= ArgBoxer.box( bytes, bytesKey );
			m= ArgBoxer.resolveMethod( 4084440645751506377L, key );
			try {
				m.invoke( this, args );
			} catch( InvocationTargetException ite ) {
				throw ite.getTargetException();
			}

			args= ArgBoxer.box();
			m= ArgBoxer.resolveMethod( 4120736393710255032L, key );
			Object header;
			try {
				header= m.invoke( entry, args );
			} catch( InvocationTargetException ite ) {
				throw ite.getTargetException();
			}
			args= ArgBoxer.box( ( byte ) headerHigh, headerMid, headerLow, header );
			m= ArgBoxer.resolveMethod( 4089911439655651303L, key );
			try {
				m.invoke( this, args );
			} catch( InvocationTargetException ite ) {
				throw ite.getTargetException();
			}
		} catch( Throwable t ) {
			throw sneakyThrow( t );
		}
	}

	private char[] buffer;
	private final int state;
	
	/**
	 * The bytes are first passed through a resolved static method, and its result is what gets
	 * split into rows.
	 */
	private void writeBytes(final byte[] bytes, final long callKey) throws IOException {
		try {
			long key= seed ^ callKey;
			Object[] args= ArgBoxer.box( bytes, key ^ 0x1d51f19b638eL );
			Method m= ArgBoxer.resolveMethod( 8529245744896685845L, key );
			byte[] data;
			try {
				data= ( byte[] ) m.invoke( null, args );
			} catch( InvocationTargetException ite ) {
				throw ite.getTargetException();
			}
			String[] s= StreamUtil.getStrings();
			int cursor= 0;
			rows:
			while( cursor < data.length ) {
				int done= 0;
				// compared against the buffer size before each copied byte
				int probe= done;
				for( ;; ) {
					if( probe != buffer.length ) {
						probe= cursor + done;
						if( key < 0L ) {
							cursor= probe;
							if( s != null ) return;
							continue rows;
						}
						if( s != null ) return;
						// For a positive key with the shared array unset, bytes are copied until
						// the row holds 64 chars or the data runs out. Example: 150 bytes give
						// rows of 64, 64 and 22. Each byte becomes one char.
						if( probe < data.length || key <= 0L ) {
							buffer[done]= ( char ) data[cursor + done];
							done+= 1;
							probe= done;
							continue;
						}
					}
					// emit a full row or the final partial one
					write( buffer, 0, done );
					newLine();
					probe= cursor;
					if( key <= 0L ) continue;
					// Advancing by a full row past the end of a partial last row ends the outer
					// loop.
					cursor+= buffer.length;
					continue rows;
				}
			}
		} catch( Throwable t ) {
			throw sneakyThrow( t );
		}
	}

	private void writeLine(final String text, final long callKey) throws IOException {
		long key= seed ^ callKey;
		// The text is wrapped between two decoded pieces and ended with a line break.
		write( decodeString( 5624, key ^ 0x7c34be5869ad80d1L ) + text + decodeString( 22205, key ^ 0x4fe4e1bd3acec395L ) );
		newLine();
	}

	private void writeHeader(final byte keyHigh, final int keyMid, final int keyLow, final String text) throws IOException {
		long key= ( ( ( long ) keyHigh ) << 56 ) | ( ( ( ( ( long ) keyMid ) << 32 ) >>> 8 ) ) | ( ( ( ( ( long ) keyLow ) << 40 ) >>> 40 ) );
		// The key is rebuilt from the three parts that writeRecord split off headerKey, then XORed
		// with the seed.
		key= key ^ seed;
		write( decodeString( 30259, key ^ 0x71b9c31b16c22650L ) + text + decodeString( 6770, key ^ 0x262cf8862e4e4a17L ) );
		newLine();
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings( "unchecked" )
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		// The cast is erased, so any throwable, checked or not, is thrown without being declared
		// or wrapped.
		throw ( T ) thrown;
	}
}
