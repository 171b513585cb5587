/*
 * The sign-in form: the user name and password are sent through the forum repository for the
 * module in the intent, and the form closes with result 1 when they are accepted.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.alasmarcompany.app.latest.fashion.trends.R;

import app.forum.api.ApiResults;

/**
 * Signs the forum module in with a user name and password.
 */
public class ForumSignInActivity extends ForumFormActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.sign_in);
    }

    @Override
    public int[] fields() {
        return new int[] { R.id.user_name, R.id.password };
    }

    @Override
    public int buttonText() {
        return R.string.sign_in;
    }

    @Override
    public ApiResults.ApiResponse<?> submit(String[] values) throws Exception {
        // values[0] is the user name and values[1] the password, both already trimmed by the form.
        return appContext.forumRepository.signIn(moduleId, values[0], values[1]);
    }
}
