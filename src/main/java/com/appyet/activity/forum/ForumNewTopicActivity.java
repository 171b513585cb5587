/*
 * The new topic form: subject and text are posted through the forum repository, and the form
 * closes once the post is accepted.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.alasmarcompany.app.latest.fashion.trends.R;

import app.forum.api.ApiResults;

/**
 * Posts a new topic to the forum in ARG_FORUM_ID.
 */
public class ForumNewTopicActivity extends ForumFormActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.new_thread);
    }

    @Override
    public int[] fields() {
        return new int[] { R.id.subject, R.id.text };
    }

    @Override
    public int buttonText() {
        return R.string.post;
    }

    @Override
    public ApiResults.ApiResponse<?> submit(String[] values) throws Exception {
        // The forum id is read from the intent at send time, and a missing extra passes null on.
        // values[0] is the subject and values[1] the text, in the order fields() gives them.
        return appContext.forumRepository.newTopic(moduleId, getIntent().getStringExtra("ARG_FORUM_ID"), values[0], values[1]);
    }
}
