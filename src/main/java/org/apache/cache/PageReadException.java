/*
 * Exception whose message joins two decrypted text fragments, a label obtained from the source and
 * the page's name. The constructor derives every key from the caller's key XOR keySeed and keeps
 * the page and source it was given. decrypt and the static block work like those in
 * PageLoadException: the block fills strings with two entries at class load, and decrypt turns a
 * key into a slot and caches the decrypted text.
 */
package org.apache.cache;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.args.ConstantTable;

public class PageReadException extends CacheException {

	
	private static final long serialVersionUID = 3674381532418544760L;
	private Page page;
	private PageSource source;
	
	public PageReadException(String s) {
		super(s);
	}
	
	// the key unlocks the message strings
	public PageReadException(Page p, long key, PageSource i) {
		
		// All decryption runs inside the this(...) argument, since that call must come first, and
		// the key passed to getLabel is keySeed ^ key ^ 0x1BE446C749C8.
		this(
		decrypt(0x4922,
			
		0x7219F0396F7D01B8L ^ (keySeed ^ key)) + i.getLabel((keySeed ^ key) ^ 
			0x1BE446C749C8L
		) + decrypt(0x7048,
		          
		0x6365B8A555EAB8D3L ^ (keySeed ^ key)) + p.getName() + "'"
		
		);
		
		// The fields are set only after the message is built, so getLabel and getName run before
		// either is stored.
		page = p;
		source = i;
	}
	
	/**
	 * Same hand-written UTF-8 decoding as in PageLoadException: only one- to three-byte forms are
	 * produced, and a three-byte lead with fewer than two bytes after it is skipped.
	 */
	private static String decodeUtf8(byte[] bytes) {
		
	    int k = 0;
	    int i = bytes.length;
	    char[] chars = new char[i];
	    for (int j = 0; j < i; j++) {
		      int m = 0xFF & bytes[j];
		      if (m < 192) {
		    	  
		    	  chars[k++] = ((char)m);
		      } else if (m < 224) {
		        char high = (char)((char)(m & 0x1F) << 6);
		        j++;
		        chars[k++] = (char)(high | (char)(bytes[j] & 0x3F));
		      } else if (j < i - 2) {
		        char high = (char)((char)(m & 0xF) << 12);
		        j++;
		        char middle = (char)(high | (char)(bytes[j] & 0x3F) << 6);
		        j++;
		        chars[k++] = (char)(middle | (char)(bytes[j] & 0x3F));
		      }
		    }
		    return new String(chars, 0, k);
		  }
		  
		  private static String decrypt(int index, long key)
		  {
		    try
		    {
		      // With 0x405 here the slot must come out as 0 or 1, the two entries of strings and
		      // cache.
		      int j = index ^ ((int)(key & 0x7FFF)) ^ 0x405;
		      if (cache[j] == null)
		      {
		        // one cipher set per thread
		        Object[] ciphers;
		        try
		        {
		          Long threadId = Long.valueOf(Thread.currentThread().getId());
		          // The map is never cleared, so each thread keeps its cipher set for later calls.
		          ciphers = (Object[])threadCiphers.get(threadId);
		          if (ciphers == null)
		          {
		            ciphers = new Object[3];
		            ciphers[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
		            ciphers[1] = SecretKeyFactory.getInstance("DES");
		            ciphers[2] = new IvParameterSpec(new byte[8]);
		            threadCiphers.put(threadId, ciphers);
		          }
		        }
		        catch (Exception e)
		        {
		          throw new RuntimeException("org/apache/a/b/ct", e);
		        }

		        byte[] keyBytes = new byte[8];

		        int i = 0;
		        

		        // Same big-endian split as the static block: keyBytes[i] is bits 63-8i down to
		        // 56-8i of the key.
		        long shifted = key >>> 56;

		        byte first = (byte)shifted;
		        keyBytes[i] = first;

		        for (i = 1; i < 8; ++i) {
		          
		          int bits = i + i + i + i + i + i + i + i;
		          shifted = key << bits;
		          
		          int slot = i;
		          byte[] target = keyBytes;
		          byte value = (byte)(shifted >>> 56);
		          target[slot] = value;
		        }

		        DESKeySpec spec = new DESKeySpec(keyBytes);
		        SecretKey secretKey = ((SecretKeyFactory)ciphers[1]).generateSecret(spec);
		        ((Cipher)ciphers[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec)ciphers[2]);
		        
		        byte[] encrypted = strings[j].getBytes("ISO-8859-1");

		        // Later calls whose key reaches this slot return the cached text without
		        // decrypting again.
		        cache[j] = decodeUtf8(((Cipher)ciphers[0]).doFinal(encrypted));
		      }
		      return cache[j];
		    }
		    catch (Throwable t)
		    {
		      throw rethrow(t);
		    }
		  }
		  /**
		   * Erasure makes the cast unchecked, so the original throwable, even a checked one,
		   * propagates unchanged, and the return type only lets callers write throw rethrow(t).
		   */
		  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
			    throw ((T)thrown);
			  }
		  /**
		   * Declared ahead of the static block, so keySeed is already set when the block derives
		   * its seed from it.
		   */
		  private static final String[] strings = new String[2]; private static final long keySeed = ConstantTable.combine(-6976568933088731678L, 9181603454964603026L, null).advance(213593915296301L);
				 private static final Map threadCiphers = new HashMap(13);

				  private static final String[] cache = new String[2];

				  static
				  {

				    int i = 0; int j = -1;
				    
				    String packed = "";

				    // Here the first chunk is 128 chars long, and each later chunk's length is the
				    // char just before it.
				    int k = packed.length(); int m = 128;

				    long seed = keySeed ^ 0x63017B8699E4L;
				    Cipher cipher;
				    try
				    {
				      cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");

				      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");

				      byte[] keyBytes = new byte[8];

				      int n = 0;
				      
				      long shifted = seed >>> 56;
				      byte b = (byte)shifted;
				      keyBytes[n] = b;

				      for (n = 1; n < 8; ++n){
				    	  
				        int bits = n + n + n + n + n + n + n + n;
				        shifted = seed << bits;
				        
				        int slot = n;
				        byte[] target = keyBytes;
				        byte value = (byte)(shifted >>> 56);
				        
				        target[slot] = value; }

				      DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
				      SecretKey secretKey = keyFactory.generateSecret(desKeySpec);

				      IvParameterSpec iv = new IvParameterSpec(new byte[8]);
				      cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
				      do
				      {
				        j++;
				        String chunk = packed.
				        	substring
				        	(j, j + m)
				        	;
				        String decoded = decodeUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1")));

				        // The decrypted chunk is still cipher text for decrypt, which decrypts
				        // strings[i] again under its own key.
				        strings[i] = decoded.intern();
				        i++; j += m;
				        if (j >= k)
				          break;
				        m = packed.charAt(j);
				      }while (true);
				      
				    }
				    catch (Throwable t)
				    {
				      throw rethrow(t);
				    }
				    
				  }
}
