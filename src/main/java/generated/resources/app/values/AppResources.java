package generated.resources.app.values;

import me.fenvoza.simplephone.R;

/** The app's one R under the name this package's callers use. */
public final class AppResources {

    public static final class StringResources extends R.string {
    }

    public static final class attr extends R.attr {
    }

    public static final class color extends R.color {
    }

    public static final class drawable extends R.drawable {
    }

    public static final class id extends R.id {
    }

    public static final class layout extends R.layout {
    }
}
