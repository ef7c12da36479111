package app.resources.generated.shared;

import me.fenvoza.simplephone.R;

/** The app's one R under the name this package's callers use. */
public final class AppResources {

    public static final class AttrResources extends R.attr {
    }

    public static final class DrawableResources extends R.drawable {
    }

    public static final class IdResources extends R.id {
    }

    public static final class LayoutResources extends R.layout {
    }

    public static final class StringResources extends R.string {
    }
}
