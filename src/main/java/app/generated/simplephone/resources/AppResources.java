package app.generated.simplephone.resources;

import me.fenvoza.simplephone.R;

/** The app's one R under the name this package's callers use. */
public final class AppResources {

    public static final class Attr extends R.attr {
    }

    public static final class Color extends R.color {
    }

    public static final class Drawable extends R.drawable {
    }

    public static final class Id extends R.id {
    }

    public static final class Layout extends R.layout {
    }

    public static final class StringResources extends R.string {
    }
}
