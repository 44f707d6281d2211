package PribeNex;

// The game's callback for community requests. type: 1 result uploaded (command 11), 2 logged in,
// 3 opponent info (command 25), 4 player list (command 28), 5 user info (command 26).
// The result code and message are read with PribeNex_2.getServerRespone().
public interface InfoListener
{
    /**
     * Called from the forum canvas's tick thread, up to 100 ms after the reply came.
     */
    void notifyInfo(int type);
}
