package app.library.resources.values;

import me.fenvoza.simplephone.R;

/** The app's one R under the name this package's callers use. */
public final class AppResources {

    public static final class Bool extends R.bool {
    }

    public static final class Id extends R.id {
    }

    public static final class Layout extends R.layout {
    }

    public static final class Strings extends R.string {
    }
}
