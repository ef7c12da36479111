package app.simple.phone.res;

import me.fenvoza.simplephone.R;

/** The app's one R under the name this package's callers use. */
public final class AppResources {

    public static final class AttrRes extends R.attr {
    }

    public static final class DrawableRes extends R.drawable {
    }

    public static final class IdRes extends R.id {
    }

    public static final class LayoutRes extends R.layout {
    }

    public static final class StringResources extends R.string {
    }
}
