/*
 * Serves one page per request: it parses the raw query string into parameters, has the
 * PageRenderer render them, and writes the result through TemplateWriter into a per-thread
 * in-memory buffer. That buffer is then sent either gzip-compressed or as-is, with its size in a
 * header. Header names and values come from a string table: the static initializer fills
 * encodedStrings from DES-decrypted chunks of packed data, and decryptString decrypts single
 * entries on first use and caches them in decodedStrings. Each helper call in handle takes fields
 * of a per-call key derived from the class seed.
 */
package app.http;

import app.server.web.PageRenderer;
import app.server.web.http.template.TemplateWriter;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.args.Handler;
import org.args.ConstantTable;

class PageHandler implements HttpHandler {

    private PageRenderer renderer;
    private final ThreadBuffer buffers = new ThreadBuffer();

    PageHandler(PageRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // Split the per-call keys into the arguments expected by the helper methods
        long key = seed ^ 0x6dd878bf1f39L;
        // Fields are cut by shifting: the high field is the top 16 bits, and for acceptKey the mid
        // field is bits 47 to 32 and the low field the bottom 32 bits, so all 64 bits are passed
        // on.
        long acceptKey = key ^ 0x2ddb860bb25fL;
        int acceptHigh = (int) (acceptKey >>> 48);
        int acceptMid = (int) (acceptKey << 16 >>> 48);
        int acceptLow = (int) (acceptKey << 32 >>> 32);
        // For the parse and write keys, the middle field spans bits 47 to 16 (32 bits) and the low
        // field is the bottom 16 bits.
        long parseKey = key ^ 0xc99f663b924L;
        int parseHigh = (int) (parseKey >>> 48);
        int parseMid = (int) (parseKey << 16 >>> 32);
        int parseLow = (int) (parseKey << 48 >>> 48);
        long renderKey = key ^ 0x1f5fb0a55790L;
        int renderHigh = (int) (renderKey >>> 48);
        // Keeps the low 48 bits; a key of 0x123456789ABCDEF0 would give renderHigh 0x1234 and
        // renderLow 0x56789ABCDEF0.
        long renderLow = renderKey << 16 >>> 16;
        long writeKey = key ^ 0x4c606799906bL;
        int writeHigh = (int) (writeKey >>> 48);
        int writeMid = (int) (writeKey << 16 >>> 32);
        int writeLow = (int) (writeKey << 48 >>> 48);
        Handler[] sessionKeys = HttpServerHost.getSessionKeys();

        // getRawQuery keeps percent-encoding and returns null when there is no query; the parser
        // receives it unchanged.
        String queryString = exchange.getRequestURI().getRawQuery();
        ByteArrayOutputStream outputStream = buffers.get();
        // The buffer is reused, so it is reset to keep output from an earlier request out of this
        // response.
        outputStream.reset();

        // With no charset given, OutputStreamWriter encodes with the platform default charset.
        OutputStreamWriter writer = new OutputStreamWriter(outputStream);
        TemplateWriter.write(
            writer,
            (short) writeHigh,
            writeMid,
            renderer.render((char) renderHigh, renderLow,
                HttpServerHost.parseParameters((short) parseHigh, queryString, parseMid, (short) parseLow)),
            writeLow);

        // The writer must be flushed before the buffer's size and bytes are read below, or
        // buffered characters would be missing; closing a ByteArrayOutputStream has no effect, so
        // writeTo still works afterwards.
        writer.flush();
        writer.close();

        outputStream.flush();
        outputStream.close();

        Headers responseHeaders = exchange.getResponseHeaders();
        responseHeaders.set(decryptString(23096, 0x5d66785fc08c82bdL ^ key), decryptString(14186, 0x29fb510b784aefebL ^ key));
        // The label lets the gzip path skip the uncompressed send at the bottom of the block.
        send: {
            // The size header and possible compression apply only when sessionKeys is null;
            // otherwise the buffer goes out uncompressed, with its length passed to
            // sendResponseHeaders.
            if (sessionKeys == null) {
                if (HttpServerHost.hasRequestHeader((char) acceptHigh, exchange, (char) acceptMid, acceptLow)) {
                    responseHeaders.set(decryptString(26480, 0x1538c197d973bff6L ^ key), decryptString(19615, 0x2a70e54039f59418L ^ key));
                    // A length of 0 makes HttpServer use chunked encoding, because the compressed
                    // size is not known before sending.
                    exchange.sendResponseHeaders(200, 0);
                    GZIPOutputStream gzipOutputStream = new GZIPOutputStream(exchange.getResponseBody());
                    try {
                        outputStream.writeTo(gzipOutputStream);
                        // Closing the gzip stream writes its trailer and closes the response body.
                        gzipOutputStream.close();
                        if (sessionKeys == null) {
                            break send;
                        }
                        Handler.setHandlers(new Handler[2]);
                    } catch (IOException ex) {
                        throw unwrap(ex);
                    }
                }
                // Reached when the request check fails; the value is the uncompressed byte count,
                // which is the same length passed on the next send.
                responseHeaders.set(decryptString(26516, 0x5988c3d56e1bf10L ^ key), String.valueOf(outputStream.size()));
            }
            // This length must match the number of bytes written by writeTo below, or HttpServer
            // rejects the response.
            exchange.sendResponseHeaders(200, outputStream.size());
            outputStream.writeTo(exchange.getResponseBody());
        }
        // Both send paths end here; the gzip path arrives through break send.
        exchange.close();
    }

    private static final long seed = ConstantTable.combine(-3433019218300825777L, -5456121241375588199L, null).advance(140452001093569L);

    private static IOException unwrap(IOException ioe) {
        return ioe;
    }

    /**
     * Ciphertexts in table order; decodedStrings holds their plaintexts at the same indices once
     * decrypted, and cipherCache holds one cipher, key factory and zero IV per thread id.
     */
    private static final String[] encodedStrings;
    private static final String[] decodedStrings;
    private static final Map<Long, Object[]> cipherCache = new HashMap<>(13);

    // Decrypts the packed string table into encodedStrings
    static {
        try {
            long key = seed ^ 0x1ab69555004eL; javax.crypto.Cipher cipher;
            javax.crypto.SecretKey secretKey = javax.crypto.SecretKeyFactory.getInstance("DES").generateSecret(new javax.crypto.spec.DESKeySpec(new byte[] {
                (byte)(key >>> 56), (byte)(key << 8 >>> 56), (byte)(key << 16 >>> 56), (byte)(key << 24 >>> 56),
                (byte)(key << 32 >>> 56), (byte)(key << 40 >>> 56), (byte)(key << 48 >>> 56), (byte)(key << 56 >>> 56) }));
            (cipher = javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding")).init(
                javax.crypto.Cipher.DECRYPT_MODE, secretKey, new javax.crypto.spec.IvParameterSpec(new byte[8]));
            // The packed data is a run of chunks, each preceded by one char whose code is the next
            // chunk's length; the first length is chunkLength's initial value. Each chunk is
            // decrypted and added to strings, which has room for 5 entries.
            String[] strings = new String[5]; int count = 0;
            String packed = "";
            int packedLength = ""
                .length();
            int chunkLength = ' ';
            int position = -1;
            START: while (true) {
                position++;
                String chunk = packed.substring(position, position + chunkLength);
                int state = -1;
                while (true) {
                    String decoded = decodeUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    switch (state) {
                        case 0: strings[count++] = decoded;
                            if ((position += chunkLength) < packedLength) {
                                chunkLength = packed.charAt(position);
                                break;
                            }
                            encodedStrings = strings;
                            decodedStrings = new String[5];
                            break START;
                        default: strings[count++] = decoded;
                            if ((position += chunkLength) < packedLength) {
                                chunkLength = packed.charAt(position);
                                continue START;
                            }
                            // When the first packed string runs out, parsing starts again on a
                            // second one with state 0, so its chunks stay in the inner loop; when
                            // that one also runs out, the tables are published and the loop exits.
                            packed = "";
                            packedLength = ""
                                .length();
                            chunkLength = '(';
                            position = -1;
                            break;
                    }
                    position++;
                    chunk = packed.substring(position, position + chunkLength);
                    state = 0;
                }
            }
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Same decoding as the thread factory's: bytes E2 82 AC give (2 << 12) | (2 << 6) | 0x2C =
     * 0x20AC, and a byte below 0xC0 is copied as one char.
     */
    private static String decodeUtf8(final byte[] bytes) {
        final char[] chars = new char[bytes.length];
 
        int j = 0;
        for (int i = 0; i < chars.length; i++) {
            final int c = bytes[i] & 0xFF;
            if (c < 0xC0) {
                chars[j++] = (char) c;
            } else if (c < 0xE0) {
                chars[j++] = (char) ((((char) (c & 0x1F)) << 6) | ((char) (bytes[++i] & 0x3F)));
            } else if (i < chars.length - 2) {
                chars[j++] = (char) ((((char) (c & 0x0F)) << 12)
                        | (((char) (bytes[++i] & 0x3F)) << 6) | ((char) (bytes[++i] & 0x3F)));
            }
        }
        return new String(chars, 0, j);
    }

    // Decrypts the table entry selected by index and seed once, then serves it from decodedStrings
    private static String decryptString(final int index, final long key) {
        try {
            // The slot is the key's low 15 bits XORed with the index and a constant; it must fall
            // in 0 to 4, since both tables hold 5 entries, or the array access throws and is
            // rethrown.
            final int i = (((int) (key & 0x7fff)) ^ index) ^ 0x66af;
            if (decodedStrings[i] == null) {
                Object[] ciphers;
                try {
                    // Cipher objects are not shared between threads: each thread id gets its own
                    // set, created on its first use.
                    final Long threadId = Thread.currentThread().getId();
                    if ((ciphers = cipherCache.get(threadId)) != null) {
                    } else {
                        cipherCache.put(threadId, ciphers = new Object[] {
                                javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding"),
                                javax.crypto.SecretKeyFactory.getInstance("DES"),
                                new javax.crypto.spec.IvParameterSpec(new byte[8]) });
                    }
                } catch (Exception ex) {
                    throw new RuntimeException("", ex);
                }
                // The key is split high byte first into the 8 DES key bytes, the same way as in
                // the static initializer.
                final javax.crypto.spec.DESKeySpec keySpec = new javax.crypto.spec.DESKeySpec(
                        new byte[] { (byte) (key >>> 56), (byte) (key << 8 >>> 56), (byte) (key << 16 >>> 56),
                                (byte) (key << 24 >>> 56), (byte) (key << 32 >>> 56), (byte) (key << 40 >>> 56),
                                (byte) (key << 48 >>> 56), (byte) (key << 56 >>> 56) });
                final javax.crypto.SecretKey secretKey = ((javax.crypto.SecretKeyFactory) ciphers[1])
                        .generateSecret(keySpec);
                ((javax.crypto.Cipher) ciphers[0]).init(javax.crypto.Cipher.DECRYPT_MODE, secretKey,
                        (javax.crypto.spec.IvParameterSpec) ciphers[2]);
                final byte[] inputBytes = encodedStrings[i].getBytes("ISO-8859-1");
                decodedStrings[i] = decodeUtf8(((javax.crypto.Cipher) ciphers[0]).doFinal(inputBytes));
            }
            // Later calls that land on the same slot return the cached plaintext without
            // decrypting again.
            return decodedStrings[i];
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * The erased cast rethrows any Throwable unchanged, so checked crypto and encoding exceptions
     * need no throws clause.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
        throw (T) e;
    }
}
