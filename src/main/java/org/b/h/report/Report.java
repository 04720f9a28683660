/*
 * Builds a Report from a value by turning it into a Source and reading each of its entries. Each
 * entry's integer type decides whether it becomes the one Settings, the one Codec or one of four
 * boolean flags, and toString renders whatever was stored as text. Every call into the source, its
 * entries, Settings and Codec goes through a Method that ArgBoxer resolves from a numeric id and a
 * key. Exceptions thrown inside those calls are unwrapped from InvocationTargetException and
 * rethrown as they are. Every key is derived from the shared static seed XORed with constants, and
 * text such as labels and the error message is stored DES-encrypted twice. The static initializer
 * removes the first layer, and decryptString removes the second per string on first use and caches
 * the result in shared static arrays.
 */
package org.b.h.report;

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
import org.args.ByteBlock;
import org.args.ConstantTable;
import org.args.Cursor2;
import org.args.Handler;
import org.args.Message;
import org.args.Source;

/**
 * Unchecked warnings are suppressed for the raw Map used as the cipher cache and for the cast to
 * the type parameter in rethrow.
 */
@SuppressWarnings("unchecked")

public class Report 
	extends Handler
{
	/**
	 * Holds the Settings built from the last entry of type 0. A later type-0 entry replaces an
	 * earlier one, and the field stays null when there is none.
	 */
	private Settings settings;
	
	/**
	 * Set from the last entry of type 1. Like debug, trace and strict (types 2, 4 and 5), it stays
	 * false when no entry of its type is read.
	 */
	private boolean verbose;
	private boolean debug;
	private boolean trace;
	private boolean strict;

	/**
	 * Built from the last entry of type 3, and null when there is no such entry; toString then
	 * leaves out its part.
	 */
	private Codec codec;
	/**
	 * The Source made in create. It is read during construction and handed back by getSource.
	 */
	private Source source;

	/**
	 * Shared base for every key in this class. Each method XORs it with its own constants, and
	 * create, the constructor, appendEntry and lookupText also XOR it with key parts from their
	 * callers.
	 */
	private static final long seed = ConstantTable.combine( -8991962936306795099L, 4444159341344211725L, null ).advance( 147675221376781L );
	/**
	 * Strings produced by the static initializer. Each is still encrypted and is decrypted a
	 * second time by decryptString with a per-call key.
	 */
	private static final String[] encrypted;
	/**
	 * Per-slot results of decryptString, parallel to encrypted; a null slot means that string has
	 * not been decrypted yet.
	 */
	private static final String[] cache;
	/**
	 * Maps a thread id to that thread's cipher, key factory and IV, so no Cipher instance is
	 * shared between threads.
	 */
	private static final Map cipherCache = new HashMap<>( 13 );

	static
	{
		try
		{
			long key = seed ^ 0x16656b7a200aL;
			Cipher cipher = Cipher.getInstance( "DES/CBC/PKCS5Padding" );
			SecretKeyFactory factory = SecretKeyFactory.getInstance( "DES" );
			// The DES key bytes are taken most significant first: byte 0 is key >>> 56 and byte i
			// is (key << 8*i) >>> 56, so 0x0102030405060708 gives the bytes 01 02 03 04 05 06 07
			// 08.
			byte[] keyBytes = new byte[ 8 ];
			keyBytes[ 0 ] = (byte) (key >>> 56);
			for ( int position = 1; position < 8; position++ )
			{
				keyBytes[ position ] = (byte) (key << position * 8 >>> 56);
			}
			// The cipher decrypts in CBC mode with a zero IV. Each doFinal below resets it, so
			// every chunk is decrypted from the same starting state.
			cipher.init( Cipher.DECRYPT_MODE, factory.generateSecret( new DESKeySpec( keyBytes ) ), new IvParameterSpec( new byte[ 8 ] ) );
			// Both loops fill this array in order. Its eleven slots match the size of cache, and
			// decryptString indexes the two arrays alike.
			String[] strings = new String[ 11 ];
			int count = 0;
			String data = "";
			int length = ""
					.length();
			// Length of the first chunk; each later chunk's length is read from the char just
			// before it in data.
			char chunk = '\u0010';
			int offset = -1;
			while ( true )
			{
				// Steps over the length char (on the first pass, from -1 to 0), so the substring
				// starts at the chunk's first encrypted char.
				offset++;
				// ISO-8859-1 turns each char back into exactly one byte for the cipher. The
				// plaintext is then decoded by bytesToString and interned.
				String text = bytesToString( cipher.doFinal( data.substring( offset, offset + chunk ).getBytes( "ISO-8859-1" ) ) ).intern();
				strings[ count++ ] = text;
				// Moves past the chunk. Reaching the end of data ends the loop; otherwise the char
				// there gives the next chunk's length.
				if ( (offset += chunk) >= length )
				{
					break;
				}
				chunk = data.charAt( offset );
			}
			// Second batch, read the same way and stored after the first, continuing from count.
			String moreData = "";
			int moreLength = ""
					.length();
			char moreChunk = '8';
			int moreOffset = -1;
			while ( true )
			{
				moreOffset++;
				String text = bytesToString( cipher.doFinal( moreData.substring( moreOffset, moreOffset + moreChunk ).getBytes( "ISO-8859-1" ) ) ).intern();
				strings[ count++ ] = text;
				if ( (moreOffset += moreChunk) >= moreLength )
				{
					break;
				}
				moreChunk = moreData.charAt( moreOffset );
			}
			encrypted = strings;
			cache = new String[ 11 ];
		}
		catch ( Throwable undeclared )
		{
			// Any failure, checked or not, leaves class initialization through rethrow without
			// being wrapped.
			throw rethrow( undeclared );
		}
	}

	/**
	 * Returns the value itself when it already is a Report and the marker is null. Otherwise it
	 * turns a non-null value into a Source through a looked-up static method and builds a new
	 * Report from it; a null value gives null.
	 */
	public static Report create( long keyHigh, int keyLow, Object value )
		throws Throwable
	{
		// Joins the two key parts into one long. keyLow is masked to its 32 bits so its sign
		// cannot reach the high half: keyHigh 1 and keyLow -1 give 0x00000001FFFFFFFF before the
		// XOR with the seed.
		long key = (keyHigh << 32 | (long) keyLow << 32 >>> 32) ^ Report.seed;
		long argsKey = key ^ 0x5ea1a8c74604L;
		long ctorKey = key ^ 0x293c825ae7ccL;
		// A non-null marker skips the Report check, so even a Report value goes through the
		// conversion below.
		String marker = Flags.marker();
		Object candidate;
		resolved:
		{
			notReport:
			{
				IllegalArgumentException fault;
				try
				{
					candidate = value;
					if ( marker != null )
					{
						break resolved;
					}
					if ( !(candidate instanceof Report) )
					{
						break notReport;
					}
				}
				catch ( IllegalArgumentException caught )
				{
					try
					{
						throw passThrough( caught );
					}
					catch ( IllegalArgumentException rethrown )
					{
						fault = rethrown;
						throw passThrough( fault );
					}
				}
				try
				{
					// The cast cannot fail, since the value was just tested with instanceof.
					return (Report) value;
				}
				catch ( IllegalArgumentException caught )
				{
					fault = caught;
				}
				throw passThrough( fault );
			}
			candidate = value;
		}
		try
		{
			if ( candidate != null )
			{
				// The value is boxed with argsKey into the argument array of the static method
				// looked up next.
				Object[] arguments = ArgBoxer.box( value, argsKey );
				Method method = ArgBoxer.lookup( -2800344609356727908L, key );
				Source source;
				try
				{
					source = (Source) method.invoke( null, arguments );
				}
				catch ( InvocationTargetException target )
				{
					// Unwraps the exception thrown inside the invoked method so callers see it
					// directly; every reflective call in this class does the same.
					throw target.getTargetException();
				}
				// ctorKey is passed on so the constructor can derive its own keys from the seed.
				return new Report( ctorKey, source );
			}
			return null;
		}
		catch ( IllegalArgumentException caught )
		{
			// passThrough returns its argument unchanged, so this rethrows the same
			// IllegalArgumentException.
			throw passThrough( caught );
		}
	}
	
	// Reads each entry of the source and stores it by its type.
	private Report( long keyPart, Source source )
		throws Throwable
	{
		super();
		// Every key below is this key XORed with a fixed constant, so keyPart decides all of them.
		long key = Report.seed ^ keyPart;
		long codecKey = key ^ 0xb4d5467f267L;
		long blockKey = key ^ 0x7dc79733091fL;
		long countKey = key ^ 0x53aec1026989L;
		long flagKey = key ^ 0x5b47d206b945L;
		long settingsKey = key ^ 0x75f4e541fa09L;
		// settingsKey is split into its upper 48 bits and its low 16 bits, which reach the
		// Settings factory as a long and a char: 0x123456789ABC gives 0x12345678 and 0x9ABC.
		long settingsHigh = settingsKey >>> 16;
		int settingsLow = (int) (settingsKey << 48 >>> 48);
		long elementKey = key ^ 0x3d4dfa63acb1L;
		long valueKey = key ^ 0x6b41ea758ca1L;
		long entryKey = key ^ 0x5c95b530d1fbL;
		// Read once. While it is null, each entry is dispatched on its type; when it is non-null,
		// the type is not read and control runs through the handlers below in turn.
		String marker = Flags.marker();
		this.source = source;
		String state = marker;
		// Position in the source. The loop returns as soon as it equals the size, so an empty
		// source leaves every field at its default.
		int index = 0;
		String current;
		do
		{
			int position = index;
			// The size is asked for again on every pass rather than kept.
			Object[] sizeArgs = ArgBoxer.boxKey( countKey );
			Method sizeMethod = ArgBoxer.lookup( -7552392187171180951L, key );
			int size;
			try
			{
				size = (Integer) sizeMethod.invoke( source, sizeArgs );
			}
			catch ( InvocationTargetException target )
			{
				throw target.getTargetException();
			}
			// The exit test is equality, so index has to start at 0 and grow by exactly one per
			// handled entry.
			if ( position == size )
			{
				return;
			}
			// Fetches the element at index; a static method then turns it into the Cursor2 entry
			// whose type and value the dispatch reads.
			Object[] elementArgs = ArgBoxer.box( elementKey, index );
			Method elementMethod = ArgBoxer.lookup( -8042127259800132204L, key );
			Object element;
			try
			{
				element = elementMethod.invoke( source, elementArgs );
			}
			catch ( InvocationTargetException target )
			{
				throw target.getTargetException();
			}
			Object[] entryArgs = ArgBoxer.box( entryKey, element );
			Method entryMethod = ArgBoxer.lookup( -7988261038043390540L, key );
			Cursor2 entry;
			try
			{
				entry = (Cursor2) entryMethod.invoke( null, entryArgs );
			}
			catch ( InvocationTargetException target )
			{
				throw target.getTargetException();
			}
			advance:
			{
				IllegalArgumentException fault;
				badType:
				{
					IllegalArgumentException strictFault;
					strictFailed:
					{
						strictCase:
						{
							IllegalArgumentException traceFault;
							traceFailed:
							{
								traceCase:
								{
									IllegalArgumentException codecFault;
									codecFailed:
									{
										codecCase:
										{
											IllegalArgumentException debugFault;
											debugFailed:
											{
												debugCase:
												{
													IllegalArgumentException verboseFault;
													verboseFailed:
													{
														verboseCase:
														{
															checkState:
															{
																settingsDone:
																{
																	IllegalArgumentException settingsFault;
																	try
																	{
																		current = state;
																		if ( key < 0L )
																		{
																			break checkState;
																		}
																		if ( current != null )
																		{
																			break settingsDone;
																		}
																		// The type is read from the entry itself through a
																		// no-argument method.
																		Object[] typeArgs = ArgBoxer.box();
																		Method typeMethod = ArgBoxer.lookup( -7513444606579729511L, key );
																		int type;
																		try
																		{
																			type = (Integer) typeMethod.invoke( entry, typeArgs );
																		}
																		catch ( InvocationTargetException target )
																		{
																			throw target.getTargetException();
																		}
																		// Type 0 leaves the switch and falls into the
																		// Settings step, and types 1 to 5 jump to the
																		// verbose, debug, codec, trace and strict handlers.
																		// Any other value jumps to badType, which throws.
																		// For example, an entry of type 3 breaks to
																		// codecCase, so only the block after that label runs
																		// for it.
																		switch ( type )
																		{
																			case 0:
																				break;
																			case 1:
																				break verboseCase;
																			case 2:
																				break debugCase;
																			case 3:
																				break codecCase;
																			case 4:
																				break traceCase;
																			case 5:
																				break strictCase;
																			default:
																				break badType;
																		}
																	}
																	catch ( IllegalArgumentException caught )
																	{
																		try
																		{
																			throw passThrough( caught );
																		}
																		catch ( IllegalArgumentException rethrown )
																		{
																			settingsFault = rethrown;
																			throw passThrough( settingsFault );
																		}
																	}
																	try
																	{
																		// The factory receives both halves of settingsKey,
																		// the entry and true. Its result replaces any
																		// Settings stored from an earlier entry.
																		Object[] settingsArgs = ArgBoxer.box( settingsHigh, (char) settingsLow, entry, true );
																		Method settingsMethod = ArgBoxer.lookup( -7507689781372989772L, key );
																		Settings value;
																		try
																		{
																			value = (Settings) settingsMethod.invoke( null, settingsArgs );
																		}
																		catch ( InvocationTargetException target )
																		{
																			throw target.getTargetException();
																		}
																		this.settings = value;
																		break settingsDone;
																	}
																	catch ( IllegalArgumentException caught )
																	{
																		settingsFault = caught;
																	}
																	throw passThrough( settingsFault );
																}
																try
																{
																	current = state;
																}
																catch ( IllegalArgumentException caught )
																{
																	verboseFault = caught;
																	break verboseFailed;
																}
															}
															try
															{
																if ( key <= 0L )
																{
																	continue;
																}
																// With a null marker and a positive key, storing the
																// Settings finishes this entry, and the loop moves
																// to the next index.
																if ( current == null )
																{
																	break advance;
																}
															}
															catch ( IllegalArgumentException caught )
															{
																verboseFault = caught;
																break verboseFailed;
															}
														}
														try
														{
															try
															{
																// The entry's value comes from a static method, and
																// a boolean is then read from that value with
																// flagKey. The four flag handlers share this shape
																// and differ only in the field they set.
																Object[] valueArgs = ArgBoxer.box( entry, false, valueKey );
																Method valueMethod = ArgBoxer.lookup( -8045482789919111809L, key );
																Object value;
																try
																{
																	value = valueMethod.invoke( null, valueArgs );
																}
																catch ( InvocationTargetException target )
																{
																	throw target.getTargetException();
																}
																Object[] flagArgs = ArgBoxer.boxKey( flagKey );
																Method flagMethod = ArgBoxer.lookup( -8045204187053892521L, key );
																boolean flag;
																try
																{
																	flag = (Boolean) flagMethod.invoke( value, flagArgs );
																}
																catch ( InvocationTargetException target )
																{
																	throw target.getTargetException();
																}
																verbose = flag;
																current = state;
																// With a positive key and a null marker the entry is
																// done. With a non-null marker, control falls into
																// the debug handler and on down the chain.
																if ( key > 0L )
																{
																	if ( current != null )
																	{
																		break debugCase;
																	}
																	break advance;
																}
																continue;
															}
															catch ( IllegalArgumentException caught )
															{
																verboseFault = caught;
															}
														}
														catch ( IllegalArgumentException caught )
														{
															debugFault = caught;
															break debugFailed;
														}
													}
													try
													{
														// Rethrows the verbose handler's fault unchanged;
														// each handler's fault is handed outward this way
														// until it leaves the constructor.
														throw passThrough( verboseFault );
													}
													catch ( IllegalArgumentException caught )
													{
														debugFault = caught;
														break debugFailed;
													}
												}
												try
												{
													try
													{
														Object[] valueArgs = ArgBoxer.box( entry, false, valueKey );
														Method valueMethod = ArgBoxer.lookup( -8045482789919111809L, key );
														Object value;
														try
														{
															value = valueMethod.invoke( null, valueArgs );
														}
														catch ( InvocationTargetException target )
														{
															throw target.getTargetException();
														}
														Object[] flagArgs = ArgBoxer.boxKey( flagKey );
														Method flagMethod = ArgBoxer.lookup( -8045204187053892521L, key );
														boolean flag;
														try
														{
															flag = (Boolean) flagMethod.invoke( value, flagArgs );
														}
														catch ( InvocationTargetException target )
														{
															throw target.getTargetException();
														}
														debug = flag;
														current = state;
														if ( key >= 0L )
														{
															if ( current != null )
															{
																break codecCase;
															}
															break advance;
														}
														continue;
													}
													catch ( IllegalArgumentException caught )
													{
														debugFault = caught;
													}
												}
												catch ( IllegalArgumentException caught )
												{
													codecFault = caught;
													break codecFailed;
												}
											}
											try
											{
												throw passThrough( debugFault );
											}
											catch ( IllegalArgumentException caught )
											{
												codecFault = caught;
												break codecFailed;
											}
										}
										try
										{
											try
											{
												// A ByteBlock is built from the entry and wrapped in
												// a new Codec with codecKey, replacing any earlier
												// Codec.
												Object[] blockArgs = ArgBoxer.box( blockKey, entry, false );
												Method blockMethod = ArgBoxer.lookup( -7969516416041522395L, key );
												ByteBlock block;
												try
												{
													block = (ByteBlock) blockMethod.invoke( null, blockArgs );
												}
												catch ( InvocationTargetException target )
												{
													throw target.getTargetException();
												}
												this.codec = new Codec( block, codecKey );
												current = state;
												if ( key >= 0L )
												{
													if ( current != null )
													{
														break traceCase;
													}
													break advance;
												}
												continue;
											}
											catch ( IllegalArgumentException caught )
											{
												codecFault = caught;
											}
										}
										catch ( IllegalArgumentException caught )
										{
											traceFault = caught;
											break traceFailed;
										}
									}
									try
									{
										throw passThrough( codecFault );
									}
									catch ( IllegalArgumentException caught )
									{
										traceFault = caught;
										break traceFailed;
									}
								}
								try
								{
									try
									{
										Object[] valueArgs = ArgBoxer.box( entry, false, valueKey );
										Method valueMethod = ArgBoxer.lookup( -8045482789919111809L, key );
										Object value;
										try
										{
											value = valueMethod.invoke( null, valueArgs );
										}
										catch ( InvocationTargetException target )
										{
											throw target.getTargetException();
										}
										Object[] flagArgs = ArgBoxer.boxKey( flagKey );
										Method flagMethod = ArgBoxer.lookup( -8045204187053892521L, key );
										boolean flag;
										try
										{
											flag = (Boolean) flagMethod.invoke( value, flagArgs );
										}
										catch ( InvocationTargetException target )
										{
											throw target.getTargetException();
										}
										trace = flag;
										current = state;
										if ( key >= 0L )
										{
											if ( current != null )
											{
												break strictCase;
											}
											break advance;
										}
										continue;
									}
									catch ( IllegalArgumentException caught )
									{
										traceFault = caught;
									}
								}
								catch ( IllegalArgumentException caught )
								{
									strictFault = caught;
									break strictFailed;
								}
							}
							try
							{
								throw passThrough( traceFault );
							}
							catch ( IllegalArgumentException caught )
							{
								strictFault = caught;
								break strictFailed;
							}
						}
						try
						{
							try
							{
								Object[] valueArgs = ArgBoxer.box( entry, false, valueKey );
								Method valueMethod = ArgBoxer.lookup( -8045482789919111809L, key );
								Object value;
								try
								{
									value = valueMethod.invoke( null, valueArgs );
								}
								catch ( InvocationTargetException target )
								{
									throw target.getTargetException();
								}
								Object[] flagArgs = ArgBoxer.boxKey( flagKey );
								Method flagMethod = ArgBoxer.lookup( -8045204187053892521L, key );
								boolean flag;
								try
								{
									flag = (Boolean) flagMethod.invoke( value, flagArgs );
								}
								catch ( InvocationTargetException target )
								{
									throw target.getTargetException();
								}
								strict = flag;
								current = state;
								if ( key > 0L )
								{
									if ( current != null )
									{
										// With a non-null marker, the strict handler falls into
										// badType, so the exception is thrown there as well.
										break badType;
									}
									break advance;
								}
								continue;
							}
							catch ( IllegalArgumentException caught )
							{
								strictFault = caught;
							}
						}
						catch ( IllegalArgumentException caught )
						{
							fault = caught;
							throw passThrough( fault );
						}
					}
					try
					{
						throw passThrough( strictFault );
					}
					catch ( IllegalArgumentException caught )
					{
						fault = caught;
						throw passThrough( fault );
					}
				}
				try
				{
					// Reached for a type outside 0 to 5. The message is taken from the string
					// table, and the exception leaves the constructor, so no Report is made.
					throw new IllegalArgumentException( decryptString( 30169, 0x35bc11fb41549d12L ^ key ) );
				}
				catch ( IllegalArgumentException caught )
				{
					fault = caught;
				}
				throw passThrough( fault );
			}
			// Only a break to advance reaches this step, so index grows by one per handled entry,
			// and the loop repeats while the marker is null.
			index++;
			current = state;
		}
		while ( current == null );
	}
	
	public boolean getVerbose()
	{
		return verbose;
	}
	
	public boolean getDebug()
	{
		return debug;
	}
	
	public boolean getTrace()
	{
		return trace;
	}
	
	public boolean getStrict()
	{
		return strict;
	}
	
	public Settings getSettings()
	{
		return settings;
	}

	public Codec getCodec()
	{
		return codec;
	}
	
	/**
	 * The key argument is not used; the stored Source is returned as a Message.
	 */
	public Message getSource( long key )
	{
		return source;
	}
	
	@Override
	public String toString()
	{
		try
		{
			// Every key in this method comes from this fixed value, so only the stored fields
			// change the output.
			long key = Report.seed ^ 0x877d831f030L;
			long entryKey = key ^ 0x2e281c634255L;
			// entryKey is split into its high 32 bits, bits 16 to 31 and its low 16 bits, passed
			// as int, char and short to the entry method. For example, 0x00001234ABCDEF01 gives
			// 0x1234, 0xABCD and 0xEF01.
			int entryHigh = (int) (entryKey >>> 32);
			int entryMid = (int) (entryKey << 32 >>> 48);
			int entryLow = (int) (entryKey << 48 >>> 48);
			long textKey = key ^ 0x2b16bae46e43L;
			Object[] separatorArgs = ArgBoxer.box();
			// The separator comes from a no-argument static method; it ends the header, every
			// entry piece and the whole text.
			Method separatorMethod = ArgBoxer.lookup( 6659785458505929264L, key );
			String separatorValue;
			try
			{
				separatorValue = (String) separatorMethod.invoke( null, separatorArgs );
			}
			catch ( InvocationTargetException target )
			{
				throw target.getTargetException();
			}
			String separator = separatorValue;
			StringBuffer buffer = new StringBuffer();
			buffer.append( decryptString( 20377, 0xa42af8995ddece2L ^ key ) );
			// With a null marker, each part below is appended only when it is set. A non-null
			// marker bypasses those tests along other paths.
			String marker = Flags.marker();
			buffer.append( separator );
			String state = marker;
			Report report;
			settingsChecked:
			{
				settingsAppended:
				{
					IllegalArgumentException fault;
					try
					{
						report = this;
						if ( state != null )
						{
							break settingsChecked;
						}
						if ( report.settings == null )
						{
							break settingsAppended;
						}
					}
					catch ( IllegalArgumentException caught )
					{
						try
						{
							throw passThrough( caught );
						}
						catch ( IllegalArgumentException rethrown )
						{
							fault = rethrown;
							throw passThrough( fault );
						}
					}
					try
					{
						char mid = (char) entryMid;
						String label = decryptString( 24762, 0x566305101ee143c4L ^ key );
						// The Settings text comes from a no-argument method invoked on the stored
						// Settings.
						Settings current = this.settings;
						Object[] textArgs = ArgBoxer.box();
						Method textMethod = ArgBoxer.lookup( 6456762815496239125L, key );
						Object text;
						try
						{
							text = textMethod.invoke( current, textArgs );
						}
						catch ( InvocationTargetException target )
						{
							throw target.getTargetException();
						}
						// The arguments follow appendEntry's parameter order: buffer, high key
						// part, separator, middle part, label, low part and text.
						Object[] entryArgs = ArgBoxer.box( buffer, entryHigh, separator, mid, label, (short) entryLow, text );
						Method entryMethod = ArgBoxer.lookup( 6532073440055972219L, key );
						try
						{
							entryMethod.invoke( this, entryArgs );
							break settingsAppended;
						}
						catch ( InvocationTargetException target )
						{
							throw target.getTargetException();
						}
					}
					catch ( IllegalArgumentException caught )
					{
						fault = caught;
					}
					throw passThrough( fault );
				}
				report = this;
			}
			Report checked;
			flagsChecked:
			{
				boolean flag;
				debugCheck:
				{
					verboseAppended:
					{
						IllegalArgumentException fault;
						try
						{
							flag = report.verbose;
							if ( state != null )
							{
								break debugCheck;
							}
							if ( !flag )
							{
								break verboseAppended;
							}
						}
						catch ( IllegalArgumentException caught )
						{
							try
							{
								throw passThrough( caught );
							}
							catch ( IllegalArgumentException rethrown )
							{
								fault = rethrown;
								throw passThrough( fault );
							}
						}
						try
						{
							char mid = (char) entryMid;
							String label = decryptString( 19230, 0x2baed76e50f06867L ^ key );
							// A flag's text comes from a method called on this with textKey and
							// the flag's current value.
							Object[] textArgs = ArgBoxer.box( textKey, this.verbose );
							Method textMethod = ArgBoxer.lookup( 6545138755257367845L, key );
							Object text;
							try
							{
								text = textMethod.invoke( this, textArgs );
							}
							catch ( InvocationTargetException target )
							{
								throw target.getTargetException();
							}
							Object[] entryArgs = ArgBoxer.box( buffer, entryHigh, separator, mid, label, (short) entryLow, text );
							Method entryMethod = ArgBoxer.lookup( 6532073440055972219L, key );
							try
							{
								entryMethod.invoke( this, entryArgs );
								break verboseAppended;
							}
							catch ( InvocationTargetException target )
							{
								throw target.getTargetException();
							}
						}
						catch ( IllegalArgumentException caught )
						{
							fault = caught;
						}
						throw passThrough( fault );
					}
					try
					{
						checked = this;
						if ( state != null )
						{
							break flagsChecked;
						}
						flag = checked.debug;
					}
					catch ( IllegalArgumentException caught )
					{
						throw passThrough( caught );
					}
				}
				try
				{
					if ( flag )
					{
						char mid = (char) entryMid;
						String label = decryptString( 25649, 0x1ef46cf44acc74bL ^ key );
						Object[] textArgs = ArgBoxer.box( textKey, debug );
						Method textMethod = ArgBoxer.lookup( 6545138755257367845L, key );
						Object text;
						try
						{
							text = textMethod.invoke( this, textArgs );
						}
						catch ( InvocationTargetException target )
						{
							throw target.getTargetException();
						}
						Object[] entryArgs = ArgBoxer.box( buffer, entryHigh, separator, mid, label, (short) entryLow, text );
						Method entryMethod = ArgBoxer.lookup( 6532073440055972219L, key );
						try
						{
							entryMethod.invoke( this, entryArgs );
						}
						catch ( InvocationTargetException target )
						{
							throw target.getTargetException();
						}
					}
				}
				catch ( IllegalArgumentException caught )
				{
					throw passThrough( caught );
				}
				checked = this;
			}
			// The codec part comes after debug and before strict; its text comes from a
			// no-argument method on the Codec.
			codecChecked:
			{
				codecAppended:
				{
					IllegalArgumentException fault;
					try
					{
						if ( state != null )
						{
							break codecChecked;
						}
						if ( checked.codec == null )
						{
							break codecAppended;
						}
					}
					catch ( IllegalArgumentException caught )
					{
						try
						{
							throw passThrough( caught );
						}
						catch ( IllegalArgumentException rethrown )
						{
							fault = rethrown;
							throw passThrough( fault );
						}
					}
					try
					{
						char mid = (char) entryMid;
						String label = decryptString( 24947, 0x34ebbdbd55cb420fL ^ key );
						Codec current = this.codec;
						Object[] textArgs = ArgBoxer.box();
						Method textMethod = ArgBoxer.lookup( 6523111241885313851L, key );
						Object text;
						try
						{
							text = textMethod.invoke( current, textArgs );
						}
						catch ( InvocationTargetException target )
						{
							throw target.getTargetException();
						}
						Object[] entryArgs = ArgBoxer.box( buffer, entryHigh, separator, mid, label, (short) entryLow, text );
						Method entryMethod = ArgBoxer.lookup( 6532073440055972219L, key );
						try
						{
							entryMethod.invoke( this, entryArgs );
							break codecAppended;
						}
						catch ( InvocationTargetException target )
						{
							throw target.getTargetException();
						}
					}
					catch ( IllegalArgumentException caught )
					{
						fault = caught;
					}
					throw passThrough( fault );
				}
				checked = this;
			}
			Report last;
			traceReady:
			{
				boolean flag;
				traceCheck:
				{
					strictAppended:
					{
						IllegalArgumentException fault;
						try
						{
							// strict is appended before trace, so the parts appear as settings,
							// verbose, debug, codec, strict, trace.
							flag = checked.strict;
							if ( state != null )
							{
								break traceCheck;
							}
							if ( !flag )
							{
								break strictAppended;
							}
						}
						catch ( IllegalArgumentException caught )
						{
							try
							{
								throw passThrough( caught );
							}
							catch ( IllegalArgumentException rethrown )
							{
								fault = rethrown;
								throw passThrough( fault );
							}
						}
						try
						{
							char mid = (char) entryMid;
							String label = decryptString( 27088, 0x293ea70daddf4aa4L ^ key );
							Object[] textArgs = ArgBoxer.box( textKey, this.strict );
							Method textMethod = ArgBoxer.lookup( 6545138755257367845L, key );
							Object text;
							try
							{
								text = textMethod.invoke( this, textArgs );
							}
							catch ( InvocationTargetException target )
							{
								throw target.getTargetException();
							}
							Object[] entryArgs = ArgBoxer.box( buffer, entryHigh, separator, mid, label, (short) entryLow, text );
							Method entryMethod = ArgBoxer.lookup( 6532073440055972219L, key );
							try
							{
								entryMethod.invoke( this, entryArgs );
								break strictAppended;
							}
							catch ( InvocationTargetException target )
							{
								throw target.getTargetException();
							}
						}
						catch ( IllegalArgumentException caught )
						{
							fault = caught;
						}
						throw passThrough( fault );
					}
					try
					{
						last = this;
						if ( state != null )
						{
							break traceReady;
						}
						flag = last.trace;
					}
					catch ( IllegalArgumentException caught )
					{
						throw passThrough( caught );
					}
				}
				// When trace is false, the text ends here with the same closing pieces as the path
				// that appends trace.
				if ( !flag )
				{
					buffer.append( "" );
					buffer.append( separator );
					return buffer.toString();
				}
				last = this;
			}
			char mid = (char) entryMid;
			String label = decryptString( 26285, 0x32dca57def7e45d2L ^ key );
			Object[] textArgs = ArgBoxer.box( textKey, trace );
			Method textMethod = ArgBoxer.lookup( 6545138755257367845L, key );
			Object text;
			try
			{
				text = textMethod.invoke( this, textArgs );
			}
			catch ( InvocationTargetException target )
			{
				throw target.getTargetException();
			}
			Object[] entryArgs = ArgBoxer.box( buffer, entryHigh, separator, mid, label, (short) entryLow, text );
			Method entryMethod = ArgBoxer.lookup( 6532073440055972219L, key );
			Report receiver = last;
			try
			{
				entryMethod.invoke( receiver, entryArgs );
			}
			catch ( InvocationTargetException target )
			{
				throw target.getTargetException();
			}
			// Same closing pieces as the early return above.
			buffer.append( "" );
			buffer.append( separator );
			return buffer.toString();
		}
		catch ( Throwable undeclared )
		{
			// Checked exceptions from decryption or the invoked methods leave toString unwrapped,
			// even though it declares none.
			throw rethrow( undeclared );
		}
	}
	
	/**
	 * Appends one part as two separator-terminated pieces: first the prefix and the label, then
	 * the prefix twice followed by the value.
	 */
	private void appendEntry( StringBuffer buffer, 
									           int keyHigh, 
									        String separator, 
									          char keyMid, 
									        String label, 
									         short keyLow, 
									        String value )
		throws UnsupportedEncodingException, 
				InvalidAlgorithmParameterException, 
				InvalidKeyException, 
				InvalidKeySpecException, 
				BadPaddingException, 
				IllegalBlockSizeException
	{
		// Rejoins the three parts into the long that toString split. The char lands in bits 16 to
		// 31, and the short is masked to 16 bits, so a negative one such as 0xEF01 does not fill
		// the upper bits.
		String prefix = decryptString( 6947,
				0x7a443891829b55c7L ^ (((long) keyHigh << 32 | (long) keyMid << 48 >>> 32 | (long) keyLow << 48 >>> 48) ^ Report.seed) );
		buffer.append( prefix );
		buffer.append( label );
		buffer.append( "" );
		buffer.append( separator );
		buffer.append( prefix );
		buffer.append( prefix );
		buffer.append( value );
		buffer.append( separator );
	}
		
	/**
	 * Returns one of two decrypted strings chosen by value; keyPart XORed with the seed forms the
	 * decryption key.
	 */
	private String lookupText( long keyPart, boolean value )
		throws 	UnsupportedEncodingException, 
				InvalidAlgorithmParameterException, 
				InvalidKeyException, 
				InvalidKeySpecException, 
				BadPaddingException, 
				IllegalBlockSizeException
	{
		long key = seed ^ keyPart;
		try
		{
			if ( value )
			{
				return decryptString( 4382, 0x178439ba0532f3e3L ^ key );
			}
		}
		catch ( IllegalArgumentException caught )
		{
			throw passThrough( caught );
		}
		return decryptString( 1576, 0x6281744968c7e4dfL ^ key );
	}
    	    	
	/**
	 * Returns the exception it receives unchanged, so throw passThrough(e) rethrows the same
	 * object.
	 */
	private static IllegalArgumentException passThrough( IllegalArgumentException e )
	{
		return e;
	}
	
	// Decodes modified UTF-8 bytes into a string.
	private static String bytesToString( byte[] bytes )
	{
		// count is the number of chars produced. It can be smaller than the byte count, since a
		// two- or three-byte sequence yields one char, so a chars array sized to the byte count is
		// always large enough.
		int count = 0;
		int length;
		char[] chars = new char[ length = bytes.length ];
		for ( int position = 0; position < length; position++ )
		{
			int value;
			// Any byte below 0xC0, including a lone continuation byte from 0x80 to 0xBF, becomes
			// the char with that value.
			if ( (value = 0xff & bytes[ position ]) < 192 )
			{
				chars[ count++ ] = (char) value;
			}
			else if ( value < 224 )
			{
				// A lead byte from 0xC0 to 0xDF gives the top five bits and the next byte the low
				// six: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
				char high = (char) ((char) (value & 0x1f) << 6);
				position++;
				char combined = (char) (high | (char) (bytes[ position ] & 0x3f));
				chars[ count++ ] = combined;
			}
			else if ( position < length - 2 )
			{
				// The three-byte form runs only while two more bytes remain, taking four bits from
				// the lead and six from each follower: 0xE2 0x82 0xAC gives 0x2000 | 0x80 | 0x2C =
				// 0x20AC. A lead byte of 0xE0 or above with fewer bytes after it is dropped.
				char high = (char) ((char) (value & 0xf) << 12);
				position++;
				char middle = (char) (high | (char) (bytes[ position ] & 0x3f) << 6);
				position++;
				char combined = (char) (middle | (char) (bytes[ position ] & 0x3f));
				chars[ count++ ] = combined;
			}
		}
		// Only the first count chars form the result.
		return new String( chars, 0, count );
	}

	// Decrypts the string with the given id once and caches it; ciphers are kept per thread.
	private static String decryptString( int id, long key )
		throws UnsupportedEncodingException, 
				InvalidAlgorithmParameterException, 
				InvalidKeyException, 
				InvalidKeySpecException, 
				BadPaddingException, IllegalBlockSizeException
	{
		// The id XORed with the key's low 15 bits and a constant gives the slot in encrypted and
		// cache, which has to fall in 0 to 10.
		int index = id ^ (int) (key & 0x7fffL) ^ 0x7c84;
		
		// Decryption runs only on the first request for a slot. Later requests return the cached
		// string whatever key they pass.
		if ( cache[ index ] == null )
		{
			Object[] ciphers;
			try
			{
				// A Cipher holds state between init and doFinal, so each thread takes its own set
				// from the map and creates it on first use.
				Long threadId = Thread.currentThread().getId();
				ciphers = (Object[]) Report.cipherCache.get( threadId );
				if ( ciphers == null )
				{
					ciphers = new Object[ 3 ];
					// The same transformation, key algorithm and zero IV as in the static
					// initializer.
					ciphers[ 0 ] = Cipher.getInstance( "DES/CBC/PKCS5Padding" );
					ciphers[ 1 ] = SecretKeyFactory.getInstance( "DES" );
					ciphers[ 2 ] = new IvParameterSpec( new byte[ 8 ] );
					Report.cipherCache.put( threadId, ciphers );
				}
			}
			catch ( Exception e )
			{
				// A failure to get the cipher or key factory is wrapped in an unchecked exception
				// that keeps the original as its cause.
				throw new RuntimeException( "", e );
			}
			// The key becomes DES key bytes most significant first, as in the static initializer.
			byte[] keyBytes = new byte[ 8 ];
			keyBytes[ 0 ] = (byte) (key >>> 56);
			for ( int position = 1; position < 8; position++ )
			{
				keyBytes[ position ] = (byte) (key << position * 8 >>> 56);
			}
			DESKeySpec spec = new DESKeySpec( keyBytes );
			SecretKey secret = ( (SecretKeyFactory) ciphers[ 1 ] ).generateSecret( spec );
			((Cipher) ciphers[ 0 ]).init( Cipher.DECRYPT_MODE, secret, (IvParameterSpec) ciphers[ 2 ] );
			// ISO-8859-1 turns each char of the stored string back into one byte for the cipher,
			// and the plaintext is decoded by bytesToString.
			byte[] bytes = encrypted[ index ].getBytes( "ISO-8859-1" );
			cache[ index ] = bytesToString( ((Cipher) ciphers[ 0 ]).doFinal( bytes ) );
		}
		return cache[ index ]; 
	}

	/**
	 * Throws any Throwable, checked or not, without the caller declaring it. T is inferred as an
	 * unchecked type and the cast is erased, so the object is thrown as it is. Callers write throw
	 * rethrow(e) only to satisfy the compiler; the method never returns.
	 */
	private static <T extends Throwable> RuntimeException rethrow( Throwable thrown )
		throws T
	{
		throw (T) thrown;
	}
}
