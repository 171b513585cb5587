/*
 * Hosts the app's one screen: a strip of fixed tab names whose selection swaps a single fragment
 * into the content frame. showTab drops the old tab's Back callback and fragment, then commits the
 * fragment that createFragment builds with the forum module id and the current user in its
 * arguments. Fragments reach back through setBackCallback for Back and through hideToolbar and
 * showToolbar for the bar. Request 8 results come back here and are passed on to the fragment
 * shown.
 */
package com.appyet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.alasmarcompany.app.latest.fashion.trends.R;
import com.appyet.context.ApplicationContext;
import com.appyet.context.Enums.DisplayMode;
import com.appyet.context.ModuleManager;
import com.appyet.fragment.ExploreFragment;
import com.appyet.fragment.FilesFragment;
import com.appyet.fragment.HomeFragment;
import com.appyet.fragment.MediaFragment;
import com.google.android.material.tabs.TabLayout;

import app.forum.ConversationListFragment;
import app.forum.ForumBrowseContainerFragment;
import app.forum.ForumStatisticsFragment;
import app.forum.ForumTopicContainerFragment;
import app.forum.ForumTopicFragment;
import app.forum.model.ForumData;

/**
 * The start: the action bar, a tab bar that swaps the content frame's fragment, and a banner
 * placeholder.
 */
public class MainActivity extends AppCompatActivity implements ForumTopicFragment.ForumSelectListener,
        ConversationListFragment.OnConversationSelectedListener {
    /**
     * These names are the tab titles, the keys createFragment switches on and the fragment tags,
     * so a name changed here must also change in the switch.
     */
    public static final String[] TABS = { "Home", "Explore", "Forums", "Subscribed", "Unread", "Timeline",
            "Participated", "Started", "Replied", "Messages", "Statistics", "Files", "Media" };

    public ApplicationContext appContext;
    public TabLayout tabBar;
    public View topBar;
    /**
     * The Back handler of the fragment shown. At most one is kept, and it is dropped on every tab
     * change.
     */
    public MainActivityCallback backCallback;
    public boolean toolbarShown = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_main);
        topBar = findViewById(R.id.top_bar);
        // Handing the banner to the app-wide UiController lets fragments show or hide it without
        // holding this activity.
        appContext.uiController.banner = findViewById(R.id.banner);
        tabBar = findViewById(R.id.tab_bar);
        for (String name : TABS) {
            // Added unselected, so nothing is selected until tab 0 is picked below, after the
            // listener is in place to react to it.
            tabBar.addTab(tabBar.newTab().setText(name), false);
        }
        tabBar.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(String.valueOf(tab.getText()));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // On recreation the fragment manager restores the shown fragment itself, and selecting a
        // tab here would replace it.
        if (savedInstanceState == null) {
            tabBar.getTabAt(0).select();
        }
    }

    public void showTab(String name) {
        // Left registered, the old fragment's callback would keep catching Back after that
        // fragment is gone.
        if (backCallback != null) {
            backCallback.remove();
            backCallback = null;
        }
        setTitle(name);
        // The previous tab's fragment leaves first, so the next one's views are the only ones found.
        Fragment previous = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (previous != null) {
            getSupportFragmentManager().beginTransaction().remove(previous).commitNow();
        }
        // The name doubles as the fragment tag, e.g. the Files tab's fragment is found by
        // findFragmentByTag("Files").
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, createFragment(name), name).commit();
    }

    /**
     * Every fragment gets the module id under both keys plus the forum user's name and id. The
     * switch only picks the class and, for topic list tabs, adds the display mode; a name it lacks
     * yields a ForumTopicContainerFragment with no mode.
     */
    public Fragment createFragment(String name) {
        Bundle args = new Bundle();
        args.putLong("ARG_MODULE_ID", ModuleManager.FORUM_MODULE_ID);
        args.putLong("ModuleId", ModuleManager.FORUM_MODULE_ID);
        ForumData forum = appContext.forumRepository.getForumData(ModuleManager.FORUM_MODULE_ID);
        args.putString("ARG_USER_NAME", forum.userName);
        args.putString("ARG_USER_ID", forum.userId);
        // The default serves the six topic list tabs, e.g. "Unread" keeps it and only adds
        // DisplayMode.Unread.
        Fragment fragment = new ForumTopicContainerFragment();
        switch (name) {
            case "Home":
                fragment = new HomeFragment();
                break;
            case "Explore":
                fragment = new ExploreFragment();
                break;
            case "Forums":
                fragment = new ForumBrowseContainerFragment();
                break;
            case "Subscribed":
                args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Subscribed);
                break;
            case "Unread":
                args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Unread);
                break;
            case "Timeline":
                args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Timeline);
                break;
            case "Participated":
                args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Participated);
                break;
            case "Started":
                args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.StartedBy);
                break;
            case "Replied":
                args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.RepliedBy);
                break;
            case "Messages":
                fragment = new ConversationListFragment();
                break;
            case "Statistics":
                fragment = new ForumStatisticsFragment();
                break;
            case "Files":
                fragment = new FilesFragment();
                break;
            case "Media":
                fragment = new MediaFragment();
                break;
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows the selected topic's title (this app has no topic reader).
     */
    @Override
    public void onForumSelected(Long moduleId, String forumId, String topicId) {
        // Reads the topic the list stored in SelectedItemHolder before calling; the ids passed in
        // are not used.
        setTitle(appContext.selectedItemHolder.selectedItem.title);
    }

    /**
     * Shows the selected conversation's title (this app has no conversation reader).
     */
    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        setTitle(appContext.selectedItemHolder.selectedConversation.title);
    }

    /**
     * Keeps the Back callback of the fragment shown.
     */
    public void setBackCallback(MainActivityCallback callback) {
        // Removing the previous callback first keeps only one registered. Because it is bound to
        // this activity's lifecycle, the new one is also dropped when the activity is destroyed.
        if (backCallback != null) {
            backCallback.remove();
        }
        backCallback = callback;
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    public boolean isToolbarShown() {
        return toolbarShown;
    }

    public void hideToolbar(Animation animation) {
        toolbarShown = false;
        // The action bar and the top bar hide together. The flag is set first, so isToolbarShown
        // answers right away.
        getSupportActionBar().hide();
        if (animation != null) {
            topBar.startAnimation(animation);
        }
        topBar.setVisibility(View.GONE);
    }

    public void showToolbar(Animation animation) {
        toolbarShown = true;
        getSupportActionBar().show();
        // The bar is made visible before its animation starts, so the animation has something to
        // draw.
        topBar.setVisibility(View.VISIBLE);
        if (animation != null) {
            topBar.startAnimation(animation);
        }
    }

    /**
     * Results of the screens started from here (request 8) go on to the fragment shown.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 8) {
            Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (current != null) {
                current.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
