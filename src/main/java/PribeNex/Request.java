package PribeNex;

import java.util.Hashtable;
import java.util.Vector;

// A request to the server, or a row of a page that can make one.
// type: 0, 2 (submit), 5, 9 go to the server; 1 is an input field (element); 7 goes back to the game;
// -1 is a row that does nothing (text).
final class Request
{
    int type;
    short command;
    int status;
    Object element;
    // must stay the literal "" unless set: WebGameScreen.buildUrl compares it by identity
    String path = "";
    String action = "";
    Hashtable params;
    // session keys (Config.session) sent with the request
    Vector requiredKeys;
    boolean noCache;
    // the input fields a submit sends
    Vector inputs;

    // Adds the required session keys and the form's fields to params, keeping what is there.
    void prepare() {
        // The table is made here when absent, so a request with neither keys nor fields still gets
        // an empty table.
        if (this.params == null) {
            this.params = new Hashtable();
        }
        if (this.requiredKeys != null) {
            for (int i = 0; i < this.requiredKeys.size(); ++i) {
                final Object key = this.requiredKeys.elementAt(i);
                final Object value = Config.session.get(key);
                // A missing session key goes out as "", because a Hashtable takes no null values.
                this.params.put(key, (value == null) ? "" : value);
            }
        }
        if (this.inputs != null) {
            for (int j = 0; j < this.inputs.size(); ++j) {
                final InputElement input = (InputElement)this.inputs.elementAt(j);
                // Fields go in after the session keys, so a field named like a session key wins.
                // input.value must not be null.
                this.params.put(input.name, input.value);
            }
        }
    }
}
