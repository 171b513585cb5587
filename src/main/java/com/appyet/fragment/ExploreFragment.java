/*
 * Builds the explore list. Once its view exists, a background task loads up to 20 timeline topics.
 * Back on the main thread, it groups them by forum name and hands one flat row list to
 * ExploreListAdapter: a header row, a search row, then a group row per forum followed by that
 * forum's topics. A failed load shows a toast and leaves only the first two rows.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.forum.model.Topic;
import app.ui.BackgroundTask;
import app.ui.list.ExploreListAdapter;
import app.util.ErrorLogger;

/**
 * The latest topics, a group row per forum, the subscribed ones selected.
 */
public class ExploreFragment extends Fragment {

    /**
     * One list row. Only topic rows carry an id, a subscription flag and an icon; the other rows
     * hold a type and at most a title.
     */
    public static class ExploreItem {
        public String id;
        /** "_HEADER", "_GROUP", "_SEARCH", or null for a topic. */
        public String type;
        public String title;
        public String subtitle;
        public boolean selected;
        public List<String> imageUrls;
    }

    public ApplicationContext appContext;
    public RecyclerView recyclerView;
    public ExploreListAdapter adapter;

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
        // Starts empty, so the list exists before the load returns. Rows use the home item layout.
        adapter = new ExploreListAdapter(appContext, this, new ArrayList<ExploreItem>(), R.layout.home_list_item);
        recyclerView.setAdapter(adapter);
        // Runs in every onViewCreated, so a recreated view loads again.
        new LoadExploreTask().execute();
    }

    /**
     * Builds a non-topic row, or the base of a topic row that the caller then fills in.
     */
    private static ExploreItem row(String type, String title) {
        ExploreItem item = new ExploreItem();
        item.type = type;
        item.title = title;
        return item;
    }

    public class LoadExploreTask extends BackgroundTask<Void, Void, List<Topic>> {
        @Override
        public List<Topic> doInBackground(Void... params) {
            try {
                return appContext.forumRepository.getTimelineTopics(ModuleManager.FORUM_MODULE_ID, 0, 20);
            } catch (Exception ex) {
                // Any failure becomes null, which onPostExecute reads as a failed load.
                ErrorLogger.logException(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(List<Topic> topics) {
            // The fragment may be gone by the time the load ends. Then there is no activity for
            // the toast and no list to update.
            if (!isAdded()) {
                return;
            }
            if (topics == null) {
                Toast.makeText(getActivity(), R.string.standard_error_message, Toast.LENGTH_LONG).show();
                topics = Collections.emptyList();
            }
            // LinkedHashMap keeps forums in the order of their first topic, e.g. topics in forums
            // A, B, A give group A with two topics, then B.
            Map<String, List<ExploreItem>> byForum = new LinkedHashMap<>();
            for (Topic topic : topics) {
                ExploreItem item = row(null, topic.title);
                item.id = topic.topicId;
                item.selected = topic.isSubscribed;
                // A topic without an icon gets null images rather than an empty list.
                item.imageUrls = topic.iconUrl != null ? Collections.singletonList(topic.iconUrl) : null;
                if (!byForum.containsKey(topic.forumName)) {
                    byForum.put(topic.forumName, new ArrayList<ExploreItem>());
                }
                byForum.get(topic.forumName).add(item);
            }
            List<ExploreItem> items = new ArrayList<>();
            // The header and search rows come first even when there are no topics.
            items.add(row("_HEADER", null));
            items.add(row("_SEARCH", null));
            for (Map.Entry<String, List<ExploreItem>> forum : byForum.entrySet()) {
                items.add(row("_GROUP", forum.getKey()));
                items.addAll(forum.getValue());
            }
            adapter.setItems(items);
        }
    }
}
