/*
 * Builds the home list of forums for a RecyclerView. onViewCreated starts LoadHomeTask, which
 * loads the forum tree off the main thread, then on the main thread fills allItems with header,
 * search, group and forum rows and installs one of two adapters. The search mode setting picks the
 * adapter, and exactly one of adapter and adapter2 ends up set. allItems stays the full unfiltered
 * list; search filters it into a fresh list each time and hands that to whichever adapter exists,
 * so it must only run after the load has finished.
 */
package com.appyet.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alasmarcompany.app.latest.fashion.trends.R;
import com.appyet.context.ApplicationContext;
import com.appyet.context.ModuleManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.forum.model.Forum;
import app.forum.model.ForumData;
import app.ui.BackgroundTask;
import app.ui.list.HomeListAdapter;
import app.ui.list.HomeListAdapter2;
import app.util.ErrorLogger;

/**
 * The forum's forums: a header, the search row (search mode 1) and a group row per category with
 * its forums; in search mode 2 HomeListAdapter2 shows the forums between a header and a footer.
 */
public class HomeFragment extends Fragment {

    public static class HomeItem {
        public Long id;
        /** "_HEADER", "_GROUP", "_SEARCH", or null for a forum. */
        public String type;
        public boolean header;
        public String title;
        public String subtitle;
        public String badge;
        public boolean selected;
        public List<String> thumbnails;
        public List<String> imageUrls;
    }

    public ApplicationContext appContext;
    public RecyclerView recyclerView;
    public List<HomeItem> allItems = new ArrayList<>();
    public HomeListAdapter adapter;
    public HomeListAdapter2 adapter2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recycler_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        appContext = (ApplicationContext) requireContext().getApplicationContext();
        recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        new LoadHomeTask().execute();
    }

    /**
     * Shows the forums whose title holds the query, under their groups; null shows all.
     */
    public void search(String query) {
        List<HomeItem> shown = new ArrayList<>();
        HomeItem group = null;
        // Walks allItems once, holding back the latest group row until a forum under it matches,
        // so groups with no match vanish and each shown group is added once. Example: HEADER,
        // SEARCH, Coats, GROUP Trends, Runway, Street with query "run" gives HEADER, SEARCH,
        // Trends, Runway. Header and search rows always pass, and a null query keeps every forum.
        for (HomeItem item : allItems) {
            if ("_GROUP".equals(item.type)) {
                group = item;
            } else if (item.type != null || query == null
                    || item.title.toLowerCase().contains(query.toLowerCase())) {
                if (item.type == null && group != null) {
                    shown.add(group);
                    group = null;
                }
                shown.add(item);
            }
        }
        if (adapter != null) {
            adapter.replaceItems(shown);
        } else {
            adapter2.setItems(shown);
        }
    }

    private static HomeItem row(String type, String title) {
        HomeItem item = new HomeItem();
        item.type = type;
        item.header = "_HEADER".equals(type);
        item.title = title;
        return item;
    }

    private HomeItem forumItem(Forum forum, boolean searchRow) {
        HomeItem item = row(null, forum.name);
        item.id = Long.valueOf(forum.id);
        // Both lists share one immutable list holding the logo URL, or an empty one when there is
        // none.
        item.thumbnails = item.imageUrls = forum.logoUrl != null
                ? Collections.singletonList(forum.logoUrl) : Collections.<String>emptyList();
        // getString needs the fragment attached; forumItem is only called from onPostExecute after
        // its isAdded check.
        item.badge = forum.hasNewPost ? getString(R.string.badge_new) : null;
        // HomeListAdapter shows the subtitle under the title, HomeListAdapter2 shows it as the badge.
        item.subtitle = searchRow ? forum.description : item.badge;
        return item;
    }

    public class LoadHomeTask extends BackgroundTask<Void, Void, List<Forum>> {
        @Override
        public List<Forum> doInBackground(Void... params) {
            try {
                appContext.forumRepository.loadForums(ModuleManager.FORUM_MODULE_ID);
                return appContext.forumRepository.getForumData(ModuleManager.FORUM_MODULE_ID).forums;
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(List<Forum> forums) {
            // The fragment may have been detached while loading; without this check the toast and
            // getString would have no context.
            if (!isAdded()) {
                return;
            }
            if (forums == null) {
                Toast.makeText(getActivity(), R.string.standard_error_message, Toast.LENGTH_LONG).show();
                forums = Collections.emptyList();
            }
            // Search mode 2 leaves out the search and group rows and appends a second header that
            // HomeListAdapter2 shows as the footer; any other mode uses HomeListAdapter.
            boolean searchRow = appContext.settings.getSearchMode() != 2;
            allItems.add(row("_HEADER", null));
            if (searchRow) {
                allItems.add(row("_SEARCH", null));
            }
            // Top-level forums that are no category come before the first group row.
            for (Forum top : forums) {
                if ("-1".equals(top.parentId) && !top.isCategory) {
                    allItems.add(forumItem(top, searchRow));
                }
            }
            // Each top-level category then gets its group row and its direct non-category
            // children, in the forums' order. Example: A (top, category), B (child of A), C (top)
            // and D (child of B) give C, group A, B; D, two levels down, is never listed.
            for (Forum top : forums) {
                if (!"-1".equals(top.parentId) || !top.isCategory) {
                    continue;
                }
                if (searchRow) {
                    allItems.add(row("_GROUP", top.name));
                }
                for (Forum forum : forums) {
                    if (top.id.equals(forum.parentId) && !forum.isCategory) {
                        allItems.add(forumItem(forum, searchRow));
                    }
                }
            }
            boolean dark = appContext.themeManager.isDarkTheme();
            if (searchRow) {
                // The adapters get a copy, so the lists that search hands them never alter
                // allItems.
                adapter = new HomeListAdapter(appContext, HomeFragment.this, new ArrayList<>(allItems),
                        R.layout.home_list_item, true, dark);
                recyclerView.setAdapter(adapter);
            } else {
                allItems.add(row("_HEADER", null));
                adapter2 = new HomeListAdapter2(appContext, new ArrayList<>(allItems), R.layout.home_list_item, true);
                recyclerView.setAdapter(adapter2);
            }
        }
    }
}
