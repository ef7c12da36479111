package app.library.res.values;

import me.fenvoza.simplephone.R;

/** The app's one R under the name this package's callers use. Its colour names are the theme attributes that SetTheme.getAttributeID resolves. */
public final class AppResources {

    public static final class ColorResources extends R.attr {
    }

    public static final class DrawableResources extends R.drawable {
    }

    public static final class StringResources extends R.string {
    }
}
