/*
 * Stand-in for the card library's card with a list (no registry serves the library). L()
 * (re)builds the card from M() (setup), N() (the header) and O() (the rows); a row view is
 * inflated from E() and bound by V(...). Written from the app's calls.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public abstract class a_2 extends p9.a_2 {
    public p9.d_2 header;
    public List<d_2> rows;

    public a_2(Context context) {
        super(context);
    }

    /** (Re)builds the card's header and rows. */
    public void L() {
        M();
        header = N();
        rows = O();
    }

    public abstract void M();

    public abstract p9.d_2 N();

    public abstract List<d_2> O();

    /** The row layout. */
    public abstract int E();

    /** Binds a row view. */
    public abstract View V(int position, d_2 card, View convertView, ViewGroup parent);

    /** A row's type. */
    public interface d_2 {
    }

    /** A row tap. */
    public interface e_2 {
        void a(LinearListView parent, View view, int position, d_2 card);
    }

    /** A row of a card. */
    public static class b_2 implements d_2 {
        public final p9.a_2 parent;
        public e_2 listener;

        public b_2(p9.a_2 parent) {
            this.parent = parent;
        }

        /** Sets the row's tap listener. */
        public void b(e_2 listener) {
            this.listener = listener;
        }
    }
}
