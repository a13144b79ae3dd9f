package org.jalsazo.android.londatiga;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.jalsazo.R;

/**
 * A small popup under a view with one button per action item, in a row. A click dismisses it and
 * reports the item's position and id.
 */
public class QuickAction {

    private final Context context;
    private final LinearLayout track;
    private final PopupWindow window;
    private final List<ActionItem> actionItems = new ArrayList<ActionItem>();
    private OnActionItemClickListener listener;

    public QuickAction(Context context) {
        this(context, LinearLayout.HORIZONTAL);
    }

    /**
     * Items in a row (LinearLayout.HORIZONTAL) or a column (LinearLayout.VERTICAL).
     */
    protected QuickAction(Context context, int orientation) {
        this.context = context;
        track = new LinearLayout(context);
        track.setOrientation(orientation);
        window = new PopupWindow(track, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background lets touches outside and the back key dismiss the popup.
        window.setBackgroundDrawable(new ColorDrawable(0xee333333));
        window.setOutsideTouchable(true);
    }

    public void addActionItem(ActionItem action) {
        final int pos = actionItems.size();
        actionItems.add(action);
        TextView item = (TextView) LayoutInflater.from(context).inflate(R.layout.quickaction_item, track, false);
        item.setText(action.getTitle());
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.dismiss();
                if (listener != null) {
                    listener.onItemClick(QuickAction.this, pos, actionItems.get(pos).getActionId());
                }
            }
        });
        track.addView(item);
    }

    public ActionItem getActionItem(int index) {
        return actionItems.get(index);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the popup centred under the anchor, or over it when there is no room below.
     */
    public void show(View anchor) {
        track.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        window.showAsDropDown(anchor, (anchor.getWidth() - track.getMeasuredWidth()) / 2, 0);
    }

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }
}
