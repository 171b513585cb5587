/*
 * Shared by ForumRepository, which keeps one per module and changes it in place, and by ForumApi,
 * which reads sessionInfo on every call.
 */
package app.forum.model;

import java.util.List;
import java.util.Map;

/**
 * What the app holds of one forum module: its address, config, forums and the signed-in user.
 */
public class ForumData {
    public long moduleId;
    public String url;
    public Map<String, Object> config;
    public List<Forum> forums;
    /**
     * Non-null only after loadForums, and used as the sign that the forums are loaded.
     */
    public Map<String, Forum> forumIndex;
    /**
     * The session token sent with each call; empty while signed out, null until initialised.
     */
    public String sessionInfo;
    public String userId;
    public String userName;

    public boolean isSignedIn() {
        return sessionInfo != null && sessionInfo.length() > 0;
    }

    public boolean canCreateTopic() {
        return isSignedIn() && configFlag("can_post");
    }

    public boolean isSubscribeEnabled() {
        return configFlag("subscribe");
    }

    /**
     * False until loadConfig has filled config, so canCreateTopic and isSubscribeEnabled report
     * false before then.
     */
    private boolean configFlag(String key) {
        return config != null && Boolean.TRUE.equals(config.get(key));
    }
}
