/*
 * A topic as ForumApi.toTopics reads it from a reply struct, with omitted counts at 0 and omitted
 * flags false. toTopics never sets the can flags or isApproved, so they stay false.
 */
package app.forum.model;

import java.util.Date;

public class Topic {
    public String forumId;
    public String forumName;
    public String topicId;
    public String title;
    public boolean isSticky;
    public boolean isAnnouncement;
    public boolean isClosed;
    public boolean isDeleted;
    public int replyCount;
    public boolean hasNewPost;
    public int viewCount;
    public String authorName;
    public String authorDisplayName;
    public String authorUserName;
    public int likeCount;
    public Date lastReplyTime;
    public Date postTime;
    public String shortContent;
    public String iconUrl;
    public boolean isSubscribed;
    public boolean canDelete;
    public boolean canClose;
    public boolean canApprove;
    public boolean canStick;
    public boolean canMove;
    public boolean canRename;
    public boolean isApproved;
    public boolean canBan;
}
