/*
 * Stand-in for the card library's card header (no registry serves the library): a header
 * inflated from a layout, with a title. Written from the app's calls.
 */
package p9;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class d_2 {
    public final Context context;
    public final int layoutRes;
    /** The title. */
    public String f;

    public d_2(Context context, int layoutRes) {
        this.context = context;
        this.layoutRes = layoutRes;
    }

    /** Sets the title. */
    public void h(String title) {
        f = title;
    }

    /** Binds the inflated header view. */
    public void m(ViewGroup parent, View view) {
    }
}
