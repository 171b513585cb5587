/*
 * Backs a RecyclerView of HomeItem entries in which items flagged as header render as a spacer
 * header or footer and all other items as a title row with a badge and a rounded thumbnail.
 * getItemViewType reads only that header flag; onCreateViewHolder fixes the theme badge colors,
 * thumbnail rounding and overlay color once per holder; onBindViewHolder sets the title, badge and
 * image for item rows. getItemId falls back to -1 and -2 for an id-less first or last row. The
 * tabbarVisible flag given at construction chooses which header layout is inflated, and setItems
 * refills the caller's list in place after dispatching DiffUtil updates.
 */
package app.ui.list;

import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.alasmarcompany.app.latest.fashion.trends.R;
import com.appyet.context.ApplicationContext;
import com.appyet.fragment.HomeFragment.HomeItem;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;

import app.util.DimensionUtils;
import app.util.ErrorLogger;
import app.util.FileUtils;
import badge.BadgeIndicator;
import badge.BadgeIndicatorView;

import java.util.ArrayList;
import java.util.List;

public class HomeListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ApplicationContext context;
    public List<HomeItem> items;
    public int itemLayout;
    public ResizeOptions resizeOptions;
    public int textSize;
    /**
     * Chooses between the two header and footer layouts in onCreateViewHolder; it is read only
     * there, so changing it affects only header holders created afterwards.
     */
    public boolean tabbarVisible;

    public HomeListAdapter2(ApplicationContext context, List<HomeItem> items, int itemLayout, boolean tabbarVisible) {
        this.context = context;
        this.items = items;
        this.itemLayout = itemLayout;
        this.tabbarVisible = tabbarVisible;

        // Thumbnails here are capped at 144dp converted to pixels, a slightly smaller square than
        // in the explore list.
        int reqSize = DimensionUtils.dpToPx(context, 144f);
        resizeOptions = new ResizeOptions(reqSize, reqSize);

        textSize = 13;
        if (context.getResources().getBoolean(chuangyuan.ycj.videolibrary.R.bool.is_tablet)) {
            textSize = (int)(1.2f * textSize);
        }
    }

    public HomeItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Removes an item and notifies RecyclerView. Example: with 5 items, removing index 1 leaves 4,
     * so notifyItemRemoved(1) and notifyItemRangeChanged(1, 4) rebind the rows that shifted up.
     * Null input or an item that is not found does nothing.
     */
    public void removeItem(HomeItem item) {
        if (items == null || item == null) return;
        int index = items.indexOf(item);
        if (index >= 0) {
            items.remove(index);
            notifyItemRemoved(index);
            notifyItemRangeChanged(index, items.size());
        }
    }

    public void setItems(List<HomeItem> newItems) {
        // DiffUtil turns the difference between the current contents and newItems into notify
        // calls on this adapter; the list instance itself is then cleared and refilled.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new HomeDiffCallback(newItems, items));
        diffResult.dispatchUpdatesTo(this);
        items.clear();
        items.addAll(newItems);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Example: a header at position 0 with a null id gets -1, and a footer at the last
        // position with a null id gets -2; every other row returns its own id value.
        if (position == 0 && items.get(position).id == null) return -1;
        if (position == items.size() - 1 && items.get(position).id == null) return -2;
        return items.get(position).id;
    }

    @Override
    public int getItemViewType(int position) {
        HomeItem item = items.get(position);
        // Only the header flag counts: 0 means header or footer and 1 means item, matching the two
        // branches of onCreateViewHolder.
        if (item.header) {
            return 0; // header/footer
        } else {
            return 1; // item
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int listPosition) {
        final HomeItem item = items.get(listPosition);
        // Header and footer rows are left unbound; their layouts need no data.
        if (!item.header) {
            HomeItemViewHolder itemHolder = (HomeItemViewHolder) holder;
            itemHolder.titleView.setText(item.title);

            // Title color, size and badge are set on every bind because holders are recycled
            // between items.
            if (context.themeManager.isDarkTheme()) {
                itemHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
            } else {
                itemHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            }

            itemHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

            if (context.getResources().getBoolean(chuangyuan.ycj.videolibrary.R.bool.is_tablet)) {
                itemHolder.titleView.setTypeface(null, Typeface.BOLD);
            }

            // A null subtitle hides the badge; otherwise the subtitle is shown as the badge text.
            if (item.subtitle == null) {
                itemHolder.badge.hideBadge(false);
            } else {
                itemHolder.badge.setBadgeText(item.subtitle);
            }

            List<ImageRequest> localImageRequests = new ArrayList<ImageRequest>();
            List<ImageRequest> imageRequests = new ArrayList<ImageRequest>();
            if (!item.header) {
                if (item.imageUrls != null && item.imageUrls.size() > 0) {
                    // Each URL is parsed once; a failure is logged and only that URL is dropped.
                    // Every built request goes into imageRequests, and local ones are also added
                    // to localImageRequests.
                    for (String url : item.imageUrls) {
                        try {
                            Uri uri = Uri.parse(url);
                            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                                    .setProgressiveRenderingEnabled(false)
                                    .setResizeOptions(resizeOptions)
                                    .build();
                            imageRequests.add(imageRequest);
                            // local uris are also collected separately
                            if (FileUtils.isLocal(uri)) {
                                localImageRequests.add(imageRequest);
                            }
                        } catch (Exception ex) {
                            ErrorLogger.logException(ex);
                        }
                    }
                }
                ImageRequest[] requestArray = imageRequests.toArray(new ImageRequest[imageRequests.size()]);
                // The controller tries the requests in order and shows the first that loads,
                // reusing the holder's previous controller; with no requests the thumbnail is
                // hidden so no image from an earlier bind remains.
                if (requestArray.length > 0) {
                    // thumbnail controller built from the image requests
                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setFirstAvailableImageRequests(requestArray, false)
                            .setAutoPlayAnimations(false)
                            .setOldController(itemHolder.thumbView.getController())
                            .build();

                    itemHolder.thumbView.setController(controller);
                    itemHolder.thumbView.setVisibility(View.VISIBLE);
                } else {
                    itemHolder.thumbView.setVisibility(View.GONE);
                }
            } else {
                itemHolder.thumbView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both header branches use the same holder class and differ only in the inflated layout,
        // chosen by tabbarVisible.
        if (viewType == 0) {
            // header/footer
            if (tabbarVisible) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.home_list_header_footer, parent, false);
                return new HomeHeaderViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.home_list_header_footer_notabbar, parent, false);
                return new HomeHeaderViewHolder(view);
            }
        } else {
            // item
            View view = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
            HomeItemViewHolder itemViewHolder = new HomeItemViewHolder(view);
            // Theme badge colors are applied once at creation; the holder's badge is otherwise
            // built with default colors.
            itemViewHolder.badge.setBadgeColor(context.themeManager.getBadgeBackgroundColor());
            itemViewHolder.badge.setBadgeTextColor(context.themeManager.getBadgeTextColor());

            // thumbnail corners: circle for corner style 1, otherwise a 10dp radius
            RoundingParams roundingParams = RoundingParams.fromCornersRadius(0f);
            // Example: corner style 1 draws the thumbnail as a circle, and any other value keeps a
            // 10dp radius converted to pixels.
            if (context.settings.getCornerStyle() == 1) {
                roundingParams.setRoundAsCircle(true);
            } else {
                float corner = DimensionUtils.dpToPx(context, 10f);
                roundingParams.setCornersRadius(corner);
            }

            // An overlay color makes Fresco paint the area outside the rounded shape with a solid
            // color, so it is matched to the dark or light background to make the corners look cut
            // away.
            if (context.themeManager.isDarkTheme()) {
                roundingParams.setOverlayColor(context.getResources().getColor(R.color.main_background_dark));
            } else {
                roundingParams.setOverlayColor(context.getResources().getColor(R.color.card_background_light));
            }

            // Rounding is set on the drawee hierarchy once per holder, so later changes to the
            // corner style or theme affect only holders inflated afterwards.
            itemViewHolder.thumbView.getHierarchy().setRoundingParams(roundingParams);
            return itemViewHolder;
        }
    }

    /**
     * Holder for header and footer rows; it holds no view references because those rows are never
     * bound.
     */
    public static class HomeHeaderViewHolder extends RecyclerView.ViewHolder {
        public HomeHeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holder for item rows; itemLayout must contain each id looked up here, and the badge is
     * created in code and attached to the thumbnail wrapper.
     */
    public static class HomeItemViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView subtitleView;
        public SimpleDraweeView thumbView;
        public LinearLayout thumbWrap;
        public MaterialCardView cardView;
        public BadgeIndicator badge;

        public HomeItemViewHolder(View itemView) {
            super(itemView);
            this.cardView = itemView.findViewById(R.id.card_view);
            this.titleView = (TextView) itemView.findViewById(R.id.home_item_title);
            this.subtitleView = (TextView) itemView.findViewById(R.id.home_item_subtitle);
            this.thumbView = (SimpleDraweeView) itemView.findViewById(R.id.home_item_thumb);
            this.thumbWrap = (LinearLayout) itemView.findViewById(R.id.home_item_thumb_wrap);
            // badge attached to the thumbnail wrapper
            badge = new BadgeIndicatorView(itemView.getContext()).setBadgeShadow(false)
                    .setBadgeOffset(0f, 0f, true)
                    .attachTo(thumbWrap);
        }
    }
}
