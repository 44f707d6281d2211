package unnamed;

/**
 * Scroll bar element ("sb"). It is laid out, moved and painted as a plain {@link UiLabel}.
 */
public final class UiScrollBar extends UiLabel {
}
