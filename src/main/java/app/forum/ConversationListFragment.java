/*
 * Shows one forum module's conversations as a paged list that loads another page each time the
 * user scrolls to the bottom. ConversationLoadTask fetches page pageIndex + 1 off the main thread.
 * On success it creates or extends ConversationAdapter, and ConversationAdapter builds each row
 * through a ViewHolder. The shared fields pageIndex, hasMorePages and loadTask decide when a next
 * page may be requested; refresh and a returning new-conversation screen reset them to page 0. The
 * host activity must implement OnConversationSelectedListener, which receives the module id and
 * conversation id of a tapped row.
 */
package app.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alasmarcompany.app.latest.fashion.trends.R;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import app.forum.model.ConversationPage;
import app.forum.model.ForumConversation;
import app.forum.model.ForumData;
import app.util.ColorUtils;
import app.util.DateFormatter;
import app.util.DimensionUtils;
import app.util.ErrorLogger;
import app.forum.api.ApiResults;
import app.ui.BackgroundTask;
import app.ui.ViewUtils;

public class ConversationListFragment extends Fragment {

	/**
	 * Implemented by the host activity and called by openConversation with the module id and the
	 * tapped conversation's id.
	 */
	public interface OnConversationSelectedListener {
		public void onConversationSelected(Long moduleId, String conversationId);
	}

	public ApplicationContext appContext;
	/**
	 * Index of the last page loaded. -1 means none yet, so the first request asks for page 0.
	 */
	public int pageIndex = -1;
	public int pageSize = 20;
	/**
	 * Cleared when a page returns fewer than pageSize items. While false, scrolling starts no more
	 * loads.
	 */
	public boolean hasMorePages = true;
	public long moduleId;
	public ConversationAdapter conversationAdapter;
	public boolean loading = false;
	public ForumData session;

	public ListView listView;
	public TextView emptyView;
	public View footerView;
	/**
	 * Also the guard for paging: the scroll listener and refresh start a new task only when this
	 * one has FINISHED.
	 */
	public ConversationLoadTask loadTask;
	public OnConversationSelectedListener listener;

	/**
	 * Adapter over the first loaded page's list. Later pages are appended to it with addAll.
	 */
	public class ConversationAdapter extends ArrayAdapter<ForumConversation> {
		/**
		 * The list passed to super, read directly in getView by position.
		 */
		public List<ForumConversation> items;
		/**
		 * Card layout chosen by theme at creation. The resource passed to super is not used for
		 * inflation here.
		 */
		public int layoutResId;
		public LayoutInflater inflater;
		public ApplicationContext appContext;

		public ConversationAdapter(Context context, int resource, List<ForumConversation> objects, int cardResId) {
			super(context, resource, objects);
			this.appContext = (ApplicationContext) context.getApplicationContext();
			this.items = objects;
			this.layoutResId = cardResId;
			inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				ViewHolder holder = null;

				// Rows are recycled: a new view is inflated and its child views cached in a
				// ViewHolder tag only when convertView is null.
				if (convertView == null) {
					convertView = inflater.inflate(layoutResId, null, false);

					holder = new ViewHolder();
					holder.authorView = (TextView) convertView.findViewById(R.id.conversationauthor);
					holder.timeView = (TextView) convertView.findViewById(R.id.conversationtime);
					holder.titleView = (TextView) convertView.findViewById(R.id.conversationtitle);
					holder.contentView = (TextView) convertView.findViewById(R.id.shortcontent);
					holder.avatarView = (SimpleDraweeView) convertView.findViewById(R.id.usericon);

					convertView.setTag(holder);

				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				ForumConversation item = this.items.get(position);

				String name = null;
				String icon = null;

				// The author's details are looked up under the last user id. Without participants the
				// avatar is left as it was.
				if (item.participants != null) {
					if (item.participants.containsKey(item.lastUserId)) {
						// participants maps a user id to a details map; icon_url is read as a
						// String and username as raw bytes.
						HashMap<String, Object> details = (HashMap<String, Object>) item.participants.get(item.lastUserId);
						if (details.containsKey("icon_url")) {
							icon = (String) details.get("icon_url");
						}
						if (details.containsKey("username")) {
							// The username bytes are decoded with the platform default charset.
							name = new String((byte[]) details.get("username"));
						}
					}

					if (icon != null && icon.length() > 0) {
						Uri uri = Uri.parse(icon);

						// Passing the old controller lets Fresco reuse it when a recycled row gets
						// a new avatar URI.
						DraweeController ctrl = Fresco.newDraweeControllerBuilder()
								.setUri(uri)
								.setAutoPlayAnimations(true)
								.setOldController(holder.avatarView.getController())
								.build();

						holder.avatarView.setController(ctrl);
					} else {
						// No icon URL: the default avatar matching the dark or light theme is
						// used.
						if (appContext.themeManager.isDarkTheme()) {
							holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
						} else {
							holder.avatarView.setImageResource(R.drawable.default_avatar_light);
						}
					}
				}

				// Falls back to the raw user id when no username was found.
				if (name == null) {
					name = item.lastUserId;
				}

				holder.authorView.setText(name);

				Date time = item.lastTime;

				if (time != null) {
					holder.timeView.setVisibility(View.VISIBLE);
					Date now = new Date(System.currentTimeMillis());
					// Same calendar day as now shows only the time, otherwise the date, both in
					// the device time zone.
					if (DateFormatter.isSameDay(time, now)) {
						holder.timeView.setText(DateFormatter.formatTime(appContext, time, TimeZone.getDefault()));
					} else {
						holder.timeView.setText(DateFormatter.formatDate(appContext, time, TimeZone.getDefault()));
					}
				} else {
					// The view stays visible with empty text when there is no time.
					holder.timeView.setVisibility(View.VISIBLE);
					holder.timeView.setText("");
				}

				if (appContext.themeManager.isDarkTheme()) {
					holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
					holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
				} else {
					holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
					holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
				}

				if (item.title != null && item.title.length() > 0) {
					holder.titleView.setVisibility(View.VISIBLE);
					holder.titleView.setText(item.title);
				} else {
					holder.titleView.setVisibility(View.GONE);
				}

			} catch (Exception ex) {
				ErrorLogger.logException(ex);
			}

			return convertView;
		}
	}

	/**
	 * Holds the row's child views so findViewById runs once per inflated row, not on every bind.
	 */
	public class ViewHolder {
		public TextView titleView;
		public TextView authorView;
		public TextView contentView;
		public TextView timeView;
		public SimpleDraweeView avatarView;
	}

	public class ConversationLoadTask extends BackgroundTask<Void, Void, ApiResults.ApiResponse<ConversationPage>> {

		@Override
		public void onPreExecute() {
			// The empty view is hidden and the progress bar shown on the main thread before the
			// request starts.
			emptyView.setVisibility(View.GONE);
			showProgressBar();
		}

		@Override
		public ApiResults.ApiResponse<ConversationPage> doInBackground(Void... arg0) {
			try {
				// Asks for the page after the last loaded one. pageIndex itself is advanced only
				// in onPostExecute, after success.
				int newPageIndex = pageIndex + 1;
				return appContext.forumRepository.getConversations(moduleId, newPageIndex, pageSize);
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
			}

			// Null here is treated by onPostExecute as a failure.
			return null;
		}

		@Override
		public void onPostExecute(ApiResults.ApiResponse<ConversationPage> response) {
			// The fragment may have been detached while the request ran. Its views are then not
			// touched.
			if (!isAdded()) {
				return;
			}

			if (response != null && response.success && response.data != null && response.data.conversations != null) {
				// Always true once conversations is non-null, so every successful response advances pageIndex,
				// even an empty one.
				if (response.data.conversations.size() >= 0) {
					pageIndex++;

					// The first successful page creates the adapter on that page's list. With a
					// dark theme the dark card layout is used.
					if (conversationAdapter == null) {
						if (appContext.themeManager.isDarkTheme()) {
							conversationAdapter =
									new ConversationAdapter(appContext, R.layout.forum_conversation_box,
											response.data.conversations,
											R.layout.forum_conversation_box_card_dark);
						} else {
							conversationAdapter =
									new ConversationAdapter(appContext, R.layout.forum_conversation_box,
											response.data.conversations,
											R.layout.forum_conversation_box_card_light);
						}
						listView.setAdapter(conversationAdapter);
					} else {
						conversationAdapter.addAll(response.data.conversations);

						// After a view rebuild the list may have lost its adapter, so it is set
						// again.
						if (listView.getAdapter() == null) {
							listView.setAdapter(conversationAdapter);
						}
					}

					// Example: with pageSize 20, a page of 13 items marks the end. A page of
					// exactly 20 lets one more request run, which may come back empty.
					if (response.data.conversations.size() < pageSize) {
						hasMorePages = false;
					}

					if (!hasMorePages) {
						listView.removeFooterView(footerView);
					}

					if (conversationAdapter == null || conversationAdapter.getCount() == 0) {
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					} else {
						listView.setVisibility(View.VISIBLE);
						emptyView.setVisibility(View.GONE);
					}

					// Only after the first page, when pageIndex has just gone from -1 to 0.
					if (pageIndex == 0) {
						// scroll to top
						listView.setSelectionAfterHeaderView();
					}

					loading = false;
					fadeOutProgressBar();
				}
			} else {
				// A failed or null response toasts the server message when it has text, otherwise
				// the standard error. Conversations already loaded stay shown, so scrolling retries;
				// the empty view shows only when there are none.
				if (conversationAdapter == null || conversationAdapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}

				String errorMessage;
				if (response != null && response.message != null && response.message.length() > 0) {
					errorMessage = response.message;
				} else {
					errorMessage = getString(R.string.standard_error_message);
				}
				Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
			}

			fadeOutProgressBar();
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}
	}

	/**
	 * Sets the bar to GONE when the fade ends, so it no longer takes up layout space.
	 */
	public class ProgressFadeListener implements Animation.AnimationListener {
		public ProgressBar progressBar;

		public ProgressFadeListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		public void onAnimationEnd(Animation arg0) {
			progressBar.setVisibility(View.GONE);
		}

		public void onAnimationRepeat(Animation arg0) {
		}

		public void onAnimationStart(Animation arg0) {
		}

	}

	public ConversationListFragment() {
	}

	/**
	 * Reads actionBarSize from the activity's theme in pixels. It is -1 when the attribute is not
	 * defined.
	 */
	public int getActionBarHeight() {
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();
		int[] abSzAttr;
		abSzAttr = new int[] { com.just.agentweb.R.attr.actionBarSize };

		TypedArray a = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
		actionBarHeight = a.getDimensionPixelSize(0, -1);
		a.recycle();
		return actionBarHeight;
	}

	public final void fadeOutProgressBar() {
		try {
			// A load can finish after the view is gone, so nothing is animated without a view.
			if (getView() != null) {
				final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
				Animation loadAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
				loadAnim.setAnimationListener(new ProgressFadeListener(progressBar));
				progressBar.startAnimation(loadAnim);
			}
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	/**
	 * List positions count the header spacer as 0, so position 1 maps to adapter item 0.
	 */
	public final void openConversation(int position) {
		ForumConversation item = conversationAdapter.getItem(position - 1);
		// Stored on appContext.selectedItemHolder before the callback, so it is already set when
		// onConversationSelected runs.
		appContext.selectedItemHolder.selectedConversation = item;
		listener.onConversationSelected(moduleId, item.id);
	}

	public final void showProgressBar() {
		try {
			((ProgressBar) getView().findViewById(R.id.progress)).setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Runs after onCreate, which set appContext, and after onCreateView inflated the layout
		// read here.
		super.onActivityCreated(savedInstanceState);

		View view = getView();

		try {
			androidx.appcompat.app.ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity())
					.getSupportActionBar();
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);

			// The module id comes from the arguments under ARG_MODULE_ID. The same id is used for
			// the forum data and every page request.
			moduleId = getArguments().getLong("ARG_MODULE_ID");

			session = appContext.forumRepository.getForumData(moduleId);

			emptyView = (TextView) view.findViewById(R.id.empty);
			emptyView.setVisibility(View.GONE);

			if (appContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			} else {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
			}

			listView = (ListView) view.findViewById(R.id.list);
			listView.setVisibility(View.GONE);

			// Spacer header one action-bar height plus 2dp tall, so the first conversation is not
			// hidden under the action bar.
			View v = new View(getActivity());
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					getActionBarHeight() + DimensionUtils.dpToPx(appContext, 2.0F));
			v.setLayoutParams(params);
			v.setMinimumHeight(getActionBarHeight());
			v.setClickable(true);

			listView.addHeaderView(v);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					openConversation(arg2);
				}
			});

			listView.setOnScrollListener(new AbsListView.OnScrollListener() {

				// Fires when the last row is on screen. Example: header + 20 items + footer = 22
				// rows; first visible 14 with 8 visible gives 22, so the next page loads if the
				// previous task has finished.
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					if (hasMorePages) {
						if (visibleItemCount > 0 && totalItemCount > 0
								&& (firstVisibleItem + visibleItemCount == totalItemCount)) {
							if (!loading && loadTask != null
									&& (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED)) {
								loadTask = new ConversationLoadTask();
								loadTask.execute();
							}

						}
					}
				}

				public void onScrollStateChanged(AbsListView arg0, int arg1) {
				}
			});

			// The footer is added only while more pages are expected. onPostExecute removes it
			// after a short page. It holds no conversation, so it takes no taps.
			if (hasMorePages) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				footerView = inflater.inflate(R.layout.footer_loading, listView,
						false);
				listView.addFooterView(footerView, null, false);
			}

			// First creation starts the first page load. Otherwise, once the existing task has
			// finished, its adapter is reattached to the new list view and the list or empty view
			// is shown by item count.
			if (loadTask == null) {
				loadTask = new ConversationLoadTask();
				loadTask.execute();
			} else {
				if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
					if (conversationAdapter == null) {
						listView.setAdapter(conversationAdapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					} else {
						if (conversationAdapter.getCount() > 0) {
							listView.setAdapter(conversationAdapter);
							listView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						} else {
							listView.setAdapter(conversationAdapter);
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 8 is the one used to open the new-conversation screen. On result code 1,
		// the list is emptied and reloaded from page 0.
		if (requestCode == 8 && resultCode == 1) {
			if (conversationAdapter != null) {
				conversationAdapter.clear();
				conversationAdapter.notifyDataSetChanged();

				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			}
			// Reset so the next request asks for page 0 again.
			pageIndex = -1;
			restartPaging();
			loadTask = new ConversationLoadTask();
			loadTask.execute();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// A host that does not implement the listener fails at attach time with a
			// ClassCastException naming the activity.
			listener = (OnConversationSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Set here because onActivityCreated, the load task and the menu code all read appContext.
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

		try {
			MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
			MenuItem createCommentItem = menu.findItem(R.id.menu_new_conversation);

			// The theme's action bar colour string is parsed to an int so it can be compared with
			// Color.WHITE.
			int actionBarBgColor = ColorUtils.parseColor(appContext.themeManager.getCurrentTheme().ActionBarBgColor);
			// Exact match only. A white action bar gets grey600 icons, and any other colour gets
			// white ones.
			if (actionBarBgColor != Color.WHITE) {
				refreshItem.setIcon(R.drawable.refresh);
				ViewUtils.tint(appContext, refreshItem, com.just.agentweb.R.color.white);

				createCommentItem.setIcon(R.drawable.pencil_outline);
				ViewUtils.tint(appContext, createCommentItem, com.just.agentweb.R.color.white);
			} else {
				refreshItem.setIcon(R.drawable.refresh);
				ViewUtils.tint(appContext, refreshItem, R.color.grey600);

				createCommentItem.setIcon(R.drawable.pencil_outline);
				ViewUtils.tint(appContext, createCommentItem, R.color.grey600);
			}

		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_conversation_box, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_refresh) {
			// Refresh is ignored while a load is running, so two tasks never page at once.
			if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
				if (conversationAdapter != null) {
					conversationAdapter.clear();
					conversationAdapter.notifyDataSetChanged();

					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
				pageIndex = -1;
				restartPaging();
				loadTask = new ConversationLoadTask();
				loadTask.execute();
			}
		} else if (itemId == R.id.menu_new_conversation) {
			// When session.isSignedIn() is false, the sign-in screen opens without a result. Otherwise the
			// new-conversation screen returns through request code 8.
			if (!session.isSignedIn()) {
				Intent intent = new Intent(appContext, ForumSignInActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				appContext.startActivity(intent);
			} else {
				Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				getActivity().startActivityForResult(intent, 8);
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Refresh is re-enabled each time the menu is prepared.
		menu.findItem(R.id.menu_refresh).setEnabled(true);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();

		this.setMenuVisibility(true);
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
	}

	/**
	 * A reload from page 0 pages on again, with the loading footer back at the end of the list.
	 */
	private void restartPaging() {
		if (!hasMorePages) {
			hasMorePages = true;
			listView.addFooterView(footerView, null, false);
		}
	}
}
