/*
 * Stand-in for the card library's card (no registry serves the library): a card knows its
 * context. Written from the app's calls.
 */
package p9;

import android.content.Context;

public class a_2 {
    private final Context context;

    public a_2(Context context) {
        this.context = context;
    }

    /** The card's context. */
    public Context q() {
        return context;
    }
}
