/*
 * Stand-in for the card library's card view (no registry serves the library): shows a card's
 * header and rows. Written from the app's calls.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.prototypes.a_2;

public class CardViewNative extends FrameLayout {
    private p9.a_2 card;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public p9.a_2 getCard() {
        return card;
    }

    public void setCard(p9.a_2 card) {
        this.card = card;
        removeAllViews();
        // Only a card with a list is drawn here, so any other card leaves this view empty, whereas
        // the library's card view also lays out a plain card's header and content.
        if (card instanceof a_2) {
            a_2 listCard = (a_2) card;
            LinearLayout content = new LinearLayout(getContext());
            content.setOrientation(LinearLayout.VERTICAL);
            if (listCard.header != null) {
                View header = LayoutInflater.from(getContext()).inflate(listCard.header.layoutRes, content, false);
                listCard.header.m(content, header);
                content.addView(header);
            }
            LinearListView rows = new LinearListView(getContext());
            rows.setRows(listCard);
            content.addView(rows);
            addView(content);
        }
    }

    /** Replaces the card and redraws. */
    public void m(p9.a_2 card) {
        setCard(card);
    }
}
