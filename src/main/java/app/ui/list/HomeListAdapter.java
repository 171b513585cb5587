/*
 * Builds the home list from HomeItem objects, mapping each item's type string to one of four row
 * kinds: a header, a group title, a search box, and ordinary items with title, subtitle, badge and
 * thumbnails. getItemViewType and onCreateViewHolder share the codes 0 to 3, and onBindViewHolder
 * casts the holder by the same type test, so the three must stay in step. Searches typed or
 * cleared in the search row are passed to the HomeFragment given at construction. Theme, tab bar
 * and text size are set at construction, and replaceItems and updateItem change the shown data
 * afterwards.
 */
package app.ui.list;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.alasmarcompany.app.latest.fashion.trends.R;

import com.appyet.context.ApplicationContext;
import com.appyet.fragment.HomeFragment;
import com.appyet.fragment.HomeFragment.HomeItem;
import com.appyet.view.ClearableEditText;
import com.appyet.view.ClearableEditText.Listener;
import com.appyet.view.ClearableEditText.Location;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;

import badge.BadgeIndicator;
import badge.BadgeIndicatorView;
import app.util.DimensionUtils;
import app.util.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

public class HomeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public List<HomeItem> items;
    public ApplicationContext context;
    public HomeFragment fragment;
    public int layoutRes;
    public ResizeOptions imageSize;
    /**
     * Title size in dp for item rows: 13, or 15 on tablets, since 13 × 1.2 = 15.6 and the int cast
     * truncates it.
     */
    public int textSize;
    /**
     * Fixed at construction instead of being read from the theme manager at bind time.
     */
    public boolean darkTheme;
    /**
     * Chooses which header layout onCreateViewHolder inflates.
     */
    public boolean tabBarVisible;

    public HomeListAdapter(ApplicationContext context, HomeFragment fragment, List<HomeItem> items, int layoutRes, boolean tabBarVisible, boolean darkTheme) {
        this.context = context;
        this.items = items;
        this.layoutRes = layoutRes;
        this.darkTheme = darkTheme;
        this.fragment = fragment;
        this.tabBarVisible = tabBarVisible;
        int pixelSize = DimensionUtils.dpToPx(context, 150.0F);
        this.imageSize = new ResizeOptions(pixelSize, pixelSize);
        this.textSize = 13;

        if (context.getResources().getBoolean(chuangyuan.ycj.videolibrary.R.bool.is_tablet))
        {
            textSize = (int) (textSize * 1.2f);
        }
    }

    /**
     * Has no null or range check, so callers must pass a position inside the current list.
     */
    public HomeItem getItem(int position)
    {
        return items.get(position);
    }

    /**
     * Finds the first item equal to the argument and redraws that row. The item is sent as a
     * payload, but because no payload-aware bind is overridden here, RecyclerView falls back to a
     * full onBindViewHolder.
     */
    public void updateItem(HomeItem item)
    {
        if (items != null && item != null)
        {
            int position = items.indexOf(item);

            if (position >= 0)
            {
                notifyItemChanged(position, item);
            }
        }
    }

    /**
     * Computes the difference from the current list on the calling thread and sends the inserts,
     * removals and moves to the RecyclerView. It then copies the new items into the existing list
     * object. Because items is cleared in place, the list given at construction changes too.
     * Passing that same list object here would clear it before addAll and leave it empty, and
     * items must not be null.
     */
    public void replaceItems(List<HomeItem> newHomeItems) {
        List<HomeItem> oldHomeItems = items;
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new HomeDiffCallback(newHomeItems, oldHomeItems));
        diffResult.dispatchUpdatesTo(this);

        items.clear();
        items.addAll(newHomeItems);
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        }

        return 0;

    }

    /**
     * Type strings are compared exactly and case-sensitively, so a null or unknown type becomes an
     * ordinary item row (1).
     */
    @Override
    public int getItemViewType(int position) {

        HomeItem item = items.get(position);

        if (item.type != null && item.type.equals("_HEADER"))
        {
            return 0;
        }
        else if (item.type != null && item.type.equals("_GROUP"))
        {
            return 2;
        }
        else if (item.type != null && item.type.equals("_SEARCH"))
        {
            return 3;
        }
        else
        {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        HomeItem item = items.get(position);

        // Header rows have nothing to bind.
        if (item.type != null && item.type.equals("_HEADER"))
        {
            // do nothing

        }
        else if (item.type != null && item.type.equals("_GROUP"))
        {
            GroupViewHolder groupViewHolder = (GroupViewHolder) holder;
            groupViewHolder.titleView.setText(item.title);

            if (darkTheme)
            {
                groupViewHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
            }
            else
            {
                groupViewHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            }
        }
        else if (item.type != null && item.type.equals("_SEARCH"))
        {

            final SearchViewHolder searchViewHolder = (SearchViewHolder) holder;

            // The clear icon goes at the end of the line: on the left in right-to-left layouts, on
            // the right otherwise.
            if (context.isRtl())
            {
                searchViewHolder.searchView.setClearIconLocation(Location.LEFT);
            }
            else
            {
                searchViewHolder.searchView.setClearIconLocation(Location.RIGHT);
            }

            // Only the search action runs a search, with surrounding spaces trimmed. It then hides
            // the keyboard and returns true to consume the event. Other actions return false so
            // default handling continues.
            searchViewHolder.searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        fragment.search(v.getText().toString().trim());

                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchViewHolder.searchView.getWindowToken(), 0);

                        return true;
                    }
                    return false;
                }
            });

            // Clearing the text runs a search with null. Both listeners are replaced on every bind
            // of a recycled search row.
            searchViewHolder.searchView.setListener(new Listener() {

                @Override
                public void didClearText() {
                    fragment.search(null);
                }

            });

            if (darkTheme)
            {
                searchViewHolder.searchView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
            }
            else
            {
                searchViewHolder.searchView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            }
        }
        else
        {
            // Ordinary items set every view on each bind, because holders are reused across items.
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            itemViewHolder.titleView.setText(item.title);

            if (darkTheme) {
                itemViewHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                itemViewHolder.subtitleView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
            } else {
                itemViewHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                itemViewHolder.subtitleView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
            }

            itemViewHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            if (context.getResources().getBoolean(chuangyuan.ycj.videolibrary.R.bool.is_tablet))
            {
                itemViewHolder.titleView.setTypeface(null, Typeface.BOLD);
            }

            // A null or empty subtitle removes the view from the layout instead of leaving a blank
            // line.
            if (TextUtils.isEmpty(item.subtitle))
            {
                itemViewHolder.subtitleView.setVisibility(View.GONE);
            }
            else
            {
                itemViewHolder.subtitleView.setVisibility(View.VISIBLE);
                itemViewHolder.subtitleView.setText(item.subtitle);
            }

            // A null badge hides the indicator, and any other string, including an empty one, is
            // shown as the badge text.
            if (item.badge == null)
            {
                itemViewHolder.badgeView.hideBadge(false);
            }
            else
            {
                itemViewHolder.badgeView.setBadgeText(item.badge);
            }

            // Selection runs after the badge step, so a selected item shows a check mark in place
            // of its own badge text.
            if (item.selected)
            {
                itemViewHolder.badgeView.setBadgeText("√");
                itemViewHolder.rootView.setBackgroundColor(context.getResources().getColor(R.color.home_item_background_selected));
            }
            else
            {
                itemViewHolder.rootView.setBackgroundColor(context.getResources().getColor(R.color.home_item_background));
            }

            List<ImageRequest> list = new ArrayList<>();
            if (item.thumbnails != null && item.thumbnails.size() > 0)
            {
                // Each URL becomes a request resized to imageSize. A URL whose request fails to
                // build is logged and skipped, so the rest still load.
                for (String thumbUrl : item.thumbnails) {
                    try {
                        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(thumbUrl))
                                .setProgressiveRenderingEnabled(false)
                                .setResizeOptions(imageSize)
                                .build();
                        list.add(request);
                    } catch (Exception ex) {
                        ErrorLogger.logException(ex);
                    }
                }
            }
            // toArray fills the presized array in URL order, so earlier URLs are tried first.
            ImageRequest[] requestUrls = new ImageRequest[list.size()];
            requestUrls = list.toArray(requestUrls);

            // The controller shows the first request that succeeds, without a cache-only first
            // pass. With no usable URLs, the thumbnail is hidden, so a recycled row doesn't keep
            // another item's picture.
            if (requestUrls.length > 0) {
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setFirstAvailableImageRequests(requestUrls, false)
                        .setAutoPlayAnimations(false)
                        .setOldController(itemViewHolder.thumbView.getController())
                        .build();
                itemViewHolder.thumbView.setController(controller);
                itemViewHolder.thumbView.setVisibility(View.VISIBLE);
            } else {
                itemViewHolder.thumbView.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;

        // These codes match getItemViewType: 0 header, 2 group, 3 search, and anything else an
        // item.
        if (viewType == 0) {

            int headerLayout = R.layout.home_list_header_footer_notabbar;
            // The header is the only row whose layout depends on tabBarVisible, and a later change
            // to that field affects only headers created afterwards.
            if (tabBarVisible)
            {
                headerLayout = R.layout.home_list_header_footer;
            }

            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(headerLayout, parent, false);
            return new HeaderViewHolder(itemView);
        } else if (viewType == 2) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.explore_home_list_group, parent, false);

            // The group tag is colored once when the holder is created, so rebinding a row does
            // not recolor it.
            View groupTagView = itemView.findViewById(R.id.group_title_tag);
            groupTagView.setBackgroundColor(context.themeManager.getPrimaryColor());

            return new GroupViewHolder(itemView);
        } else if (viewType == 3) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.explore_home_list_search, parent, false);

            return new SearchViewHolder(itemView);
        } else {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(layoutRes, parent, false);

            ItemViewHolder itemViewHolder = new ItemViewHolder(itemView);
            // These theme colors replace the resource colors set while the badge was built in
            // ItemViewHolder.
            itemViewHolder.badgeView.setBadgeColor(context.themeManager.getBadgeBackgroundColor());
            itemViewHolder.badgeView.setBadgeTextColor(context.themeManager.getBadgeTextColor());

            return itemViewHolder;
        }
    }

    /**
     * Holds no views, because header rows are never bound.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(final View itemView) {
            super(itemView);
        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView subtitleView;
        public RelativeLayout rootView;
        public com.google.android.material.card.MaterialCardView cardView;
        public SimpleDraweeView thumbView;
        public LinearLayout thumbWrap;
        public BadgeIndicator badgeView;

        /**
         * The layout given as layoutRes must contain these IDs, and thumbWrap must exist because
         * the badge is attached to it.
         */
        public ItemViewHolder(View itemView) {
            super(itemView);
            rootView = (RelativeLayout) itemView.findViewById(R.id.home_item_root);
            cardView = (MaterialCardView) itemView.findViewById(R.id.card_view);
            titleView = (TextView) itemView.findViewById(R.id.home_item_title);
            subtitleView = (TextView) itemView.findViewById(R.id.home_item_subtitle);
            thumbView = (SimpleDraweeView) itemView.findViewById(R.id.home_item_thumb);
            thumbWrap = (LinearLayout) itemView.findViewById(R.id.home_item_thumb_wrap);

            // Builds the badge with text size 17 and no shadow and attaches it to thumbWrap. Its
            // colors here are defaults that onCreateViewHolder overwrites.
            badgeView = new BadgeIndicatorView(itemView.getContext())
                    .setBadgePadding(0, true)
                    .setBadgeTextSize(17, true)
                    .setBadgeTextColor(itemView.getContext().getResources().getColor(R.color.explore_badge_text_color))
                    .setBadgeColor(itemView.getContext().getResources().getColor(R.color.explore_badge_bg_color))
                    .setBadgeShadow(false)
                    .setBadgeOffset(0, 0, true)
                    .attachTo(thumbWrap);
        }
    }

    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public GroupViewHolder(final View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.group_title);
        }
    }

    public static class SearchViewHolder extends RecyclerView.ViewHolder {
        public ClearableEditText searchView;

        /**
         * The search layout must contain a ClearableEditText with this ID, because
         * onBindViewHolder sets listeners on it without a null check.
         */
        public SearchViewHolder(final View itemView) {
            super(itemView);
            searchView = (ClearableEditText) itemView.findViewById(R.id.search_edittext);
        }
    }
}
