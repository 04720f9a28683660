/*
 * Declares a five-method callback contract over strings, longs, a map and Buffer; authorize,
 * dispatch and transfer may throw IllegalAccessException.
 */
package org.b.d.a.crypto;

import java.util.Map;

import org.security.provider.core.spi.KeyDecoder;
import org.args.Buffer;

public interface SecureCallback 
{
	boolean verify(String str, String str1, long l);
	
	void authorize(String str, long l, Buffer b, String str1) 
			throws IllegalAccessException;
	
	void dispatch(String str, Map map, long l) 
			throws IllegalAccessException;
	
	void transfer(String str, String str1, long l) 
			throws IllegalAccessException;
	
	void bind(Buffer b, KeyDecoder kd);
}
