/*
 * Cache exception whose two-argument constructor also keeps a second string in detail after the
 * message is set.
 */
package org.apache.cache;

public class PageCacheException extends CacheException {

	
	private static final long serialVersionUID = -252504690284625623L;

	private String detail;

	public PageCacheException(String s) {
		super(s);
	}

	public PageCacheException(String message, String value) {
		
		this(message);
		detail = value;
	}
}
