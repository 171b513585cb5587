/*
 * Tells DiffUtil how the old explore rows map to the new ones, so the list rebinds only rows that
 * moved, appeared, vanished or changed. DiffUtil pairs rows with areItemsTheSame first and
 * compares contents only for the pairs it finds.
 */
package app.ui.list;

import androidx.recyclerview.widget.DiffUtil;

import com.appyet.fragment.ExploreFragment.ExploreItem;

import java.util.List;
import java.util.Objects;

/**
 * The changes from the old explore items to the new ones (the new list first).
 */
public class ExploreDiffCallback extends DiffUtil.Callback {
    private final List<ExploreItem> newItems;
    private final List<ExploreItem> oldItems;

    public ExploreDiffCallback(List<ExploreItem> newItems, List<ExploreItem> oldItems) {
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
        ExploreItem a = oldItems.get(oldPosition), b = newItems.get(newPosition);
        // Identity is id, type and title together. Header and search rows have a null id, so their
        // type tells them apart. A topic whose title changes counts as a removed row plus a new
        // one.
        return Objects.equals(a.id, b.id) && Objects.equals(a.type, b.type) && Objects.equals(a.title, b.title);
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        ExploreItem a = oldItems.get(oldPosition), b = newItems.get(newPosition);
        return Objects.equals(a.subtitle, b.subtitle) && a.selected == b.selected
                && Objects.equals(a.imageUrls, b.imageUrls);
    }
}
