/*
 * Stand-in for the forum server, which can't be had here: a small XML-RPC server (Apache
 * xmlrpc-server) on a free port of this machine, its state in memory, seeded from a data file
 * (forum-data.txt beside it). It answers every call that the app's ForumApi makes, from its own
 * data; a failure answers result false with a message.
 */
package forumserver;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.webserver.WebServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ForumServer {

    static class User {
        String id, name, password, displayName, avatar;
        Date lastVisit;
    }

    static class Forum {
        String id, parentId, name, description, logo;
        boolean category;
    }

    static class Topic {
        String id, forumId, authorId, title, content;
        boolean sticky, announcement, closed, deleted;
        int views, likes;
        Date posted;
        List<String[]> replies = new ArrayList<>(); // user id, time millis
    }

    static class Conversation {
        String id, subject;
        List<String> participants = new ArrayList<>();
        String lastUserId;
        Date lastTime;
    }

    /**
     * Every change made through the calls lives only in these collections, so it is gone after
     * stop() and a new server starts again from its data, whereas a real forum server keeps its
     * posts, sessions and subscriptions in lasting storage.
     */
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Forum> forums = new LinkedHashMap<>();
    final Map<String, Topic> topics = new LinkedHashMap<>();
    final List<Conversation> conversations = new ArrayList<>();
    final Set<String> subscriptions = new HashSet<>(); // "user|topic|id" or "user|forum|id"
    final Map<String, String> settings = new HashMap<>();
    final Map<String, String> sessions = new HashMap<>(); // token -> user id
    final long now = System.currentTimeMillis();
    WebServer web;
    /** This server's web root, before the avatar and logo paths of the data. */
    String base;

    /** A server seeded from the data file beside this class. */
    public static ForumServer fromDataFile() throws Exception {
        return new ForumServer(new InputStreamReader(
                ForumServer.class.getResourceAsStream("/forum-data.txt"), StandardCharsets.UTF_8));
    }

    /** A server seeded from data in the data file's format. */
    public static ForumServer fromData(String data) throws Exception {
        return new ForumServer(new StringReader(data));
    }

    ForumServer(Reader data) throws Exception {
        BufferedReader in = new BufferedReader(data);
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = Arrays.copyOf(line.split("\\|", -1), 12);
            switch (f[0]) {
                case "user": {
                    User u = new User();
                    u.id = f[1]; u.name = f[2]; u.password = f[3]; u.displayName = f[4]; u.avatar = f[5];
                    u.lastVisit = ago(f[6]);
                    users.put(u.id, u);
                    break;
                }
                case "forum": {
                    Forum fo = new Forum();
                    fo.id = f[1]; fo.parentId = f[2]; fo.name = f[3]; fo.description = f[4];
                    fo.category = "1".equals(f[5]); fo.logo = f[6];
                    forums.put(fo.id, fo);
                    break;
                }
                case "topic": {
                    Topic t = new Topic();
                    t.id = f[1]; t.forumId = f[2]; t.authorId = f[3]; t.title = f[4];
                    t.sticky = f[5].contains("sticky"); t.announcement = f[5].contains("announcement");
                    t.closed = f[5].contains("closed"); t.deleted = f[5].contains("deleted");
                    t.views = Integer.parseInt(f[6]); t.likes = Integer.parseInt(f[7]);
                    t.posted = ago(f[8]); t.content = f[9];
                    topics.put(t.id, t);
                    break;
                }
                case "reply":
                    topics.get(f[1]).replies.add(new String[] { f[2], String.valueOf(ago(f[3]).getTime()) });
                    break;
                case "subscribe":
                    subscriptions.add(f[1] + "|" + f[2] + "|" + f[3]);
                    break;
                case "conversation": {
                    Conversation c = new Conversation();
                    c.id = f[1]; c.subject = f[2]; c.participants.addAll(Arrays.asList(f[3].split(",")));
                    c.lastUserId = f[4]; c.lastTime = ago(f[5]);
                    conversations.add(c);
                    break;
                }
                case "setting":
                    settings.put(f[1], f[2]);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown data line: " + line);
            }
        }
    }

    private Date ago(String minutes) {
        return minutes == null || minutes.isEmpty() ? null : new Date(now - Long.parseLong(minutes) * 60000L);
    }

    /** Starts on a free port of this machine and answers the address that the app calls. */
    public String start() throws Exception {
        web = new WebServer(0, InetAddress.getLoopbackAddress());
        web.getXmlRpcServer().setHandlerMapping(name -> request -> {
            try {
                return handle(name, request);
            } catch (XmlRpcException e) {
                throw e;
            } catch (Exception e) {
                throw new XmlRpcException(e.toString(), e);
            }
        });
        web.start();
        base = "http://127.0.0.1:" + web.getPort() + "/";
        return base + "xmlrpc";
    }

    public void stop() {
        web.shutdown();
    }

    synchronized Object handle(String method, XmlRpcRequest request) throws Exception {
        Object[] p = new Object[request.getParameterCount()];
        for (int i = 0; i < p.length; i++) {
            p[i] = request.getParameter(i);
        }
        User user = users.get(sessions.get((String) p[0]));
        switch (method) {
            case "get_config":
                return ok("subscribe", true, "can_post", !"0".equals(settings.get("can_post")));
            case "login":
                return login((String) p[1], (String) p[2]);
            case "get_forum": {
                List<Object> list = new ArrayList<>();
                for (Forum fo : forums.values()) {
                    list.add(forum(fo, user));
                }
                return ok("forums", list.toArray());
            }
            case "get_topic": {
                String mode = (String) p[4];
                List<Topic> found = new ArrayList<>();
                for (Topic t : topics.values()) {
                    boolean pinned = "TOP".equals(mode) ? t.sticky : "ANN".equals(mode) ? t.announcement : !t.sticky && !t.announcement;
                    if (t.forumId.equals(p[1]) && pinned) {
                        found.add(t);
                    }
                }
                return topicPage(found, user, (Integer) p[2], (Integer) p[3]);
            }
            case "get_latest_topic":
                return topicPage(new ArrayList<>(topics.values()), user, (Integer) p[1], (Integer) p[2]);
            case "search_topic": {
                String query = ((String) p[1]).toLowerCase();
                List<Topic> found = new ArrayList<>();
                for (Topic t : topics.values()) {
                    if (t.title.toLowerCase().contains(query) || t.content.toLowerCase().contains(query)) {
                        found.add(t);
                    }
                }
                return topicPage(found, user, (Integer) p[2], (Integer) p[3]);
            }
            case "get_user_topic":
            case "get_user_reply_post":
            case "get_participated_topic": {
                boolean paged = method.equals("get_participated_topic");
                String name = (String) p[paged ? 3 : 1], id = (String) p[paged ? 4 : 2];
                User who = name.isEmpty() && id.isEmpty() ? user : findUser(name, id);
                if (who == null) {
                    return fail("Unknown user");
                }
                List<Topic> found = new ArrayList<>();
                for (Topic t : topics.values()) {
                    boolean started = t.authorId.equals(who.id);
                    boolean replied = false;
                    for (String[] r : t.replies) {
                        replied |= r[0].equals(who.id);
                    }
                    if (method.equals("get_user_topic") ? started : method.equals("get_user_reply_post") ? replied : started || replied) {
                        found.add(t);
                    }
                }
                return paged ? topicPage(found, user, (Integer) p[1], (Integer) p[2]) : topicPage(found, user, 0, 1000);
            }
        }
        // The calls below need a signed-in user.
        if (user == null) {
            if (method.equals("get_board_stat")) {
                return statistics();
            }
            return fail("Not signed in");
        }
        switch (method) {
            case "get_board_stat":
                return statistics();
            case "get_unread_topic": {
                List<Topic> found = new ArrayList<>();
                for (Topic t : topics.values()) {
                    if (isNew(t, user)) {
                        found.add(t);
                    }
                }
                return topicPage(found, user, (Integer) p[1], (Integer) p[2]);
            }
            case "get_subscribed_topic": {
                List<Topic> found = new ArrayList<>();
                for (Topic t : topics.values()) {
                    if (subscriptions.contains(user.id + "|topic|" + t.id)) {
                        found.add(t);
                    }
                }
                return topicPage(found, user, (Integer) p[1], (Integer) p[2]);
            }
            case "get_subscribed_forum": {
                List<Object> list = new ArrayList<>();
                for (Forum fo : forums.values()) {
                    if (subscriptions.contains(user.id + "|forum|" + fo.id)) {
                        list.add(forum(fo, user));
                    }
                }
                return ok("forums", list.toArray());
            }
            case "subscribe_topic":
            case "unsubscribe_topic": {
                if (!topics.containsKey(p[1])) {
                    return fail("Unknown topic");
                }
                String key = user.id + "|topic|" + p[1];
                if (method.equals("subscribe_topic")) {
                    subscriptions.add(key);
                } else {
                    subscriptions.remove(key);
                }
                return ok();
            }
            case "new_topic": {
                Forum forum = forums.get(p[1]);
                if (forum == null || forum.category) {
                    return fail("Topics can't be posted here");
                }
                Topic t = new Topic();
                t.id = String.valueOf(topics.size() + 1);
                while (topics.containsKey(t.id)) {
                    t.id = t.id + "0";
                }
                t.forumId = forum.id; t.authorId = user.id; t.title = (String) p[2]; t.content = (String) p[3];
                t.posted = new Date();
                topics.put(t.id, t);
                return ok("topic_id", t.id);
            }
            case "get_conversations": {
                List<Conversation> mine = new ArrayList<>();
                for (Conversation c : conversations) {
                    if (c.participants.contains(user.id)) {
                        mine.add(c);
                    }
                }
                mine.sort(Comparator.comparing((Conversation c) -> c.lastTime).reversed());
                List<Object> list = new ArrayList<>();
                for (Conversation c : page(mine, (Integer) p[1], (Integer) p[2])) {
                    Map<String, Object> participants = new HashMap<>();
                    for (String id : c.participants) {
                        User u = users.get(id);
                        Map<String, Object> details = new HashMap<>();
                        details.put("username", u.name.getBytes(StandardCharsets.UTF_8));
                        if (!u.avatar.isEmpty()) {
                            details.put("icon_url", base + u.avatar);
                        }
                        participants.put(id, details);
                    }
                    list.add(map("conv_id", c.id, "conv_subject", c.subject, "last_user_id", c.lastUserId,
                            "last_conv_time", c.lastTime, "participants", participants));
                }
                return ok("list", list.toArray());
            }
            case "new_conversation": {
                User to = findUser((String) p[1], "");
                if (to == null) {
                    return fail("Unknown user: " + p[1]);
                }
                Conversation c = new Conversation();
                c.id = "c" + (conversations.size() + 1);
                c.subject = (String) p[2];
                c.participants.add(user.id);
                c.participants.add(to.id);
                c.lastUserId = user.id;
                c.lastTime = new Date();
                conversations.add(c);
                return ok("conv_id", c.id);
            }
            default:
                throw new XmlRpcException("Unknown method: " + method);
        }
    }

    private Map<String, Object> login(String name, String password) {
        User u = findUser(name, "");
        if (u == null) {
            return fail("Unknown user: " + name);
        }
        if (!u.password.equals(password)) {
            return fail("Wrong password");
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, u.id);
        return ok("token", token, "user_id", u.id, "username", u.name);
    }

    private Map<String, Object> statistics() {
        String refusal = settings.get("statistics_refused");
        if (refusal != null) {
            return fail(refusal);
        }
        int threads = 0, posts = 0;
        Set<String> active = new HashSet<>();
        for (Topic t : topics.values()) {
            if (!t.deleted) {
                threads++;
                posts += 1 + t.replies.size();
                active.add(t.authorId);
                for (String[] r : t.replies) {
                    active.add(r[0]);
                }
            }
        }
        Map<String, Object> stats = ok("total_threads", threads, "total_posts", posts, "total_members", users.size(),
                "active_members", active.size(), "total_online", new HashSet<>(sessions.values()).size());
        if (settings.containsKey("guests_online")) {
            stats.put("guest_online", Integer.parseInt(settings.get("guests_online")));
        }
        String hidden = settings.get("hide_stats");
        if (hidden != null) {
            stats.keySet().removeAll(Arrays.asList(hidden.split(",")));
        }
        return stats;
    }

    private User findUser(String name, String id) {
        for (User u : users.values()) {
            if (u.name.equalsIgnoreCase(name) || u.id.equals(id)) {
                return u;
            }
        }
        return null;
    }

    private long lastActivity(Topic t) {
        long last = t.posted.getTime();
        for (String[] r : t.replies) {
            last = Math.max(last, Long.parseLong(r[1]));
        }
        return last;
    }

    /** Newer than the user's last visit; for a guest, newer than a day. */
    private boolean isNew(Topic t, User user) {
        long since = user != null && user.lastVisit != null ? user.lastVisit.getTime() : now - 86400000L;
        return lastActivity(t) > since;
    }

    private Map<String, Object> forum(Forum fo, User user) {
        boolean newPost = false;
        for (Topic t : topics.values()) {
            newPost |= t.forumId.equals(fo.id) && isNew(t, user);
        }
        Map<String, Object> m = map("forum_id", fo.id, "forum_name", fo.name, "description", fo.description,
                "parent_id", fo.parentId, "sub_only", fo.category, "new_post", newPost);
        if (!fo.logo.isEmpty()) {
            m.put("logo_url", base + fo.logo);
        }
        return m;
    }

    private Map<String, Object> topicPage(List<Topic> found, User user, int page, int size) {
        found.sort(Comparator.comparingLong(this::lastActivity).reversed());
        List<Object> list = new ArrayList<>();
        for (Topic t : page(found, page, size)) {
            User author = users.get(t.authorId);
            Map<String, Object> m = map("topic_id", t.id, "forum_id", t.forumId, "forum_name", forums.get(t.forumId).name,
                    "topic_title", t.title, "topic_author_username", author.name, "short_content", t.content,
                    "post_time", t.posted, "reply_number", t.replies.size(), "view_number", t.views,
                    "like_count", t.likes, "is_sticky", t.sticky, "is_announcement", t.announcement,
                    "is_closed", t.closed, "is_deleted", t.deleted, "new_post", isNew(t, user),
                    "is_subscribed", user != null && subscriptions.contains(user.id + "|topic|" + t.id));
            if (!author.displayName.isEmpty()) {
                m.put("topic_author_display_name", author.displayName);
            }
            if (!author.avatar.isEmpty()) {
                m.put("icon_url", base + author.avatar);
            }
            if (!t.replies.isEmpty()) {
                m.put("last_reply_time", new Date(lastActivity(t)));
            }
            list.add(m);
        }
        return ok("topics", list.toArray());
    }

    private static <T> List<T> page(List<T> all, int page, int size) {
        int from = Math.min(all.size(), page * size);
        return all.subList(from, Math.min(all.size(), from + size));
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            m.put((String) pairs[i], pairs[i + 1]);
        }
        return m;
    }

    private static Map<String, Object> ok(Object... pairs) {
        Map<String, Object> m = map(pairs);
        m.put("result", true);
        return m;
    }

    private static Map<String, Object> fail(String message) {
        return map("result", false, "result_text", message);
    }
}
