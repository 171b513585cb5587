/*
 * The message form: recipient, subject and text are sent through the forum repository as a new
 * conversation in the module taken from the intent.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.alasmarcompany.app.latest.fashion.trends.R;

import app.forum.api.ApiResults;

/**
 * Starts a conversation with a recipient.
 */
public class ForumNewConversationActivity extends ForumFormActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.new_conversation);
    }

    @Override
    public int[] fields() {
        return new int[] { R.id.recipient, R.id.subject, R.id.text };
    }

    @Override
    public int buttonText() {
        return R.string.send;
    }

    @Override
    public ApiResults.ApiResponse<?> submit(String[] values) throws Exception {
        // Indexes follow fields(): 0 is the recipient, 1 the subject and 2 the text, all already
        // trimmed and non-empty.
        return appContext.forumRepository.newConversation(moduleId, values[0], values[1], values[2]);
    }
}
