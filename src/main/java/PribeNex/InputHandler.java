/*
 * Keeps the text being typed in its own buffer, loaded from the field when entry starts on it. It
 * writes the buffer back into the field after every key, so the page shows it at once. Multi-tap
 * state is lastKey, tapIndex and lastTime: a digit pressed again within a second replaces the last
 * letter instead of adding one.
 */
package PribeNex;

import javax.microedition.lcdui.TextField;

// Inline multi-tap text entry for an input field of the page.
// inputMode: 0 digits, 1 small letters, 2 capital letters; '#' switches it (not for numeric fields),
// '*' or the clear key deletes, the same key again within a second picks the next letter.
// Any other key ends the entry: the text goes to the field and to WebGameScreen.lastInput.
final class InputHandler
{
    /**
     * Indexed by digit key; each tap moves one step along the string, so key 2 gives a, b, c, then
     * 2, then a again.
     */
    private static final String[] letters = { " 0", ".,-_@1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };
    private final int constraints;
    private final int maxLen;
    private final StringBuffer text;
    int inputMode;
    private boolean active;
    private InputElement target;
    /**
     * 0 means the next digit adds a new character rather than cycling the last one.
     */
    private int lastKey;
    private int tapIndex;
    private long lastTime;

    InputHandler(final int constraints, final int maxLen) {
        this.constraints = constraints;
        this.maxLen = maxLen;
        this.text = new StringBuffer();
        this.inputMode = (constraints == TextField.NUMERIC) ? 0 : 1;
    }

    String getString() {
        return this.text.toString();
    }

    void setString(final String s) {
        this.text.setLength(0);
        this.text.append(s);
        this.lastKey = 0;
    }

    void setActive(final boolean active) {
        this.active = active;
        this.lastKey = 0;
        if (!active) {
            this.target = null;
        }
    }

    // Returns false when the entry has ended.
    boolean handleKey(final int keyCode, final int gameAction, final InputElement input) {
        // Entry starting anew, or moving to another field, reloads the buffer from that field's
        // value, with a null value read as empty.
        if (!this.active || this.target != input) {
            this.setString((input.value == null) ? "" : input.value);
            this.target = input;
            this.active = true;
        }
        final long now = System.currentTimeMillis();
        if (keyCode >= '0' && keyCode <= '9') {
            final int k = keyCode - '0';
            if (this.inputMode == 0) {
                this.append((char)keyCode);
            }
            else if (keyCode == this.lastKey && now - this.lastTime < 1000) {
                this.tapIndex = (this.tapIndex + 1) % letters[k].length();
                this.text.setCharAt(this.text.length() - 1, this.letter(k));
            }
            else {
                this.tapIndex = 0;
                // When the buffer is at maxLen nothing is added and lastKey is cleared, so a quick
                // second tap cannot overwrite a character typed by another key.
                this.lastKey = this.append(this.letter(k)) ? keyCode : 0;
            }
            this.lastTime = now;
        }
        else if (keyCode == '*' || keyCode == -8) {
            if (this.text.length() > 0) {
                this.text.setLength(this.text.length() - 1);
            }
            this.lastKey = 0;
        }
        else if (keyCode == '#') {
            if (this.constraints != TextField.NUMERIC) {
                this.inputMode = (this.inputMode + 1) % 3;
            }
            this.lastKey = 0;
        }
        else {
            // The ending key itself is not typed; the caller gets false and the handler stays idle
            // until the next key.
            input.setValue(this.getString());
            WebGameScreen.lastInput = this.getString();
            this.setActive(false);
            return false;
        }
        input.setValue(this.getString());
        return true;
    }

    private char letter(final int k) {
        final char c = letters[k].charAt(this.tapIndex);
        return (this.inputMode == 2) ? Character.toUpperCase(c) : c;
    }

    private boolean append(final char c) {
        if (this.text.length() >= this.maxLen) {
            return false;
        }
        this.text.append(c);
        return true;
    }
}
