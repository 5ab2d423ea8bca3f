package app.settings;

/**
 * Custom escaping: for each ASCII code, 0 writes the character as is, -1 the standard six-char hex escape, and
 * any other value a backslash followed by that character.
 */
public abstract class CharacterEscapes {

    public abstract int[] getEscapeCodesForAscii();
}
