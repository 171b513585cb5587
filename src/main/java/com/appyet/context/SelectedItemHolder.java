/*
 * Slots a list fills before calling its listener, which then reads the picked topic or
 * conversation from here.
 */
package com.appyet.context;

import app.forum.model.ForumConversation;
import app.forum.model.ForumListItem;

/**
 * The item a list hands to the screen that shows it.
 */
public class SelectedItemHolder {
    public ForumListItem selectedItem;
    public ForumConversation selectedConversation;
}
