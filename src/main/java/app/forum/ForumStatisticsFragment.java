/*
 * Shows a forum module's statistics as one card of labelled rows, with a progress bar while
 * loading and an empty view on failure or when no figures arrive. The module id from the fragment
 * arguments selects the forum data. LoadStatisticsTask fetches the statistics off the main thread,
 * loading the forum config first when it is missing, then turns each non-null count into a
 * formatted row. A load starts when the activity is created, when refresh is tapped while no load
 * runs, and when a result for request code 111 arrives. appContext is set in onCreate and read by
 * the later callbacks, the task and the card classes.
 */
package app.forum;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alasmarcompany.app.latest.fashion.trends.R;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.prototypes.a_2;
import it.gmariotti.cardslib.library.view.CardViewNative;

import app.forum.api.ApiResults.ApiResponse;
import app.util.ColorUtils;
import app.util.ErrorLogger;
import app.forum.model.ForumData;
import app.forum.model.StatisticsResponse;
import app.forum.model.StatisticsItem;
import app.ui.BackgroundTask;
import app.ui.ViewUtils;

import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.List;

public class ForumStatisticsFragment extends Fragment {
	public ApplicationContext appContext;

	public CardViewNative statisticsCard;
	public TextView emptyView;
	/**
	 * Holds the most recently started load; the refresh item checks its status so that taps during
	 * a running load do not start a second one.
	 */
	public LoadStatisticsTask loadTask;

	public long moduleId;
	/**
	 * Looked up once per activity creation; doInBackground reads its config field to decide
	 * whether the config must be loaded before the statistics.
	 */
	public ForumData forumData;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Get ModuleId passed in
		moduleId = getArguments().getLong("ARG_MODULE_ID");

		// Get forumData
		forumData = appContext.forumRepository.getForumData(moduleId);

		// Init cardView
		statisticsCard = (CardViewNative) getActivity().findViewById(R.id.card_statistics_stats);
		// Both views stay hidden until onPostExecute decides which one to show, so only the
		// progress bar is visible during the first load.
		statisticsCard.setVisibility(View.GONE);
		// Init error view
		emptyView = (TextView) getActivity().findViewById(R.id.empty);
		emptyView.setVisibility(View.GONE);

		// This first load starts without the status check used by refresh, after the views are
		// found, so onPreExecute can show the progress bar.
		loadTask = new LoadStatisticsTask();
		loadTask.execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Reload the statistics when returning from request 111
		if (requestCode == 111) {
			// Any other request code is ignored.
			loadTask = new LoadStatisticsTask();
			loadTask.execute();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
		// The cast works only if the application object is an ApplicationContext; it is set here
		// because onCreateView, the menu and the task all read the theme and repository from it.
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.forum_statistics_option_menu, menu);

        // Set icon colors based on theme
        try {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);

            // The refresh icon is tinted white on any non-white action bar and grey on a white
            // one, so it stays visible against the bar; if the theme colour cannot be read or the
            // item is missing, the exception is logged and the icon keeps its default look.
            String actionBarBgColor = appContext.themeManager.getCurrentTheme().ActionBarBgColor;
            if (ColorUtils.parseColor(actionBarBgColor) != Color.WHITE) {
                refreshItem.setIcon(R.drawable.refresh);
                ViewUtils.tint(appContext, refreshItem, com.just.agentweb.R.color.white);
            } else {
                refreshItem.setIcon(R.drawable.refresh);
                ViewUtils.tint(appContext, refreshItem, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v;
		// Inflated without a parent; both the dark and light layouts must contain the progress id
		// that showProgress and hideProgressAnimated look up through getView.
		if (appContext.themeManager.isDarkTheme()) {
			v = inflater.inflate(R.layout.forum_statistics_dark, null);
		} else {
			v = inflater.inflate(R.layout.forum_statistics_light, null);
		}

		return v;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // refresh the list
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    loadTask = new LoadStatisticsTask();
                    loadTask.execute();
                }
                break;
        }
        // Returns the superclass result even after handling refresh, so the event is not reported
        // as consumed here.
        return super.onOptionsItemSelected(item);
    }

	@Override
	public void onResume() {
		super.onResume();

		setMenuVisibility(true);
	}

	public class LoadStatisticsTask extends BackgroundTask<Void, Void, ApiResponse<StatisticsResponse>> {

		@Override
		public void onPreExecute() {

			showProgress();
		}

		@Override
		public void onProgressUpdate(Void... progress) {

		}

		@Override
		public void onPostExecute(ApiResponse<StatisticsResponse> result) {
			// The fragment may have been detached while the request ran; getString and the views
			// would then be unusable, so the result is dropped.
			if (!isAdded()) {
				return;
			}

			if (result != null && result.success && result.data != null) {

				// DecimalFormat with the default locale pattern groups digits, so in an English
				// locale a thread count of 1234567 becomes "1,234,567".
				Format formatter = new DecimalFormat();
				List<StatisticsItem> statistics = new ArrayList<StatisticsItem>();

				// Each count is optional: a null field adds no row, and rows keep this fixed order
				// of threads, posts, members, active members, online users and online guests. For
				// example, a response with only postCount and onlineCount gives two rows, posts
				// then online.
				if (result.data.threadCount != null) {
					StatisticsItem titleCount = new StatisticsItem();
					titleCount.label = getString(R.string.total_threads);
					titleCount.value = formatter.format(result.data.threadCount);

					statistics.add(titleCount);
				}

				if (result.data.postCount != null) {
					StatisticsItem postCount = new StatisticsItem();
					postCount.label = getString(R.string.total_posts);
					postCount.value = formatter.format(result.data.postCount);

					statistics.add(postCount);
				}

				if (result.data.memberCount != null) {
					StatisticsItem memberCount = new StatisticsItem();
					memberCount.label = getString(R.string.total_members);
					memberCount.value = formatter.format(result.data.memberCount);

					statistics.add(memberCount);
				}

				if (result.data.activeMemberCount != null) {
					StatisticsItem activeCount = new StatisticsItem();
					activeCount.label = getString(R.string.active_members);
					activeCount.value = formatter.format(result.data.activeMemberCount);

					statistics.add(activeCount);
				}

				if (result.data.onlineCount != null) {
					StatisticsItem onlineCount = new StatisticsItem();
					onlineCount.label =  getString(R.string.total_online);
					onlineCount.value = formatter.format(result.data.onlineCount);

					statistics.add(onlineCount);
				}

				if (result.data.guestOnlineCount != null) {
					StatisticsItem guestOnlineCount = new StatisticsItem();
					guestOnlineCount.label =  getString(R.string.guest_online);
					guestOnlineCount.value = formatter.format(result.data.guestOnlineCount);

					statistics.add(guestOnlineCount);
				}

				// Set views
				if (statistics.size() > 0) {
					StatisticsCard card = new StatisticsCard(appContext);
					card.setItems(statistics);

					// The first load installs the card with setCard; reloads hand the new card to
					// m on the existing view instead.
					if (statisticsCard.getCard() == null) {
						statisticsCard.setCard(card);
					} else {
						statisticsCard.m(card);
					}

					statisticsCard.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					// Set views
					statisticsCard.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}

			} else {
				// Set views
				statisticsCard.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);

				// A failed or null result, including one from an exception in doInBackground,
				// shows the empty view; the server message is toasted only when it is non-empty.
				if (result != null && result.message != null && result.message.length() > 0) {
					Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
				}
			}

			// Runs on every path after the isAdded check, so the progress bar fades out whether
			// the load succeeded or not.
			hideProgressAnimated();
		}

		@Override
		public ApiResponse<StatisticsResponse> doInBackground(Void... params) {
			try {
				// forumData must be non-null here; when it has no config, the config is loaded
				// before the statistics are requested.
				if(forumData.config == null ) {
					appContext.forumRepository.loadConfig(moduleId);
				}

				return appContext.forumRepository.getStatistics(moduleId);
			} catch(Exception ex) {
				ErrorLogger.logException(ex);
				return null;
			}
		}
	}

	public final void hideProgressAnimated() {
		try {
			final View v = getView();
			// getView is null before onCreateView or after the view is destroyed; then nothing is
			// animated.
			if (v != null) {
				final ProgressBar pb = (ProgressBar) v.findViewById(R.id.progress);
				final Animation hideProgress = AnimationUtils.loadAnimation(getActivity(),
						R.anim.fade_out_fast);
				// The fade alone does not leave the bar hidden, so ProgressHider sets it to GONE
				// when the animation ends.
				hideProgress.setAnimationListener(new ProgressHider(pb));

				pb.startAnimation(hideProgress);
			}
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	/**
	 * Keeps the bar being faded and hides it once the fade-out ends; the start and repeat
	 * callbacks do nothing.
	 */
	public class ProgressHider implements Animation.AnimationListener {

		public ProgressBar pb;

		public ProgressHider(ProgressBar pb) {
			this.pb = pb;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			pb.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}

	}

	public final void showProgress() {
		try {
			// A null view or a missing progress bar throws here; the exception is logged instead
			// of crashing the load.
			final ProgressBar pb = (ProgressBar) getView().findViewById(R.id.progress);
			pb.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

    /**
     * Builds the statistics card: a header with a title, one StatisticsRow per item, and rows laid
     * out with a theme-specific item layout and bound in V.
     */
    public class StatisticsCard extends a_2 {

        public List<StatisticsItem> items;
        public List<a_2.d_2> cards;

        // constructor
        public StatisticsCard(Context context) {
            super(context);
        }

        /**
         * O iterates items, so they must be set before it runs; onPostExecute calls this right
         * after constructing the card.
         */
        public void setItems(List<StatisticsItem> items) {
            this.items = items;
            L();
        }

        @Override
        public void M() {

        }

        @Override
        public p9.d_2 N() {
            // Create a CardHeader
            StatisticsCardHeader header = new StatisticsCardHeader(q());
            header.h(getString(R.string.statistics));

            return header;
        }

        @Override
        public List<a_2.d_2> O() {
            // A fresh list is built on each call, replacing the cards field; every row gets the
            // same outline label icon.
            cards = new ArrayList<a_2.d_2>();

            for (StatisticsItem item : items) {
                StatisticsRow card = new StatisticsRow(this);

                card.label = item.label;
                card.value = item.value;
                card.iconRes = R.drawable.label_variant_outline;

                cards.add(card);
            }

            return cards;
        }

        @Override
        public int E() {
            // Dark and light themes use different row layouts; both must contain row_label,
            // row_value and the icon id read in V.
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_statistics_cardwithlist_item_dark;
            } else {
                return R.layout.forum_statistics_cardwithlist_item_light;
            }
        }

        @Override
        public View V(int position, a_2.d_2 card, View convertView, ViewGroup parent) {

            TextView mLabel = (TextView) convertView.findViewById(R.id.row_label);
            TextView mValue = (TextView) convertView.findViewById(R.id.row_value);
            ImageView mIconView = (ImageView) convertView.findViewById(com.just.agentweb.R.id.icon);

            // The cast holds because O creates only StatisticsRow objects.
            StatisticsRow m = (StatisticsRow) card;

            mLabel.setText(m.label);

            // Values longer than 20 characters are cut to their first 19 plus "...", so a
            // 25-character value shows as 22 characters; a value of exactly 20 is shown whole.
            if (m.value.length() > 20) {
                mValue.setText(m.value.substring(0, 19) + "...");
            } else {
                mValue.setText(m.value);
            }

            // set the icon
            mIconView.setImageResource(m.iconRes);
            // Tinting the icon with the value's text colour keeps it matching the theme's text.
            mIconView.setColorFilter(mValue.getCurrentTextColor());
            return convertView;
        }

        public class StatisticsCardHeader extends p9.d_2 {

            /**
             * When null or empty, the header icon is hidden; otherwise it is loaded through
             * Fresco.
             */
            public String imageUrl;

            public StatisticsCardHeader(Context context) {
                super(context, R.layout.forum_statistics_cardwithlist_header_info);
            }

            @Override
            public void m(ViewGroup parent, View view) {
                if (view != null) {
                    SimpleDraweeView iv = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);

                    if (iv != null) {
                        if (TextUtils.isEmpty(imageUrl)) {
                            iv.setVisibility(View.GONE);
                        } else {
                            try {
                                // Passing the old controller lets Fresco reuse it, and animated
                                // images do not start on their own; a malformed URL or build error
                                // is logged and the icon is left as it is.
                                iv.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build())
                                        .setAutoPlayAnimations(false)
                                        .setOldController(iv.getController())
                                        .build());
                            } catch (Exception ex) {
                                ErrorLogger.logException(ex);
                            }
                        }
                    }

                    TextView mTitleView = (TextView) view.findViewById(R.id.card_header_title);

                    if (mTitleView != null) {
                        mTitleView.setText(f);
                        // Set texColor
                        if (appContext.themeManager.isDarkTheme()) {
                            // The title colour follows the theme, taken from the application's
                            // resources.
                            mTitleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            mTitleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        public class StatisticsRow extends a_2.b_2 {

            public String label;
            public String value;
            public int iconRes;

            public StatisticsRow(p9.a_2 parent) {
                super(parent);
                // Every row gets the same click handler at construction.
                initClickAction();
            }

            public final void initClickAction() {
                b(new a_2.e_2() {

                    @Override
                    public void a(LinearListView parent, View view, int position, a_2.d_2 card) {
                        StatisticsRow mPositionCard = (StatisticsRow) card;

                        // The toast shows the full value, which V may have truncated for display.
                        Toast.makeText(appContext, mPositionCard.value, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

    }
}
