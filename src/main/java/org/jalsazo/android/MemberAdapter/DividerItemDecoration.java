/*
 * Draws the theme's list divider between RecyclerView items, below each item for vertical lists or
 * to its right for horizontal ones. getItemOffsets reserves a gap after every item equal to the
 * divider's intrinsic height or width. onDraw paints the divider into that gap for each attached
 * child and spans the parent's area inside its padding.
 */
package org.jalsazo.android.MemberAdapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Only one attribute is requested, so the divider is at index 0 of the styled attributes.
     */
    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };

    public static final  int VERTICAL_LIST   = 1;
    public static final int HORIZONTAL_LIST  = 0;
    private        Drawable mDivider;
    private        int      mOrientation;

    /*可以在布局或者主题中设置*/
    public DividerItemDecoration(Context context, int orientation) {
        // The TypedArray is recycled right after reading. setOrientation throws
        // IllegalArgumentException for any value other than 0 or 1.
        final TypedArray a = context.obtainStyledAttributes(ATTRS);
        /*获取分割线的Drawable*/
        mDivider = a.getDrawable(0);
        a.recycle();
        setOrientation(orientation);
    }

    public void setOrientation(int orientation) {
        if(orientation != HORIZONTAL_LIST && orientation != VERTICAL_LIST){
            throw new IllegalArgumentException("invalid orientation");
        }
        mOrientation = orientation;
    }

    @Override public void onDraw(Canvas c, RecyclerView parent) {
        if(mOrientation == VERTICAL_LIST){
            drawVertical(c ,parent);
        }else{
            drawHorizontal(c ,parent);
        }
    }

    public void drawVertical(Canvas c ,RecyclerView parent){
        final int left =parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();
        final int childCount = parent.getChildCount();

        for(int i= 0 ; i < childCount ; i++){
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
            // Example: a child with bottom 200, bottom margin 4 and a 2 px divider gets the
            // divider from y 204 to 206.
            final int top = child.getBottom() + params.bottomMargin;
            /*分割线以上的线就是top，线以下就是bottom*/
            final int bottom = top + mDivider.getIntrinsicHeight();
            mDivider.setBounds(left,top,right,bottom);
            mDivider.draw(c);
        }

    }

    public void drawHorizontal(Canvas c ,RecyclerView parent){
        final int top = parent.getPaddingTop();
        final int bottom =parent.getHeight()-parent.getPaddingBottom();
        final int childCount = parent.getChildCount();

        for(int i = 0; i < childCount ; i++){
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
            // Same calculation along x: the divider starts after the child's right edge plus its
            // right margin and is as wide as its intrinsic width.
            final int left = child.getRight() + params.rightMargin;

            final int right = left + mDivider.getIntrinsicWidth();
            mDivider.setBounds(left,top,right,bottom);
            mDivider.draw(c);

        }
    }

    /*不操作就全都用0来代替*/
    @Override public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {

        // Every item gets the gap, including the last, so a divider is also drawn after the final
        // row.
        if(mOrientation == VERTICAL_LIST){
            outRect.set(0,0,0,mDivider.getIntrinsicHeight());
        }else{
            outRect.set(0,0,mDivider.getIntrinsicWidth(),0);
        }
    }
}
