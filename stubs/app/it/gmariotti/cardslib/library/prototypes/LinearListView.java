/*
 * Stand-in for the card library's list of card rows (no registry serves the library): a vertical
 * layout with a view per row, each tappable. Written from the app's calls.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

public class LinearListView extends LinearLayout {

    public LinearListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    /** Shows the card's rows. */
    public void setRows(final a_2 card) {
        removeAllViews();
        for (int i = 0; i < card.rows.size(); i++) {
            final int position = i;
            final a_2.d_2 row = card.rows.get(i);
            final View view = card.V(i, row, LayoutInflater.from(getContext()).inflate(card.E(), this, false), this);
            if (row instanceof a_2.b_2 && ((a_2.b_2) row).listener != null) {
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((a_2.b_2) row).listener.a(LinearListView.this, view, position, row);
                    }
                });
            }
            addView(view);
        }
    }
}
