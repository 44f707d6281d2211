package PribeNex;

// Element kinds of a page: the value of each element's "tpp" key. Values are Strings.
//  text   "va" text, "xo" x offset
//  link   "va" text, "ty" request type (default 0, 7 = back to the game), "cm" command, "pa" path, "ac" action
//  input  "nm" field name, "ti" title, "va" value, "ct" constraints, "mx" max length, "pm" popup mode
//  submit "va" text, "cm" command, "ac" action; sends the page's input fields
//  br     an empty row
//  data   session values to keep (respCode, msg, _uid, _sid, _uuid, ...); not shown
//  player "ui" uid, "sc" score, "va" name; a row of the player list, links to the player's info
//  user   "ui" uid, "va" name, "sc" score; not shown
final class Labels
{
    /**
     * An entry's index is the kind number that NetHandler.render switches on, so the order must
     * stay and new kinds go at the end.
     */
    static final String[] elementTypes = { "text", "link", "input", "submit", "br", "data", "player", "user" };
}
