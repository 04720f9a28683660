/*
 * Runs a JDK HttpServer whose requests go to one PageHandler built around a PageRenderer, and
 * offers static helpers that test a request header for a token and gather query parameter values.
 * Text constants are kept as DES-encrypted entries that the static block loads into a table and
 * decryptString decrypts on demand. Each key is the class-wide seed XORed with a session value
 * rebuilt from the split key arguments a method takes. The static sessionKeys array is shared by
 * every instance and call, and while it is null the methods take their ordinary paths. The static
 * block must finish before any decryptString call, since it fills the table that method reads.
 */
package app.http;

import app.server.web.PageRenderer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.args.ConstantTable;
import org.args.Handler;

/**
 * Hosts an HTTP server whose requests are handled by a PageRenderer.
 */
public class HttpServerHost {

    /** The backing HTTP server. */
    protected final HttpServer server;

    /** The executor for handling HTTP requests. */
    protected final ExecutorService executor;

    /**
     * Shared by all instances and threads and reset to null by the static block; a non-null value
     * makes hasRequestHeader return false on its first header value and makes parseParameters
     * return an empty set.
     */
    private static Handler [] sessionKeys;

    /**
     * Computed once at class load from ConstantTable; every key below is XORed with it, so
     * callers' session values and the constants here only match under this seed.
     */
    private static final long seed = ConstantTable.combine(-7864876151212555478L, -7879806046536000086L, null).advance(247307851984118L);

    /** Encrypted string table. */
    private static final String [] strings;

    /** Decrypted strings, filled on first use. */
    private static final String [] decryptedCache;

    /** Per-thread cipher objects, keyed by thread id. */
    private static final Map<Long, Object[]> threadCiphers = new HashMap<>(13);

    static {
        try {
            long key = seed ^ 0x4ba0c0da8e2eL;
            setSessionKeys(null);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Spreads the long into eight big-endian bytes, so 0x0102030405060708L gives 01 02 03
            // 04 05 06 07 08.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Uses the same fixed IV as decryptString, so an entry decrypts identically through
            // either path.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // Each packed string holds length-prefixed chunks; the first chunk has length 16.
            String[] decoded = new String[8];
            int count = 0;
            String packed = "";
            int packedLength = "".length();
            char chunkLength = '\u0010';
            int position = -1;
            boolean lastPart = false;
            while (true) {
                position++;
                // position starts at -1 and is stepped past each length char, so the first chunk
                // begins at 0 and spans chunkLength chars.
                String chunk = packed.substring(position, position + chunkLength);
                // ISO-8859-1 maps each char 0-255 to one byte, so the ciphertext bytes come back
                // unchanged.
                decoded[count++] = decodeUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                // While the chunk ends inside the packed string, the char just after it gives the
                // next chunk's length.
                if ((position += chunkLength) < packedLength) {
                    chunkLength = packed.charAt(position);
                    continue;
                }
                // The loop makes two passes; the second reloads the state and sets lastPart, so
                // reaching its end stops the loop.
                if (lastPart) {
                    break;
                }
                packed = "";
                packedLength = "".length();
                chunkLength = '\u0010';
                position = -1;
                lastPart = true;
            }
            strings = decoded;
            // One cache cell per table entry, filled by decryptString on first request.
            decryptedCache = new String[8];
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Creates the server on the given address with a backlog of 3.
     *
     * @param address Internet socket address for binding this server.
     * @param asDaemon Optionally daemonize all server threads.
     * @throws IOException If the server cannot be created.
     */
    public HttpServerHost(
                InetSocketAddress address,
                int keyHigh,
                char keyMid,
                PageRenderer page,
                int keyLow,
                boolean asDaemon)
            throws IOException {
        // Packs keyHigh into bits 32-63, keyMid into bits 16-31 and the low 16 bits of keyLow into
        // bits 0-15, XORs with seed and a constant, and re-splits the result into the short, char
        // and int the other constructor takes. That constructor XORs seed back in, so its session
        // equals the packed value XOR the constant. The backlog is 3.
        this(HttpServer.create(address, 3),
             (short) ((((long) keyHigh << 32 | (long) keyMid << 48 >>> 32 | (long) keyLow << 48 >>> 48) ^ seed ^ 0x61f0ed580220L) >>> 48),
             page,
             (char) ((((long) keyHigh << 32 | (long) keyMid << 48 >>> 32 | (long) keyLow << 48 >>> 48) ^ seed ^ 0x61f0ed580220L) << 16 >>> 48),
             (int) ((((long) keyHigh << 32 | (long) keyMid << 48 >>> 32 | (long) keyLow << 48 >>> 48) ^ seed ^ 0x61f0ed580220L) << 32 >>> 32),
             asDaemon);
    }

    /**
     * Attaches the page handler to the given server and starts it.
     *
     * @param server Backing HTTP server.
     * @param asDaemon Optionally daemonize all server threads.
     * @throws IOException On underlying network error.
     */
    public HttpServerHost(HttpServer server,
                          short keyHigh,
                          PageRenderer page,
                          char keyMid,
                          int keyLow,
                          boolean asDaemon)
            throws IOException {
        // Rebuilds all 64 bits, with keyHigh in bits 48-63, keyMid in 32-47 and keyLow in 0-31.
        long session = ((long) keyHigh << 48 | (long) keyMid << 48 >>> 16 | (long) keyLow << 32 >>> 32) ^ seed;
        long startKey = session ^ 0x4da216b04dc2L;
        Handler [] all = getSessionKeys();
        if (all == null && server.getAddress() == null) {
            throw new IllegalArgumentException(decryptString(11998, 0x67993279198c6c13L ^ session));
        }
        // stays unset while session keys are present
        this.server = all == null ? server : null;
        // One handler instance serves both contexts, so requests on either path reach the same
        // PageRenderer.
        PageHandler handler = new PageHandler(page);
        this.server.createContext("", handler);
        this.server.createContext(decryptString(12074, 0x465b9081b20eede4L ^ session), handler);
        // Five worker threads made with the requested daemon flag; as the server executor, this
        // pool runs every exchange.
        executor = Executors.newFixedThreadPool(5, NamedThreadFactory.create(asDaemon));
        this.server.setExecutor(executor);

        // Runs last because HttpServer only accepts setExecutor before start.
        startServer(asDaemon, startKey);
        // With keyHigh >= 0, the shared keys stay as they are when getHandlers returns null and
        // are otherwise replaced by a new array of five nulls; with a negative keyHigh, whatever
        // getHandlers returns is stored, null included.
        Handler [] handlers = Handler.getHandlers();
        if (keyHigh >= 0) {
            if (handlers == null) {
                return;
            }
            handlers = new Handler[5];
        }
        setSessionKeys(handlers);
    }

    /**
     * Starts the HTTP server, on a new thread with the requested daemon state if needed,
     * waiting for it to start before returning.
     */
    private void startServer(boolean asDaemon, long startKey) {
        long key = seed ^ startKey;
        Handler [] all = getSessionKeys();
        // Starting inline is enough when this thread already has the wanted daemon flag, since a
        // new Java thread copies its creator's flag.
        if (all == null && asDaemon == Thread.currentThread().isDaemon()) {
            server.start();
            return;
        }
        // Otherwise start() runs on a fresh thread with the wanted flag, and get() blocks until it
        // returns.
        FutureTask task = new FutureTask<>(new ServerStarter(this), null);
        NamedThreadFactory.create(asDaemon).newThread(task).start();
        try {
            task.get();
        } catch(ExecutionException error) {
            throw new RuntimeException(decryptString(3416, 0x7cb9a607adbecc04L ^ key), error);
        } catch(InterruptedException error) {
            // Keeps the interrupt flag set; the constructor then returns without knowing whether
            // start() finished.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Checks whether a token of a request header matches the expected value.
     */
    protected static boolean hasRequestHeader(char keyHigh, HttpExchange connection, char keyMid, int keyLow) {

        long session = ((long) keyHigh << 48 | (long) keyMid << 48 >>> 16 | (long) keyLow << 32 >>> 32) ^ seed;

        Handler [] all = getSessionKeys();

        // A missing header gives null, which returns false while no session keys are set.
        List headers = connection.getRequestHeaders().get(decryptString(23384, 0x3f4ee479fe509246L ^ session));

        if (all == null && headers == null) return false;

        Iterator iterator = headers.iterator();
        nextHeader:
        while (iterator.hasNext()) {
            Object header = iterator.next();
            while (true) {
                String [] tokens = ((String) header).split("");
                if (all != null) {
                    return false;
                }
                int limit = tokens.length;
                int i = 0;
                // the scan only advances for a non-negative low key
                while (i < limit) {
                    String token = tokens[i];
                    if (keyLow >= 0) {
                        // The token is trimmed and lowercased but the expected entry is compared
                        // as decrypted, so " Foo " is tested as "foo".
                        boolean valued = token.trim().toLowerCase().equals(decryptString(7002, 0x344832cd77bc5240L ^ session));
                        if (valued) {
                            return true;
                        }
                        i++;
                    }
                }
                // When every token of a value fails, scanning moves to the next header value, and
                // running out of values returns false.
                if (keyLow >= 0) {
                    continue nextHeader;
                }
                header = all;
            }
        }
        return false;
    }

    /**
     * Collects the decoded values of the matching key/value pairs in an encoded string.
     *
     * @return Decoded value set.
     *
     * @throws IOException If an encoding error occurs.
     */
    protected static Set parseParameters(short keyHigh, String queries, int keyMid, short keyLow) throws IOException {

        // Uses its own layout: keyHigh fills bits 48-63, the low 32 bits of keyMid fill 16-47, and
        // the low 16 bits of keyLow fill 0-15.
        long session = ((long) keyHigh << 48 | (long) keyMid << 32 >>> 16 | (long) keyLow << 48 >>> 48) ^ seed;

        Handler [] all = getSessionKeys();

        // Being a set, repeated values of one parameter appear once and order is lost.
        Set parameters = new HashSet<>();

        if (all == null && queries == null) return parameters;

        String [] segments = queries.split("");
        int limit = segments.length;
        int i = 0;
        // the scan only advances for a negative low key
        while (i < limit) {
            String segment = segments[i];
            int separator = segment.indexOf("");
            if (keyLow < 0 && all == null) {
                // Name and value are URL-decoded with the charset named by a table entry; a
                // segment adds its decoded value, everything after the separator, only when its
                // decoded name equals another entry.
                if (separator != -1
                        && URLDecoder.decode(
                                segment.substring(0, separator),
                                decryptString(16176, 0x71dae6bf7503fd52L ^ session))
                            .equals(decryptString(8626, 0x1b34cd038a55e3d6L ^ session))) {
                    parameters.add(URLDecoder.decode(
                                       segment.substring(separator + 1),
                                       decryptString(8497, 0x77fc038e144f6357L ^ session)));
                }
                i++;
            }
            if (all != null) {
                break;
            }
        }
        return parameters;
    }

    /**
     * Replaces the array shared by every instance; null restores the ordinary paths above.
     */
    public static void setSessionKeys(Handler [] keys) {
        sessionKeys = keys;
    }

    public static Handler [] getSessionKeys() { return sessionKeys; }

    /** Returns the given exception unchanged. */
    private static Exception passThrough(Exception error) {
        return error;
    }

    /** Decodes modified UTF-8 bytes; a truncated three-byte sequence is skipped. */
    private static String decodeUtf8(byte[] bytes) {
        int count = 0;
        int length = bytes.length;
        char[] buf = new char[length];
        for (int loc = 0; loc < length; loc++) {
            int value = 0xff & bytes[loc];
            // Bytes below 192, continuation bytes 128-191 included, become a char of the same
            // value.
            if (value < 192) {
                buf[count++] = (char) value;
            } else if (value < 224) {
                // Takes five bits from the lead and six from the next byte, so C3 A9 gives
                // (0x03<<6)|0x29 = 0xE9.
                char high = (char) ((char) (value & 0x1f) << 6);
                loc++;
                buf[count++] = (char) (high | (char) (bytes[loc] & 0x3f));
            } else if (loc < length - 2) {
                char high = (char) ((char) (value & 0xf) << 12);
                loc++;
                char middle = (char) (high | (char) (bytes[loc] & 0x3f) << 6);
                loc++;
                buf[count++] = (char) (middle | (char) (bytes[loc] & 0x3f));
            }
        }
        return new String(buf, 0, count);
    }

    /** Decrypts and caches an entry of the string table; the key also selects the entry. */
    private static String decryptString(int index, long key) {
        try {
            // The low 15 bits of key are mixed with index and a constant, so both arguments pick
            // the slot, which must land in 0-7.
            int slot = index ^ (int) (key & 0x7fffL) ^ 0xb38;
            if (decryptedCache[slot] == null) {
                Object[] ciphers;
                try {
                    // Cipher objects are kept per thread id because a Cipher holds state between
                    // init and doFinal.
                    Long threadId = Thread.currentThread().getId();
                    ciphers = threadCiphers.get(threadId);
                    if (ciphers == null) {
                        ciphers = new Object[3];
                        ciphers[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        ciphers[1] = SecretKeyFactory.getInstance("DES");
                        ciphers[2] = new IvParameterSpec(new byte[8]);
                        threadCiphers.put(threadId, ciphers);
                    }
                } catch (Exception error) {
                    throw new RuntimeException("", error);
                }
                // Each entry has its own key, so the cipher is re-initialised on every cache miss.
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (key >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) (key << i * 8 >>> 56);
                }
                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) ciphers[1]).generateSecret(spec);
                ((Cipher) ciphers[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) ciphers[2]);
                byte[] bytes = strings[slot].getBytes("ISO-8859-1");
                decryptedCache[slot] = decodeUtf8(((Cipher) ciphers[0]).doFinal(bytes));
            }
            return decryptedCache[slot];
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at each call site, so checked exceptions escape
        // undeclared; the return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
