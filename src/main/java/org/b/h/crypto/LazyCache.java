/*
 * Holds one lazily built value per instance: resolve packs its three arguments with a class-wide
 * key, returns any cached value, and otherwise calls a reflectively resolved method on this object
 * to build and store it. A static handler registry, shared by all instances, changes that path:
 * while it is non-null, resolve returns the cached field as is, even null, and builds nothing.
 */
package org.b.h.crypto;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.args.ConfigException;
import org.args.ArgBoxer;
import org.args.ConstantTable;
import org.args.Handler;

public abstract class LazyCache {
    /**
     * Assigned only in resolve, under the instance lock; stays null until a build succeeds.
     */
    private CachedValue cachedValue;
    /**
     * Synchronized so concurrent callers never build the value twice. Only the low 16 bits of keyLow
     * survive the packing; keyHigh fills the upper 32 bits and keyMid the 16 bits below it.
     */
    public synchronized CachedValue resolve(int keyHigh, char keyMid, int keyLow) throws Throwable {
        // The three arguments are packed into one 64-bit key.
        long mixedKey = ((long)keyHigh << 32L | ((long)keyMid << 48L) >>> 32L | ((long)keyLow << 48L) >>> 48L) ^ key;
        Handler[] handlers = getRegistry();
        CachedValue value;
        try {
            value = cachedValue;
            if (handlers != null) {
                return value;
            }
            if (value != null) {
                return value;
            }
        } catch (ConfigException e) {
            try {
                // wrapError returns its argument, so both catch levels rethrow the same
                // ConfigException unchanged.
                throw wrapError(e);
            } catch (ConfigException e2) {
                throw wrapError(e2);
            }
        }
        // The value is created once through the reflectively resolved factory method.
        try {
            // Both the argument list and the method lookup take values derived from mixedKey, so
            // changing the packing above changes which call is made.
            Object[] args = ArgBoxer.packArgs(mixedKey ^ 0x3816cad047c7L);
            Method method = ArgBoxer.resolveMethod(-1862300037682943445L, mixedKey);
            try {
                // If invoke throws, this assignment is skipped and the field keeps null, so the
                // next resolve tries again.
                cachedValue = (CachedValue)method.invoke(this, args);
            } catch (InvocationTargetException e) {
                // Unwrapping lets callers see the exception the invoked method threw rather than
                // the reflection wrapper, which is why resolve declares Throwable.
                throw e.getTargetException();
            }
        } catch (ConfigException e) {
            throw wrapError(e);
        }
        return cachedValue;
    }

    /**
     * Subclasses build the value from a long seed; the checked exceptions list what that
     * construction may throw.
     */
    protected abstract CachedValue create(long seed) throws UnsupportedEncodingException, IllegalAccessException, InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException;

    public static void setRegistry(Handler[] h) {
        registry = h;
    }

    public static Handler[] getRegistry() {
        return registry;
    }

    /**
     * Static, so setting it affects resolve on every instance of every subclass.
     */
    private static Handler[] registry;

    private static ConfigException wrapError(ConfigException e) {
        return e;
    }

    /**
     * Class-wide mask XORed into every packed key, computed once at class load.
     */
    private static final long key;
    static {
        key = ConstantTable.combine(-5843553873449297941L, 2884889371569593046L, null).advance(160588748551717L);
        // Replaces the registry, with an empty three-slot array, only if it is already non-null.
        if (getRegistry() != null) setRegistry(new Handler[3]);
    }
}
