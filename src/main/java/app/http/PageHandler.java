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
        long acceptKey = key ^ 0x2ddb860bb25fL;
        int acceptHigh = (int) (acceptKey >>> 48);
        int acceptMid = (int) (acceptKey << 16 >>> 48);
        int acceptLow = (int) (acceptKey << 32 >>> 32);
        long parseKey = key ^ 0xc99f663b924L;
        int parseHigh = (int) (parseKey >>> 48);
        int firstSide = (int) (parseKey << 16 >>> 32);
        int parseLow = (int) (parseKey << 48 >>> 48);
        long renderKey = key ^ 0x1f5fb0a55790L;
        int renderHigh = (int) (renderKey >>> 48);
        long secondSide = renderKey << 16 >>> 16;
        long writeKey = key ^ 0x4c606799906bL;
        int writeHigh = (int) (writeKey >>> 48);
        int thirdSide = (int) (writeKey << 16 >>> 32);
        int writeLow = (int) (writeKey << 48 >>> 48);
        Handler[] rng = HttpServerHost.getSessionKeys();

        String queryString = exchange.getRequestURI().getRawQuery();
        ByteArrayOutputStream outputStream = buffers.get();
        outputStream.reset();

        OutputStreamWriter s = new OutputStreamWriter(outputStream);
        TemplateWriter.write(
            s,
            (short) writeHigh,
            thirdSide,
            renderer.render((char) renderHigh, secondSide,
                HttpServerHost.parseParameters((short) parseHigh, queryString, firstSide, (short) parseLow)),
            writeLow);

        s.flush();
        s.close();

        outputStream.flush();
        outputStream.close();

        Headers responseHeaders = exchange.getResponseHeaders();
        responseHeaders.set(decryptString(23096, 0x5d66785fc08c82bdL ^ key), decryptString(14186, 0x29fb510b784aefebL ^ key));
        send: {
            if (rng == null) {
                if (HttpServerHost.hasRequestHeader((char) acceptHigh, exchange, (char) acceptMid, acceptLow)) {
                    responseHeaders.set(decryptString(26480, 0x1538c197d973bff6L ^ key), decryptString(19615, 0x2a70e54039f59418L ^ key));
                    exchange.sendResponseHeaders(200, 0);
                    GZIPOutputStream gzipOutputStream = new GZIPOutputStream(exchange.getResponseBody());
                    try {
                        outputStream.writeTo(gzipOutputStream);
                        gzipOutputStream.close();
                        if (rng == null) {
                            break send;
                        }
                        Handler.setActive(new Handler[2]);
                    } catch (IOException ex) {
                        throw unwrap(ex);
                    }
                }
                responseHeaders.set(decryptString(26516, 0x5988c3d56e1bf10L ^ key), String.valueOf(outputStream.size()));
            }
            exchange.sendResponseHeaders(200, outputStream.size());
            outputStream.writeTo(exchange.getResponseBody());
        }
        exchange.close();
    }

    private static final long seed = ConstantTable.combine(-3433019218300825777L, -5456121241375588199L, null).advance(140452001093569L);

    private static IOException unwrap(IOException ioe) {
        return ioe;
    }

    private static final String[] encodedStrings;
    private static final String[] decodedStrings;
    private static final Map cipherCache = new HashMap<>(13);

    // Decrypts the packed string table into encodedStrings
    static {
        try {
            long k = seed ^ 0x1ab69555004eL; javax.crypto.Cipher d;
            javax.crypto.SecretKey s = javax.crypto.SecretKeyFactory.getInstance("DES").generateSecret(new javax.crypto.spec.DESKeySpec(new byte[] {
                (byte)(k >>> 56), (byte)(k << 8 >>> 56), (byte)(k << 16 >>> 56), (byte)(k << 24 >>> 56),
                (byte)(k << 32 >>> 56), (byte)(k << 40 >>> 56), (byte)(k << 48 >>> 56), (byte)(k << 56 >>> 56) }));
            (d = javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding")).init(
                javax.crypto.Cipher.DECRYPT_MODE, s, new javax.crypto.spec.IvParameterSpec(new byte[8]));
            String[] ss = new String[5]; int n = 0;
            String e = "";
            int l = ""
                .length();
            int i = ' ';
            int j = -1;
            START: while (true) {
                j++;
                String t = e.substring(j, j + i);
                int state = -1;
                while (true) {
                    String decoded = decodeUtf8(d.doFinal(t.getBytes("ISO-8859-1"))).intern();
                    switch (state) {
                        case 0: ss[n++] = decoded;
                            if ((j += i) < l) {
                                i = e.charAt(j);
                                break;
                            }
                            encodedStrings = ss;
                            decodedStrings = new String[5];
                            break START;
                        default: ss[n++] = decoded;
                            if ((j += i) < l) {
                                i = e.charAt(j);
                                continue START;
                            }
                            e = "";
                            l = ""
                                .length();
                            i = '(';
                            j = -1;
                            break;
                    }
                    j++;
                    t = e.substring(j, j + i);
                    state = 0;
                }
            }
        } catch (Throwable __ex) {
            throw sneaky(__ex);
        }
    }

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
    private static String decryptString(final int index, final long seed) {
        try {
            final int i = (((int) (seed & 0x7fff)) ^ index) ^ 0x66af;
            if (decodedStrings[i] == null) {
                Object[] objects;
                try {
                    final Long key = Thread.currentThread().getId();
                    if ((objects = (Object[]) cipherCache.get(key)) != null) {
                    } else {
                        cipherCache.put(key, objects = new Object[] {
                                javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding"),
                                javax.crypto.SecretKeyFactory.getInstance("DES"),
                                new javax.crypto.spec.IvParameterSpec(new byte[8]) });
                    }
                } catch (Exception ex) {
                    throw new RuntimeException("", ex);
                }
                final javax.crypto.spec.DESKeySpec keySpec = new javax.crypto.spec.DESKeySpec(
                        new byte[] { (byte) (seed >>> 56), (byte) (seed << 8 >>> 56), (byte) (seed << 16 >>> 56),
                                (byte) (seed << 24 >>> 56), (byte) (seed << 32 >>> 56), (byte) (seed << 40 >>> 56),
                                (byte) (seed << 48 >>> 56), (byte) (seed << 56 >>> 56) });
                final javax.crypto.SecretKey secretKey = ((javax.crypto.SecretKeyFactory) objects[1])
                        .generateSecret(keySpec);
                ((javax.crypto.Cipher) objects[0]).init(javax.crypto.Cipher.DECRYPT_MODE, secretKey,
                        (javax.crypto.spec.IvParameterSpec) objects[2]);
                final byte[] inputBytes = encodedStrings[i].getBytes("ISO-8859-1");
                decodedStrings[i] = decodeUtf8(((javax.crypto.Cipher) objects[0]).doFinal(inputBytes));
            }
            return decodedStrings[i];
        } catch (Throwable e) {
            throw sneaky(e);
        }
    }

    private static <T extends Throwable> RuntimeException sneaky(Throwable e) throws T {
        throw (T) e;
    }
}
