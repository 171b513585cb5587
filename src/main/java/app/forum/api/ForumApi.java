/*
 * Talks to the forum server. call builds a new client for every request and puts the ForumData's
 * session token first. signIn writes the token and user into that ForumData, so every later call
 * on it sends the new token. It also records them per forum address in an in-memory map. toForums
 * and toTopics turn arrays of reply structs into model objects, leaving missing strings null,
 * missing flags false and missing counts 0.
 */
package app.forum.api;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.forum.model.Forum;
import app.forum.model.ForumData;
import app.forum.model.Topic;

/**
 * XML-RPC client of the forum server. Every call sends the session token first ("" while signed
 * out) and answers a struct whose "result" tells success and "result_text" the server's message.
 */
public class ForumApi {

    /** The last session token and user id the server gave out, per forum address. */
    private final Map<String, String[]> sessions = new HashMap<>();

    /**
     * No client is kept between calls. The timeouts are in milliseconds: 10 s to connect and 30 s
     * for the reply. A reply that is not a struct makes the cast throw ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> call(ForumData forum, String method, Object... params) throws Exception {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(forum.url));
        config.setConnectionTimeout(10000);
        config.setReplyTimeout(30000);
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        // For example, call(forum, "login", "ann", "pw") sends [token, "ann", "pw"], with the
        // token sent as "" while sessionInfo is null.
        Object[] args = new Object[params.length + 1];
        args[0] = forum.sessionInfo != null ? forum.sessionInfo : "";
        System.arraycopy(params, 0, args, 1, params.length);
        return (Map<String, Object>) client.execute(method, args);
    }

    public static boolean isSuccess(Map<String, Object> response) {
        // A missing or non-boolean "result" counts as failure.
        return Boolean.TRUE.equals(response.get("result"));
    }

    public static String message(Map<String, Object> response) {
        return (String) response.get("result_text");
    }

    /**
     * Signs in; on success the forum holds the session and the user.
     */
    public Map<String, Object> signIn(ForumData forum, String userName, String password) throws Exception {
        Map<String, Object> response = call(forum, "login", userName, password);
        if (isSuccess(response)) {
            forum.sessionInfo = (String) response.get("token");
            forum.userId = (String) response.get("user_id");
            forum.userName = (String) response.get("username");
            // Keyed by address, so two modules with the same url share one entry, and the later
            // sign-in replaces the earlier.
            sessions.put(forum.url, new String[] { forum.sessionInfo, forum.userId });
        }
        return response;
    }

    /**
     * Returns "" when no sign-in has succeeded for this address in this ForumApi instance, since
     * the map lives only in memory.
     */
    public String getSessionToken(ForumData forum) {
        String[] session = sessions.get(forum.url);
        return session != null ? session[0] : "";
    }

    public String getUserToken(ForumData forum) {
        String[] session = sessions.get(forum.url);
        return session != null ? session[1] : "";
    }

    /**
     * Each element must be a struct, or the cast throws. Forums come back in server order.
     */
    public static List<Forum> toForums(Object[] structs) {
        List<Forum> forums = new ArrayList<>();
        for (Object o : structs) {
            Map<?, ?> m = (Map<?, ?>) o;
            Forum forum = new Forum();
            forum.id = (String) m.get("forum_id");
            forum.name = (String) m.get("forum_name");
            forum.description = (String) m.get("description");
            forum.parentId = (String) m.get("parent_id");
            // A forum marked sub_only becomes a category; an absent or non-true value gives false.
            forum.isCategory = Boolean.TRUE.equals(m.get("sub_only"));
            forum.hasNewPost = Boolean.TRUE.equals(m.get("new_post"));
            forum.logoUrl = (String) m.get("logo_url");
            forums.add(forum);
        }
        return forums;
    }

    public static List<Topic> toTopics(Object[] structs) {
        List<Topic> topics = new ArrayList<>();
        for (Object o : structs) {
            Map<?, ?> m = (Map<?, ?>) o;
            Topic topic = new Topic();
            topic.forumId = (String) m.get("forum_id");
            topic.forumName = (String) m.get("forum_name");
            topic.topicId = (String) m.get("topic_id");
            topic.title = (String) m.get("topic_title");
            topic.authorName = (String) m.get("topic_author_name");
            topic.authorDisplayName = (String) m.get("topic_author_display_name");
            topic.authorUserName = (String) m.get("topic_author_username");
            topic.iconUrl = (String) m.get("icon_url");
            topic.shortContent = (String) m.get("short_content");
            topic.postTime = (Date) m.get("post_time");
            topic.lastReplyTime = (Date) m.get("last_reply_time");
            topic.replyCount = count(m.get("reply_number"));
            topic.viewCount = count(m.get("view_number"));
            topic.likeCount = count(m.get("like_count"));
            topic.isSticky = Boolean.TRUE.equals(m.get("is_sticky"));
            topic.isAnnouncement = Boolean.TRUE.equals(m.get("is_announcement"));
            topic.isClosed = Boolean.TRUE.equals(m.get("is_closed"));
            topic.isDeleted = Boolean.TRUE.equals(m.get("is_deleted"));
            topic.isSubscribed = Boolean.TRUE.equals(m.get("is_subscribed"));
            topic.hasNewPost = Boolean.TRUE.equals(m.get("new_post"));
            topics.add(topic);
        }
        return topics;
    }

    /**
     * Anything but an Integer, including a missing value, counts as 0.
     */
    private static int count(Object value) {
        return value instanceof Integer ? (Integer) value : 0;
    }
}
