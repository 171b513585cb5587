/*
 * One page of conversations as ForumRepository.getConversations builds it. The list starts empty
 * and is filled only on success.
 */
package app.forum.model;

import java.util.ArrayList;

public class ConversationPage {
    /**
     * The conversations of the page.
     */
    public ArrayList<ForumConversation> conversations = new ArrayList<>();
}
