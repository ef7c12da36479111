package app.library.generated.res;

import me.fenvoza.simplephone.R;

/** The app's one R under the name this package's callers use. */
public final class AppResources {

    public static final class Attr extends R.attr {
    }

    public static final class Bool extends R.bool {
    }

    public static final class Dimen extends R.dimen {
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
