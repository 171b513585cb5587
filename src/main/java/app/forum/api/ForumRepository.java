/*
 * Gives the screens each forum module's data through one ForumData per module id, created on first
 * use from the module's url and changed in place by later loads and sign-ins. It also caches
 * subscribed forums, and subscribed topics page by page, until a subscribe call or a clear drops
 * them. List calls go through checked, so a server refusal throws. Calls that return ApiResponse
 * go through response, which keeps data only on success. The session is saved in the shared
 * preferences file "forum_session", under keys common to all modules. initForumSession copies the
 * saved session into ForumData so that calls send it.
 */
package app.forum.api;

import android.content.SharedPreferences;

import com.appyet.context.ApplicationContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.forum.model.ConversationPage;
import app.forum.model.Forum;
import app.forum.model.ForumConversation;
import app.forum.model.ForumData;
import app.forum.model.StatisticsResponse;
import app.forum.model.Topic;

/**
 * The forum modules' data as the screens ask for it, fetched through ForumApi. Failures of the
 * list calls throw, so the screens' tasks show their error; the calls that answer an ApiResponse
 * carry the server's message instead.
 */
public class ForumRepository {
    public final ApplicationContext context;
    public final ForumApi api;
    /**
     * Only getForumData reads or adds entries, under the object lock. Every caller gets the same
     * ForumData instance, so writes by loadForums or signIn reach them all.
     */
    private final Map<Long, ForumData> forumData = new HashMap<>();
    private final Map<Long, List<Forum>> subscribedForums = new HashMap<>();
    /**
     * Module id, then page number, then the topics of that page.
     */
    private final Map<Long, Map<Integer, List<Topic>>> subscribedTopics = new HashMap<>();

    public ForumRepository(ApplicationContext context, ForumApi api) {
        this.context = context;
        this.api = api;
    }

    /**
     * Synchronized so that two threads cannot create two ForumData objects for one module. The
     * module manager must know the id.
     */
    public synchronized ForumData getForumData(long moduleId) {
        ForumData data = forumData.get(moduleId);
        if (data == null) {
            data = new ForumData();
            data.moduleId = moduleId;
            data.url = context.moduleManager.getModule(moduleId).url;
            forumData.put(moduleId, data);
        }
        return data;
    }

    public void loadConfig(long moduleId) throws Exception {
        ForumData data = getForumData(moduleId);
        // ForumData's config flags read false until this has succeeded.
        data.config = checked(api.call(data, "get_config"));
    }

    public void loadForums(long moduleId) throws Exception {
        ForumData data = getForumData(moduleId);
        List<Forum> forums = ForumApi.toForums((Object[]) checked(api.call(data, "get_forum")).get("forums"));
        // LinkedHashMap keeps the server's order. If two forums share an id, both stay in the list
        // but the index holds the later one.
        Map<String, Forum> index = new LinkedHashMap<>();
        for (Forum forum : forums) {
            index.put(forum.id, forum);
        }
        // The index is assigned last. A non-null index is what getForum and LoadForumsTask take to
        // mean the forums are loaded.
        data.forums = forums;
        data.forumIndex = index;
    }

    public Forum getForum(long moduleId, String forumId) throws Exception {
        ForumData data = getForumData(moduleId);
        if (data.forumIndex == null) {
            loadForums(moduleId);
        }
        // Returns null for an id the tree does not contain.
        return data.forumIndex.get(forumId);
    }

    // The session: signing in saves it, so a later start restores it.

    public ApiResults.ApiResponse<ForumData> signIn(long moduleId, String userName, String password) throws Exception {
        ForumData data = getForumData(moduleId);
        Map<String, Object> response = api.signIn(data, userName, password);
        // data is the ForumData only when the login succeeded.
        ApiResults.ApiResponse<ForumData> result = response(response, data);
        if (result.success) {
            // Saved under fixed keys, so a sign-in to another module overwrites this one's saved
            // session.
            saveForumSession(data.sessionInfo, data.userId);
        }
        return result;
    }

    public boolean isForumDataLoaded() {
        // True once any session has been saved, even an empty one, whatever the module and whether
        // or not forums are loaded.
        return preferences().contains("forum_session_token");
    }

    public void saveForumSession(String sessionToken, String userToken) {
        preferences().edit().putString("forum_session_token", sessionToken)
                .putString("forum_user_token", userToken).apply();
    }

    public void initForumSession(long moduleId) {
        ForumData data = getForumData(moduleId);
        // Defaults to "" when nothing was saved, so after this sessionInfo is never null.
        data.sessionInfo = preferences().getString("forum_session_token", "");
        data.userId = preferences().getString("forum_user_token", "");
    }

    private SharedPreferences preferences() {
        // Mode 0 is MODE_PRIVATE.
        return context.getSharedPreferences("forum_session", 0);
    }

    // Topic lists

    public List<Topic> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws Exception {
        return topics(moduleId, "get_topic", forumId, page, pageSize, mode);
    }

    /**
     * The fetch happens under the lock, so concurrent callers wait for the network. Each page is
     * fetched once and then served from the cache. Callers get a copy, so their edits never reach
     * the cache.
     */
    public synchronized List<Topic> getSubscribedTopics(long moduleId, int page, int pageSize) throws Exception {
        Map<Integer, List<Topic>> pages = subscribedTopics.get(moduleId);
        if (pages == null) {
            subscribedTopics.put(moduleId, pages = new HashMap<>());
        }
        if (!pages.containsKey(page)) {
            // If topics throws, nothing is stored and the page is fetched again next time.
            pages.put(page, topics(moduleId, "get_subscribed_topic", page, pageSize));
        }
        return new ArrayList<>(pages.get(page));
    }

    public synchronized List<Forum> getSubscribedForums(long moduleId) throws Exception {
        if (!subscribedForums.containsKey(moduleId)) {
            ForumData data = getForumData(moduleId);
            subscribedForums.put(moduleId, ForumApi.toForums(
                    (Object[]) checked(api.call(data, "get_subscribed_forum")).get("forums")));
        }
        // Unlike subscribed topics, this hands out the cached list itself.
        return subscribedForums.get(moduleId);
    }

    public synchronized void clearSubscriptions(long moduleId) {
        subscribedForums.remove(moduleId);
        subscribedTopics.remove(moduleId);
    }

    public synchronized void clearSubscribedTopics(long moduleId) {
        subscribedTopics.remove(moduleId);
    }

    public List<Topic> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws Exception {
        // Plain XML-RPC has no null, so a missing name or id is sent as "".
        return topics(moduleId, "get_participated_topic", page, pageSize, nonNull(userName), nonNull(userId));
    }

    public List<Topic> getUnreadTopics(long moduleId, int page, int pageSize) throws Exception {
        return topics(moduleId, "get_unread_topic", page, pageSize);
    }

    public List<Topic> getTimelineTopics(long moduleId, int page, int pageSize) throws Exception {
        return topics(moduleId, "get_latest_topic", page, pageSize);
    }

    public ApiResults.ApiResponse<List<Topic>> getStartedByTopics(long moduleId, String userName, String userId) throws Exception {
        return topicResponse(moduleId, "get_user_topic", userName, userId);
    }

    public ApiResults.ApiResponse<List<Topic>> getRepliedByTopics(long moduleId, String userName, String userId) throws Exception {
        return topicResponse(moduleId, "get_user_reply_post", userName, userId);
    }

    public List<Topic> searchTopics(long moduleId, int page, int pageSize, String query) throws Exception {
        // The query goes before page and page size, unlike in the other list calls.
        return topics(moduleId, "search_topic", nonNull(query), page, pageSize);
    }

    public ApiResults.SubscribeResult subscribeTopic(long moduleId, String topicId) throws Exception {
        return subscribe(moduleId, "subscribe_topic", topicId);
    }

    public ApiResults.SubscribeResult unsubscribeTopic(long moduleId, String topicId) throws Exception {
        return subscribe(moduleId, "unsubscribe_topic", topicId);
    }

    public ApiResults.ApiResponse<String> newTopic(long moduleId, String forumId, String subject, String text) throws Exception {
        Map<String, Object> response = api.call(getForumData(moduleId), "new_topic", forumId, subject, text);
        return response(response, (String) response.get("topic_id"));
    }

    // Statistics and conversations

    public ApiResults.ApiResponse<StatisticsResponse> getStatistics(long moduleId) throws Exception {
        Map<String, Object> response = api.call(getForumData(moduleId), "get_board_stat");
        StatisticsResponse stats = new StatisticsResponse();
        // The counts are read before success is known. A missing key leaves null, and response
        // drops the whole object when the call failed.
        stats.threadCount = (Integer) response.get("total_threads");
        stats.postCount = (Integer) response.get("total_posts");
        stats.memberCount = (Integer) response.get("total_members");
        stats.activeMemberCount = (Integer) response.get("active_members");
        stats.onlineCount = (Integer) response.get("total_online");
        stats.guestOnlineCount = (Integer) response.get("guest_online");
        return response(response, stats);
    }

    @SuppressWarnings("unchecked")
    public ApiResults.ApiResponse<ConversationPage> getConversations(long moduleId, int page, int pageSize) throws Exception {
        Map<String, Object> response = api.call(getForumData(moduleId), "get_conversations", page, pageSize);
        ConversationPage conversationPage = null;
        // The list is read only on success, since a failed reply may lack "list"; otherwise data
        // stays null.
        if (ForumApi.isSuccess(response)) {
            conversationPage = new ConversationPage();
            for (Object o : (Object[]) response.get("list")) {
                Map<String, Object> m = (Map<String, Object>) o;
                ForumConversation conversation = new ForumConversation();
                conversation.id = (String) m.get("conv_id");
                conversation.lastUserId = (String) m.get("last_user_id");
                conversation.lastTime = (Date) m.get("last_conv_time");
                conversation.title = (String) m.get("conv_subject");
                // Each participants value must be a struct map; its entries are copied into a new
                // HashMap.
                conversation.participants = new HashMap<>((Map<String, Object>) m.get("participants"));
                conversationPage.conversations.add(conversation);
            }
        }
        return response(response, conversationPage);
    }

    public ApiResults.ApiResponse<String> newConversation(long moduleId, String recipient, String subject, String text) throws Exception {
        Map<String, Object> response = api.call(getForumData(moduleId), "new_conversation", recipient, subject, text);
        return response(response, (String) response.get("conv_id"));
    }

    private List<Topic> topics(long moduleId, String method, Object... params) throws Exception {
        Map<String, Object> response = checked(api.call(getForumData(moduleId), method, params));
        return ForumApi.toTopics((Object[]) response.get("topics"));
    }

    private ApiResults.ApiResponse<List<Topic>> topicResponse(long moduleId, String method, String userName, String userId) throws Exception {
        Map<String, Object> response = api.call(getForumData(moduleId), method, nonNull(userName), nonNull(userId));
        // Topics are converted only on success, because a failed reply may lack "topics".
        return response(response, ForumApi.isSuccess(response) ? ForumApi.toTopics((Object[]) response.get("topics")) : null);
    }

    private ApiResults.SubscribeResult subscribe(long moduleId, String method, String topicId) throws Exception {
        Map<String, Object> response = api.call(getForumData(moduleId), method, topicId);
        ApiResults.SubscribeResult result = new ApiResults.SubscribeResult();
        result.success = ForumApi.isSuccess(response);
        result.message = ForumApi.message(response);
        // Both subscription caches are dropped whether or not the call succeeded, so the next read
        // fetches fresh lists.
        clearSubscriptions(moduleId);
        return result;
    }

    private static <T> ApiResults.ApiResponse<T> response(Map<String, Object> response, T data) {
        ApiResults.ApiResponse<T> result = new ApiResults.ApiResponse<>();
        result.success = ForumApi.isSuccess(response);
        result.message = ForumApi.message(response);
        result.data = result.success ? data : null;
        return result;
    }

    private static Map<String, Object> checked(Map<String, Object> response) throws Exception {
        if (!ForumApi.isSuccess(response)) {
            // The server's result_text, which may be null, becomes the exception message shown
            // through the screens' error handling.
            throw new Exception(ForumApi.message(response));
        }
        return response;
    }

    private static String nonNull(String value) {
        return value != null ? value : "";
    }
}
