package shared.library.res.values;

import me.fenvoza.simplephone.R;

/** The app's one R under the name this package's callers use. Its colour names are the theme attributes that SetTheme.getAttributeID resolves. */
public final class AppResources {

    public static final class BoolRes extends R.bool {
    }

    public static final class ColorRes extends R.attr {
    }

    public static final class DrawableRes extends R.drawable {
    }

    public static final class IdRes extends R.id {
    }

    public static final class StringResources extends R.string {
    }
}
