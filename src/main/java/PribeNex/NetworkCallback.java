package PribeNex;

// Told by an HttpTask how its exchange ended: onResponse once the server answered (the data may
// still be null on an HTTP error), onError when the connection failed or timed out.
interface NetworkCallback
{
    /**
     * Runs on the task's own thread; onError may instead run on the Loader's timer thread.
     */
    void onResponse(final HttpTask task);

    void onError(final HttpTask task);
}
