package org.b.h.report;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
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
import org.args.ConstantTable;
import org.args.Context;
import org.args.Cursor2;
import org.args.FieldValue;
import org.args.Handle;
import org.args.Handler;
import org.args.Message;
import org.args.Option;
import org.args.Source;

public class SecureChannel extends Handler {
    private static final BigInteger modulus;
    private ChannelCore core;
    private FieldValue primary;
    private FieldValue secondary;
    private static final long seed = ConstantTable.combine( -6534733045451864462L, 3662893269710442942L, null ).advance( 57484633898895L );
    private static final String[] encrypted;
    private static final String[] cache;
    private static final Map threadCache = new HashMap( 13 );

    // decrypts the string table and resolves the modulus reflectively
    static {

        try {
            long keyBits = seed ^ 0x35464d3aa729L;

            Cipher instance;
            DESKeySpec spec;
            SecretKeyFactory keyFactory;
            {
                instance = Cipher.getInstance("DES/CBC/PKCS5Padding");
                keyFactory = SecretKeyFactory.getInstance("DES");
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte)((keyBits) >>> 56);
                for (int b=1; b < 8; b++) { 
                    keyBytes[b] = (byte)((keyBits << (b * 8)) >>> 56);
                }
                spec = new DESKeySpec(keyBytes);
                instance.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(spec), 
                               new IvParameterSpec(new byte[8]));
            }
            String[] table = new String[4];
            int index = 0;
            String text;
            text = "";
            int step = '0';
            int idx = -1;
             int end = text.length();
            while (true) {
	            idx++;
	            table[index++] = decodeModifiedUtf8(instance.doFinal(text.substring(idx, idx+ step).getBytes( "ISO-8859-1"))).intern();
	            if((idx += step ) >= end) break;
	            step = text.charAt(idx);
            }

            text = "";
            step = '(';
            idx = -1;
            end = text.length();
            while (true) {
	            idx++;
	            table[index++] = decodeModifiedUtf8(instance.doFinal(text.substring(idx, idx+ step).getBytes( "ISO-8859-1"))).intern();
	            if((idx += step ) >= end) break;
	            step = text.charAt(idx);
            }
            encrypted = table;
            cache = new String[4];
            Object[] modulusArgs = ArgBoxer.boxLong(0L);
            Method modulusMethod = ArgBoxer.resolveMethod(6366962562055279421L, keyBits);
            BigInteger value;
            try {
                value = (BigInteger) modulusMethod.invoke(null, modulusArgs);
            } catch (InvocationTargetException ex) {
                throw ex.getTargetException();
            }
            modulus = value;
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    // the source's version decides how many entries are read and which field slots they fill
    private SecureChannel(long arg, Source source)throws Throwable{
        super();
        long key = seed ^ arg;
        long versionKey = key ^ 0x792738860e4eL;
        long fieldKey = key ^ 0x63869bce10bfL;
        long entryKey = key ^ 0x17c403e7cb76L;
        long coreKey = key ^ 0x5d4c25e65961L;
        int coreHigh = (int) (coreKey >>> 32);
        int coreMid = (int) (coreKey << 32 >>> 40);
        int coreLow = (int) (coreKey << 56 >>> 56);
        long cursorKey = key ^ 0x761c4cb4b63cL;
        String lookupKey = ProxyHandle.getLookupKey();
        Object[] entryArgs = ArgBoxer.box(entryKey, 0);
        Method entryMethod = ArgBoxer.resolveMethod(-602438551805312429L, key);
        Object entry;
        try {
            entry = entryMethod.invoke(source, entryArgs);
        } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
        }
        Object[] coreArgs = ArgBoxer.box(coreHigh, entry, coreMid, (byte) coreLow);
        Method coreMethod = ArgBoxer.resolveMethod(-1115270436042826998L, key);
        ChannelCore loadedCore;
        try {
            loadedCore = (ChannelCore) coreMethod.invoke(null, coreArgs);
        } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
        }
        core = loadedCore;
        readFirstEntry: {
            unsupported: {
                try {
                    Object[] versionArgs = ArgBoxer.boxLong(versionKey);
                    Method versionMethod = ArgBoxer.resolveMethod(-1083210439799764562L, key);
                    int version;
                    try {
                        version = (Integer) versionMethod.invoke(source, versionArgs);
                    } catch (InvocationTargetException ex) {
                        throw ex.getTargetException();
                    }
                    switch (version) {
                        case 1:
                            if (lookupKey == null) {
                                break readFirstEntry;
                            }
                            return;
                        case 2:
                            break readFirstEntry;
                        case 3:
                            break;
                        default:
                            break unsupported;
                    }
                } catch (IllegalArgumentException ex) {
                    throw unwrap(ex);
                }
                // version 3: the primary field is in entry 1, the secondary field in entry 2
                Object[] firstArgs = ArgBoxer.box(entryKey, 1);
                Method firstMethod = ArgBoxer.resolveMethod(-602438551805312429L, key);
                Object firstEntry;
                try {
                    firstEntry = firstMethod.invoke(source, firstArgs);
                } catch (InvocationTargetException ex) {
                    throw ex.getTargetException();
                }
                Object[] cursorArgs = ArgBoxer.box(cursorKey, firstEntry);
                Method cursorMethod = ArgBoxer.resolveMethod(-656166131810108813L, key);
                Cursor2 cursor;
                try {
                    cursor = (Cursor2) cursorMethod.invoke(null, cursorArgs);
                } catch (InvocationTargetException ex) {
                    throw ex.getTargetException();
                }
                String check;
                secondDone: {
                    secondRead: {
                        int count;
                        secondCount: {
                            firstValid: {
                                Object[] countArgs = ArgBoxer.box();
                                Method countMethod = ArgBoxer.resolveMethod(-1117513408598901666L, key);
                                try {
                                    count = (Integer) countMethod.invoke(cursor, countArgs);
                                } catch (InvocationTargetException ex) {
                                    throw ex.getTargetException();
                                }
                                if (lookupKey != null) {
                                    break secondCount;
                                }
                                if (count == 0) {
                                    break firstValid;
                                }
                                StringBuilder message = new StringBuilder().append(decrypt(4468, 0x4fbdf0fe644bb7b8L ^ key));
                                Object[] recountArgs = ArgBoxer.box();
                                Method recountMethod = ArgBoxer.resolveMethod(-1117513408598901666L, key);
                                int actual;
                                try {
                                    actual = (Integer) recountMethod.invoke(cursor, recountArgs);
                                } catch (InvocationTargetException ex) {
                                    throw ex.getTargetException();
                                }
                                throw new IllegalArgumentException(message.append(actual).toString());
                            }
                            Object[] fieldArgs = ArgBoxer.box(cursor, fieldKey, false);
                            Method fieldMethod = ArgBoxer.resolveMethod(-707057726371405668L, key);
                            FieldValue field;
                            try {
                                field = (FieldValue) fieldMethod.invoke(null, fieldArgs);
                            } catch (InvocationTargetException ex) {
                                throw ex.getTargetException();
                            }
                            primary = field;
                            Object[] secondArgs = ArgBoxer.box(entryKey, 2);
                            Method secondMethod = ArgBoxer.resolveMethod(-602438551805312429L, key);
                            Object secondEntry;
                            try {
                                secondEntry = secondMethod.invoke(source, secondArgs);
                            } catch (InvocationTargetException ex) {
                                throw ex.getTargetException();
                            }
                            Object[] secondCursorArgs = ArgBoxer.box(cursorKey, secondEntry);
                            Method secondCursorMethod = ArgBoxer.resolveMethod(-656166131810108813L, key);
                            try {
                                cursor = (Cursor2) secondCursorMethod.invoke(null, secondCursorArgs);
                            } catch (InvocationTargetException ex) {
                                throw ex.getTargetException();
                            }
                            check = lookupKey;
                            if (key <= 0L) {
                                break secondDone;
                            }
                            if (check != null) {
                                break secondRead;
                            }
                            Object[] countArgs = ArgBoxer.box();
                            Method countMethod = ArgBoxer.resolveMethod(-1117513408598901666L, key);
                            try {
                                count = (Integer) countMethod.invoke(cursor, countArgs);
                            } catch (InvocationTargetException ex) {
                                throw ex.getTargetException();
                            }
                        }
                        if (count != 1) {
                            StringBuilder message = new StringBuilder().append(decrypt(19314, 0x35ff113472b7edbfL ^ key));
                            Object[] recountArgs = ArgBoxer.box();
                            Method recountMethod = ArgBoxer.resolveMethod(-1117513408598901666L, key);
                            int actual;
                            try {
                                actual = (Integer) recountMethod.invoke(cursor, recountArgs);
                            } catch (InvocationTargetException ex) {
                                throw ex.getTargetException();
                            }
                            throw new IllegalArgumentException(message.append(actual).toString());
                        }
                        Object[] fieldArgs = ArgBoxer.box(cursor, fieldKey, false);
                        Method fieldMethod = ArgBoxer.resolveMethod(-707057726371405668L, key);
                        FieldValue field;
                        try {
                            field = (FieldValue) fieldMethod.invoke(null, fieldArgs);
                        } catch (InvocationTargetException ex) {
                            throw ex.getTargetException();
                        }
                        secondary = field;
                    }
                    check = lookupKey;
                }
                if (check == null) {
                    return;
                }
            }
            StringBuilder message = new StringBuilder().append(decrypt(26415, 0x2be430b5523341e1L ^ key));
            Object[] versionArgs = ArgBoxer.boxLong(versionKey);
            Method versionMethod = ArgBoxer.resolveMethod(-1083210439799764562L, key);
            int version;
            try {
                version = (Integer) versionMethod.invoke(source, versionArgs);
            } catch (InvocationTargetException ex) {
                throw ex.getTargetException();
            }
            throw new IllegalArgumentException(message.append(version).toString());
        }
        // versions 1 and 2: entry 1 holds a single field, its count tells which slot it fills
        Object[] firstArgs = ArgBoxer.box(entryKey, 1);
        Method firstMethod = ArgBoxer.resolveMethod(-602438551805312429L, key);
        Object firstEntry;
        try {
            firstEntry = firstMethod.invoke(source, firstArgs);
        } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
        }
        Object[] cursorArgs = ArgBoxer.box(cursorKey, firstEntry);
        Method cursorMethod = ArgBoxer.resolveMethod(-656166131810108813L, key);
        Cursor2 cursor;
        try {
            cursor = (Cursor2) cursorMethod.invoke(null, cursorArgs);
        } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
        }
        invalid: {
            useSecondary: {
                String check;
                finish: {
                    firstRead: {
                        try {
                            check = lookupKey;
                            if (key < 0L) {
                                break finish;
                            }
                            if (check != null) {
                                break firstRead;
                            }
                            Object[] countArgs = ArgBoxer.box();
                            Method countMethod = ArgBoxer.resolveMethod(-1117513408598901666L, key);
                            int count;
                            try {
                                count = (Integer) countMethod.invoke(cursor, countArgs);
                            } catch (InvocationTargetException ex) {
                                throw ex.getTargetException();
                            }
                            switch (count) {
                                case 0:
                                    break;
                                case 1:
                                    break useSecondary;
                                default:
                                    break invalid;
                            }
                        } catch (IllegalArgumentException ex) {
                            throw unwrap(ex);
                        }
                        Object[] fieldArgs = ArgBoxer.box(cursor, fieldKey, false);
                        Method fieldMethod = ArgBoxer.resolveMethod(-707057726371405668L, key);
                        FieldValue field;
                        try {
                            field = (FieldValue) fieldMethod.invoke(null, fieldArgs);
                        } catch (InvocationTargetException ex) {
                            throw ex.getTargetException();
                        }
                        primary = field;
                    }
                    if (key <= 0L) {
                        break useSecondary;
                    }
                    check = lookupKey;
                }
                if (check == null) {
                    return;
                }
            }
            Object[] fieldArgs = ArgBoxer.box(cursor, fieldKey, false);
            Method fieldMethod = ArgBoxer.resolveMethod(-707057726371405668L, key);
            FieldValue field;
            try {
                field = (FieldValue) fieldMethod.invoke(null, fieldArgs);
            } catch (InvocationTargetException ex) {
                throw ex.getTargetException();
            }
            secondary = field;
            if (lookupKey != null) {
                break invalid;
            }
            return;
        }
        StringBuilder message = new StringBuilder().append(decrypt(17146, 0x71ccb90420c9e435L ^ key));
        Object[] countArgs = ArgBoxer.box();
        Method countMethod = ArgBoxer.resolveMethod(-1117513408598901666L, key);
        int count;
        try {
            count = (Integer) countMethod.invoke(cursor, countArgs);
        } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
        }
        throw new IllegalArgumentException(message.append(count).toString());
    } 

    public static SecureChannel wrap(Object o, long arg)throws Throwable{
        long key = seed ^ arg;
        long sourceKey = key ^ 0x6c364794597L;
        long channelKey = key ^ 0x309f3a6dd68cL;
        String lookupKey = ProxyHandle.getLookupKey();
        if (lookupKey == null) {
            if (o == null) {
                return null;
            }
            if (!(o instanceof SecureChannel)) {
                Object[] sourceArgs = ArgBoxer.box(o, sourceKey);
                Method sourceMethod = ArgBoxer.resolveMethod(-2688520296391853553L, key);
                Source source;
                try {
                    source = (Source) sourceMethod.invoke(null, sourceArgs);
                } catch (InvocationTargetException ex) {
                    throw ex.getTargetException();
                }
                return new SecureChannel(channelKey, source);
            }
        }
        return (SecureChannel) o;
    }

    public ChannelCore getCore(){
        return core;
    } 

    public Message open(long arg){
        try {
        long optionKey = arg ^ 0x593a416689f1L;
        long checkKey = arg ^ 0x7f9926c9e892L;
        long handleKey = arg ^ 0x1fefb590a64dL;
        long addKey = arg ^ 0x312528bcf10cL;
        long contextKey = arg ^ 0x2667abbebc74L;
        Context context = new Context((int) (contextKey >>> 32), (short) (contextKey << 32 >>> 48), 
                (char) (contextKey << 48 >>> 48), 3);
        String lookupKey = ProxyHandle.getLookupKey();
        Object[] coreArgs = ArgBoxer.box(core, addKey);
        Method addCore = ArgBoxer.resolveMethod(6646110203297922674L, arg);
        try {
            addCore.invoke(context, coreArgs);
        } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
        }
        FieldValue current;
        selected: {
            useSecondary: {
                current = primary;
                if (lookupKey != null) {
                    break selected;
                }
                if (current == null) {
                    break useSecondary;
                }
                current = primary;
                if (arg <= 0L || lookupKey != null) {
                    break selected;
                }
                Object[] checkArgs = ArgBoxer.box(checkKey, modulus);
                Method checkMethod = ArgBoxer.resolveMethod(6699317093290838634L, arg);
                boolean matches;
                try {
                    matches = (Boolean) checkMethod.invoke(current, checkArgs);
                } catch (InvocationTargetException ex) {
                    throw ex.getTargetException();
                }
                if (matches) {
                    break useSecondary;
                }
                Object[] primaryArgs = ArgBoxer.box(new Option(false, 0, optionKey, primary), addKey);
                Method addPrimary = ArgBoxer.resolveMethod(6646110203297922674L, arg);
                try {
                    addPrimary.invoke(context, primaryArgs);
                } catch (InvocationTargetException ex) {
                    throw ex.getTargetException();
                }
            }
            current = secondary;
        }
        try {
            if (arg >= 0L && current != null) {
                Object[] secondaryArgs = ArgBoxer.box(new Option(false, 1, optionKey, secondary), addKey);
                Method addSecondary = ArgBoxer.resolveMethod(6646110203297922674L, arg);
                try {
                    addSecondary.invoke(context, secondaryArgs);
                } catch (InvocationTargetException ex) {
                    throw ex.getTargetException();
                }
            }
        } catch(IllegalArgumentException ex){ throw unwrap(ex);}
        return new Handle(context, handleKey); 
        }catch(Throwable e){throw sneakyThrow(e); }
    }
    private static IllegalArgumentException unwrap(IllegalArgumentException t){return t;}
    private static String decodeModifiedUtf8(byte[] bytes) {
        int i,j;
        j = 0;
        int len = bytes.length;
        char[] buffer = new char[len];
        int b;
        for (i = 0; i < len; i++) {
            b = bytes[i] & 0xFF;
            if (b < 0xC0)
                buffer[j++] = (char) b;
            else if (b < 0xE0) {
                buffer[j++] = (char) (((b & 0x1F) << 6) | ((char)bytes[++i] & 0x3F));
            } else if (i < len -2) {
                buffer[j++] = (char) (((b & 15) << 12) |
                    (((char)bytes[++i] & 0x3f) << 6) |
                    ((char)bytes[++i] & 0x3f));
            }
        }
        return new String(buffer, 0, j);
    }
    private static String decrypt(int index, long stringKey)throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException{
        int i = ((int)(stringKey & 32767)) ^ 21837 ^ index;
        if(cache[i] == null) {
            Object[] args = (Object[]) threadCache.get((Long) Thread.currentThread().getId());
            if(args == null) try {
                args = new Object[3];
                args[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                args[1] = SecretKeyFactory.getInstance("DES");
                args[2] = new IvParameterSpec(new byte[8]);
                threadCache.put((Long) Thread.currentThread().getId(), args);
            }catch(Exception ex){ throw new RuntimeException("", ex); }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = ((byte)(stringKey >>> 56));
            for (int b=1; b < 8; b++) { 
                keyBytes[b] = (byte)((stringKey << (b * 8)) >>> 56);
            }
            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey key = ((SecretKeyFactory)args[1]).generateSecret(spec);
            ((Cipher)args[0]).init(Cipher.DECRYPT_MODE, key, (IvParameterSpec)args[2]);
            cache[i] = decodeModifiedUtf8(((Cipher)args[0]).doFinal(encrypted[i].getBytes("ISO-8859-1")));
        }
        return cache[i];
    }

    // rethrows any throwable without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
    
}
