package app.forum.model;

import java.util.Date;
import java.util.HashMap;

public class ForumConversation {
    /** The conversation id. */
    public String a;
    /** The user id of the last author. */
    public String f;
    /** The time of the last message. */
    public Date g;
    /** The title. */
    public String h;
    /** The participants: user id to a map with "username" as bytes and "icon_url". */
    public HashMap<String, Object> l;
}
