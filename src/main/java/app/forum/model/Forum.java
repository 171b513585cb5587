/*
 * One node of a module's forum tree, as ForumApi.toForums reads it. Categories come from the
 * server's sub_only flag.
 */
package app.forum.model;

public class Forum {
    public String id;
    public String name;
    public String description;
    /**
     * "-1" for a top-level forum.
     */
    public String parentId;
    public boolean isCategory;
    public boolean hasNewPost;
    public String logoUrl;
}
