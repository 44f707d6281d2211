package PribeNex;

// A user as the server describes one: the logged-in user (command 26) or an opponent (command 25).
public final class UserInfo
{
    public String uid;
    public String name;
    /**
     * These are filled from the server's reply, and nothing here checks the values.
     */
    public int score;
}
