/*
 * Shows a paged list of forum topics for one forum module, and in Subscribed mode also the
 * subscribed forums, loading each page on a background LoadTopicsTask and appending it to a
 * TopicListAdapter. The display mode from the fragment arguments chooses which repository query
 * the task runs. The page field starts at -1, each load asks for page + 1, and a successful load
 * advances it, while canLoadMore and a loading footer decide whether reaching the end of the list
 * starts the next load. The refresh menu item, pull-to-refresh and a new-topic result with result
 * code 1 each clear the adapter, reset page to -1 and restart paging. Taps open a topic through
 * the host's ForumSelectListener or open a forum in the parent fragment's child fragment manager,
 * and the context menu shares a topic or toggles its subscription.
 */
package app.forum;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alasmarcompany.app.latest.fashion.trends.R;
import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.context.Enums.DisplayMode;
import com.appyet.context.Enums.ScreenName;
import com.appyet.data.Module;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;

import app.forum.api.ApiResults;
import app.forum.model.Forum;
import app.forum.model.ForumData;
import app.forum.model.ForumListItem;
import app.forum.model.Topic;
import app.ui.BackgroundTask;
import app.ui.ColorHelper;
import app.ui.ViewUtils;
import app.util.ColorUtils;
import app.util.DateFormatter;
import app.util.DimensionUtils;
import app.util.ErrorLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {
  /**
   * Host activity cast in onAttach; openTopic reports the chosen module, forum and topic ids to
   * it.
   */
  public ForumSelectListener listener;
  public ApplicationContext appContext;
  /**
   * Read from the arguments in onActivityCreated and passed to every repository call and to every
   * activity this fragment starts.
   */
  public long moduleId;
  public Module module;
  /**
   * Forum data for the module; its sign-in state and capabilities decide the menu items, the
   * floating button action and the dimming of row titles.
   */
  public ForumData forumModule;
  /**
   * Posts the delayed reset of the pull-to-refresh indicator in onRefresh.
   */
  public final Handler handler = new Handler();
  /**
   * True while more pages may follow. It is cleared when a page comes back shorter than pageSize
   * or after a StartedBy or RepliedBy query. onScroll and restartPaging read it, and it decides
   * whether the loading footer is added or removed.
   */
  public boolean canLoadMore = true;
  public View footerView;
  /**
   * Set in onPreExecute and cleared in onPostExecute; onScroll starts no new load while it is set.
   */
  public boolean isLoading = false;
  public ObservableListView listView;
  /**
   * Set only when the arguments carry a forum id; Browse queries and the new-topic activity
   * receive it.
   */
  public String forumId;
  public TopicListAdapter adapter;
  public TextView emptyView;
  /**
   * The most recently started load, null until the first one. When the view is re-created and this
   * task has finished, onActivityCreated reattaches the existing adapter instead of loading again.
   */
  public LoadTopicsTask loadTask;
  /**
   * Index of the last page loaded, with -1 meaning none yet, so the next load asks for page 0.
   */
  public int page = -1;
  public int scrollOffset = 0;
  public View headerView;
  /**
   * Page size sent to every paged query; a page with fewer topics than this ends paging.
   */
  public int pageSize = 20;
  /**
   * Number of header views in the list, 0 or 1. Subtracting it from a list position gives the
   * adapter position.
   */
  public int headerCount;
  public String userName;
  public String userId;
  public String searchQuery;
  /**
   * Read from the arguments; it selects the query in LoadTopicsTask and, in Browse mode only, the
   * new-topic menu item and the floating button.
   */
  public DisplayMode displayMode;
  /**
   * Set only when the host is MainActivity; while it is null the scroll callbacks leave the
   * toolbar and banner alone.
   */
  public MainActivity mainActivity;
  /**
   * Set in onCreateOptionsMenu; a submitted query collapses it, and the app bar search label
   * expands it.
   */
  public MenuItem searchMenuItem = null;

  /**
   * Set true in onCreateOptionsMenu only for Browse mode; the scroll callbacks move the floating
   * button only while it is true.
   */
  public boolean showFab = false;
  public FloatingActionButton fab;

  public MultiSwipeRefreshLayout swipeRefresh;
  public SearchView searchView;

  /**
   * Reads the theme's actionBarSize attribute as pixels, returning -1 when the theme does not
   * define it. The header spacer and the refresh indicator offset are both built from this height.
   */
  public int getActionBarHeight() {
    TypedValue tv = new TypedValue();
    int actionBarHeight;
    int[] abSzAttr;

    abSzAttr = new int[] { com.just.agentweb.R.attr.actionBarSize };

    TypedArray a = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
    actionBarHeight = a.getDimensionPixelSize(0, -1);
    a.recycle();

    return actionBarHeight;
  }

  /**
   * Maps a list position to the index of an on-screen child. For example, with position 10 first
   * visible, index 12 gives child 2. A position outside the visible range, or any exception,
   * yields null.
   */
  public final View getChildViewAt(int index) {
    try {
      if (index < listView.getFirstVisiblePosition() || index > listView.getLastVisiblePosition()) {
        return null;
      }
      int wantedChild = index - listView.getFirstVisiblePosition();
      return listView.getChildAt(wantedChild);
    } catch (Exception ex) {
      ErrorLogger.logException(ex);
    }
    return null;
  }

  /**
   * Fades the progress bar out instead of hiding it at once; ProgressHider sets it to GONE only
   * when the fade ends. Nothing happens once the fragment has no view.
   */
  public final void hideProgressBarAnimated() {
    try {
      if (getView() != null) {
        ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
        Animation animFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
        animFadeOut.setAnimationListener(new ProgressHider(progressBar));
        progressBar.startAnimation(animFadeOut);
      }
    } catch (Exception ex) {
      ErrorLogger.logException(ex);
    }
  }

  /**
   * Returns without navigating when the repository has no forum with this id. A forum that is
   * neither a category nor the parent of another forum opens as a topic list in the topic frame.
   * Otherwise it opens in a ForumBrowseFragment in the browse frame. Both transactions run on the
   * parent fragment's child fragment manager and go on the back stack, so this fragment must be
   * nested inside another fragment, and Back returns to it.
   */
  public void openForumOrBrowse(Long moduleId, String forumId, String currentForumId) {
    try {
      boolean isCategory = false;
      ForumData forumData = appContext.forumRepository.getForumData(moduleId);
      Forum forum = appContext.forumRepository.getForum(moduleId, forumId);
      if (forum == null) {
        return;
      }
      else {
        if (forum.isCategory) {
          isCategory = true;
        }
        else {
          // A forum that has sub-forums is browsed like a category
          for (Forum tmpForum : forumData.forums) {
            if (tmpForum.parentId.equals(forumId)) {
              isCategory = true;
              break;
            }
          }
        }
      }

      // The two target fragments receive their ids under different argument keys, as written
      // below.
      if (!isCategory || currentForumId == forumId) {
        Fragment fragment = new ForumTopicFragment();
        Bundle bundle = new Bundle();
        bundle.putString("ARG_FORUM_ID", forumId);
        bundle.putLong("ARG_MODULE_ID", moduleId);
        // Browse mode makes the new fragment fetch sticky topics and announcements with its first
        // page and show the new-topic actions.
        bundle.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
        fragment.setArguments(bundle);

        FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");
        transaction.addToBackStack("ForumTopicFragment");
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
      }
      else {
        Fragment fragment = new ForumBrowseFragment();
        Bundle bundle = new Bundle();
        bundle.putString("ForumId", forumId);
        bundle.putLong("ModuleId", moduleId);
        fragment.setArguments(bundle);

        FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
        transaction.addToBackStack("ForumBrowseFragment");
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
      }

    } catch (Exception ex) {
      ErrorLogger.logException(ex);
    }
  }

  /**
   * Takes an adapter position, since the click listener has already subtracted headerCount. The
   * "-1" passed as the current forum id means the forum-or-category check alone decides which
   * fragment opens.
   */
  public final void openForum(final int position) {
    try {
      final ForumListItem selectedItem = adapter.getItem(position);
      openForumOrBrowse(moduleId, selectedItem.forumId,"-1");
    } catch (Exception ex) {
      ErrorLogger.logException(ex);
    }
  }

  /**
   * Null items and forum rows are ignored. The item is stored in the shared selected-item holder
   * before the listener runs, so the receiving screen can read it from there.
   */
  public final void openTopic(final int position) {
    try {
      ForumListItem selectedItem = adapter.getItem(position);
      if (selectedItem == null) {
        return;
      }

      if (selectedItem.type != ForumListItem.ItemType.Topic) {
        return;
      }

      appContext.selectedItemHolder.selectedItem = selectedItem;
      listener.onForumSelected(moduleId, selectedItem.forumId, selectedItem.topicId);
    } catch (Exception ex) {
      ErrorLogger.logException(ex);
    }
  }

  @Override
  public boolean onClose() {
    return false;
  }

  @Override
  public boolean onQueryTextChange(String newText) {
    return false;
  }

  /**
   * Hands the query and module id to the search activity. Returning true tells the SearchView the
   * submit was handled, and the expanded search action is collapsed afterwards.
   */
  @Override
  public boolean onQueryTextSubmit(String query) {
    Intent intent = new Intent(appContext, ForumSearchActivity.class);
    intent.putExtra("ARG_MODULE_ID", moduleId);
    intent.putExtra("ARG_SEARCH_QUERY", query);
    appContext.startActivity(intent);
    if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
      searchMenuItem.collapseActionView();
    }
    return true;
  }

  /**
   * Sets the hint and text direction. It attaches searchable info for the host activity when the
   * search service is available, and registers this fragment for submit and close events.
   */
  public final void setupSearchView() {
    try {
      searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
      searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
      searchView.setIconifiedByDefault(true);
      searchView.setQueryHint(getString(R.string.search));
      SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
      if (searchManager != null) {
        SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
        searchView.setSearchableInfo(info);
      }

      searchView.setOnQueryTextListener(this);
      searchView.setOnCloseListener(this);
    } catch (Exception ex) {
      ErrorLogger.logException(ex);
    }
  }

  /**
   * Takes an adapter position. The shared text is the title, a blank line, then the text built by
   * ApiResults from the topic's ids, title and announcement flag, sent through a chooser. Errors
   * as well as exceptions are caught and logged, so a failed share does not end the app.
   */
  public final void shareTopic(final int position) {
    try {
      ForumListItem selectedItem = adapter.getItem(position);
      if (selectedItem == null) {
        return;
      }

      if (selectedItem.type != ForumListItem.ItemType.Topic) {
        return;
      }

      String shortContent = ApiResults.buildTopicShareText(forumModule, selectedItem.topicId, selectedItem.title, selectedItem.forumId, selectedItem.isAnnouncement);
      Intent share = new Intent();
      share.setAction(Intent.ACTION_SEND);
      share.putExtra(Intent.EXTRA_SUBJECT, selectedItem.title);
      share.putExtra(Intent.EXTRA_TEXT, selectedItem.title + "\n\n" + shortContent);
      share.setType("text/plain");
      startActivity(Intent.createChooser(share, getString(R.string.share)));
    } catch (Exception ex) {
      ErrorLogger.logException(ex);
    }
    catch (Error err) {
      ErrorLogger.logError(err);
    }
  }

  /**
   * A reload from page 0 pages on again, with the loading footer back at the end of the list.
   */
  private void restartPaging() {
    // Only a list whose paging had stopped gets the footer back; while canLoadMore is still true,
    // the footer added in onActivityCreated is expected to be in place already.
    if (!canLoadMore) {
      canLoadMore = true;
      listView.addFooterView(footerView, null, false);
    }
  }

  /**
   * Shows the bar at once without a fade. A load calls it only when the list is still empty, and
   * every subscription toggle calls it.
   */
  public final void showProgressBarNow() {
    try {
      ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
      progressBar.setVisibility(View.VISIBLE);
    } catch (Exception ex) {
      ErrorLogger.logException(ex);
    }
  }

  /**
   * Receives a raw list position. The item is read at position minus headerCount, while the row
   * view is found with the raw position, because getChildViewAt works in list positions. The icon
   * is switched straight to the state the request will set, so a subscribed topic loses its icon
   * now, and the task gets the adapter position.
   */
  public final void toggleSubscribe(final int position) {
    try {
      ForumListItem selectedItem = adapter.getItem(position - headerCount);
      View itemView = null;
      if (selectedItem.isSubscribed) {
        itemView = getChildViewAt(position);
        ImageView imageView = (ImageView) itemView.findViewById(R.id.subscribe_icon);
        imageView.setVisibility(View.GONE);
      }
      else {
        itemView = getChildViewAt(position);
        ImageView imageView = (ImageView) itemView.findViewById(R.id.subscribe_icon);
        imageView.setVisibility(View.VISIBLE);
      }

      new ToggleSubscribeTask(position - headerCount).execute();
    } catch (Exception ex) {
      ErrorLogger.logException(ex);
    } catch (Error err) {
      ErrorLogger.logError(err);
    }
  }

  @Override
  public void onRefresh() {
    // The indicator is cleared after 1000 ms whether or not the load has finished; the progress
    // bar tracks the load itself.
    handler.postDelayed(new Runnable() {
      public void run() {
        swipeRefresh.setRefreshing(false);
      }
    }, 1000);

    // A pull during a running load only spins the indicator and starts nothing new.
    if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
      // In Subscribed mode the repository clears the module's subscriptions before page 0 is asked
      // for again.
      if (displayMode == DisplayMode.Subscribed) {
        appContext.forumRepository.clearSubscriptions(moduleId);
      }

      // With the adapter emptied and both views hidden, onPreExecute sees an empty adapter and
      // shows the progress bar alone.
      if (adapter != null) {
        adapter.clear();
        adapter.notifyDataSetChanged();

        listView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
      }

      // Back to -1 so the load below asks for page 0, which in Browse mode again brings sticky
      // topics and announcements.
      page = -1;
      restartPaging();
      loadTask = new LoadTopicsTask();
      loadTask.execute();
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    try {
      Bundle bundle = getArguments();
      moduleId = bundle.getLong("ARG_MODULE_ID");
      userName = bundle.getString("ARG_USER_NAME");
      userId = bundle.getString("ARG_USER_ID");
      searchQuery = bundle.getString("ARG_SEARCH_QUERY");
      module = appContext.moduleManager.getModule(moduleId);
      forumModule = appContext.forumRepository.getForumData(moduleId);
      displayMode = (DisplayMode) bundle.getSerializable("ARG_DISPLAY_MODE");
      if (bundle.containsKey("ARG_FORUM_ID")) {
        forumId = bundle.getString("ARG_FORUM_ID");
      }

      View v = getView();
      emptyView = (TextView) v.findViewById(R.id.empty);
      listView = (ObservableListView) v.findViewById(R.id.list);

      // One spacer header goes in front of the rows when the host is the search activity or
      // MainActivity. Every handler that maps a list position to the adapter subtracts
      // headerCount.
      headerCount = 0;
      if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
        headerCount = 1;
        int extraHeight = 0;
        if (getActivity() instanceof MainActivity) {
          extraHeight = 50;
        }
        headerView = new View(getActivity());
        // Height is the action bar height plus extraHeight + 4 dp. For example, inside
        // MainActivity with a 112 px action bar at density 2, that is 112 + dpToPx(54) = 112 + 108
        // = 220 px; inside the search activity it is 112 + 8 = 120 px.
        headerView.setLayoutParams(new AbsListView.LayoutParams(
          AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimensionUtils.dpToPx(appContext, extraHeight + 4)));
        headerView.setMinimumHeight(getActionBarHeight());
        // Being clickable, the spacer consumes its own touches.
        headerView.setClickable(true);
        listView.addHeaderView(headerView);
      }

      listView.setScrollViewCallbacks(this);
      fab = (FloatingActionButton) v.findViewById(R.id.float_action_button);
      try {
        // The pressed color is the theme color darkened by 0.2. An unparsable theme color is
        // logged, and the button keeps its default colors.
        fab.setColorNormal(Color.parseColor(appContext.themeManager.getCurrentTheme().FloatActionButtonBgColor));
        fab.setColorPressed(ColorHelper.darken(Color.parseColor(appContext.themeManager.getCurrentTheme().FloatActionButtonBgColor), 0.2));
      } catch (Exception ex) {
        ErrorLogger.logException(ex);
      }

      // showFab is still false on first creation, so the button starts hidden; onCreateOptionsMenu
      // shows it later for Browse mode.
      if (showFab) {
        fab.setVisibility(View.VISIBLE);
        fab.show(false);
      }
      else {
        fab.setVisibility(View.GONE);
        fab.hide(false);
      }

      // A user who is not signed in is sent to sign in first. Otherwise the new-topic activity
      // starts with request code 4, which onActivityResult checks before reloading.
      fab.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (!forumModule.isSignedIn()) {
            Intent intent = new Intent(appContext, ForumSignInActivity.class);
            intent.putExtra("ARG_MODULE_ID", moduleId);
            appContext.startActivity(intent);
          }
          else {
            Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
            intent.putExtra("ARG_MODULE_ID", moduleId);
            intent.putExtra("ARG_FORUM_ID", forumId);
            startActivityForResult(intent, 4);
          }
        }
      });

      listView.setVisibility(View.GONE);
      emptyView.setVisibility(View.GONE);
      // Makes a long press on a row build the menu in onCreateContextMenu.
      registerForContextMenu(listView);
      if (appContext.themeManager.isDarkTheme()) {
        emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
      } else {
        emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
      }

      // arg2 is a list position that counts the header, so headerCount is removed before calling
      // openForum or openTopic, which both take adapter positions.
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> arg0, final View arg1, final int arg2, long arg3) {
          ForumListItem item = (ForumListItem) arg0.getItemAtPosition(arg2);
          if (item.type == ForumListItem.ItemType.Forum) {
            openForum(arg2 - headerCount);
          }
          else {
            openTopic(arg2 - headerCount);
          }
        }
      });

      listView.setOnScrollListener(new AbsListView.OnScrollListener() {
        public void onScrollStateChanged(final AbsListView view, final int scrollState) {
        }

        // totalItemCount includes the header and footer views. For example, a header, 20 rows and
        // the footer make 22, so with position 14 first and 8 rows visible, 14 + 8 = 22 and the
        // next page starts. Because a finished loadTask is required, no scroll load can start
        // before the first load completes.
        @Override
        public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
          // Load the next page once the last row becomes visible
          if (canLoadMore && visibleItemCount > 0 && totalItemCount > 0 &&
            (firstVisibleItem + visibleItemCount) == totalItemCount && !isLoading && loadTask != null &&
            loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
            loadTask = new LoadTopicsTask();
            loadTask.execute();
          }
        }
      });

      // The footer is added here, before any setAdapter call below or in LoadTopicsTask, and only
      // while more pages may follow. It holds no item, so it takes no taps.
      if (canLoadMore) {
        // Inflated against the list for its layout params but not attached; addFooterView attaches
        // it.
        footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
        listView.addFooterView(footerView, null, false);
      }

      // A load already exists when the view is rebuilt, for example on return from the back stack.
      // A finished load has its adapter attached again, with the empty text when there are no
      // rows. A load still running sets the adapter itself in onPostExecute.
      if (loadTask != null) {
        if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
          if (adapter != null) {
            if (adapter.getCount() > 0) {
              listView.setAdapter(adapter);
              listView.setVisibility(View.VISIBLE);
              emptyView.setVisibility(View.GONE);
            }
            else {
              listView.setAdapter(adapter);
              listView.setVisibility(View.GONE);
              emptyView.setVisibility(View.VISIBLE);
            }
          }
          else {
            listView.setAdapter(adapter);
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
          }
        }
      }
      else {
        // First creation: no load has run yet, so page 0 is fetched now.
        loadTask = new LoadTopicsTask();
        loadTask.execute();
      }

    } catch (Exception ex) {
      ErrorLogger.logException(ex);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 4) {
      if (resultCode == 1) {
        if (adapter != null) {
          adapter.clear();
          adapter.notifyDataSetChanged();
          listView.setVisibility(View.GONE);
          emptyView.setVisibility(View.GONE);
        }
        page = -1;
        restartPaging();
        loadTask = new LoadTopicsTask();
        loadTask.execute();
      }
    }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    try {
      listener = (ForumSelectListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Context menu selections are offered to fragments in turn, so a fragment that is not visible
    // to the user returns false and leaves the item to the others.
    if (this.getUserVisibleHint()) {
      final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
      try {
        if (item.getItemId() == R.id.menu_toggle_subscribe) {
          // toggleSubscribe takes the raw list position because it needs both the row view and the
          // item, while shareTopic below gets the adapter position.
          toggleSubscribe(info.position);
          return true;
        }
        else if (item.getItemId() == R.id.menu_share) {
          shareTopic(info.position - headerCount);
          return true;
        }
        else if (item.getItemId() == R.id.menu_jump_to_original_post) {
          // The three jump entries are consumed here without any other action.
          return true;
        }
        else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
          return true;
        }
        else if (item.getItemId() == R.id.menu_jump_to_most_recent) {
          return true;
        }
      } catch (Exception ex) {
        ErrorLogger.logException(ex);
      }

      return super.onContextItemSelected(item);
    }

    return false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    if (getActivity() instanceof MainActivity) {
      mainActivity = (MainActivity) getActivity();
    }
    appContext = (ApplicationContext) getActivity().getApplicationContext();
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    try {
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
      String title = adapter.getItem(info.position - headerCount).title;
      if (title != null) {
        menu.setHeaderTitle(title);
      }

      MenuInflater inflater = getActivity().getMenuInflater();
      inflater.inflate(R.menu.forum_topic_context_menu, menu);
      MenuItem toggleSubscribeMenu = menu.findItem(R.id.menu_toggle_subscribe);
      if (!forumModule.isSignedIn()) {
        toggleSubscribeMenu.setVisible(false);
      }

    } catch (Exception ex) {
      ErrorLogger.logException(ex);
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.forum_topic_option_menu, menu);

    try {
      searchMenuItem = menu.findItem(R.id.menu_search);
      int searchMode = appContext.settings.getSearchMode();
      if (searchMode == 1) {
        searchMenuItem.setVisible(true);
      }
      // Search is hidden when the user is neither signed in nor able to create topics. Otherwise
      // it is visible only under MainActivity, the one host where its SearchView is wired to this
      // fragment.
      if (!forumModule.isSignedIn() && !forumModule.canCreateTopic()) {
        searchMenuItem.setVisible(false);
      }
      else {
        searchMenuItem.setVisible(true);
        if (getActivity() instanceof MainActivity) {
          searchView = (SearchView) searchMenuItem.getActionView();
          setupSearchView();
          searchMenuItem.setVisible(true);
        }
        else {
          searchMenuItem.setVisible(false);
        }
      }

      MenuItem menuRefresh = menu.findItem(R.id.menu_refresh);
      MenuItem menuNewThread = menu.findItem(R.id.menu_new_thread);
      menuNewThread.setVisible(displayMode == DisplayMode.Browse);
      // The floating button follows the new-thread item, and the scroll callbacks read showFab
      // from here on.
      showFab = displayMode == DisplayMode.Browse;
      if (showFab) {
        fab.show(false);
      }
      else {
        fab.hide(false);
      }

      // Icons are tinted grey when the action bar color is white, white otherwise.
      if (ColorUtils.parseColor(appContext.themeManager.getCurrentTheme().ActionBarBgColor) != Color.WHITE) {
        menuRefresh.setIcon(R.drawable.refresh);
        ViewUtils.tint(appContext, menuRefresh, com.just.agentweb.R.color.white);
        menuNewThread.setIcon(R.drawable.pencil_outline);
        ViewUtils.tint(appContext, menuNewThread, com.just.agentweb.R.color.white);
        searchMenuItem.setIcon(R.drawable.magnify);
        ViewUtils.tint(appContext, searchMenuItem, com.just.agentweb.R.color.white);
      }
      else {
        menuRefresh.setIcon(R.drawable.refresh);
        ViewUtils.tint(appContext, menuRefresh, R.color.grey600);
        menuNewThread.setIcon(R.drawable.pencil_outline);
        ViewUtils.tint(appContext, menuNewThread, R.color.grey600);
        searchMenuItem.setIcon(R.drawable.magnify);
        ViewUtils.tint(appContext, searchMenuItem, R.color.grey600);
      }

      MenuItem menuToggleSubscribe = menu.findItem(R.id.menu_toggle_subscribe);
      menuToggleSubscribe.setVisible(false);

    } catch (Exception ex) {
      ErrorLogger.logException(ex);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflated with no parent; the fragment manager attaches the returned view to the container.
    return inflater.inflate(R.layout.forum_topic_card, null);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_refresh:
        if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
          if (displayMode == DisplayMode.Subscribed) {
            appContext.forumRepository.clearSubscriptions(moduleId);
          }

          if (adapter != null) {
            adapter.clear();
            adapter.notifyDataSetChanged();
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
          }
          page = -1;
          restartPaging();
          loadTask = new LoadTopicsTask();
          loadTask.execute();
        }

      break;

      case R.id.menu_new_thread:
        if (!forumModule.isSignedIn()) {
          Intent intent = new Intent(appContext, ForumSignInActivity.class);
          intent.putExtra("ARG_MODULE_ID", moduleId);
          appContext.startActivity(intent);
        }
        else {
          Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
          intent.putExtra("ARG_MODULE_ID", moduleId);
          intent.putExtra("ARG_FORUM_ID", forumId);
          startActivityForResult(intent, 4);
        }

        break;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    // The refresh item is enabled on every menu preparation, whatever state the list is in.
    menu.findItem(R.id.menu_refresh).setEnabled(true);
    super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onResume() {
    super.onResume();
    appContext.analytics.trackScreen(ScreenName.FeedArticleView);
    final TextView v = (TextView) getActivity().findViewById(R.id.app_bar_search);
    if (v != null) {
      v.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          searchMenuItem.expandActionView();
        }
      });

      if (appContext.settings.getSearchMode() == 2) {
        v.setVisibility(View.VISIBLE);
      }
      else {
        v.setVisibility(View.GONE);
      }

    }

    setMenuVisibility(true);
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Runs before onActivityCreated, so the swipe layout is ready before the first load starts.
    swipeRefresh = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
    swipeRefresh.setOnRefreshListener(this);
    swipeRefresh.setColorSchemeResources(
      android.R.color.holo_red_light,
      android.R.color.holo_blue_light,
      android.R.color.holo_orange_light,
      android.R.color.holo_green_light);

    int swipeStartMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
    int swipeEndMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
    int actionBarHeight = getActionBarHeight();
    int dpToPx = DimensionUtils.dpToPx(getContext(), 50);
    // The indicator starts below the action bar plus 50 dp. For example, with a 112 px action bar
    // at density 2, both ends are offset by 112 + 100 = 212 px plus their margin.
    swipeRefresh.setProgressViewOffset(false, actionBarHeight + dpToPx + swipeStartMargin, actionBarHeight + dpToPx + swipeEndMargin);
    // Pull-to-refresh works whether the list or the empty text is showing.
    swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);

    if (appContext.themeManager.isDarkTheme()) {
      swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
    } else {
      swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
    }
  }

  @Override
  public void onDownMotionEvent() {
  }

  @Override
  public void onUpOrCancelMotionEvent(ScrollState scrollState) {
    if (scrollState == ScrollState.UP) {
      if (showFab) {
        if (!fab.isHidden()) {
          fab.hide(true);
        }
      }
    }
    else if (scrollState == ScrollState.DOWN) {
      if (showFab) {
        if (fab.isHidden()) {
          fab.show(true);
        }
      }
    }

    if (mainActivity != null) {
      if (scrollState == ScrollState.UP) {
        if (mainActivity.isToolbarShown()) {
          mainActivity.hideToolbar(null);
          appContext.uiController.hideBanner();
        }
      }
      else if (scrollState == ScrollState.DOWN) {
        if (!mainActivity.isToolbarShown()) {
          mainActivity.showToolbar(null);
          appContext.uiController.showBanner();
        }
      }
    }
  }

  @Override
  public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
  }

  /**
   * Implemented by the host activity; openTopic calls it with the module, forum and topic ids of a
   * tapped topic.
   */
  public interface ForumSelectListener {
    void onForumSelected(Long moduleId, String forumId, String topicId);
  }

  /**
   * A new instance is created for every load, so the result lists below always belong to a single
   * page. doInBackground fills them off the main thread, and onPostExecute reads them.
   */
  public class LoadTopicsTask extends BackgroundTask<Void, Void, Boolean> {
    public List<Topic> stickyTopics;
    public List<Topic> announcements;
    public List<Topic> topics;
    public List<Forum> forums;
    public String errorMessage;
    /**
     * Stays true except for StartedBy and RepliedBy, where it takes the response's success flag.
     * When false, onPostExecute shows any message and leaves page unchanged.
     */
    public boolean hasMore = true;

    @Override
    public void onPreExecute() {
      isLoading = true;
      if (adapter == null || adapter.getCount() == 0) {
        showProgressBarNow();
      }
    }

    @Override
    public Boolean doInBackground(final Void... params) {
      try {
        int current = page + 1;
        if (forumModule.forumIndex == null) {
          appContext.forumRepository.loadForums(moduleId);
        }

        // A new session is created only when the session info is missing; the tokens are fetched
        // and saved first if the repository's forum data is not loaded yet.
        if (forumModule.sessionInfo == null) {
          if (!appContext.forumRepository.isForumDataLoaded()) {
            String sessionToken = appContext.forumApi.getSessionToken(forumModule);
            String userToken = appContext.forumApi.getUserToken(forumModule);
            appContext.forumRepository.saveForumSession(sessionToken, userToken);
          }
          appContext.forumRepository.initForumSession(moduleId);
        }

        if (displayMode == DisplayMode.Browse) {
          // The first page also runs two extra queries with the type filters shown; onPostExecute
          // merges them into the topics.
          if (current == 0) {
            stickyTopics = appContext.forumRepository.getTopics(moduleId, forumId, current, pageSize, "TOP");
            announcements = appContext.forumRepository.getTopics(moduleId, forumId, current, pageSize, "ANN");
          }

          topics = appContext.forumRepository.getTopics(moduleId, forumId, current, pageSize, "");
        }
        else if (displayMode == DisplayMode.Subscribed) {
          // On page 0 the subscribed topic list is cleared in the repository and the subscribed
          // forums are fetched, so those forums head the first page only.
          topics = appContext.forumRepository.getSubscribedTopics(moduleId, current, pageSize);
          if (current == 0) {
            appContext.forumRepository.clearSubscribedTopics(moduleId);
            forums = appContext.forumRepository.getSubscribedForums(moduleId);
          }
        }
        else if (displayMode == DisplayMode.Participated) {
          topics = appContext.forumRepository.getParticipatedTopics(moduleId, current, pageSize, userName, userId);
        }
        else if (displayMode == DisplayMode.Unread) {
          topics = appContext.forumRepository.getUnreadTopics(moduleId, current, pageSize);
        }
        else if (displayMode == DisplayMode.Timeline) {
          topics = appContext.forumRepository.getTimelineTopics(moduleId, current, pageSize);
        }
        else if (displayMode == DisplayMode.StartedBy) {
          // These modes get one unpaged response. canLoadMore is cleared here so scrolling never
          // asks for more, and the response's success flag becomes hasMore.
          ApiResults.ApiResponse data = appContext.forumRepository.getStartedByTopics(moduleId, userName, userId);
          if (data != null) {
            topics = (List<Topic>) data.data;
            hasMore = data.success;
            errorMessage = data.message;
          }
          canLoadMore = false;
        }
        else if (displayMode == DisplayMode.RepliedBy) {
          ApiResults.ApiResponse data = appContext.forumRepository.getRepliedByTopics(moduleId, userName, userId);
          if (data != null) {
            topics = (List<Topic>) data.data;
            hasMore = data.success;
            errorMessage = data.message;
          }
          canLoadMore = false;
        }
        else if (displayMode == DisplayMode.Search) {
          topics = appContext.forumRepository.searchTopics(moduleId, current, pageSize, searchQuery);
        }
      } catch (Exception ex) {
        ErrorLogger.logException(ex);
        return false;
      }

      return true;
    }

    @Override
    public void onPostExecute(final Boolean result) {
      try {
        // Whatever the result, this load is over, so scrolling may start the next one.
        isLoading = false;
        if (!isAdded()) {
          return;
        }

        // A false hasMore, which only StartedBy and RepliedBy can set, shows the response's
        // message when there is one and keeps whatever rows are already loaded.
        if (hasMore == false) {
          if (!TextUtils.isEmpty(errorMessage)) {
            Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
          }
          if (adapter != null && adapter.getCount() > 0) {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
          }
          else {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
          }
          hideProgressBarAnimated();
          return;
        }

        if (result != null && result == true) {
          // No topic and no forum list came back, so the empty text shows and page is not
          // advanced.
          if (topics == null && forums == null) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            hideProgressBarAnimated();
            return;
          }

          // Page advances only on a successful load, so a failed load is retried with the same
          // page number.
          page++;
          // Each kept topic is inserted at index 0, which reverses the order, and announcements go
          // in after the sticky topics. For example, sticky A, B and announcements X, Y give Y, X,
          // B, A, then the regular topics. Deleted topics are skipped.
          if (page == 0) {
            if (stickyTopics != null && stickyTopics.size() > 0) {
              for (Topic topic : stickyTopics) {
                if (topic.isDeleted) continue;
                topic.isSticky = true;
                topics.add(0, topic);
              }
            }

            if (announcements != null && announcements.size() > 0) {
              for (Topic topic : announcements) {
                if (topic.isDeleted) continue;
                topic.isAnnouncement = true;
                topics.add(0, topic);
              }
            }
          }

          // Forum rows come before topic rows in each batch.
          List<ForumListItem> items = new ArrayList<>();
          if (forums != null && forums.size() > 0) {
            for (Forum tmp : forums) {
              ForumListItem data = new ForumListItem();
              data.type = ForumListItem.ItemType.Forum;
              data.forumId = tmp.id;
              data.forumName = tmp.name;
              data.forumDescription = tmp.description;
              data.hasNewPost = tmp.hasNewPost;
              data.forumLogoUrl = tmp.logoUrl;
              items.add(data);
            }
          }

          // Each topic becomes a topic row that copies the flags, counts, times and permissions
          // the adapter and menus read.
          for (Topic topic : topics) {
            ForumListItem data = new ForumListItem();
            data.type = ForumListItem.ItemType.Topic;
            data.forumId = topic.forumId;
            data.topicId = topic.topicId;
            data.title = topic.title;
            data.isSticky = topic.isSticky;
            data.isAnnouncement = topic.isAnnouncement;
            data.isClosed = topic.isClosed;
            data.isDeleted = topic.isDeleted;
            data.replyCount = topic.replyCount;
            data.hasNewPost = topic.hasNewPost;
            data.viewCount = topic.viewCount;
            data.authorName = topic.authorName;
            data.authorDisplayName = topic.authorDisplayName;
            data.authorUserName = topic.authorUserName;
            data.likeCount = topic.likeCount;
            data.lastReplyTime = topic.lastReplyTime;
            data.postTime = topic.postTime;
            data.shortContent = topic.shortContent;
            data.iconUrl = topic.iconUrl;
            data.isSubscribed = topic.isSubscribed;
            data.canDelete = topic.canDelete;
            data.canClose = topic.canClose;
            data.canApprove = topic.canApprove;
            data.canStick = topic.canStick;
            data.canMove = topic.canMove;
            data.canRename = topic.canRename;
            data.isApproved = topic.isApproved;
            data.canBan = topic.canBan;
            items.add(data);
          }

          // The first successful load creates the adapter with the card layout for the current
          // theme; later loads append to it. A rebuilt list view without an adapter gets the
          // existing one again.
          if (ForumTopicFragment.this.adapter == null) {
            if (appContext.themeManager.isDarkTheme()) {
              ForumTopicFragment.this.adapter = new TopicListAdapter(appContext, R.layout.forum_topic,
                items, R.layout.forum_topic_item_card_dark);
            } else {
              ForumTopicFragment.this.adapter = new TopicListAdapter(appContext, R.layout.forum_topic,
                items, R.layout.forum_topic_item_card_light);
            }

            listView.setAdapter(ForumTopicFragment.this.adapter);
          } else {
            adapter.addAll(items);

            if (listView.getAdapter() == null) {
              listView.setAdapter(adapter);
            }

          }
          // For example, with pageSize 20 a page of 12 topics ends paging and removes the footer.
          // On page 0 in Browse mode the merged sticky topics and announcements count too, so 15
          // regular topics plus 5 sticky make 20 and paging continues.
          if (topics.size() < pageSize) {
            canLoadMore = false;
          }

          if (!canLoadMore) {
            listView.removeFooterView(footerView);
          }

          if (adapter == null || adapter.getCount() == 0) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
          }
          else {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
          }

          // After the first page the list scrolls to the first row below the header.
          if (page == 0) {
            listView.setSelectionAfterHeaderView();
          }

          isLoading = false;
          hideProgressBarAnimated();
        }
        else {
          // Any rows already loaded stay on screen, and page was not advanced.
          Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
          // Topics already loaded stay shown, so scrolling retries; the empty view shows only
          // when there are none.
          if (adapter == null || adapter.getCount() == 0) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
          }
          hideProgressBarAnimated();
        }
      } catch (Exception ex) {
        ErrorLogger.logException(ex);
      }
    }

    @Override
    public void onProgressUpdate(final Void... values) {
    }
  }

  /**
   * Animation listener that sets the progress bar to GONE once the fade-out finishes.
   */
  public class ProgressHider implements Animation.AnimationListener {
    public ProgressBar progressBar;

    public ProgressHider(ProgressBar progressBar) {
      this.progressBar = progressBar;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
      progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
  }

  /**
   * Renders both forum rows and topic rows from one list, choosing the row layout by each item's
   * type.
   */
  public class TopicListAdapter extends ArrayAdapter<ForumListItem> {
    public ApplicationContext appContext;
    public int layoutResId;
    public LayoutInflater inflater;

    /**
     * The resource goes to the superclass, but getView builds every row itself from layoutResId or
     * from the forum card layouts.
     */
    public TopicListAdapter(Context context, int resource, List<ForumListItem> datas, int layoutResId) {
      super(context, resource, datas);
      appContext = (ApplicationContext) context.getApplicationContext();
      this.layoutResId = layoutResId;
      inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemViewType(int position) {
      ForumListItem data = adapter.getItem(position);
      return data.type.ordinal();
    }

    @Override
    public int getViewTypeCount() {
      return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View v = convertView;

      if (getItemViewType(position) == ForumListItem.ItemType.Forum.ordinal()) {
        try {
          ViewHolder viewHolder = null;
          if (convertView == null) {
            if (appContext.themeManager.isDarkTheme())
              v = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
            else
              v = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
            viewHolder = new ViewHolder();
            viewHolder.forumIcon = (ImageView) v.findViewById(com.just.agentweb.R.id.icon);
            viewHolder.forumTitleView = (TextView) v.findViewById(com.just.agentweb.R.id.title);
            v.setTag(viewHolder);
          } else {
            viewHolder = (ViewHolder) v.getTag();
          }

          // Items are read through the fragment's adapter field, which is the adapter this method
          // belongs to once it has been created.
          ForumListItem data = ForumTopicFragment.this.adapter.getItem(position);
          viewHolder.forumTitleView.setText(data.forumName);

          // Forums without new posts are dimmed when subscriptions are available
          if (appContext.themeManager.isDarkTheme()) {
            if (!forumModule.isSubscribeEnabled() || !forumModule.isSignedIn() || data.hasNewPost) {
              viewHolder.forumTitleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
              viewHolder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
            } else {
              viewHolder.forumTitleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
              viewHolder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
            }
          }
          else {
            if (!forumModule.isSubscribeEnabled() || !forumModule.isSignedIn() || data.hasNewPost) {
              viewHolder.forumTitleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
              viewHolder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
            } else {
              viewHolder.forumTitleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
              viewHolder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
            }
          }

        } catch (Exception ex) {
          ErrorLogger.logException(ex);
        }
      }
      else {
        try {
          ViewHolder viewHolder = null;
          if (convertView == null) {
            v = inflater.inflate(layoutResId, null, false);
            viewHolder = new ViewHolder();
            viewHolder.topicTitleView = (TextView) v.findViewById(R.id.topictitle);
            viewHolder.replyCountView = (TextView) v.findViewById(R.id.reply_num);
            viewHolder.replyIcon = (ImageView) v.findViewById(R.id.reply_icon);
            viewHolder.divider1 = (ImageView) v.findViewById(R.id.breaker);
            viewHolder.likeCountView = (TextView) v.findViewById(R.id.like_num);
            viewHolder.likeIcon = (ImageView) v.findViewById(R.id.like_icon);
            viewHolder.divider3 = (ImageView) v.findViewById(R.id.breaker3);
            viewHolder.viewCountView = (TextView) v.findViewById(R.id.view_num);
            viewHolder.viewIcon = (ImageView) v.findViewById(R.id.view_icon);
            viewHolder.divider2 = (ImageView) v.findViewById(R.id.breaker2);
            viewHolder.subscribeIcon = (ImageView) v.findViewById(R.id.subscribe_icon);
            viewHolder.authorView = (TextView) v.findViewById(R.id.topicauthor);
            viewHolder.shortContentView = (TextView) v.findViewById(R.id.shortcontent);
            viewHolder.timeView = (TextView) v.findViewById(R.id.topictime);
            viewHolder.userIcon = (SimpleDraweeView) v.findViewById(R.id.usericon);
            viewHolder.stickyIcon = (ImageView) v.findViewById(R.id.topic_sticky);
            viewHolder.announcementIcon = (ImageView) v.findViewById(R.id.topic_ann);
            viewHolder.closeIcon = (ImageView) v.findViewById(R.id.close);
            viewHolder.forumLabelLayout = (RelativeLayout) v.findViewById(R.id.forumtitle_lay);
            viewHolder.forumLabelView = (TextView) v.findViewById(R.id.forumtitle);
            v.setTag(viewHolder);
          } else {
            viewHolder = (ViewHolder) v.getTag();
          }

          ForumListItem data = ForumTopicFragment.this.adapter.getItem(position);

          // Topic titles follow the same dimming rule as forum rows.
          if (appContext.themeManager.isDarkTheme()) {
            if (!forumModule.isSubscribeEnabled() || !forumModule.isSignedIn() || data.hasNewPost) {
              viewHolder.topicTitleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
            } else {
              viewHolder.topicTitleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
            }
          }
          else {
            if (!forumModule.isSubscribeEnabled() || !forumModule.isSignedIn() || data.hasNewPost) {
              viewHolder.topicTitleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
            } else {
              viewHolder.topicTitleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
            }
          }

          // The strike-through flag is added or removed on every bind, because a recycled view may
          // still carry it from a deleted topic.
          if (data.isDeleted) {
            viewHolder.topicTitleView.setPaintFlags(viewHolder.topicTitleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
          }
          else {
            viewHolder.topicTitleView.setPaintFlags(viewHolder.topicTitleView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
          }

          viewHolder.topicTitleView.setText(data.title);
          if (appContext.themeManager.isDarkTheme()) {
            viewHolder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
            viewHolder.replyCountView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
            viewHolder.viewCountView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
            viewHolder.likeCountView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
            viewHolder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
            viewHolder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
          }
          else {
            viewHolder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
            viewHolder.replyCountView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
            viewHolder.likeCountView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
            viewHolder.viewCountView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
            viewHolder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
            viewHolder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
          }

          // Uses the first non-null name, trying author name, display name and user name in turn,
          // and an empty text when all three are null.
          String author = data.authorName;
          if (author == null)
            author = data.authorDisplayName;
          if (author == null)
            author = data.authorUserName;

          if (author == null)
            viewHolder.authorView.setText("");
          else
            viewHolder.authorView.setText(author);

          // Each count and its icon show only when the count is above zero; a like count of zero
          // also hides divider3.
          if (data.viewCount > 0) {
            viewHolder.viewCountView.setText(String.valueOf(data.viewCount));
            viewHolder.viewCountView.setVisibility(View.VISIBLE);
            viewHolder.viewIcon.setVisibility(View.VISIBLE);
          }
          else {
            viewHolder.viewCountView.setVisibility(View.GONE);
            viewHolder.viewIcon.setVisibility(View.GONE);
          }

          if (data.replyCount > 0) {
            viewHolder.replyCountView.setText(String.valueOf(data.replyCount));
            viewHolder.replyCountView.setVisibility(View.VISIBLE);
            viewHolder.replyIcon.setVisibility(View.VISIBLE);
          }
          else {
            viewHolder.replyCountView.setVisibility(View.GONE);
            viewHolder.replyIcon.setVisibility(View.GONE);
          }

          if (data.likeCount > 0) {
            viewHolder.likeCountView.setText(String.valueOf(data.likeCount));
            viewHolder.likeCountView.setVisibility(View.VISIBLE);
            viewHolder.likeIcon.setVisibility(View.VISIBLE);
            viewHolder.divider3.setVisibility(View.VISIBLE);
          }
          else {
            viewHolder.likeCountView.setVisibility(View.GONE);
            viewHolder.likeIcon.setVisibility(View.GONE);
            viewHolder.divider3.setVisibility(View.GONE);
          }

          // The last reply time is preferred over the post time. A date from today shows as a
          // time, any other day as a date, both in the default time zone.
          Date date = data.lastReplyTime;
          if (date == null) {
            date = data.postTime;
          }

          if (date != null) {
            viewHolder.timeView.setVisibility(View.VISIBLE);
            if (DateFormatter.isSameDay(date, new Date())) {
              viewHolder.timeView.setText(DateFormatter.formatTime(appContext, date, TimeZone.getDefault()));
            }
            else {
              viewHolder.timeView.setText(DateFormatter.formatDate(appContext, date, TimeZone.getDefault()));
            }
          }
          else {
            // The time view stays visible even without a date, so it still counts in the separator
            // logic below.
            viewHolder.timeView.setVisibility(View.VISIBLE);
            viewHolder.timeView.setText("");
          }

          if (data.shortContent != null && data.shortContent.length() > 0) {
            viewHolder.shortContentView.setText(data.shortContent);
            viewHolder.shortContentView.setVisibility(View.VISIBLE);
          }
          else {
            viewHolder.shortContentView.setVisibility(View.GONE);
          }

          // Avatars load from the icon URL when it is not empty; otherwise the default avatar for
          // the current theme is set, which also replaces an image left in a recycled view.
          if (data.iconUrl != null && data.iconUrl.length() > 0) {
            Uri uri = Uri.parse(data.iconUrl);
            viewHolder.userIcon.setImageURI(uri);
          } else {
            if (appContext.themeManager.isDarkTheme()) {
              viewHolder.userIcon.setImageResource(R.drawable.default_avatar_dark);
            }
            else {
              viewHolder.userIcon.setImageResource(R.drawable.default_avatar_light);
            }
          }

          if (data.isClosed) {
            viewHolder.closeIcon.setVisibility(View.VISIBLE);
          }
          else {
            viewHolder.closeIcon.setVisibility(View.GONE);
          }

          if (data.isSticky) {
            viewHolder.stickyIcon.setVisibility(View.VISIBLE);
          }
          else {
            viewHolder.stickyIcon.setVisibility(View.GONE);
          }

          if (data.isAnnouncement) {
            viewHolder.announcementIcon.setVisibility(View.VISIBLE);
          }
          else {
            viewHolder.announcementIcon.setVisibility(View.GONE);
          }

          // Show separators only between the visible reply, view and time labels
          viewHolder.divider1.setVisibility(View.GONE);
          viewHolder.divider2.setVisibility(View.GONE);
          // Counts the visible reply, view and time labels. For example, with no replies and 5
          // views, the view and time labels give a count of 2 and only divider2 shows. With all
          // three visible both show, and with fewer than two neither does.
          int countVisible = 0;
          if (viewHolder.replyCountView.getVisibility() == View.VISIBLE) {
            countVisible = countVisible + 1;
          }
          if (viewHolder.viewCountView.getVisibility() == View.VISIBLE) {
            countVisible = countVisible + 1;
          }
          if (viewHolder.timeView.getVisibility() == View.VISIBLE) {
            countVisible = countVisible + 1;
          }
          if (countVisible == 3) {
            viewHolder.divider1.setVisibility(View.VISIBLE);
            viewHolder.divider2.setVisibility(View.VISIBLE);
          }
          else if (countVisible == 2) {
            if (viewHolder.replyCountView.getVisibility() == View.VISIBLE && viewHolder.viewCountView.getVisibility() == View.VISIBLE && viewHolder.timeView.getVisibility() == View.GONE) {
              viewHolder.divider1.setVisibility(View.VISIBLE);
              viewHolder.divider2.setVisibility(View.GONE);
            }
            else {
              viewHolder.divider1.setVisibility(View.GONE);
              viewHolder.divider2.setVisibility(View.VISIBLE);
            }
          }

          // The subscribe icon follows the item's flag, which ToggleSubscribeTask flips.
          if (data.isSubscribed) {
            viewHolder.subscribeIcon.setVisibility(View.VISIBLE);
          }
          else {
            viewHolder.subscribeIcon.setVisibility(View.GONE);
          }
        } catch (Exception ex) {
          ErrorLogger.logException(ex);
        }
      }

      return v;
    }
  }

  /**
   * Holder kept in each row's tag. One class serves both row kinds: forum rows use the forum icon
   * and title fields, and topic rows use the rest.
   */
  public class ViewHolder {
    public TextView topicTitleView;
    public TextView authorView;
    public TextView replyCountView;
    public ImageView replyIcon;
    public ImageView divider1;
    public TextView likeCountView;
    public ImageView likeIcon;
    public ImageView divider3;
    public TextView viewCountView;
    public ImageView viewIcon;
    public ImageView divider2;
    public ImageView subscribeIcon;
    public SimpleDraweeView userIcon;
    public TextView shortContentView;
    public TextView timeView;
    public ImageView stickyIcon;
    public ImageView announcementIcon;
    public ImageView closeIcon;
    public RelativeLayout forumLabelLayout;
    public TextView forumLabelView;
    public TextView forumTitleView;
    public ImageView forumIcon;
  }

  /**
   * Subscribes or unsubscribes the topic at an adapter position. The flag is flipped before the
   * request and flipped back on failure.
   */
  public class ToggleSubscribeTask extends BackgroundTask<Void, Void, ApiResults.SubscribeResult> {
    public ForumListItem item;
    public int position;

    public ToggleSubscribeTask(int position) {
      this.position = position;
    }

    @Override
    public void onPreExecute() {
      super.onPreExecute();
      showProgressBarNow();
      try {
        item = adapter.getItem(position);
        if (item == null || item.type != ForumListItem.ItemType.Topic) {
          cancel(false);
        }
      } catch (Exception ex) {
        ErrorLogger.logException(ex);
      }
    }

    @Override
    public ApiResults.SubscribeResult doInBackground(Void... values) {
      try {
        // The item's flag is flipped before the request is sent; a failed request flips it back in
        // onPostExecute.
        if (item.isSubscribed) {
          item.isSubscribed = false;
          return appContext.forumRepository.unsubscribeTopic(moduleId, item.topicId);
        }
        else {
          item.isSubscribed = true;
          return appContext.forumRepository.subscribeTopic(moduleId, item.topicId);
        }
      } catch (Exception ex) {
        ErrorLogger.logException(ex);
      }

      return null;
    }

    @Override
    public void onPostExecute(ApiResults.SubscribeResult result) {
      // The progress bar fades whatever the result. A successful request needs no redraw, because
      // toggleSubscribe has already set the row's icon.
      hideProgressBarAnimated();
      // A failure shows the server's message when there is one and the generic error otherwise,
      // and the flag and icon flipped ahead of the request go back.
      if (result == null || !result.success) {
        if (item != null) {
          item.isSubscribed = !item.isSubscribed;
          adapter.notifyDataSetChanged();
        }
        if (result != null && !TextUtils.isEmpty(result.message)) {
          Toast.makeText(ForumTopicFragment.this.getActivity(), result.message, Toast.LENGTH_LONG).show();
        }
        else {
          Toast.makeText(ForumTopicFragment.this.getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
        }
      }
    }
  }
}
