package com.eldevex.envy.contacts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * ListView that draws a header view pinned over its top edge, showing the section of the first
 * visible row. When the next section's first row reaches the top, the header is pushed up with it
 * (and fades, if transparency changes are enabled). The adapter must be a PinnedHeaderAdapter, and
 * calls configureHeaderView as the list scrolls.
 */
public class PinnedHeaderListView extends ListView {

    /**
     * What the list asks of its adapter.
     */
    public interface PinnedHeaderAdapter {
        int PINNED_HEADER_GONE = 0;
        int PINNED_HEADER_VISIBLE = 1;
        // The row at the position is the last one of its section
        int PINNED_HEADER_PUSHED_UP = 2;

        int getPinnedHeaderState(int position);

        // Puts the section of the row at the position into the header
        void configurePinnedHeader(View header, int position);
    }

    private View mHeaderView;
    private boolean mHeaderViewVisible;
    private int mHeaderViewTop;
    private int mHeaderAlpha = 255;
    private boolean mEnableHeaderTransparencyChanges = true;

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPinnedHeaderView(View view) {
        mHeaderView = view;
        requestLayout();
    }

    public void setEnableHeaderTransparencyChanges(boolean enable) {
        mEnableHeaderTransparencyChanges = enable;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mHeaderView != null) {
            measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Places the header for the given first visible position.
     */
    public void configureHeaderView(int position) {
        if (mHeaderView == null || getAdapter() == null) {
            return;
        }
        PinnedHeaderAdapter adapter = (PinnedHeaderAdapter) getAdapter();
        int state = adapter.getPinnedHeaderState(position);
        mHeaderViewVisible = state != PinnedHeaderAdapter.PINNED_HEADER_GONE;
        if (mHeaderViewVisible) {
            adapter.configurePinnedHeader(mHeaderView, position);
            int height = mHeaderView.getMeasuredHeight();
            mHeaderViewTop = 0;
            mHeaderAlpha = 255;
            View firstRow = getChildAt(0);
            if (state == PinnedHeaderAdapter.PINNED_HEADER_PUSHED_UP && firstRow != null
                    && firstRow.getBottom() < height) {
                mHeaderViewTop = firstRow.getBottom() - height;
                if (mEnableHeaderTransparencyChanges) {
                    mHeaderAlpha = 255 * Math.max(firstRow.getBottom(), 0) / height;
                }
            }
            mHeaderView.layout(0, 0, mHeaderView.getMeasuredWidth(), height);
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mHeaderViewVisible) {
            canvas.save();
            canvas.translate(0, mHeaderViewTop);
            if (mHeaderAlpha < 255) {
                canvas.saveLayerAlpha(0, 0, mHeaderView.getWidth(), mHeaderView.getHeight(), mHeaderAlpha);
            }
            mHeaderView.draw(canvas);
            canvas.restore();
        }
    }
}
