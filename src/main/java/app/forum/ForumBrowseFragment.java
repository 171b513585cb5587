/*
 * Shows the child forums of one forum in a module and opens the one tapped. onViewCreated reads
 * the module and forum ids, adds a spacer header row and starts LoadForumsTask. That task makes
 * sure the module's forum tree is loaded through ForumRepository, then keeps the forums whose
 * parentId matches. onPostExecute copies those forums into the shared forums list, which backs
 * both the adapter and the click handler. open then picks the next screen by looking at the whole
 * tree in the module's ForumData.
 */
package app.forum;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alasmarcompany.app.latest.fashion.trends.R;
import com.appyet.context.ApplicationContext;
import com.appyet.context.Enums.DisplayMode;

import java.util.ArrayList;
import java.util.List;

import app.forum.model.Forum;
import app.forum.model.ForumData;
import app.ui.BackgroundTask;
import app.util.DimensionUtils;
import app.util.ErrorLogger;

/**
 * The child forums of the forum in "ForumId" (the top level without one) of the module in
 * "ModuleId". A category or a forum with children opens another ForumBrowseFragment, a plain forum
 * its topics, both in the parent's forum_browse_root_frame, on the back stack.
 */
public class ForumBrowseFragment extends Fragment {
    /**
     * Set in onViewCreated. Both the task and open use it to reach forumRepository, and the
     * adapter uses it to reach themeManager.
     */
    public ApplicationContext appContext;
    public long moduleId;
    public String forumId;
    public ListView listView;
    /**
     * Changed only on the main thread, in onPostExecute. The adapter wraps this list itself, not a
     * copy, so list positions and click positions index the same data.
     */
    public final List<Forum> forums = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_browse, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        appContext = (ApplicationContext) requireContext().getApplicationContext();
        // getLong gives 0 when the key is absent. A null forumId means the top level, which the
        // task turns into "-1".
        moduleId = getArguments().getLong("ModuleId");
        forumId = getArguments().getString("ForumId");
        listView = view.findViewById(R.id.list);
        // Keeps the first row below the action bar and MainActivity's 50dp tab bar.
        TypedValue actionBarSize = new TypedValue();
        getActivity().getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarSize, actionBarSize, true);
        View header = new View(getActivity());
        // The height is the theme's action bar size in pixels plus 54dp, which is the tab bar and
        // 4dp of extra gap.
        header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                TypedValue.complexToDimensionPixelSize(actionBarSize.data, getResources().getDisplayMetrics())
                        + DimensionUtils.dpToPx(appContext, 50 + 4)));
        // The header is added with isSelectable false, so it never fires a click. It is also added
        // before onPostExecute calls setAdapter.
        listView.addHeaderView(header, null, false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The header is row 0, so the first forum arrives as position 1 and the minus 1
                // maps it back into forums.
                open(forums.get(position - 1));
            }
        });
        new LoadForumsTask().execute();
    }

    /**
     * Needs the module's forums to be loaded already, which they are, since every listed forum
     * came from them. The loop scans the whole tree for any forum naming this one as its parent.
     * It does not stop early; the |= keeps the flag true once a match is found.
     */
    public void open(Forum forum) {
        ForumData data = appContext.forumRepository.getForumData(moduleId);
        boolean hasChildren = false;
        for (Forum child : data.forums) {
            hasChildren |= forum.id.equals(child.parentId);
        }
        Fragment next;
        Bundle args = new Bundle();
        // The two fragments read their arguments under different keys, ModuleId/ForumId here and
        // the ARG_ names for ForumTopicFragment.
        if (forum.isCategory || hasChildren) {
            next = new ForumBrowseFragment();
            args.putLong("ModuleId", moduleId);
            args.putString("ForumId", forum.id);
        } else {
            next = new ForumTopicFragment();
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putString("ARG_FORUM_ID", forum.id);
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
        }
        next.setArguments(args);
        // Goes through the parent fragment's child manager. This fragment must therefore sit
        // inside a fragment whose layout has forum_browse_root_frame. addToBackStack lets Back pop
        // back to this list.
        getParentFragment().getChildFragmentManager().beginTransaction()
                .replace(R.id.forum_browse_root_frame, next, next.getClass().getSimpleName())
                .addToBackStack(null)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    public class LoadForumsTask extends BackgroundTask<Void, Void, List<Forum>> {
        @Override
        public List<Forum> doInBackground(Void... params) {
            try {
                ForumData data = appContext.forumRepository.getForumData(moduleId);
                // A null forumIndex means the forums were never loaded. loadForums fills this same
                // ForumData object, so the loop below sees the loaded list.
                if (data.forumIndex == null) {
                    appContext.forumRepository.loadForums(moduleId);
                }
                List<Forum> children = new ArrayList<>();
                // Top-level forums carry parentId "-1". For example, with no ForumId every forum
                // whose parentId is "-1" is kept.
                String parentId = forumId != null ? forumId : "-1";
                for (Forum forum : data.forums) {
                    // The call is made on the non-null parentId, so a forum with a null parentId
                    // is simply skipped.
                    if (parentId.equals(forum.parentId)) {
                        children.add(forum);
                    }
                }
                return children;
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(List<Forum> result) {
            // The fragment may have left its activity while the worker ran; getView and
            // getActivity would then be null.
            if (!isAdded()) {
                return;
            }
            getView().findViewById(R.id.progress).setVisibility(View.GONE);
            // Null means the load failed, while an empty list means there are no children. Both
            // show the empty view, but only a failure shows the toast.
            if (result == null) {
                Toast.makeText(getActivity(), R.string.standard_error_message, Toast.LENGTH_LONG).show();
                getView().findViewById(R.id.empty).setVisibility(View.VISIBLE);
                return;
            }
            forums.clear();
            forums.addAll(result);
            getView().findViewById(R.id.empty).setVisibility(forums.isEmpty() ? View.VISIBLE : View.GONE);
            // The theme is read once per load. Every row of this adapter, recycled ones included,
            // therefore uses the same card layout.
            final boolean dark = appContext.themeManager.isDarkTheme();
            // The resource id 0 is never used, because getView inflates its own row layout.
            listView.setAdapter(new ArrayAdapter<Forum>(appContext, 0, forums) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        convertView = LayoutInflater.from(appContext).inflate(
                                dark ? R.layout.forum_browse_item_card_dark : R.layout.forum_browse_item_card_light, parent, false);
                    }
                    ((TextView) convertView.findViewById(R.id.title)).setText(getItem(position).name);
                    return convertView;
                }
            });
        }
    }
}
