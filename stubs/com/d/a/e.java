// Stand-in for Picasso's Callback (a_2: its EmptyCallback) under obfuscated names; t hands it on to com.squareup.picasso.
package com.d.a;

public interface e {
	/** The image was loaded. */
	void a();

	/** The image could not be loaded. */
	void b();

	/** Does nothing in either case. */
	class a_2 implements e {
		@Override
		public void a() {
		}

		@Override
		public void b() {
		}
	}
}
