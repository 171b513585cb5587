/*
 * The list modes the topic fragments take, and the screen names passed to Analytics.
 */
package com.appyet.context;

public class Enums {
    public enum DisplayMode { Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search }

    public enum ScreenName { FeedArticleView }
}
