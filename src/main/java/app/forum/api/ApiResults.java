/*
 * Result holders for repository calls that report the server's outcome instead of throwing, plus
 * the share link of a topic.
 */
package app.forum.api;

import app.forum.model.ForumData;

public class ApiResults {

    /**
     * ForumRepository.response sets data only when success is true, so a failed call always
     * carries null data.
     */
    public static class ApiResponse<T> {
        public boolean success;
        public String message;
        public T data;
    }

    public static class SubscribeResult {
        public boolean success;
        public String message;
    }

    /**
     * The topic's web address on the forum, e.g. http://host/topic/12 for the forum at
     * http://host/xmlrpc; announcements live under /announcement/.
     */
    public static String buildTopicShareText(ForumData forum, String topicId, String title, String forumId, boolean isAnnouncement) {
        // Cuts at the last '/', dropping only the final path segment of the endpoint. A url
        // without any '/' makes substring throw.
        String root = forum.url.substring(0, forum.url.lastIndexOf('/'));
        return root + (isAnnouncement ? "/announcement/" : "/topic/") + topicId;
    }
}
