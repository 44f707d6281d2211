package PribeNex;

// One row of the player list (command 28).
public final class PlayerInfo
{
    public String uid;
    /**
     * Parsed from "sc"; 0 when the value is missing or not a number.
     */
    public int score;
}
