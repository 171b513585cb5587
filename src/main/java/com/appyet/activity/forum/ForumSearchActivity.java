/*
 * Search result screen: titled with the query, it puts one topic list fragment in Search mode into
 * its frame and retitles itself with whichever topic is picked.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.alasmarcompany.app.latest.fashion.trends.R;
import com.appyet.context.ApplicationContext;
import com.appyet.context.Enums.DisplayMode;

import app.forum.ForumTopicFragment;

/**
 * The topics found for ARG_SEARCH_QUERY.
 */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.ForumSelectListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_browse_root);
        setTitle(getIntent().getStringExtra("ARG_SEARCH_QUERY"));
        // Skipped on recreation, where the fragment manager restores the fragment already added.
        if (savedInstanceState == null) {
            // Copying every intent extra passes the query and the rest on to the fragment; the
            // display mode is added on top of them.
            Bundle args = new Bundle(getIntent().getExtras());
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Search);
            Fragment fragment = new ForumTopicFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment").commit();
        }
    }

    /**
     * Shows the selected topic's title (this app has no topic reader).
     */
    @Override
    public void onForumSelected(Long moduleId, String forumId, String topicId) {
        setTitle(((ApplicationContext) getApplicationContext()).selectedItemHolder.selectedItem.title);
    }
}
