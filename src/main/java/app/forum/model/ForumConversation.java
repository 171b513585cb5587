/*
 * One conversation, copied field by field from a get_conversations reply struct in
 * ForumRepository.getConversations.
 */
package app.forum.model;

import java.util.Date;
import java.util.HashMap;

public class ForumConversation {
    /** The conversation id. */
    public String id;
    /** The user id of the last author. */
    public String lastUserId;
    /** The time of the last message. */
    public Date lastTime;
    /** The title. */
    public String title;
    /** The participants: user id to a map with "username" as bytes and "icon_url". */
    public HashMap<String, Object> participants;
}
