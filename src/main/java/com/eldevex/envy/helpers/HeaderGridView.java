package com.eldevex.envy.helpers;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * GridView with header views above the adapter's cells, each header filling a whole row. A header
 * row counts as getNumColumns() cells, and the click listeners get these raw positions: callers
 * subtract getHeaderViewCount() * getNumColumns() themselves. Header cells are never enabled, so
 * item clicks only come from adapter cells; a header handles its own clicks.
 */
public class HeaderGridView extends GridView {

    private final List<HeaderRow> headerRows = new ArrayList<>();

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Call before setAdapter, which wraps the adapter around the headers added so far.
     */
    public void addHeaderView(View v) {
        headerRows.add(new HeaderRow(v));
    }

    public int getHeaderViewCount() {
        return headerRows.size();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(new HeaderAdapter(adapter));
    }

    /**
     * Holds a header in the first cell of its row and measures it at the grid's full inner width.
     * GridView lays a cell out at its measured width, so the header spans all the columns.
     */
    private class HeaderRow extends FrameLayout {

        HeaderRow(View header) {
            super(HeaderGridView.this.getContext());
            addView(header, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
                    - HeaderGridView.this.getPaddingRight();
            // Before the grid's first measure its width is unknown, so the cell width is kept.
            if (width > 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Empty cell after a header in its row. It takes the header's height, because GridView starts
     * the next row below the last cell of the row.
     */
    private static class Filler extends View {

        private final View row;

        Filler(Context context, View row) {
            super(context);
            this.row = row;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), row.getMeasuredHeight());
        }
    }

    /**
     * Puts getNumColumns() cells per header first (the header, then fillers), then the wrapped
     * adapter's items. Header cells are not recycled.
     */
    private class HeaderAdapter implements ListAdapter {

        private final ListAdapter wrapped;

        HeaderAdapter(ListAdapter wrapped) {
            this.wrapped = wrapped;
        }

        // The column count is known only after the grid's first measure, which reads the count
        // again.
        private int columns() {
            return Math.max(1, getNumColumns());
        }

        private int headerCells() {
            return headerRows.size() * columns();
        }

        @Override
        public int getCount() {
            return headerCells() + wrapped.getCount();
        }

        @Override
        public Object getItem(int position) {
            return position < headerCells() ? null : wrapped.getItem(position - headerCells());
        }

        @Override
        public long getItemId(int position) {
            return position < headerCells() ? -1 : wrapped.getItemId(position - headerCells());
        }

        @Override
        public boolean hasStableIds() {
            return wrapped.hasStableIds();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position >= headerCells()) {
                return wrapped.getView(position - headerCells(), convertView, parent);
            }
            HeaderRow row = headerRows.get(position / columns());
            return position % columns() == 0 ? row : new Filler(getContext(), row);
        }

        @Override
        public int getItemViewType(int position) {
            return position < headerCells() ? ITEM_VIEW_TYPE_IGNORE
                    : wrapped.getItemViewType(position - headerCells());
        }

        @Override
        public int getViewTypeCount() {
            return wrapped.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return getCount() == 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return headerRows.isEmpty() && wrapped.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return position >= headerCells() && wrapped.isEnabled(position - headerCells());
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            wrapped.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            wrapped.unregisterDataSetObserver(observer);
        }
    }
}
