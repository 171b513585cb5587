/*
 * Shows MediaStoreItem entries as header rows or media file rows, taking each row's view type
 * directly from the item's own type value, with 0 meaning header. For a file row it builds an
 * ordered set of image requests: the local file path, then the item's thumbnailUri if present,
 * then a URL from context.getMediaUrl(title). Fresco then displays the first one that loads. A
 * controller listener runs once the final image is set and passes a non-local file URI to
 * FileUtils for caching. Every request is capped at a fixed 200 by 200 pixel size.
 */
package app.ui.list;

import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alasmarcompany.app.latest.fashion.trends.R;
import com.appyet.context.ApplicationContext;
import com.appyet.entity.mediastore.MediaStoreItem;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import app.util.DateFormatter;
import app.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final ApplicationContext context;
    public List<MediaStoreItem> items;
    public final int itemLayout;
    public final ResizeOptions resizeOptions;

    public MediaListAdapter(ApplicationContext context, List<MediaStoreItem> items, int itemLayout) {
        this.context = context;
        this.items = items;
        this.itemLayout = itemLayout;

        // A fixed 200 by 200 pixel cap that is not converted from dp, so the decoded size relative
        // to the screen varies with density.
        this.resizeOptions = new ResizeOptions(200, 200);
    }

    /**
     * Returns null when no list has been set; otherwise position must be within the list.
     */
    public MediaStoreItem getItem(int position) {
        if (items == null)
            return null;
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        if (items == null)
            return 0;
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The item's type value is used as is; onCreateViewHolder treats 0 as a header and every
        // other value as a file row.
        return items.get(position).type;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int listPosition) {

        // Header rows only show the item's title in the group title view.
        if (getItemViewType(listPosition) == 0) {
            MediaHeaderViewHolder mediaHeaderViewHolder = (MediaHeaderViewHolder) holder;
            mediaHeaderViewHolder.titleView.setText(items.get(listPosition).title);
        } else {

            final MediaFileViewHolder mediaFolderViewHolder = (MediaFileViewHolder) holder;
            MediaStoreItem mediaStoreItem = items.get(listPosition);
            // With an item present, nameView gets its title and durationView gets its date
            // formatted by DateFormatter, and both are made visible again in case a recycled
            // holder had hidden them.
            if (mediaStoreItem != null) {
                mediaFolderViewHolder.nameView.setText(mediaStoreItem.title);
                mediaFolderViewHolder.nameView.setVisibility(View.VISIBLE);

                mediaFolderViewHolder.durationView.setText(DateFormatter.formatDate(context, mediaStoreItem.date, null));
                mediaFolderViewHolder.durationView.setVisibility(View.VISIBLE);

            } else {
                mediaFolderViewHolder.nameView.setVisibility(View.GONE);
                mediaFolderViewHolder.durationView.setVisibility(View.GONE);
            }

            // Both text colors follow the current theme and are reset on every bind because
            // holders are recycled.
            if (mediaFolderViewHolder.nameView != null) {
                if (context.themeManager.isDarkTheme()) {
                    mediaFolderViewHolder.nameView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                    mediaFolderViewHolder.durationView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                } else {
                    mediaFolderViewHolder.nameView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                    mediaFolderViewHolder.durationView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                }
            }

            // The request order sets the priority: the file at the item's path first, then the
            // stored thumbnail, and last the URL from getMediaUrl for the title.
            List<ImageRequest> imageRequests = new ArrayList<ImageRequest>();

            final Uri fileUri = Uri.fromFile(new File(items.get(listPosition).path));
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(fileUri)
                    .setResizeOptions(resizeOptions)
                    .build();
            imageRequests.add(imageRequest);

            // The thumbnail request is added only when thumbnailUri is neither null nor empty.
            if (!TextUtils.isEmpty(mediaStoreItem.thumbnailUri)) {
                ImageRequest imageRequest2 = ImageRequestBuilder.newBuilderWithSource(Uri.parse(mediaStoreItem.thumbnailUri))
                        .setResizeOptions(resizeOptions)
                        .build();
                imageRequests.add(imageRequest2);
            }

            ImageRequest cacheRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(context.getMediaUrl(mediaStoreItem.title)))
                    .setResizeOptions(resizeOptions)
                    .build();
            imageRequests.add(cacheRequest);

            ImageRequest[] requestArray = imageRequests.toArray(new ImageRequest[imageRequests.size()]);

            // thumbnail controller built from the image requests
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setFirstAvailableImageRequests(requestArray, false)
                    .setAutoPlayAnimations(false)
                    .setOldController(mediaFolderViewHolder.thumbView.getController())
                    .setControllerListener(new BaseControllerListener<ImageInfo>() {
                        // Runs after Fresco sets the final image; FileUtils.cacheFile is called
                        // only when FileUtils.isLocal reports that fileUri is not local.
                        @Override
                        public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                            // cache the file when its uri is not local
                            if (!FileUtils.isLocal(fileUri)) {
                                FileUtils.cacheFile(FileUtils.toFile(fileUri.toString()), fileUri.toString());
                            }
                        }
                    })
                    .build();

            mediaFolderViewHolder.thumbView.setController(controller);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Header rows get the group bar color once at creation; any other type value gets a file
        // row from itemLayout.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_local_header, parent, false);
            MediaHeaderViewHolder headerViewHolder = new MediaHeaderViewHolder(view);
            View groupBar = view.findViewById(R.id.group_bar_tag);
            groupBar.setBackgroundColor(context.themeManager.getGroupBarColor());
            return headerViewHolder;
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
            return new MediaFileViewHolder(view);
        }
    }

    /**
     * Holder for header rows, with the title view from the media header layout.
     */
    public static class MediaHeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public MediaHeaderViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.group_ba_title);
        }
    }

    /**
     * Holder for file rows; itemLayout must provide the name, image and duration ids looked up
     * here.
     */
    public static class MediaFileViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView thumbView;
        public TextView nameView;
        public TextView durationView;

        public MediaFileViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.media_file_name);
            thumbView = itemView.findViewById(R.id.media_file_image);
            durationView = itemView.findViewById(R.id.media_folder_duration);
        }
    }
}
