package app.server.web.http.template;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes a rendered page to the response.
 */
public final class TemplateWriter {

    private TemplateWriter() {}

    public static void write(Writer writer, short keyHigh, int keyMid, Object page, int keyLow) throws IOException {
        writer.write(String.valueOf(page));
    }
}
