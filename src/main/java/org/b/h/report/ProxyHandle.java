/*
 * Wraps a Buffer and an optional Child so the pair can be written into a new Context and returned
 * as a Handle. Instances come from the public constructors, from wrapSource, which chains two
 * reflectively resolved static calls, or from adopt, which turns an arbitrary object into a Source
 * that the private constructor reads. Every reflective call gets its Method from
 * ArgBoxer.resolveMethod, given a constant id and a caller key. The static lookupKey is shared by
 * all instances: while it is null, adopt returns existing ProxyHandles unchanged, and the
 * constructor and openChannel take their full element and context paths.
 */
package org.b.h.report;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.args.ArgBoxer;
import org.args.Buffer;
import org.args.Child;
import org.args.Context;
import org.args.ConstantTable;
import org.args.Cursor2;
import org.args.Handle;
import org.args.Handler;
import org.args.Message;
import org.args.Source;

public class ProxyHandle extends Handler
{
    private Buffer node;
    private Child context;

    /**
     * Fixed at class load; wrapSource, adopt and the private constructor XOR it with their caller
     * key before deriving any per-call key.
     */
    private final static long seed;
    /**
     * Prefix of the IllegalArgumentException message thrown when the source's element count is
     * rejected.
     */
    private final static String label;

    static 
    {
        seed = ConstantTable.combine(
                                2344565470507425884L,
                                -5154655956798222887L,
                                null)

                        .advance(203353391290569L);

        String labeler;

        try 
        {
            long key = (seed ^ 0x6a11ee3d48e5L);
            // Resets the shared lookup key during class initialization, so later null checks on
            // getLookupKey() start from null.
            setLookupKey((String) null);
        {
            Cipher cipher;
            byte array[];
            Cipher instance;

            cipher = instance = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            array = new byte[8];

            // the DES key bytes are the derived key in big-endian order
            array[0] = (byte) (key >>> 56);
            // Byte i is the i-th most significant byte: for key 0x0102030405060708 and i=3,
            // key<<24 is 0x0405060708000000, and >>>56 leaves 0x04.
            for (int i=1; i<8; i++)
                array[i] = (byte)((key << (i*8)) >>> 56);

            DESKeySpec keySpec = new DESKeySpec(array);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            // CBC needs an IV; this one is eight zero bytes and must match whatever produced the
            // ciphertext.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            // Interning lets every use of label share one String instance.
            labeler = decodeUtf8(instance.doFinal("".getBytes("ISO-8859-1"))).intern();
        }
        } 
        catch(Throwable dblspec)
        {
            // Rethrows the original throwable unwrapped; because it leaves a static initializer,
            // the JVM reports any non-Error throwable as an ExceptionInInitializerError.
            throw rethrow(dblspec);
        }

        label = labeler;
    }

    /**
     * Calls one resolved static method on (parent, fact, key), then passes its result, with a
     * second key, to another resolved static method whose return value is cast to ProxyHandle.
     */
    public static ProxyHandle wrapSource(Cursor2 parent, long callKey, boolean fact) throws Throwable
    {    
        long mixed = seed ^ callKey;
        long key;

        key = (mixed ^ 0x6819a3504536L);
        Object args[] = ArgBoxer.box(parent, fact, key);
        Method meth = ArgBoxer.resolveMethod(7948705388032898293L, mixed);
        Object value;

        try 
        {
            value = meth.invoke(null, args);
        } 
        catch(InvocationTargetException spec)
        {
            // Unwraps the reflective wrapper so callers see the exception the invoked method
            // actually threw.
            throw spec.getTargetException();
        }

        {
            key = (mixed ^ 0x3997264a19cL);
            Object packed[] = ArgBoxer.pack(key, value);
            Method ground = ArgBoxer.resolveMethod(7905085073472386891L, mixed);

            try 
            {
                return (ProxyHandle) ground.invoke(null, packed);
            } 
            catch(InvocationTargetException spec)
            {
                throw spec.getTargetException();
            }
        }
    }

    /**
     * Returns null for null input. When lookupKey is null, an existing ProxyHandle is returned as
     * is; any other object, or any ProxyHandle while lookupKey is set, is converted to a Source
     * and wrapped by the private constructor.
     */
    public static ProxyHandle adopt(long passKey, Object other) throws Throwable
    {
        long key, mask;
        String blanker;
        ProxyHandle result;
        long checksum = seed ^ passKey;
        mask = (checksum ^ 0x1e1ee7162L);
        key = (checksum ^ 0x13768bae3e3L);
        blanker = getLookupKey();

        Object child = other;

        if (blanker == null)
        {
            if (child instanceof ProxyHandle)
                return (ProxyHandle) other;
        }

        child = other;

        if (child != null)
        {
            Object args[] = ArgBoxer.box(other, mask);
            Method meth = ArgBoxer.resolveMethod(-1277487605994909958L, checksum);
            Object value;

            try 
            {
                value = meth.invoke(null, args);
            } 
            catch(InvocationTargetException spec)
            {
                throw spec.getTargetException();
            }

            {
                Source src = (Source) value;
                result = new ProxyHandle(key, src);
                return result;
            }
        }

        return null;
    }

    /**
     * Leaves context null, so openChannel writes only the buffer.
     */
    public ProxyHandle(Buffer buf)
    {
        node = buf;
    }

    public ProxyHandle(Buffer buf, Child contextual)
    {
        node = buf;
        context = contextual;
    }

    /**
     * Expects src to hold one or two elements while lookupKey is null and the mixed key is
     * positive. Example: count 2 passes both checks, element 0 becomes node, and element 1 becomes
     * context. With count 1, context is cleared. Counts of 0 or 3 throw IllegalArgumentException
     * with label followed by the count.
     */
    private ProxyHandle(long callKey, Source src) throws Throwable
    {
        long key, reference, keyed;
        String label;
        ProxyHandle result;
        long obfuscation = seed ^ callKey;
        key = (obfuscation ^ 0x18ecb101d451L);
        reference = (obfuscation ^ 0x760f8a601169L);
        keyed = (obfuscation ^ 0x60ec178badc6L);
        label = getLookupKey();

    {
        result = this;
        Object countArgs[] = ArgBoxer.packArgs(key);
        Method meth = ArgBoxer.resolveMethod(3091941130791179185L, obfuscation);
        Object value;

        try 
        {
            value = meth.invoke(src, countArgs);
        } 
        catch(InvocationTargetException spec)
        {
            throw spec.getTargetException();
        }

        {
            // index is the element count of the source, limit the largest count accepted
            int index = (Integer) value;
            int limit = 1;
            boolean invalid = false;

            if (obfuscation > 0L)
            {
                if (label == null)
                {
                    if (index < limit)
                    {
                        invalid = true;
                    }
                    else
                    {
                        Object recountArgs[] = ArgBoxer.packArgs(key);
                        // On this branch the count is read again before limit is raised to 2, so
                        // the upper check below allows one or two elements.
                        Method recount = ArgBoxer.resolveMethod(3091941130791179185L, obfuscation);

                        try 
                        {
                            index = (Integer) recount.invoke(src, recountArgs);
                            limit = 2;
                        } 
                        catch(InvocationTargetException spec)
                        {
                            throw spec.getTargetException();
                        }
                    }
                }
            }

            // When the mixed key is not positive, limit stays 1, so only a count above 1 is
            // rejected and a count of 0 passes.
            if (!invalid && label == null && index > limit)
                invalid = true;

            if (invalid)
            {
                // Uses the static label explicitly because the local label shadows it.
                StringBuilder builder = new StringBuilder().append(ProxyHandle.label);
                Object sizeArgs[] = ArgBoxer.packArgs(key);
                Method sizer = ArgBoxer.resolveMethod(3091941130791179185L, obfuscation);
                int size;

                try 
                {
                    size = (Integer) sizer.invoke(src, sizeArgs);
                } 
                catch(InvocationTargetException spec)
                {
                    throw spec.getTargetException();
                }

                throw new IllegalArgumentException(builder.append(size).toString());
            }

            if (label == null)
            {
                Object element = null;

                // For a negative mixed key no element is fetched, and null is converted into the
                // node.
                if (obfuscation >= 0L)
                {
                    Object firstArgs[] = ArgBoxer.pack(reference, 0);
                    Method first = ArgBoxer.resolveMethod(3295742809665116236L, obfuscation);

                    try 
                    {
                        element = first.invoke(src, firstArgs);
                    } 
                    catch(InvocationTargetException spec)
                    {
                        throw spec.getTargetException();
                    }
                }

                Object nodeArgs[] = ArgBoxer.pack(keyed, element);
                Method convert = ArgBoxer.resolveMethod(3086392834075019053L, obfuscation);

                try 
                {
                    // result is this, so the converted value becomes this instance's node.
                    result.node = (Buffer) convert.invoke(null, nodeArgs);
                } 
                catch(InvocationTargetException spec)
                {
                    throw spec.getTargetException();
                }

                Object recountArgs[] = ArgBoxer.packArgs(key);
                Method recount = ArgBoxer.resolveMethod(3091941130791179185L, obfuscation);

                try 
                {
                    index = (Integer) recount.invoke(src, recountArgs);
                    limit = 2;
                } 
                catch(InvocationTargetException spec)
                {
                    throw spec.getTargetException();
                }
            }

            // A second element is read as the context only when the latest count equals limit,
            // which is 2 after the block above.
            if (index == limit)
            {
                Object childArgs[] = ArgBoxer.pack(reference, 1);
                Method getter = ArgBoxer.resolveMethod(3295742809665116236L, obfuscation);
                Object found;

                try 
                {
                    found = getter.invoke(src, childArgs);
                } 
                catch(InvocationTargetException spec)
                {
                    throw spec.getTargetException();
                }

                {
                    Child child = (Child) found;
                    context = child;
                    if (label == null)
                        return;
                }
            }

            // Reached when there is no second element, or when lookupKey is set; context is then
            // cleared.
            result.context = null;
        }
    }
    }

    public Buffer getNode()
    {
        return node;
    }

    public Child getContext()
    {
        return context;
    }

    /**
     * Unpacks a derived key into Context fields, then passes node (and context, if one exists
     * while lookupKey is null) to a resolved method invoked on that Context, and returns a Handle
     * over it.
     */
    public Message openChannel(long passKey)
    {
        try 
        {
            long mask, masking;
            String label;
            long instruction = passKey ^ 0x1fefb590a64dL;
            mask = (passKey ^ 0x312528bcf10cL);
            masking = (passKey ^ 0x2667abbebc74L);
            // Splits masking into 32, 16 and 16 bits: for masking 0x0000000A00030007, mapped is
            // 10, write is 3 and operand is 7.
            int mapped = (int) (masking >>> 32);
            int write = (int)((masking << 32) >>> 48);
            int operand = (int)((masking << 48) >>> 48);
            label = getLookupKey();
            Context ctx = new Context(mapped, (short) write, (char) operand, 2);
            Context current = ctx;
            Object target = this.node;
            // With lookupKey set, this block is skipped and only node is written, because target
            // still refers to it.
            if (label == null)
            {
                Object args[] = ArgBoxer.box(target, mask);
                Method meth = ArgBoxer.resolveMethod(6646110203297922674L, passKey);

                try 
                {
                    meth.invoke(current, args);
                } 
                catch(InvocationTargetException spec)
                {
                    throw spec.getTargetException();
                }

                {
                    if (this.context == null)
                        return new Handle(ctx, instruction);
                }

                current = ctx;
                target = this.context;
            }

            Object args[] = ArgBoxer.box(target, mask);
            Method meth = ArgBoxer.resolveMethod(6646110203297922674L, passKey);

            try 
            {
                meth.invoke(current, args);
            } 
            catch(InvocationTargetException spec)
            {
                throw spec.getTargetException();
            }

            {
                Handle ret = new Handle(ctx, instruction);
                return ret;
            }

        } 
        catch(Throwable material)
        {
            // Escapes as the original unchecked-looking throwable, so checked exceptions leave the
            // method despite its empty throws clause.
            throw rethrow(material);
        }
    }

    /**
     * Static state shared by every instance; a non-null value changes how adopt, the private
     * constructor and openChannel behave.
     */
    public static void setLookupKey(String value)
    {
        lookupKey = value;
    }

    public static String getLookupKey()
    {
        return lookupKey;
    }
    
    /**
     * Decodes one-, two- and three-byte sequences into chars. The output can never be longer than
     * the input, so a char array the size of the byte count is enough.
     */
    private static String decodeUtf8(byte[] bytes)
    {
        int i = 0, j = 0;

        int block = bytes.length;
        char[] chars = new char[block];

        while (i < block)
        {
            int stage = bytes[i++] & 0xff;

            // Bytes below 0xC0, including stray continuation bytes, are copied as single chars.
            if (stage < 0xc0)
                chars[j++] = (char) stage;
            else if (stage < 0xe0)
                chars[j++] = (char) (((char) (stage & 0x1f) << 6) | ((char) (bytes[i++] & 0x3f)));
            else if (i < (block - 1))
                chars[j++] = (char) (((char) (stage & 0xf) << 12) | ((char) (bytes[i++] & 0x3f) << 6) | ((char) (bytes[i++] & 0x3f)));
        }

        // Example: C3 A9 gives (0x03<<6)|0x29 = 0xE9, and E2 82 AC gives (0x2<<12)|(0x02<<6)|0x2C
        // = 0x20AC. A three-byte lead with fewer than two bytes after it is dropped.
        return new String(chars, 0, j);
    }
    private static String lookupKey;
    /**
     * Throws o unchanged. Because T is inferred as unchecked at each call site, callers need no
     * throws clause, and writing "throw rethrow(x)" satisfies the compiler's return analysis.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable o)throws T{throw (T)o;}
}
