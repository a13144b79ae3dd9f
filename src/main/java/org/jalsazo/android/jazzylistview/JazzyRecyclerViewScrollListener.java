package org.jalsazo.android.jazzylistview;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Animates the rows that scroll into a RecyclerView. Effect WAVE slides each new row in from the
 * left; STANDARD shows rows without animation.
 */
public class JazzyRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    public static final int STANDARD = 0;
    public static final int WAVE = 4;

    private int effect = STANDARD;
    private int firstVisible = -1;
    private int lastVisible = -1;

    public void setTransitionEffect(int effect) {
        this.effect = effect;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int count = recyclerView.getChildCount();
        if (count == 0) {
            return;
        }
        int first = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0));
        int last = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(count - 1));
        // The first call only records the rows shown at the start.
        if (firstVisible != -1 && effect == WAVE) {
            for (int i = 0; i < count; i++) {
                View child = recyclerView.getChildAt(i);
                int position = recyclerView.getChildAdapterPosition(child);
                if (position < firstVisible || position > lastVisible) {
                    child.setTranslationX(-child.getWidth());
                    child.animate().translationX(0).setDuration(400).start();
                }
            }
        }
        firstVisible = first;
        lastVisible = last;
    }
}
