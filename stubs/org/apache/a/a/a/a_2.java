// Stand-in for commons-io's StringBuilderWriter under an obfuscated name: it is commons-io's, renamed.
package org.apache.a.a.a;

import org.apache.commons.io.output.StringBuilderWriter;

public class a_2 extends StringBuilderWriter {

	public a_2() {
	}

	public a_2(int capacity) {
		super(capacity);
	}
}
