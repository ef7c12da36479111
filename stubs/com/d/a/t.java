// Stand-in for Picasso (and its RequestCreator) under obfuscated names; hands on to com.squareup.picasso:picasso.
package com.d.a;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class t {
	private final Picasso picasso;

	private t(Picasso picasso) {
		this.picasso = picasso;
	}

	/** The shared image loader. */
	public static t a(Context context) {
		return new t(Picasso.with(context));
	}

	/** Starts a request for an image path or URI. */
	public Request a(String path) {
		return new Request(picasso.load(path));
	}

	/** Starts a request for a drawable resource. */
	public Request a(int resourceId) {
		return new Request(picasso.load(resourceId));
	}

	/** One image request. */
	public static class Request {
		private final RequestCreator creator;

		Request(RequestCreator creator) {
			this.creator = creator;
		}

		/** Drawable shown while loading. */
		public Request b(int placeholderResId) {
			creator.placeholder(placeholderResId);
			return this;
		}

		/** Drawable shown when loading fails. */
		public Request a(int errorResId) {
			creator.error(errorResId);
			return this;
		}

		/** Loads into the view. */
		public void a(ImageView target) {
			creator.into(target);
		}

		/** Loads into the view and tells the callback how it went. */
		public void a(ImageView target, final e callback) {
			creator.into(target, new Callback() {
				@Override
				public void onSuccess() {
					callback.a();
				}

				@Override
				public void onError() {
					callback.b();
				}
			});
		}
	}
}
