/*
 * Opens a document source through a session and exposes its entries, a document view and raw bytes
 * through the PageSource methods. Each entry point XORs its caller's key with the class-wide SEED
 * and passes the result to ArgBoxer.resolve, which picks the method it then invokes reflectively
 * on the session, the loader or their results; ArgBoxer.pack boxes the arguments. The constructors
 * set loader, then session, then resolver; loadEntries and createDocument later read from session,
 * and readBytes reads from loader. After an InvocationTargetException is unwrapped to its cause,
 * failures leave through rethrow without being wrapped, except where createSession maps them to
 * LoadException. Error messages come from a small DES-encrypted table that decryptString decodes
 * on demand.
 */
package org.pribezo;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.base.api.PageSource;
import org.base.api.Document;
import org.args.Child;
import org.args.ArgBoxer;
import org.base.args.store.ResourceProvider;
import org.base.args.store.PageEntry;
import org.base.args.store.Connection;
import org.args.ConstantTable;
import org.args.Buffer;
import org.args.KeyedToken;
import org.args.BaseNode;
import org.b.h.report.ProxyHandle;

/**
 * Calls on the session, the loader and their results are resolved at run
 * time through {@link ArgBoxer} from the key passed to each method.
 */
public class DocumentStore implements PageSource
{
    /**
     * Copied from DocumentFactory.FACTORY as the last step of the static block, so it is set only
     * if the string table decoded without error; createDocument uses it as the target of its
     * reflective call.
     */
    private static final DocumentFactory FACTORY;
    /**
     * Assigned by each constructor from the reflective call that receives the packed high/low key;
     * loadEntries and createDocument fetch their roots and members from it.
     */
    Connection session;
    /**
     * Read by createSession and readBytes, so the constructors assign it before making the session
     * call.
     */
    ResourceProvider loader;
    /**
     * May end up null, depending on the branch a constructor takes; getResolver returns it as it
     * stands.
     */
    Resolver resolver;
    /**
     * Cache filled by loadEntries; a later call returns the stored index instead of rebuilding it.
     */
    EntryIndex entryIndex;
    /**
     * Read by loadEntries: when it is null, records are built with the resolver and no content;
     * otherwise each record's bytes are looked up in it.
     */
    private Map pages;
    /**
     * Base value that every method XORs with its caller's key to get the seed that chooses
     * reflective targets and derived keys.
     */
    private static final long SEED = ConstantTable.combine(-8300805299787883421L, 6543250838612499804L, null).advance(216271433019592L);
    /**
     * Ciphertext entries, each held as ISO-8859-1 characters so that every character maps back to
     * exactly one byte.
     */
    private static final String[] DES_STRINGS;
    /**
     * Plaintext cache with the same size as DES_STRINGS, so an index is valid in both arrays;
     * decryptString fills each slot on first use.
     */
    private static final String[] decryptedStrings;
    /**
     * Maps a thread id to an array of Cipher, SecretKeyFactory and IV, so each thread reuses its
     * own cipher objects instead of creating new ones on every call.
     */
    private static final Map THREAD_CIPHERS = new HashMap<>(13);
    
    static
    {
        try {
            // decrypts the string table with a DES key derived from SEED
            final long key = SEED ^ 0x1D513FB7CB3DL;
            // DES in CBC mode with PKCS5 padding; decryptString uses the same transformation, key
            // layout and IV, so both produce matching plaintext.
            final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            // Spreads the 64-bit key big-endian over eight bytes: byte i is (key << 8i) >>> 56.
            // For example, 0x0102030405060708L gives the bytes 01 through 08.
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // A fresh eight-byte IV with every byte zero.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The table holds two entries, and decryptedStrings below is given the same size so
            // the indexes line up.
            final String[] strings = new String[2];
            int index = 0;
            final String packed = "";
            final int length = ""
                    .length();
            // The first chunk's length is this char constant. Each later length is the character
            // that follows the previous chunk, and the ++pos at the top of the loop then skips
            // that character.
            char chunkLength = '(';
            int pos = -1;
            // Walks the packed text chunk by chunk. For example, with a first length of 8, the
            // chunk is substring(0, 8) and pos becomes 8; if charAt(8) holds 16, the next pass
            // moves to 9 and reads substring(9, 25). The loop stops once pos reaches the total
            // length.
            while (true) {
                ++pos;
                // ISO-8859-1 turns each character back into one cipher byte; the decrypted bytes
                // are then decoded by decodeUtf8 and interned.
                final String decoded = decodeUtf8(cipher.doFinal(packed.substring(pos, pos + chunkLength).getBytes("ISO-8859-1"))).intern();
                strings[index++] = decoded;
                if ((pos += chunkLength) >= length) {
                    break;
                }
                chunkLength = packed.charAt(pos);
            }
            DES_STRINGS = strings;
            decryptedStrings = new String[2];
            FACTORY = DocumentFactory.FACTORY;
        }
        catch (Throwable t) {
            // rethrow throws the original throwable; the JVM reports a failure in a static
            // initializer as ExceptionInInitializerError, and the class cannot be used afterwards.
            throw rethrow(t);
        }
    }
    
    /**
     * Opens the content with ResourceLoader.open, then delegates to the (long, ResourceProvider)
     * constructor. The delegate XORs SEED in again, which cancels it, so the delegate's seed is
     * simply key ^ 0x4E99F99F437BL.
     */
    public DocumentStore(final byte[] content, final long key) throws LoadException {
        this(DocumentStore.SEED ^ key ^ 0x4E99F99F437BL, ResourceLoader.open(content, DocumentStore.SEED ^ key ^ 0x5704E5DF245DL));
    }
    
    /**
     * Chooses the resolver according to the source and LoadException.marker(), then builds the
     * session through a reflective call on this instance.
     */
    public DocumentStore(final Source source, final ResourceProvider loader, final long key) throws LoadException {
        try {
            final long seed = DocumentStore.SEED ^ key;
            final long sessionKey = seed ^ 0x1B2F1FD8B6ACL;
            // Splits sessionKey into its top 16 bits and its low 48 bits. For example,
            // 0x0001000000000002L gives high = 1 and low = 2; createSession joins them back
            // together.
            final int high = (int) (sessionKey >>> 48);
            final long low = sessionKey << 16 >>> 16;
            final String marker = LoadException.marker();
            // With a marker and a Resolver source, the source itself becomes the resolver, and
            // loader is set only when seed is positive. With a marker and any other source, a
            // SourceResolver wraps the source and loader is set. Without a marker, both are set
            // only when seed is positive; otherwise both stay null.
            setLoader: {
                if (marker != null && source instanceof Resolver) {
                    this.resolver = (Resolver) source;
                    if (seed <= 0L) {
                        break setLoader;
                    }
                }
                else if (marker != null) {
                    this.resolver = new SourceResolver(this, source);
                }
                else {
                    if (seed <= 0L) {
                        break setLoader;
                    }
                    this.resolver = new SourceResolver(this, source);
                }
                this.loader = loader;
            }
            // Packs a short and a long, the same parameter shape as createSession.
            final Object[] args = ArgBoxer.pack((short) high, low);
            // The method is chosen by a constant id together with this seed; because it is invoked
            // on this, it has to be a member of DocumentStore.
            final Method method = ArgBoxer.resolve(1849234787732231980L, seed);
            Connection connection;
            try {
                connection = (Connection) method.invoke(this, args);
            }
            catch (InvocationTargetException e) {
                // Throws the target's own exception rather than the reflective wrapper, so the
                // catch below rethrows the original failure.
                throw e.getTargetException();
            }
            this.session = connection;
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    public DocumentStore(final long key, final ResourceProvider resourceProvider) throws LoadException {
        try {
            final long seed = DocumentStore.SEED ^ key;
            final long sessionKey = seed ^ 0x4530DA854BA9L;
            final int high = (int) (sessionKey >>> 48);
            final long low = sessionKey << 16 >>> 16;
            final String marker = LoadException.marker();
            // Assigned before the session call, so a callee that reads this.loader, as
            // createSession does, finds it set.
            this.loader = resourceProvider;
            final Object[] args = ArgBoxer.pack((short) high, low);
            final Method method = ArgBoxer.resolve(-1969037162287535575L, seed);
            Connection connection;
            try {
                connection = (Connection) method.invoke(this, args);
            }
            catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            this.session = connection;
            final Connection session = this.session;
            final Object[] rootArgs = ArgBoxer.pack();
            // The session's root is fetched again at each later step instead of being kept from
            // the first call.
            final Method rootMethod = ArgBoxer.resolve(-2227599581706126348L, seed);
            Object root;
            try {
                root = rootMethod.invoke(session, rootArgs);
            }
            catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            final Object[] childArgs = ArgBoxer.pack();
            final Method childMethod = ArgBoxer.resolve(-1995425200978813699L, seed);
            Child child;
            try {
                child = (Child) childMethod.invoke(root, childArgs);
            }
            catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            // Stops early with no resolver when seed is non-negative, a marker is present and the
            // root yields no child.
            if (seed >= 0L && marker != null && child == null) {
                this.resolver = null;
                return;
            }
            // A keyed child gets a ByteContent resolver built from the root's buffer and the
            // token's bytes. With a marker present, that resolver is final; without one, control
            // falls through to the stream step, which replaces it.
            if (child instanceof KeyedToken) {
                final Connection keyedSession = this.session;
                final Object[] keyedRootArgs = ArgBoxer.pack();
                final Method keyedRootMethod = ArgBoxer.resolve(-2227599581706126348L, seed);
                Object keyedRoot;
                try {
                    keyedRoot = keyedRootMethod.invoke(keyedSession, keyedRootArgs);
                }
                catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                final Object[] bufferArgs = ArgBoxer.pack();
                final Method bufferMethod = ArgBoxer.resolve(-2012438734472221260L, seed);
                Buffer buffer;
                try {
                    buffer = (Buffer) bufferMethod.invoke(keyedRoot, bufferArgs);
                }
                catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                final KeyedToken token = (KeyedToken) child;
                final Object[] bytesArgs = ArgBoxer.pack();
                final Method bytesMethod = ArgBoxer.resolve(-1998762502648350252L, seed);
                byte[] bytes;
                try {
                    bytes = (byte[]) bytesMethod.invoke(token, bytesArgs);
                }
                catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                this.resolver = new ByteContent(buffer, bytes);
                if (marker != null) {
                    return;
                }
            }
            // Reached when the child is not a KeyedToken or there is no marker. The child may be
            // null here when seed is negative or no marker is present.
            final Connection streamSession = this.session;
            final Object[] streamRootArgs = ArgBoxer.pack();
            final Method streamRootMethod = ArgBoxer.resolve(-2227599581706126348L, seed);
            Object streamRoot;
            try {
                streamRoot = streamRootMethod.invoke(streamSession, streamRootArgs);
            }
            catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            final Object[] bufferArgs = ArgBoxer.pack();
            final Method bufferMethod = ArgBoxer.resolve(-2012438734472221260L, seed);
            Buffer buffer;
            try {
                buffer = (Buffer) bufferMethod.invoke(streamRoot, bufferArgs);
            }
            catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            this.resolver = new StreamContent(buffer, child);
            // Without a marker, the constructor always finishes with a null resolver, whichever
            // branch ran before.
            if (marker == null) {
                this.resolver = null;
            }
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    private Connection createSession(final short high, final long low) throws LoadException {
        try {
            // Rejoins the two halves. The short is sign-extended, but shifting it left by 48 drops
            // those extra bits, and << 16 >>> 16 keeps only the low 48 bits of low. Because the
            // constructors passed SEED ^ key ^ c, XORing SEED again leaves key ^ c.
            final long seed = ((long) high << 48 | low << 16 >>> 16) ^ DocumentStore.SEED;
            final long sessionKey = seed ^ 0x67A0A08959CEL;
            try {
                final ResourceProvider loader = this.loader;
                final Object[] args = ArgBoxer.pack();
                final Method method = ArgBoxer.resolve(4937513920210615350L, seed);
                Object stream;
                try {
                    // Asks the loader for the stream that the static session factory below
                    // consumes.
                    stream = method.invoke(loader, args);
                }
                catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                final Object[] sessionArgs = ArgBoxer.pack(stream, sessionKey);
                final Method sessionMethod = ArgBoxer.resolve(4964546740775516006L, seed);
                try {
                    // A null target works only for a static method, so the resolved factory must
                    // be static.
                    return (Connection) sessionMethod.invoke(null, sessionArgs);
                }
                catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
            }
            catch (ClassCastException cause) {
                throw new LoadException(decryptString(19543, 0x514BD4010FFD1B3L ^ seed), cause);
            }
            catch (IllegalArgumentException cause) {
                throw new LoadException(decryptString(4708, 0x2520D2F3DA5A8F81L ^ seed), cause);
            }
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    public EntryIndex loadEntries(final long key) {
        try {
            final long seed = DocumentStore.SEED ^ key;
            final long indexKey = seed ^ 0x558B82975356L;
            final long entryKey = seed ^ 0x47741C23F48FL;
            // Splits entryKey into an upper-half long and a lower-half int. For example,
            // 0x0000000A0000000BL gives 10 and 11.
            final long entryKeyHigh = entryKey >>> 32;
            final int entryKeyLow = (int) (entryKey << 32 >>> 32);
            final long recordKey = seed ^ 0x292B61A7664L;
            final String marker = LoadException.marker();
            try {
                // Without a marker, returns the current cache as it stands, which may be null, and
                // builds nothing.
                if (marker == null) {
                    return this.entryIndex;
                }
                if (this.entryIndex != null) {
                    return this.entryIndex;
                }
            }
            catch (ClassCastException ex) {
                throw unwrap(ex);
            }
            final Connection session = this.session;
            final Object[] baseArgs = ArgBoxer.pack();
            final Method baseMethod = ArgBoxer.resolve(-4981350214151526513L, seed);
            BaseNode base;
            try {
                base = (BaseNode) baseMethod.invoke(session, baseArgs);
            }
            catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            final List list = new ArrayList<>();
            int index = 0;
            // Asks base for its count again on every pass and stops once index equals it; a count
            // of zero gives an empty list.
            while (true) {
                final Object[] countArgs = ArgBoxer.pack();
                final Method countMethod = ArgBoxer.resolve(-4814876675830597338L, seed);
                int count;
                try {
                    count = (Integer) countMethod.invoke(base, countArgs);
                }
                catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                if (index == count) {
                    break;
                }
                final Object[] memberArgs = ArgBoxer.pack(index);
                final Method memberMethod = ArgBoxer.resolve(-4799855789927772573L, seed);
                Object member;
                try {
                    member = memberMethod.invoke(base, memberArgs);
                }
                catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                final Object[] entryArgs = ArgBoxer.pack(member, entryKeyHigh, entryKeyLow);
                final Method entryMethod = ArgBoxer.resolve(-5036190660049005130L, seed);
                PageEntry entry;
                try {
                    // Invoked with a null target, so this entry factory is static and receives the
                    // member together with both key halves.
                    entry = (PageEntry) entryMethod.invoke(null, entryArgs);
                }
                catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                final Connection rootSession = this.session;
                final Object[] rootArgs = ArgBoxer.pack();
                final Method rootMethod = ArgBoxer.resolve(-4681276382234040855L, seed);
                Object root;
                try {
                    root = rootMethod.invoke(rootSession, rootArgs);
                }
                catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                final Object[] bufferArgs = ArgBoxer.pack();
                final Method bufferMethod = ArgBoxer.resolve(-5039708614444403799L, seed);
                Buffer buffer;
                try {
                    buffer = (Buffer) bufferMethod.invoke(root, bufferArgs);
                }
                catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                // When seed is non-negative and pages is null, each record carries the resolver
                // and no content. When pages is set, its first key decides how content is looked
                // up; an empty map makes iterator().next() throw NoSuchElementException.
                Object pageKey = this.pages;
                if (seed >= 0L) {
                    if (pageKey == null) {
                        list.add(new CacheRecord(entry, buffer, recordKey, this.resolver, null));
                        ++index;
                        continue;
                    }
                    pageKey = this.pages.keySet().iterator().next();
                }
                final Map pages = this.pages;
                final Object[] handleArgs = ArgBoxer.pack();
                final Method handleMethod = ArgBoxer.resolve(-4972079582684523270L, seed);
                ProxyHandle handle;
                try {
                    handle = (ProxyHandle) handleMethod.invoke(entry, handleArgs);
                }
                catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                byte[] content;
                // A String first key means pages is keyed by the name read from the handle's node;
                // otherwise the node object itself is the key.
                if (pageKey instanceof String) {
                    final Buffer handleBuffer = handle.getNode();
                    final Object[] nameArgs = ArgBoxer.pack();
                    final Method nameMethod = ArgBoxer.resolve(-4638597436655113726L, seed);
                    String name;
                    try {
                        name = (String) nameMethod.invoke(handleBuffer, nameArgs);
                    }
                    catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                    content = (byte[]) pages.get(name);
                }
                else {
                    content = (byte[]) pages.get(handle.getNode());
                }
                // A record with page content gets no resolver, the opposite of the branch above.
                list.add(new CacheRecord(entry, buffer, recordKey, null, content));
                ++index;
            }
            // Only a non-negative seed stores the new index; otherwise the method returns the
            // earlier field value, which may be null.
            if (seed >= 0L) {
                this.entryIndex = new EntryIndex(indexKey, list);
            }
            return this.entryIndex;
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    public Document createDocument(final long key) {
        try {
            final long seed = DocumentStore.SEED ^ key;
            final long documentKey = seed ^ 0x3B9FE03E2F95L;
            final DocumentFactory factory = DocumentStore.FACTORY;
            final Connection session = this.session;
            final Object[] rootArgs = ArgBoxer.pack();
            final Method rootMethod = ArgBoxer.resolve(6820943716876453841L, seed);
            Object root;
            try {
                root = rootMethod.invoke(session, rootArgs);
            }
            catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            // The factory receives a key derived from this seed along with the session's root.
            final Object[] documentArgs = ArgBoxer.pack(documentKey, root);
            final Method documentMethod = ArgBoxer.resolve(6769677100081900429L, seed);
            try {
                return (Document) documentMethod.invoke(factory, documentArgs);
            }
            catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    /**
     * May return null, depending on the constructor branch and the marker.
     */
    public Resolver getResolver() {
        return this.resolver;
    }
    
    public byte[] readBytes(final long key) throws IOException {
        try {
            // XOR with 0 leaves key unchanged, and unlike the other methods it is not combined
            // with SEED before it chooses the method.
            final long argument = key ^ 0L;
            final ResourceProvider loader = this.loader;
            final Object[] args = ArgBoxer.packLong(argument);
            final Method method = ArgBoxer.resolve(426119280559393967L, key);
            try {
                return (byte[]) method.invoke(loader, args);
            }
            catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    /**
     * Returns its argument unchanged, so throw unwrap(ex) rethrows the same exception.
     */
    private static Exception unwrap(final Exception ex) {
        return ex;
    }
    
    /**
     * Decodes one-, two- and three-byte UTF-8 sequences into at most bytes.length chars. Any byte
     * below 192, including a stray continuation byte, is copied as a char. For example, C3 A9
     * gives (0x03 << 6) | 0x29 = 0xE9, and E2 82 AC gives 0x20AC.
     */
    private static String decodeUtf8(final byte[] bytes) {
        int count = 0;
        final int length;
        final char[] chars = new char[length = bytes.length];
        for (int pos = 0; pos < length; pos++) {
            final int lead;
            if ((lead = 0xFF & bytes[pos]) < 192) {
                chars[count++] = (char) lead;
            }
            else if (lead < 224) {
                final char high = (char) ((char) (lead & 0x1F) << 6);
                pos++;
                final char value = (char) (high | (char) (bytes[pos] & 0x3F));
                chars[count++] = value;
            }
            else if (pos < length - 2) {
                final char high = (char) ((char) (lead & 0xF) << 12);
                pos++;
                final char middle = (char) (high | (char) (bytes[pos] & 0x3F) << 6);
                pos++;
                final char value = (char) (middle | (char) (bytes[pos] & 0x3F));
                chars[count++] = value;
            }
        }
        return new String(chars, 0, count);
    }
    
    // decrypts one entry of the string table on first use; ciphers are cached per thread
    private static String decryptString(final int id, final long key) {
        try {
            // Only the low 15 bits of key affect the index, and the result must be 0 or 1 to fit
            // the two-entry table. Callers pass a constant XOR seed, so the index depends on the
            // caller's seed.
            final int index = id ^ (int) (key & 0x7FFFL) ^ 0x5ABE;
            if (DocumentStore.decryptedStrings[index] == null) {
                Object[] ciphers;
                try {
                    // The array created for a thread is stored in the map and reused on that
                    // thread's later calls.
                    final Long threadId = Thread.currentThread().getId();
                    ciphers = (Object[]) DocumentStore.THREAD_CIPHERS.get(threadId);
                    if (ciphers == null) {
                        ciphers = new Object[3];
                        ciphers[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        ciphers[1] = SecretKeyFactory.getInstance("DES");
                        ciphers[2] = new IvParameterSpec(new byte[8]);
                        DocumentStore.THREAD_CIPHERS.put(threadId, ciphers);
                    }
                }
                catch (Exception e) {
                    throw new RuntimeException("", e);
                }
                // Builds the key bytes in the same big-endian layout as the static block. The
                // cipher is re-initialised on every decryption because each entry has its own key.
                final byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (key >>> 56);
                for (int i = 1; i < 8; ++i) {
                    keyBytes[i] = (byte) (key << i * 8 >>> 56);
                }
                final DESKeySpec keySpec = new DESKeySpec(keyBytes);
                final SecretKey secret = ((SecretKeyFactory) ciphers[1]).generateSecret(keySpec);
                ((Cipher) ciphers[0]).init(Cipher.DECRYPT_MODE, secret, (IvParameterSpec) ciphers[2]);
                final byte[] bytes = DocumentStore.DES_STRINGS[index].getBytes("ISO-8859-1");
                // The result is cached for all threads; unlike the static block's output, it is
                // not interned.
                DocumentStore.decryptedStrings[index] = decodeUtf8(((Cipher) ciphers[0]).doFinal(bytes));
            }
            return DocumentStore.decryptedStrings[index];
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    /**
     * The unchecked cast to T is erased, so the compiler does not require the throwable to be
     * declared. The RuntimeException return type lets callers write throw rethrow(t), yet the
     * method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
