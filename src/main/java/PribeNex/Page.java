package PribeNex;

import java.util.Hashtable;

// One entry of the page history: the parsed page and the request that brought it.
final class Page
{
    Hashtable[] data;
    int serial;
    Request request;

    /**
     * Keeps references to the page and the request, not copies.
     */
    Page(final Hashtable[] data, final int serial, final Request request) {
        this.data = data;
        this.serial = serial;
        this.request = request;
    }
}
