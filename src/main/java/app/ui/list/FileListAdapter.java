/*
 * Shows local files in a RecyclerView, one row per File, with its name, last-modified date, a
 * readable size and an icon chosen by MIME type. The caller owns the List passed in, and
 * removeFile edits that same list and notifies the RecyclerView. Each bound row reports taps on
 * its menu view through the optional ItemClickListener, using the position it was bound at. Every
 * row is inflated from the one layout resource given at construction, and that layout must contain
 * the views FileViewHolder looks up.
 */
package app.ui.list;

import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alasmarcompany.app.latest.fashion.trends.R;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import app.util.DateFormatter;
import app.util.DimensionUtils;
import app.util.ErrorLogger;
import app.util.MimeTypeUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.List;

public class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public List<File> files;
    public ApplicationContext context;
    public int layoutRes;
    /**
     * Square size in pixels for 150 dp, computed once at construction.
     */
    public ResizeOptions imageSize;

    /**
     * Null until setItemClickListener is called, and menu taps are ignored while it stays null.
     */
    public ItemClickListener itemClickListener;

    public FileListAdapter(ApplicationContext context, List<File> files, int layoutRes) {
        this.context = context;
        this.files = files;
        this.layoutRes = layoutRes;
        int pixelSize = DimensionUtils.dpToPx(context, 150.0F);
        this.imageSize = new ResizeOptions(pixelSize, pixelSize);
    }

    /**
     * Returns null only when no list was given; a position outside the list is not checked, so the
     * List throws.
     */
    public File getFile(int position)
    {
        if (files != null)
        {
            return files.get(position);
        }
        else
        {
            return null;
        }
    }

    /**
     * Removes the first entry equal to file (for File, the same path) and animates its removal.
     * Nothing happens for a null argument, a null list or a file not in the list. The range change
     * that follows makes later rows rebind, so the positions captured by their menu click
     * listeners shift down by one along with the data.
     */
    public void removeFile(File file)
    {
        if (files != null && file != null)
        {
            int position = files.indexOf(file);

            if (position >= 0)
            {
                files.remove(position);
                notifyItemRemoved(position);
                notifyItemRangeChanged(position, files.size());
            }
        }
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Receives the adapter position the row was bound with and the menu view that was tapped.
     */
    public interface ItemClickListener {
        void onItemClick(int position, View itemView);
    }

    @Override
    public int getItemCount() {
        if (files != null)
        {
            return files.size();
        }

        return 0;
    }

    /**
     * Sets every view of the row on each bind, because holders are recycled between files. Any
     * exception thrown while binding is logged and ends the bind, leaving the views not yet
     * reached with what the recycled row showed before.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        FileViewHolder fileViewHolder = (FileViewHolder) holder;
        try {

            // The listener is replaced on every bind and keeps this bind's position, so it reports
            // the right row only until the list changes without a rebind.
            fileViewHolder.menuView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(position, view);
                    }
                }
            });

            File file = getFile(position);

            // Colors are read from the theme manager on each bind, so a theme switch reaches rows
            // as they are rebound.
            if (context.themeManager.isDarkTheme())
            {
                fileViewHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                fileViewHolder.modifiedView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
                fileViewHolder.sizeView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
            }
            else
            {
                fileViewHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                fileViewHolder.modifiedView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
                fileViewHolder.sizeView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
            }

            String title = file != null ? file.getName() : "";

            fileViewHolder.titleView.setText(title);

            String subtitle = DateFormatter.formatDate(context, new Date(file.lastModified()), null);
            fileViewHolder.modifiedView.setText(subtitle);

            String size = null;
            // "#.#" keeps at most one decimal and drops a trailing zero, so 1536 bytes gives 1.5
            // and 2048 bytes gives 2.
            NumberFormat formatter = new DecimalFormat("#.#");

            // The thresholds are strict. Exactly 1,048,576 bytes falls to the kilobyte branch and
            // shows 1024, while 2,621,440 bytes shows 2.5 with the megabyte suffix. File.length()
            // returns 0 for a missing file, which lands in the bytes branch.
            if (file.length() > 1024 * 1024)
            {
                size = String.format("%s", formatter.format(file.length() / (1024.0 * 1024))) + " " + context.getResources().getString(R.string.megabyte_short);
            }
            else if (file.length() > 1024)
            {
                size = String.format("%s", formatter.format(file.length() / 1024.0)) + " " + context.getResources().getString(R.string.kilobyte_short);
            }
            else
            {
                size = String.format("%s", formatter.format(file.length())) + " " + context.getResources().getString(R.string.bytes);
            }
            fileViewHolder.sizeView.setText(size);

            // Audio gets a fixed icon. Images and video get a preview loaded from the local file.
            // Any other type, or no known type, gets a tinted generic file icon. A reused row's tint
            // is cleared first, so only that icon is tinted.
            fileViewHolder.iconView.clearColorFilter();
            // Types are matched by substring, and audio is tested before image or video.
            String mimetype = MimeTypeUtils.getMimeType(file.getPath());
            if (mimetype != null)
            {
                if (mimetype.contains("audio"))
                {
                    fileViewHolder.iconView.setImageResource(R.drawable.ic_audio);
                }
                else if (mimetype.contains("image") || mimetype.contains("video"))
                {
                    Uri uri = Uri.fromFile(file);

                    // Decodes from the file itself with no embedded preview and no progressive
                    // passes, so the icon appears once, fully decoded.
                    ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                            .setLocalThumbnailPreviewsEnabled(false)
                            .setProgressiveRenderingEnabled(false)
                            .build();

                    // Passing the holder's current controller lets the recycled view's controller
                    // be reused. Animated images are not started automatically.
                    AbstractDraweeControllerBuilder controllerBuilder = (AbstractDraweeControllerBuilder) Fresco.newDraweeControllerBuilder()
                            .setOldController(fileViewHolder.iconView.getController())
                            .setImageRequest(imageRequest)
                            .setAutoPlayAnimations(false);

                    // Only the final-image callback forwards to the base class; the other
                    // overridden callbacks do nothing.
                    final BaseControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>() {
                        @Override
                        public void onIntermediateImageSet(final String id, final ImageInfo imageInfo) {
                        }

                        @Override
                        public void onFailure(final String id, final Throwable throwable) {
                        }

                        @Override
                        public void onFinalImageSet(final String id, final ImageInfo imageInfo, final Animatable animatable) {
                            super.onFinalImageSet(id, imageInfo, animatable);
                        }
                    };

                    controllerBuilder = controllerBuilder.setControllerListener(controllerListener);

                    fileViewHolder.iconView.setController(controllerBuilder.build());
                }
                else
                {
                    fileViewHolder.iconView.setImageResource(R.drawable.ic_insert_drive_file_grey600_24dp);
                    // The tint color carries alpha 200 of 255.
                    fileViewHolder.iconView.setColorFilter(Color.argb(200, 60, 178, 239));
                }
            }
            else
            {
                fileViewHolder.iconView.setImageResource(R.drawable.ic_insert_drive_file_grey600_24dp);
                fileViewHolder.iconView.setColorFilter(Color.argb(200, 60, 178, 239));
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Uses a single view type and inflates layoutRes without attaching it, because RecyclerView
     * attaches the row itself.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(layoutRes, parent, false);
        return new FileViewHolder(itemView);
    }

    public static class FileViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView sizeView;
        public TextView modifiedView;
        public SimpleDraweeView iconView;
        public ImageView menuView;

        /**
         * The layout must provide all five IDs. A missing one leaves its field null, and the bind
         * that touches it fails into the logged exception. The title and icon IDs are resolved
         * through com.just.agentweb.R instead of the app's R.
         */
        public FileViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(com.just.agentweb.R.id.title);
            modifiedView = (TextView) itemView.findViewById(R.id.modified);
            sizeView = (TextView) itemView.findViewById(R.id.size);
            iconView = (SimpleDraweeView) itemView.findViewById(com.just.agentweb.R.id.icon);
            menuView = (ImageView) itemView.findViewById(R.id.context);
        }
    }
}
