/*
 * Holds one field of a page; setValue keeps showValue, the text that is drawn, in step with value,
 * replacing each character with '*' for password fields.
 */
package PribeNex;

import javax.microedition.lcdui.TextField;

// An input field of a page. constraints as TextField: 0 any, 2 numeric, 65536 password.
// popupMode 1: FIRE opens a TextBox after the inline editor.
final class InputElement
{
    String name;
    String title;
    String value;
    String showValue;
    int maxSize;
    int popupMode;
    /**
     * When true, the drawn value gets a trailing '_' as a cursor.
     */
    boolean editing;
    private final int constraints;

    InputElement(final String name, final String title, final String value, final int constraints, final int maxSize, final int popupMode) {
        this.name = name;
        this.title = title;
        this.constraints = constraints;
        this.maxSize = maxSize;
        this.popupMode = popupMode;
        this.setValue(value);
    }

    int getConstraints() {
        return this.constraints;
    }

    void setValue(final String value) {
        this.value = value;
        // Tests the PASSWORD bit, so a password flag combined with another constraint is masked
        // too.
        if ((this.constraints & TextField.PASSWORD) != 0) {
            final StringBuffer stars = new StringBuffer();
            for (int i = 0; i < value.length(); ++i) {
                stars.append('*');
            }
            this.showValue = stars.toString();
        }
        else {
            this.showValue = value;
        }
    }
}
