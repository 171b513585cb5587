/*
 * Tells DiffUtil how the old home rows map to the new ones. Identity (id, type, header flag) is
 * checked first, and contents are compared only for rows judged the same, so a changed row rebinds
 * in place.
 */
package app.ui.list;

import androidx.recyclerview.widget.DiffUtil;

import com.appyet.fragment.HomeFragment.HomeItem;

import java.util.List;
import java.util.Objects;

/**
 * The changes from the old home items to the new ones (the new list first).
 */
public class HomeDiffCallback extends DiffUtil.Callback {
    private final List<HomeItem> newItems;
    private final List<HomeItem> oldItems;

    public HomeDiffCallback(List<HomeItem> newItems, List<HomeItem> oldItems) {
        this.newItems = newItems;
        this.oldItems = oldItems;
    }

    @Override
    public int getOldListSize() {
        return oldItems.size();
    }

    @Override
    public int getNewListSize() {
        return newItems.size();
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        HomeItem a = oldItems.get(oldPosition), b = newItems.get(newPosition);
        // Rows with an id match on it alone, so a renamed row updates in place. Only id-less rows
        // fall back to the title, e.g. two null-id rows titled "A" and "B" never match.
        return Objects.equals(a.id, b.id) && Objects.equals(a.type, b.type) && a.header == b.header
                && (a.id != null || Objects.equals(a.title, b.title));
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        HomeItem a = oldItems.get(oldPosition), b = newItems.get(newPosition);
        return Objects.equals(a.title, b.title) && Objects.equals(a.subtitle, b.subtitle)
                && Objects.equals(a.badge, b.badge) && a.selected == b.selected
                && Objects.equals(a.thumbnails, b.thumbnails) && Objects.equals(a.imageUrls, b.imageUrls);
    }
}
