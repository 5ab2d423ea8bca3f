package app.settings;

/** The edge a screen is slid away from (OverlayOptions gravity). */
public enum SlidrPosition {
    LEFT,
    RIGHT,
    TOP,
    BOTTOM,
    VERTICAL,
    HORIZONTAL
}
