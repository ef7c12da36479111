package me.fenvoza.library;

import me.fenvoza.simplephone.R;

/** The app's one R under the name this package's callers use. */
public final class AppResources {

    public static final class Attrs extends R.attr {
    }

    public static final class Bools extends R.bool {
    }

    public static final class Colors extends R.color {
    }

    public static final class Drawables extends R.drawable {
    }

    public static final class Ids extends R.id {
    }

    public static final class Layouts extends R.layout {
    }

    public static final class StringResources extends R.string {
    }

    public static final class Styles extends R.style {
    }
}
