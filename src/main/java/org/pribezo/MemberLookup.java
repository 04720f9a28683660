/*
 * Maps configuration node keys to two display strings, a name and an alias, and builds a
 * description text for a pair of nodes. A static initializer decrypts a table of DES-encrypted
 * strings once, and decryptString then decrypts single entries on demand and caches them. The
 * constructor fills both maps from that table; primaryName and getAlias fall back to a method
 * invoked reflectively on the node when their map has no entry. describe, the NameSource entry
 * point, tests the changed node against two node groups, then joins names and aliases of the base
 * and changed nodes with separators from the table. Throwables caught in the initializers,
 * describe and decryptString are rethrown unchanged through sneakyThrow.
 */
package org.pribezo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.args.ArgBoxer;
import org.args.Buffer;
import org.args.ConfigException;
import org.args.ConstantTable;
import org.b.h.crypto.MessageSource;
import org.app.args.data.DB;
import org.app.args.extra.ExtraEntries;
import org.app.args.fields.FieldNames;
import org.app.args.graded.GradedEntries;
import org.app.args.groups.NodeGroups;
import org.app.args.keys.ConfigKeys;
import org.app.args.misc.MiscEntries;
import org.app.args.overrides.OverrideEntries;
import org.app.args.props.PropertyNames;
import org.b.h.report.ConfigMarkers;
import org.b.h.report.ProxyHandle;
import org.app.args.tags.ConfigTags;

public class MemberLookup implements NameSource
{

	/**
	 * Alias per node key, filled by register and by direct puts in the constructor and read by
	 * getAlias; the Map is raw, so readers cast values to String.
	 */
	private final Map secondaryNames;
	/**
	 * Name per node key, read by primaryName; register writes a name here together with an alias
	 * in secondaryNames.
	 */
	private final Map primaryNames;

	/**
	 * Class-wide value mixed into the seeds below; it must stay declared above the static block,
	 * because static initializers run in textual order and the block reads it.
	 */
	private static final long key =
		ConstantTable.combine( -8334160295249125904L, -8798563844285854350L, null )
		.advance( 104677497981798L );

	/**
	 * Ciphertext table, one string per slot; decryptString reads a slot only after the static
	 * block has filled it.
	 */
	private static final String[] encryptedStrings;
	/**
	 * Lazy cache parallel to encryptedStrings, where a null slot means not yet decrypted; both
	 * arrays hold 63 slots, so a derived index outside 0 to 62 fails with
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final String[] decryptedStrings;
	/**
	 * Per-thread Cipher, SecretKeyFactory and IV keyed by thread ID, so each thread reuses its own
	 * Cipher instead of creating one per string.
	 */
	private static final Map threadParams = new HashMap( 13 );

	// Decrypts the packed string table with the DES key derived from the class key
	static
	{
		// Any failure here, such as bad padding or an unsupported algorithm, is rethrown
		// unchanged; the JVM then reports it as ExceptionInInitializerError and the class cannot
		// be used.
		try
		{
			// The eight DES key bytes come from this value in big-endian order: for example
			// 0x0102030405060708 gives bytes 01, 02, up to 08.
			long seed = key ^ 0x1c354689402L;
			Cipher cipher = Cipher.getInstance( "DES/CBC/PKCS5Padding" );
			SecretKeyFactory factory = SecretKeyFactory.getInstance( "DES" );
			byte[] arr = new byte[8];
			arr[0] = (byte) ( seed >>> 56 );
			for( int r = 1; r < 8; r++ )
			{
				// Shifting left by r bytes and then right by 56 leaves byte r counted from the
				// most significant end.
				arr[r] = (byte) ( ( seed << ( r * 8 ) ) >>> 56 );
			}
			// The same Cipher serves every doFinal below; doFinal resets it to the state set here,
			// so each record decrypts on its own with the same key and IV.
			cipher.init( Cipher.DECRYPT_MODE, factory.generateSecret( new DESKeySpec( arr ) ), new IvParameterSpec( new byte[8] ) );
			String[] strings = new String[63];
			int count = 0;
			String data = "";
			int length = "".length();
			// Record layout: the first record's length is this constant, and each later record is
			// preceded by one char giving its length, which the pos++ at the loop top steps over.
			char chunk = '\u0018';
			int pos = -1;
			while( true )
			{
				pos++;
				// ISO-8859-1 maps each char below 256 to one byte of the same value, so the string
				// carries the raw ciphertext bytes; intern shares equal results.
				String value = decodeUtf( cipher.doFinal( data.substring( pos, pos + chunk ).getBytes( "ISO-8859-1" ) ) ).intern();
				strings[count++] = value;
				// Stops once the position reaches the end; otherwise the char at pos gives the
				// length of the next record.
				if( ( pos += chunk ) >= length )
				{
					break;
				}
				chunk = data.charAt( pos );
			}
			// A second packed run keeps appending at count, so its entries follow the first run's
			// in the same table.
			String moreData = "";
			int moreLength = "".length();
			char moreChunk = ' ';
			int morePos = -1;
			while( true )
			{
				morePos++;
				String value = decodeUtf( cipher.doFinal( moreData.substring( morePos, morePos + moreChunk ).getBytes( "ISO-8859-1" ) ) ).intern();
				strings[count++] = value;
				if( ( morePos += moreChunk ) >= moreLength )
				{
					break;
				}
				moreChunk = moreData.charAt( morePos );
			}
			encryptedStrings = strings;
			// Same size as the ciphertext table; slots are filled only when decryptString first
			// asks for them.
			decryptedStrings = new String[63];
		}
		catch( Throwable t )
		{
			throw sneakyThrow( t );
		}
	}

	/**
	 * Adds one key to both maps at once; a later put for the same key, here or in the constructor,
	 * replaces the earlier value.
	 */
	private void register( Buffer proxy, String buffer, String field )
	{
		primaryNames.put( proxy, buffer );
		secondaryNames.put( proxy, field );
	}

	public MemberLookup()
	{
		try
		{
			// Each decryptString call below xors its constant with seed, so the index and DES key
			// it uses depend on the class key as well.
			long seed = key ^ 0x54c4190aed85L;
			// Second seed, passed to the Buffer instances built as map keys further down.
			long tagSeed = seed ^ 0x224b226bd1deL;
			// Both maps must exist before the first register call, since register writes into
			// both.
			secondaryNames = new HashMap();
			primaryNames = new HashMap();
			// Many pairs of index and constant repeat below; decryptString caches by the derived
			// index, so a repeat returns the string already decrypted.
			register( PropertyNames.BASE_ENTRY, decryptString( 6134, 0x743eaa04917aa7fL ^ seed ), decryptString( 796, 0x22cbd9da799f3eb6L ^ seed ) );
			register( PropertyNames.COMMON_FIRST, decryptString( 6244, 0xc6b3d5c0fe725e3L ^ seed ), decryptString( 20544, 0x3a7d15345c43edf4L ^ seed ) );
			register( PropertyNames.COMMON_SECOND, decryptString( 13433, 0xd773eccd85b09f7L ^ seed ), decryptString( 20544, 0x3a7d15345c43edf4L ^ seed ) );
			register( PropertyNames.COMMON_THIRD, decryptString( 7255, 0x33acda80180a21cfL ^ seed ), decryptString( 20544, 0x3a7d15345c43edf4L ^ seed ) );
			register( PropertyNames.COMMON_FOURTH, decryptString( 26420, 0x92aea9310b7dab7L ^ seed ), decryptString( 20544, 0x3a7d15345c43edf4L ^ seed ) );
			register( PropertyNames.COMMON_FIFTH, decryptString( 13385, 0x213b7199928a09f1L ^ seed ), decryptString( 20544, 0x3a7d15345c43edf4L ^ seed ) );
			register( PropertyNames.COMMON_SIXTH, decryptString( 17470, 0x5ba899f701bef99dL ^ seed ), decryptString( 20544, 0x3a7d15345c43edf4L ^ seed ) );
			register( PropertyNames.COMMON_SEVENTH, decryptString( 10154, 0x34af52f9020e1a2bL ^ seed ), decryptString( 20544, 0x3a7d15345c43edf4L ^ seed ) );
			register( PropertyNames.LOWER_FIRST, decryptString( 12229, 0x51088fbe89839272L ^ seed ), decryptString( 20450, 0x78ef1b3696c5f27eL ^ seed ) );
			register( PropertyNames.LOWER_SECOND, decryptString( 8179, 0x7b7c5657fad1224eL ^ seed ), decryptString( 14105, 0x38514db4cf540ab4L ^ seed ) );
			register( PropertyNames.LOWER_THIRD, decryptString( 9831, 0x762d376aa3a39bcbL ^ seed ), decryptString( 14105, 0x38514db4cf540ab4L ^ seed ) );
			register( PropertyNames.LOWER_FOURTH, decryptString( 14822, 0x32d733ad71240478L ^ seed ), decryptString( 14105, 0x38514db4cf540ab4L ^ seed ) );
			register( PropertyNames.UPPER_FIRST, decryptString( 12229, 0x51088fbe89839272L ^ seed ), decryptString( 5692, 0xe3f74e7e4cd2ba5L ^ seed ) );
			register( PropertyNames.UPPER_SECOND, decryptString( 8179, 0x7b7c5657fad1224eL ^ seed ), decryptString( 30874, 0x58198a5e9020c532L ^ seed ) );
			register( PropertyNames.UPPER_THIRD, decryptString( 9831, 0x762d376aa3a39bcbL ^ seed ), decryptString( 30874, 0x58198a5e9020c532L ^ seed ) );
			register( PropertyNames.UPPER_FOURTH, decryptString( 14822, 0x32d733ad71240478L ^ seed ), decryptString( 30874, 0x58198a5e9020c532L ^ seed ) );
			register( FieldNames.BASE_FIELD, decryptString( 6349, 0x6c62c7da2605a563L ^ seed ), decryptString( 20544, 0x3a7d15345c43edf4L ^ seed ) );
			register( FieldNames.EXTRA_FIELD, decryptString( 6082, 0x75ac1ecdc06aaa79L ^ seed ), decryptString( 14105, 0x38514db4cf540ab4L ^ seed ) );
			register( FieldNames.SHARED_FIELD, decryptString( 5060, 0xa95011f4ea32e7aL ^ seed ), decryptString( 14105, 0x38514db4cf540ab4L ^ seed ) );
			register( FieldNames.SINGLE_FIELD, decryptString( 224, 0xd1d648b512c3d50L ^ seed ), decryptString( 14105, 0x38514db4cf540ab4L ^ seed ) );
			register( FieldNames.FIRST_TIER, decryptString( 19431, 0x550e16e4fbc77674L ^ seed ), decryptString( 14105, 0x38514db4cf540ab4L ^ seed ) );
			register( ConfigTags.BASE_TAG, decryptString( 17401, 0x6e2f949d2b4e7e5bL ^ seed ), decryptString( 14105, 0x38514db4cf540ab4L ^ seed ) );
			register( ConfigTags.SHARED_TAG, decryptString( 5060, 0xa95011f4ea32e7aL ^ seed ), decryptString( 14105, 0x38514db4cf540ab4L ^ seed ) );
			register( ConfigTags.PAIRED_TAG, decryptString( 28910, 0xa8c0808b21c4d51L ^ seed ), decryptString( 14105, 0x38514db4cf540ab4L ^ seed ) );
			register( ConfigTags.FIRST_TIER, decryptString( 19431, 0x550e16e4fbc77674L ^ seed ), decryptString( 14105, 0x38514db4cf540ab4L ^ seed ) );
			register( ConfigTags.SECOND_TIER, decryptString( 4762, 0x416493ce5f02f0aL ^ seed ), decryptString( 14105, 0x38514db4cf540ab4L ^ seed ) );
			register( ConfigTags.THIRD_TIER, decryptString( 24532, 0x4438fc6c40506268L ^ seed ), decryptString( 14105, 0x38514db4cf540ab4L ^ seed ) );
			register( ConfigTags.FOURTH_TIER, decryptString( 22947, 0x4f59ea1f17f76439L ^ seed ), decryptString( 14105, 0x38514db4cf540ab4L ^ seed ) );
			register( ConfigTags.FIFTH_TIER, decryptString( 4769, 0x4a16b6679dfb2f34L ^ seed ), decryptString( 14105, 0x38514db4cf540ab4L ^ seed ) );
			register( ConfigKeys.BASE_KEY, decryptString( 684, 0x3ea2a834bd943f29L ^ seed ), decryptString( 14105, 0x38514db4cf540ab4L ^ seed ) );
			register( ConfigKeys.EXTRA_KEY, decryptString( 11441, 0x2e307c1a30001108L ^ seed ), decryptString( 14105, 0x38514db4cf540ab4L ^ seed ) );
			register( ConfigKeys.LAST_KEY, decryptString( 23785, 0x595ec3d518e3615bL ^ seed ), decryptString( 14105, 0x38514db4cf540ab4L ^ seed ) );
			register( MessageSource.FIRST_TIER, decryptString( 19431, 0x550e16e4fbc77674L ^ seed ), decryptString( 30874, 0x58198a5e9020c532L ^ seed ) );
			register( MessageSource.SECOND_TIER, decryptString( 4762, 0x416493ce5f02f0aL ^ seed ), decryptString( 30874, 0x58198a5e9020c532L ^ seed ) );
			register( MessageSource.THIRD_TIER, decryptString( 24532, 0x4438fc6c40506268L ^ seed ), decryptString( 30874, 0x58198a5e9020c532L ^ seed ) );
			register( MessageSource.FOURTH_TIER, decryptString( 22947, 0x4f59ea1f17f76439L ^ seed ), decryptString( 30874, 0x58198a5e9020c532L ^ seed ) );
			register( MessageSource.FIFTH_TIER, decryptString( 4769, 0x4a16b6679dfb2f34L ^ seed ), decryptString( 30874, 0x58198a5e9020c532L ^ seed ) );
			register( MessageSource.FIRST_TIER_COMMON, decryptString( 19431, 0x550e16e4fbc77674L ^ seed ), decryptString( 20544, 0x3a7d15345c43edf4L ^ seed ) );
			register( DB.FIRST_TIER, decryptString( 19431, 0x550e16e4fbc77674L ^ seed ), decryptString( 30874, 0x58198a5e9020c532L ^ seed ) );
			register( DB.SECOND_TIER, decryptString( 4762, 0x416493ce5f02f0aL ^ seed ), decryptString( 30874, 0x58198a5e9020c532L ^ seed ) );
			register( DB.THIRD_TIER, decryptString( 24532, 0x4438fc6c40506268L ^ seed ), decryptString( 30874, 0x58198a5e9020c532L ^ seed ) );
			register( DB.FOURTH_TIER, decryptString( 22947, 0x4f59ea1f17f76439L ^ seed ), decryptString( 30874, 0x58198a5e9020c532L ^ seed ) );
			register( DB.FIFTH_TIER, decryptString( 4769, 0x4a16b6679dfb2f34L ^ seed ), decryptString( 30874, 0x58198a5e9020c532L ^ seed ) );
			register( DB.FIRST_TIER_PLAIN, decryptString( 19431, 0x550e16e4fbc77674L ^ seed ), decryptString( 14105, 0x38514db4cf540ab4L ^ seed ) );
			register( DB.THIRD_TIER_PLAIN, decryptString( 24532, 0x4438fc6c40506268L ^ seed ), decryptString( 14105, 0x38514db4cf540ab4L ^ seed ) );
			register( DB.FIRST_TIER_SPECIAL, decryptString( 19431, 0x550e16e4fbc77674L ^ seed ), decryptString( 15359, 0x2cee9a80ca188673L ^ seed ) );
			register( DB.THIRD_TIER_SPECIAL, decryptString( 24532, 0x4438fc6c40506268L ^ seed ), decryptString( 18349, 0x38914bb51e42fa32L ^ seed ) );
			register( GradedEntries.FIRST_TIER, decryptString( 19431, 0x550e16e4fbc77674L ^ seed ), decryptString( 10453, 0x7d47db9b5b3d955dL ^ seed ) );
			register( GradedEntries.SECOND_TIER, decryptString( 4762, 0x416493ce5f02f0aL ^ seed ), decryptString( 23776, 0x2722b4d3f1dc614bL ^ seed ) );
			register( GradedEntries.THIRD_TIER, decryptString( 24532, 0x4438fc6c40506268L ^ seed ), decryptString( 23776, 0x2722b4d3f1dc614bL ^ seed ) );
			register( GradedEntries.FOURTH_TIER, decryptString( 22947, 0x4f59ea1f17f76439L ^ seed ), decryptString( 23776, 0x2722b4d3f1dc614bL ^ seed ) );
			register( GradedEntries.FIFTH_TIER, decryptString( 4769, 0x4a16b6679dfb2f34L ^ seed ), decryptString( 23776, 0x2722b4d3f1dc614bL ^ seed ) );
			register( GradedEntries.EXTRA_TIER, decryptString( 8309, 0x2ea451fec3b91de4L ^ seed ), decryptString( 23776, 0x2722b4d3f1dc614bL ^ seed ) );
			register( MiscEntries.THIRD_TIER, decryptString( 24532, 0x4438fc6c40506268L ^ seed ), decryptString( 19347, 0x7e219e7c040ef618L ^ seed ) );
			register( MiscEntries.SINGLE_ENTRY, decryptString( 12898, 0xdbdbb7466298fefL ^ seed ), decryptString( 1376, 0x2dfd2a45a31338d6L ^ seed ) );
			// From here on keys get only an alias or only a name, so for the other one primaryName
			// or getAlias falls back to the node's own method.
			secondaryNames.put( MessageSource.COMMON_ENTRY, decryptString( 20544, 0x3a7d15345c43edf4L ^ seed ) );
			secondaryNames.put( ConfigTags.SECONDARY_TAG, decryptString( 14105, 0x38514db4cf540ab4L ^ seed ) );
			secondaryNames.put( ConfigKeys.ALIAS_KEY, decryptString( 14105, 0x38514db4cf540ab4L ^ seed ) );
			secondaryNames.put( ConfigMarkers.DEFAULT_MARKER, decryptString( 14105, 0x38514db4cf540ab4L ^ seed ) );
			secondaryNames.put( ConfigTags.SPECIAL_TAG, decryptString( 18349, 0x38914bb51e42fa32L ^ seed ) );
			secondaryNames.put( ExtraEntries.ALIAS_ENTRY, decryptString( 14367, 0x3d2e0ade960285b6L ^ seed ) );
			secondaryNames.put( ExtraEntries.OTHER_ALIAS_ENTRY, decryptString( 22285, 0x4156c068af9dea99L ^ seed ) );
			// These keys are new Buffer objects; a later lookup finds them only if Buffer's equals
			// and hashCode match an instance built elsewhere.
			secondaryNames.put( new Buffer( decryptString( 30260, 0x26722446a8e84ba9L ^ seed ), tagSeed ), decryptString( 13492, 0x39c85eb68e9d0930L ^ seed ) );
			secondaryNames.put( new Buffer( decryptString( 3880, 0x62fb65425155b288L ^ seed ), tagSeed ), decryptString( 24090, 0x2792227310a26388L ^ seed ) );
			secondaryNames.put( OverrideEntries.FIRST_ALIAS, decryptString( 633, 0x9b77065119f3fdeL ^ seed ) );
			secondaryNames.put( OverrideEntries.SECOND_ALIAS, decryptString( 17949, 0x1eb59e73ebf37bb2L ^ seed ) );
			secondaryNames.put( ExtraEntries.PAIRED_ENTRY, decryptString( 13492, 0x39c85eb68e9d0930L ^ seed ) );
			secondaryNames.put( ExtraEntries.OTHER_PAIRED_ENTRY, decryptString( 24090, 0x2792227310a26388L ^ seed ) );
			secondaryNames.put( OverrideEntries.THIRD_ALIAS, decryptString( 22154, 0x18cbce4ba2566b2bL ^ seed ) );
			secondaryNames.put( OverrideEntries.FOURTH_ALIAS, decryptString( 4045, 0x50e65a901b9b325bL ^ seed ) );
			primaryNames.put( ConfigTags.PRIMARY_TAG, decryptString( 26534, 0x1e9a038d8fe5da02L ^ seed ) );
			primaryNames.put( ConfigTags.SHARED_PRIMARY_TAG, decryptString( 5060, 0xa95011f4ea32e7aL ^ seed ) );
			primaryNames.put( ConfigTags.PAIRED_PRIMARY_TAG, decryptString( 28910, 0xa8c0808b21c4d51L ^ seed ) );
			primaryNames.put( FieldNames.FIRST_TIER_PLAIN, decryptString( 19431, 0x550e16e4fbc77674L ^ seed ) );
			primaryNames.put( PropertyNames.SECOND_TIER, decryptString( 4762, 0x416493ce5f02f0aL ^ seed ) );
			primaryNames.put( PropertyNames.THIRD_TIER, decryptString( 24532, 0x4438fc6c40506268L ^ seed ) );
			primaryNames.put( PropertyNames.FOURTH_TIER, decryptString( 22947, 0x4f59ea1f17f76439L ^ seed ) );
			primaryNames.put( PropertyNames.FIFTH_TIER, decryptString( 4769, 0x4a16b6679dfb2f34L ^ seed ) );
			primaryNames.put( PropertyNames.INNER_FIRST, decryptString( 12229, 0x51088fbe89839272L ^ seed ) );
			primaryNames.put( PropertyNames.INNER_SECOND, decryptString( 8179, 0x7b7c5657fad1224eL ^ seed ) );
			primaryNames.put( PropertyNames.INNER_THIRD, decryptString( 9831, 0x762d376aa3a39bcbL ^ seed ) );
			primaryNames.put( PropertyNames.INNER_FOURTH, decryptString( 14822, 0x32d733ad71240478L ^ seed ) );
			primaryNames.put( ConfigKeys.NAME_KEY, decryptString( 9730, 0x4206b6bab0d29b82L ^ seed ) );
			primaryNames.put( ConfigKeys.GRADED_KEY, decryptString( 8309, 0x2ea451fec3b91de4L ^ seed ) );
			primaryNames.put( ConfigKeys.LABEL_KEY, decryptString( 16805, 0x2ae2a0f2507c7c2aL ^ seed ) );
			primaryNames.put( ExtraEntries.NAMED_ENTRY, decryptString( 3282, 0x3ed58c7239f0b161L ^ seed ) );
			primaryNames.put( new Buffer( decryptString( 10260, 0x534fca48d3171583L ^ seed ), tagSeed ), decryptString( 12864, 0x280b3bec1b210ff5L ^ seed ) );
			primaryNames.put( OverrideEntries.FIRST_NAME, decryptString( 18821, 0x6153a5fa2b2cf43fL ^ seed ) );
			primaryNames.put( OverrideEntries.SECOND_NAME, decryptString( 7175, 0x27f7a5f2703aa1a1L ^ seed ) );
			primaryNames.put( MiscEntries.NAMED_ENTRY, decryptString( 8873, 0x3a03533cca9e1f32L ^ seed ) );
		}
		catch( Throwable t )
		{
			throw sneakyThrow( t );
		}
	}

	// Registered name, or the node's own name when none is registered
	private String primaryName( Buffer node, long seed ) throws Throwable
	{
		// methodSeed, together with the fixed id, selects which Method ArgBoxer.resolveMethod
		// returns for the fallback.
		long methodSeed = key ^ seed;
		// When the marker is null the map value is returned even if it is null, with no fallback;
		// otherwise a registered value wins over the node's own.
		String res = LoadException.marker();
		String value = (String) primaryNames.get( node );
		try
		{
			if( res == null )
			{
				return value;
			}
			if( value != null )
			{
				return value;
			}
		}
		catch( ConfigException cex )
		{
			// unwrap returns its argument unchanged, so the ConfigException propagates as it is.
			throw unwrap( cex );
		}
		Object[] noArgs = ArgBoxer.packArgs();
		// The fallback invokes the resolved method on the node itself with an empty argument array
		// and casts its result to String.
		Method method = ArgBoxer.resolveMethod( -3032800872057536437L, methodSeed );
		try
		{
			return (String) method.invoke( node, noArgs );
		}
		catch( InvocationTargetException ite )
		{
			// Reflection wraps whatever the invoked method throws; rethrowing the target gives
			// callers the original exception.
			throw ite.getTargetException();
		}
	}

	// Registered alias, or the node's own alias when none is registered
	private String getAlias( Buffer node, long seed ) throws Throwable
	{
		// Same steps as primaryName, but reading secondaryNames and resolving a different method
		// id for the fallback.
		long methodSeed = key ^ seed;
		String res = LoadException.marker();
		String value = (String) secondaryNames.get( node );
		try
		{
			if( res == null )
			{
				return value;
			}
			if( value != null )
			{
				return value;
			}
		}
		catch( ConfigException cex )
		{
			throw unwrap( cex );
		}
		Object[] noArgs = ArgBoxer.packArgs();
		Method method = ArgBoxer.resolveMethod( -1768185487657913644L, methodSeed );
		try
		{
			return (String) method.invoke( node, noArgs );
		}
		catch( InvocationTargetException ite )
		{
			throw ite.getTargetException();
		}
	}

	/**
	 * Returns a text for the changed node relative to the base node, using three seeds derived
	 * from payload for the name lookup, group tests and alias lookup. A node in a group gets a
	 * fixed string; otherwise, if its looked-up name differs from its own, the result is that
	 * name, a separator and its alias, and if not, the base node's name, another separator and the
	 * changed node's alias. Checked failures escape through sneakyThrow despite the declared
	 * IllegalAccessException.
	 */
	@Override
	public String describe( final ProxyHandle baseNode, final ProxyHandle diffNode, long payload )
		throws IllegalAccessException
	{
		try
		{
			long nameSeed = payload ^ 0x39cd695ac9f2L;
			long groupSeed = payload ^ 0x30dff852fef8L;
			long aliasSeed = payload ^ 0x4ecb44f8fb6dL;
			String res = LoadException.marker();
			boolean isLeaf;
			groupCheck:
			{
				try
				{
					// First group test; with a null marker its result alone decides isLeaf and the
					// SECONDARY_GROUP test is skipped.
					isLeaf = NodeGroups.PRIMARY_GROUP.contains( diffNode.getNode(), groupSeed );
					if( res == null )
					{
						break groupCheck;
					}
					if( isLeaf )
					{
						return decryptString( 22049, 0x4fbe09746fe59c18L ^ payload );
					}
				}
				catch( ConfigException cex )
				{
					throw unwrap( cex );
				}
				// Reached only when the node is not in PRIMARY_GROUP, so isLeaf then reflects the
				// second group.
				isLeaf = NodeGroups.SECONDARY_GROUP.contains( diffNode.getNode(), groupSeed );
			}

			try
			{
				// A negative payload picks its string here, so the code below runs only for a
				// payload of zero or more.
				if( payload < 0L )
				{
					return decryptString( isLeaf ? 1 : 0, 0x10eab3beb18a3ed1L ^ payload );
				}
				if( isLeaf )
				{
					return decryptString( 29920, 0x10eab3beb18a3ed1L ^ payload );
				}
			}
			catch( ConfigException cex )
			{
				throw unwrap( cex );
			}

			// Invokes a method of this object, resolved by id and payload, with the changed node
			// and nameSeed; the same id is used again for the base node.
			Object[] nameArgs = ArgBoxer.packArgs( diffNode.getNode(), nameSeed );
			Method nameMethod = ArgBoxer.resolveMethod( -6522161114519515097L, payload );
			String nodeStr;
			try
			{
				nodeStr = (String) nameMethod.invoke( this, nameArgs );
			}
			catch( InvocationTargetException ite )
			{
				throw ite.getTargetException();
			}

			sameName:
			{
				try
				{
					String ownName = res;
					if( payload >= 0L )
					{
						// With a null marker the looked-up name is returned directly, without
						// comparing it to the node's own name.
						if( ownName == null )
						{
							return nodeStr;
						}
						Buffer node = diffNode.getNode();
						Object[] noArgs = ArgBoxer.packArgs();
						// Fetches the node's own name reflectively, with no arguments, for the
						// comparison below.
						Method ownMethod = ArgBoxer.resolveMethod( -6523692741705961259L, payload );
						try
						{
							ownName = (String) ownMethod.invoke( node, noArgs );
						}
						catch( InvocationTargetException ite )
						{
							throw ite.getTargetException();
						}
					}
					// Equal names jump past this block to the base-node form; a differing name is
					// kept and followed by a separator and the alias, so looked-up X and own Y
					// give X, separator, alias.
					if( nodeStr.equals( ownName ) )
					{
						break sameName;
					}
				}
				catch( ConfigException cex )
				{
					throw unwrap( cex );
				}
				StringBuilder buffered = new StringBuilder()
					.append( nodeStr )
					.append( decryptString( 1533, 0x58caf1d91baa4febL ^ payload ) );
				Object[] aliasArgs = ArgBoxer.packArgs( diffNode.getNode(), aliasSeed );
				// Same method id as the alias lookup at the end, invoked on this object with the
				// changed node and aliasSeed.
				Method aliasMethod = ArgBoxer.resolveMethod( -6385361998675946108L, payload );
				String alias;
				try
				{
					alias = (String) aliasMethod.invoke( this, aliasArgs );
				}
				catch( InvocationTargetException ite )
				{
					throw ite.getTargetException();
				}
				return buffered.append( alias ).toString();
			}

			// Base-node form: the base node's name, a separator from the table, then the changed
			// node's alias, so the text names the base while keeping the changed node's alias.
			StringBuilder builder = new StringBuilder();
			Object[] baseArgs = ArgBoxer.packArgs( baseNode.getNode(), nameSeed );
			Method baseMethod = ArgBoxer.resolveMethod( -6522161114519515097L, payload );
			String baseStr;
			try
			{
				baseStr = (String) baseMethod.invoke( this, baseArgs );
			}
			catch( InvocationTargetException ite )
			{
				throw ite.getTargetException();
			}
			StringBuilder joined = builder
				.append( baseStr )
				.append( decryptString( 11914, 0x1f6a1987dec76488L ^ payload ) );
			Object[] aliasArgs = ArgBoxer.packArgs( diffNode.getNode(), aliasSeed );
			Method aliasMethod = ArgBoxer.resolveMethod( -6385361998675946108L, payload );
			String alias;
			try
			{
				alias = (String) aliasMethod.invoke( this, aliasArgs );
			}
			catch( InvocationTargetException ite )
			{
				throw ite.getTargetException();
			}
			return joined.append( alias ).toString();
		}
		catch( Throwable t )
		{
			// Rethrows any failure unchanged, checked ones included, though the signature declares
			// only IllegalAccessException.
			throw sneakyThrow( t );
		}
	}

	/**
	 * Identity function; callers write throw unwrap(cex) so a caught ConfigException leaves
	 * unchanged.
	 */
	private static ConfigException unwrap( ConfigException e )
	{
		return e;
	}

	/**
	 * Decodes bytes by a one-to-three-byte UTF-8 style scheme; each char consumes at least one
	 * byte, so a char array as long as the input never needs to grow.
	 */
	private static String decodeUtf( byte[] bytes )
	{
		int r = 0;
		int count = bytes.length;
		char[] chars = new char[count];
		for( int cur = 0; cur < count; cur++ )
		{
			int c = 0xff & bytes[cur];
			// Any byte below 0xC0, stray continuation bytes 0x80 to 0xBF included, becomes the
			// char with that value.
			if( c < 0xc0 )
			{
				chars[r++] = (char) c;
			}
			else if( c < 0xe0 )
			{
				// Two-byte form: the lead's low five bits, then six bits of the next byte, so C3
				// A9 gives (3 << 6) | 0x29 = 0xE9; the next byte is read without a bounds check,
				// so such a lead as the final byte throws ArrayIndexOutOfBoundsException.
				c &= 31;
				c <<= 6;
				byte cc = bytes[++cur];
				c |= cc & 63;
				chars[r++] = (char) c;
			}
			else if( cur < count - 2 )
			{
				// Three-byte form, taken only when two more bytes exist: E2 82 AC gives (2 << 12)
				// | (2 << 6) | 0x2C = 0x20AC; a lead of 0xE0 or above without two following bytes
				// produces no char.
				c &= 15;
				c <<= 12;
				byte cc = bytes[++cur];
				c |= ( cc & 63 ) << 6;
				cc = bytes[++cur];
				c |= cc & 63;
				chars[r++] = (char) c;
			}
		}
		// r counts chars produced, which is fewer than the byte count whenever multi-byte forms
		// occur.
		return new String( chars, 0, r );
	}

	// Decrypts the table entry at the index derived from both arguments and caches it
	private static String decryptString( int i, long key )
	{
		try
		{
			// Only the low 15 bits of key change the index, while all 64 bits become the DES key
			// below; the caller's int is xored with those bits and a fixed mask, and the result
			// must fall in 0 to 62.
			i = i ^ (int) ( key & 0x7fff ) ^ 0x6950;
			// A slot is decrypted once; later calls whose arguments derive the same index return
			// the cached string without using their key.
			if( decryptedStrings[i] == null )
			{
				Object[] ciphers;
				try
				{
					Thread thread = Thread.currentThread();
					Long id = thread.getId();
					// The thread ID is boxed to Long; equal IDs are equal HashMap keys, so a
					// thread finds the entry it stored earlier.
					ciphers = (Object[]) threadParams.get( id );
					if( ciphers == null )
					{
						ciphers = new Object[3];
						ciphers[0] = Cipher.getInstance( "DES/CBC/PKCS5Padding" );
						ciphers[1] = SecretKeyFactory.getInstance( "DES" );
						ciphers[2] = new IvParameterSpec( new byte[8] );
						threadParams.put( id, ciphers );
					}
				}
				catch( Exception ex )
				{
					// Setup failures are wrapped with an empty message, and the outer catch then
					// rethrows the wrapper.
					throw new RuntimeException( "", ex );
				}

				// Same big-endian byte split as the static block, but from this call's key, so
				// each slot can have its own DES key.
				byte[] arr = new byte[8];
				arr[0] = (byte) ( key >>> 56 );
				for( int r = 1; r < 8; r++ )
				{
					arr[r] = (byte) ( ( key << ( r * 8 ) ) >>> 56 );
				}
				DESKeySpec keySpec = new DESKeySpec( arr );
				// The per-thread Cipher is initialised again for every new slot, because the key
				// can differ from entry to entry.
				SecretKey secretKey = ( (SecretKeyFactory) ciphers[1] ).generateSecret( keySpec );
				( (Cipher) ciphers[0] ).init( Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) ciphers[2] );
				byte[] enc = encryptedStrings[i].getBytes( "ISO-8859-1" );
				// Decrypted bytes go through decodeUtf rather than a standard charset, and the
				// result is stored so the slot is not decrypted again.
				decryptedStrings[i] = decodeUtf( ( (Cipher) ciphers[0] ).doFinal( enc ) );
			}
			return decryptedStrings[i];
		}
		catch( Throwable t )
		{
			throw sneakyThrow( t );
		}
	}

	/**
	 * T is inferred as an unchecked type at call sites, so a checked Throwable is thrown without
	 * being declared; the method never returns, and its RuntimeException return type only lets
	 * callers write throw sneakyThrow(t).
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow( Throwable t ) throws T
	{
		throw (T) t;
	}
}
