/*
 * Runs one request on the thread that calls run: it opens the URL, writes the body when there is
 * one, and reads the reply only for 200, adding each chunk to WebGameScreen.bytesReceived. The
 * finished and cancelled flags, guarded by the task's own monitor, settle the race between run,
 * cancel and timeout, which may run on different threads. Whichever sets a flag first wins, and
 * the later ones do nothing. connection is published only under that lock, so cancel and timeout
 * can close it to break a blocking read.
 */
package PribeNex;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// One HTTP exchange, run on its own thread by the Loader. Ends in exactly one callback, or none
// when cancelled: onResponse when the server answered (data only for 200 OK), onError when the
// connection failed or the Loader's time ran out.
final class HttpTask implements Runnable
{
    private final String url;
    private final byte[] body;
    private final NetworkCallback callback;
    private String method;
    private byte[] data;
    /**
     * Left at 0 when the connection fails; after a non-200 reply it holds the code while data
     * stays null.
     */
    int responseCode;
    private Exception error;
    private String errorMessage;
    private HttpConnection connection;
    private boolean cancelled;
    private boolean finished;

    HttpTask(final String url, final byte[] body, final NetworkCallback callback) {
        this.url = url;
        this.body = body;
        this.callback = callback;
        this.method = HttpConnection.POST;
        this.errorMessage = "";
    }

    void setMethod(final String method) {
        this.method = method;
    }

    byte[] getData() {
        return this.data;
    }

    Exception getError() {
        return this.error;
    }

    String getErrorMessage() {
        return this.errorMessage;
    }

    public void run() {
        HttpConnection c = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            c = (HttpConnection)Connector.open(this.url);
            // If timeout or cancel ended the task while Connector.open blocked, the new connection
            // is not kept. The return still runs the finally block, which closes it, and no
            // callback follows.
            synchronized (this) {
                if (this.finished || this.cancelled) {
                    return;
                }
                this.connection = c;
            }
            c.setRequestMethod(this.method);
            c.setRequestProperty("User-Agent", WebGameScreen.platform);
            if (this.body != null) {
                c.setRequestProperty("Content-Type", "application/octet-stream");
                c.setRequestProperty("Content-Length", String.valueOf(this.body.length));
                out = c.openOutputStream();
                out.write(this.body);
                out.close();
                // Cleared so the finally block does not close the stream a second time.
                out = null;
            }
            this.responseCode = c.getResponseCode();
            if (this.responseCode == HttpConnection.HTTP_OK) {
                in = c.openInputStream();
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[512];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                    WebGameScreen.bytesReceived += n;
                }
                this.data = bytes.toByteArray();
            }
        }
        catch (Exception ex) {
            this.error = ex;
            // A null message falls back to the exception's toString, so errorMessage is never
            // null.
            this.errorMessage = (ex.getMessage() == null) ? ex.toString() : ex.getMessage();
        }
        finally {
            close(in);
            close(out);
            close(c);
        }
        // Exceptions raised because cancel or timeout closed the connection also land here; end
        // returns false for them, so no second callback is made.
        if (this.end()) {
            if (this.error == null) {
                this.callback.onResponse(this);
            }
            else {
                this.callback.onError(this);
            }
        }
    }

    private synchronized boolean end() {
        if (this.finished || this.cancelled) {
            return false;
        }
        this.finished = true;
        return true;
    }

    // Drops the exchange without a callback.
    void cancel() {
        synchronized (this) {
            this.cancelled = true;
        }
        // Closed outside the lock to interrupt a blocked read; connection may still be null while
        // Connector.open runs, and close ignores null.
        close(this.connection);
    }

    // Gives the exchange up with an error, unless it has ended already.
    void timeout() {
        synchronized (this) {
            if (this.finished || this.cancelled) {
                return;
            }
            this.finished = true;
            this.errorMessage = "timeout";
        }
        close(this.connection);
        // Runs on the Loader's timer thread; error may still be null here, so errorMessage
        // "timeout" is what marks this case.
        this.callback.onError(this);
    }

    private static void close(final Object o) {
        try {
            if (o instanceof InputStream) {
                ((InputStream)o).close();
            }
            else if (o instanceof OutputStream) {
                ((OutputStream)o).close();
            }
            else if (o instanceof HttpConnection) {
                ((HttpConnection)o).close();
            }
        }
        catch (Exception ex) {
            // closed already
        }
    }
}
