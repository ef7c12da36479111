/*
 * Turns byte streams into strings and copies character streams. A byte stream is decoded by an
 * InputStreamReader with the given charset, then copied in 4096-character chunks into a
 * StringBuilderWriter, whose contents become the result. copy returns the count as an int, and
 * copyLarge returns it as a long. None of these methods close the streams.
 */
package org.apache.a.a;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.output.StringBuilderWriter;

public class IOUtils {

    public static final char DIR_SEPARATOR = File.separatorChar;

    public static final String LINE_SEPARATOR;

    static {
        // Line separator as written by PrintWriter.println()
        StringBuilderWriter buf = new StringBuilderWriter(4);
        PrintWriter out = new PrintWriter(buf);
        out.println();
        // Holds whatever println wrote, e.g. "\n" on Unix-like systems or "\r\n" on Windows.
        LINE_SEPARATOR = buf.toString();
        out.close();
    }

    public static String toString(InputStream input, Charset enc) throws IOException {
        StringBuilderWriter buf = new StringBuilderWriter();
        copy(input, buf, enc);
        return buf.toString();
    }

    public static String toString(InputStream input, String enc) throws IOException {
        // The charset name is resolved by Charsets.toCharset before decoding.
        return toString(input, Charsets.toCharset(enc));
    }

    public static void copy(InputStream input, Writer out, Charset encoding) throws IOException {
        InputStreamReader in = new InputStreamReader(input, Charsets.toCharset(encoding));
        copy(in, out);
    }

    public static int copy(Reader input, Writer output) throws IOException {
        final long count = copyLarge(input, output);
        // Returns -1 when more than Integer.MAX_VALUE chars were copied. Call copyLarge() to get the full
        // count as a long.
        if (count > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) count;
    }

    public static long copyLarge(Reader input, Writer output) throws IOException {
        // Allocates a new buffer on each call; pass your own buffer to the three-argument version
        // to reuse one.
        return copyLarge(input, output, new char[4096]);
    }

    public static long copyLarge(Reader input, Writer output, char[] buffer) throws IOException {
        long count = 0;
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            // A long count keeps totals above Integer.MAX_VALUE from wrapping.
            count += n;
        }
        return count;
    }
}
