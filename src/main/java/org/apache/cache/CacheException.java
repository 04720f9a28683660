/*
 * Base checked exception holding a message, plus one Handler array shared by the whole class that
 * starts as three empty slots.
 */
package org.apache.cache;

import org.args.Handler;

public class CacheException extends Exception {

	private static final long serialVersionUID = 9112808380089253192L;
	

	/**
	 * Static, so every subclass reads and replaces the same array.
	 */
	private static Handler[] store;

	static{
		
		if(getStore() == null){
			
			setStore(new Handler[3]);
		}
	}

	public CacheException(String s) {
		super(s);
	}

	public static void setStore(Handler[] handlers) {
		CacheException.store = handlers;
	}

	public static Handler[] getStore() {
		return CacheException.store;
	}
}
