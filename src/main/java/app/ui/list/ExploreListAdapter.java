/*
 * Backs a RecyclerView list of ExploreItem entries with four row kinds chosen from each item's
 * type string: a header, a group title, a search box and a thumbnail item. getItemViewType turns
 * that string into an integer code, onCreateViewHolder inflates the matching layout and applies
 * theme colors once per holder, and onBindViewHolder fills the holder by repeating the same string
 * checks, so all three places must agree on the mapping. setItems dispatches DiffUtil updates and
 * then clears and refills the list given to the constructor in place, so the caller's list
 * instance is mutated. Every thumbnail request is downscaled to one shared square of 150dp
 * converted to pixels.
 */
package app.ui.list;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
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
import com.appyet.fragment.ExploreFragment;
import com.appyet.fragment.ExploreFragment.ExploreItem;
import com.appyet.view.ClearableEditText;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;

import app.util.DimensionUtils;
import app.util.ErrorLogger;
import badge.BadgeIndicator;
import badge.BadgeIndicatorView;

import java.util.ArrayList;
import java.util.List;

public class ExploreListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Supplies resources, the RTL flag, the theme manager and the input method service used while
     * creating and binding rows.
     */
    public ApplicationContext context;
    /**
     * Same list instance the constructor received; setItems clears and refills it rather than
     * replacing the reference.
     */
    public List<ExploreItem> items;
    /**
     * Layout resource inflated only for ordinary item rows; header, group and search rows always
     * use their own fixed layouts.
     */
    public int itemLayout;
    /**
     * Built once and shared by every thumbnail request, so decoded images are capped near the same
     * square size for all rows.
     */
    public ResizeOptions resizeOptions;
    public ExploreFragment fragment;
    /**
     * Title size in dp: 13 on phones, and on tablets 1.2 × 13 = 15.6, which the int cast truncates
     * to 15.
     */
    public int textSize;

    public ExploreListAdapter(ApplicationContext context, ExploreFragment fragment, List<ExploreItem> items, int itemLayout) {
        this.context = context;
        this.items = items;
        this.itemLayout = itemLayout;
        this.fragment = fragment;

        // Converts 150dp to pixels for the current screen density; both sides of the resize square
        // use this one value.
        int reqSize = DimensionUtils.dpToPx(context, 150f);
        resizeOptions = new ResizeOptions(reqSize, reqSize);

        textSize = 13;
        // Resource boolean read from the resources that reports a tablet configuration; it decides
        // the larger text size here and the bold title during binding.
        if (context.getResources().getBoolean(chuangyuan.ycj.videolibrary.R.bool.is_tablet)) {
            textSize = (int)(1.2f * textSize);
        }
    }

    public ExploreItem getItem(int position) {
        return items.get(position);
    }

    public List<ExploreItem> getItems() {
        return items;
    }

    /**
     * Rebinds a single row in place. It returns silently when the list or the item is null or when
     * indexOf finds no equal entry; the item goes as a change payload, and since only the
     * two-argument onBindViewHolder is overridden, the whole row is rebound.
     */
    public void updateItem(ExploreItem item) {
        if (items == null || item == null) return;
        int index = items.indexOf(item);
        if (index >= 0)
            notifyItemChanged(index, item);
    }

    public void setItems(List<ExploreItem> newItems) {
        // DiffUtil works out the inserts, removals, moves and changes between the current contents
        // and newItems, and dispatchUpdatesTo sends them to this adapter as notify calls.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ExploreDiffCallback(newItems, items));
        diffResult.dispatchUpdatesTo(this);
        items.clear();
        items.addAll(newItems);
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows, so RecyclerView never asks to bind a position.
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        ExploreItem item = items.get(position);
        if (item.type != null && item.type.equals("_HEADER")) {
            return 0; // header
        } else if (item.type != null && item.type.equals("_GROUP")) {
            return 2; // group
        } else if (item.type != null && item.type.equals("_SEARCH")) {
            return 3; // search
        } else {
            return 1; // item
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int listPosition) {
        // The branches below repeat the type tests from getItemViewType, so each cast matches the
        // holder that onCreateViewHolder built for that code.
        final ExploreItem item = items.get(listPosition);

        if (item.type != null && item.type.equals("_HEADER")) {
            // headers need no binding
        } else if (item.type != null && item.type.equals("_GROUP")) {
            ExploreGroupViewHolder groupHolder = (ExploreGroupViewHolder) holder;
            groupHolder.titleView.setText(item.title);

        } else if (item.type != null && item.type.equals("_SEARCH")) {
            final ExploreSearchViewHolder searchHolder = (ExploreSearchViewHolder) holder;
            // In right-to-left layouts the clear icon goes on the left so it sits at the trailing
            // end of the text; it is set on every bind because holders are recycled.
            if (context.isRtl()) {
                searchHolder.searchEdit.setClearIconLocation(ClearableEditText.Location.LEFT);
            } else {
                searchHolder.searchEdit.setClearIconLocation(ClearableEditText.Location.RIGHT);
            }
            // Setting the listener on each bind replaces whatever listener an earlier bind of this
            // recycled holder left behind.
            searchHolder.searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The search key only hides the soft keyboard and consumes the event; any
                    // other action returns false so the default editor handling still runs.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchHolder.searchEdit.getWindowToken(), 0);
                        return true;
                    }
                    return false;
                }
            });
            // Registers a listener whose clear callback does nothing, so clearing the text starts
            // no further work.
            searchHolder.searchEdit.setListener(new ClearableEditText.Listener() {
                @Override
                public void didClearText() {
                }
            });
        } else {
            ExploreItemViewHolder itemHolder = (ExploreItemViewHolder) holder;
            itemHolder.titleView.setText(item.title);

            // The title color is chosen on every bind so that a recycled row always follows the
            // current theme.
            if (context.themeManager.isDarkTheme()) {
                itemHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
            } else {
                itemHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            }

            // COMPLEX_UNIT_DIP makes textSize a dp value, so 13 or 15 scales with density but not
            // with the user's font scale.
            itemHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

            // Bold is applied only on tablets; the flag is fixed for the device, so phone rows
            // never need it reset.
            if (context.getResources().getBoolean(chuangyuan.ycj.videolibrary.R.bool.is_tablet)) {
                itemHolder.titleView.setTypeface(null, Typeface.BOLD);
            }

            // A row with no subtitle hides its badge; otherwise the subtitle becomes the badge
            // text.
            if (item.subtitle == null) {
                itemHolder.badge.hideBadge(false);
            } else {
                itemHolder.badge.setBadgeText(item.subtitle);
            }

            // Selection overrides the badge with a fixed mark and a selected background color; the
            // else branch resets both, which is required because a recycled holder may still show
            // a selected state.
            if (item.selected) {
                itemHolder.badge.setBadgeText("√");
                itemHolder.itemRoot.setBackgroundColor(context.getResources().getColor(R.color.home_item_background_selected));
            } else {
                itemHolder.badge.setBadgeText(item.subtitle == null ? "" : item.subtitle);
                itemHolder.itemRoot.setBackgroundColor(context.getResources().getColor(R.color.home_item_background));
            }

            // Each URL becomes one request. A URL that throws while it is parsed or built is
            // logged and skipped, so the remaining URLs can still load.
            List<ImageRequest> imageRequests = new ArrayList<ImageRequest>();
            if (item.imageUrls != null && item.imageUrls.size() > 0) {
                for (String url : item.imageUrls) {
                    try {
                        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                                .setProgressiveRenderingEnabled(false)
                                .setResizeOptions(resizeOptions)
                                .build();
                        imageRequests.add(imageRequest);
                    } catch (Exception ex) {
                        ErrorLogger.logException(ex);
                    }
                }
            }
            // With no usable URL the thumbnail is hidden (GONE) instead of keeping the image from
            // an earlier bind of this holder.
            ImageRequest[] requestArray = imageRequests.toArray(new ImageRequest[imageRequests.size()]);
            if (requestArray.length > 0) {
                // thumbnail controller built from the image requests
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setFirstAvailableImageRequests(requestArray, false)
                        .setAutoPlayAnimations(false)
                        .setOldController(itemHolder.thumbView.getController())
                        .build();

                // The new controller replaces the old one on the view; setOldController lets
                // Fresco reuse the holder's previous controller, and with the false flag the
                // requests are tried in order without a cache-only pass first.
                itemHolder.thumbView.setController(controller);
                itemHolder.thumbView.setVisibility(View.VISIBLE);
            } else {
                itemHolder.thumbView.setVisibility(View.GONE);
            }

        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Codes follow getItemViewType: 0 header, 2 group, 3 search, and anything else an item row
        // built from itemLayout.
        if (viewType == 0) {
            // header
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.home_list_header_footer, parent, false);
            return new ExploreHeaderViewHolder(view);
        } else if (viewType == 2) {
            // group
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.explore_home_list_group, parent, false);
            // The group bar color is applied once when the holder is created, so an existing group
            // row keeps that color until a new holder is inflated.
            View groupBar = view.findViewById(R.id.group_title_tag);
            groupBar.setBackgroundColor(context.themeManager.getGroupBarColor());
            return new ExploreGroupViewHolder(view);
        } else if (viewType == 3) {
            // search
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.explore_home_list_search, parent, false);
            return new ExploreSearchViewHolder(view);
        } else {
            // item
            View view = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
            ExploreItemViewHolder itemViewHolder = new ExploreItemViewHolder(view);
            // The theme's badge colors override the fixed colors set in the holder constructor,
            // and since they are set only here, a theme change reaches only holders created after
            // it.
            itemViewHolder.badge.setBadgeColor(context.themeManager.getBadgeBackgroundColor());
            itemViewHolder.badge.setBadgeTextColor(context.themeManager.getBadgeTextColor());
            return itemViewHolder;
        }
    }

    /**
     * Holder for header rows; it keeps no view references because headers are never bound.
     */
    public static class ExploreHeaderViewHolder extends RecyclerView.ViewHolder {
        public ExploreHeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holder for group rows; titleView must exist in the group layout under the group title id.
     */
    public static class ExploreGroupViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public ExploreGroupViewHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(R.id.group_title);
        }
    }

    /**
     * Holder for item rows. itemLayout must contain every id looked up here, and the badge is
     * built in code and attached to the thumbnail wrapper.
     */
    public static class ExploreItemViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout itemRoot;
        public TextView titleView;
        public TextView subtitleView;
        public SimpleDraweeView thumbView;
        public LinearLayout thumbWrap;
        public MaterialCardView cardView;
        public BadgeIndicator badge;

        public ExploreItemViewHolder(View itemView) {
            super(itemView);
            this.cardView = itemView.findViewById(R.id.card_view);
            this.itemRoot = itemView.findViewById(R.id.home_item_root);
            this.titleView = (TextView) itemView.findViewById(R.id.home_item_title);
            this.subtitleView = (TextView) itemView.findViewById(R.id.home_item_subtitle);
            this.thumbView = (SimpleDraweeView) itemView.findViewById(R.id.home_item_thumb);
            this.thumbWrap = (LinearLayout) itemView.findViewById(R.id.home_item_thumb_wrap);
            // badge attached to the thumbnail wrapper
            badge = new BadgeIndicatorView(itemView.getContext()).setBadgePadding(0f, true)
                    .setBadgeTextSize(17f, true)
                    .setBadgeTextColor(itemView.getContext().getResources().getColor(R.color.explore_badge_text_color))
                    .setBadgeColor(itemView.getContext().getResources().getColor(R.color.explore_badge_bg_color))
                    .setBadgeShadow(false)
                    .setBadgeOffset(0f, 0f, true)
                    .attachTo(thumbWrap);
            // These calls repeat the text and background colors already given to the builder
            // chain; onCreateViewHolder later overrides them with theme colors.
            badge.setBadgeTextColor(itemView.getContext().getResources().getColor(R.color.explore_badge_text_color));
            badge.setBadgeColor(itemView.getContext().getResources().getColor(R.color.explore_badge_bg_color));
        }
    }

    /**
     * Holder for the search row; searchEdit is cast to ClearableEditText, so the search layout
     * must use that view type under this id.
     */
    public static class ExploreSearchViewHolder extends RecyclerView.ViewHolder {
        public ClearableEditText searchEdit;

        public ExploreSearchViewHolder(View itemView) {
            super(itemView);
            this.searchEdit = (ClearableEditText) itemView.findViewById(R.id.search_edittext);
        }
    }
}
