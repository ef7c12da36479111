// Stand-in for commons-io's Charsets under an obfuscated name; hands on to commons-io.
package org.apache.a.a;

import java.nio.charset.Charset;

import org.apache.commons.io.Charsets;

public class a_2 {

	/** The named charset, or the default charset for null. */
	public static Charset a(String charsetName) {
		return Charsets.toCharset(charsetName);
	}

	/** The given charset, or the default charset for null. */
	public static Charset a(Charset charset) {
		return Charsets.toCharset(charset);
	}
}
