/*
 * Stand-in for the outside ActionSlideExpandableListView, which cannot be had here: written from
 * the members Moments calls. It is a plain ListView whose rows hand clicks on the registered
 * button ids to an OnActionClickListener, with the row and its position.
 */
package com.tjerkw.slideexpandable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;
import android.database.DataSetObserver;

public class ActionSlideExpandableListView extends ListView {

    public interface OnActionClickListener {
        void onClick(View itemView, View clickedView, int position);
    }

    private OnActionClickListener actionListener;
    private int[] actionButtonIds = new int[0];

    public ActionSlideExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The views with these ids in every row report their clicks to the listener. */
    public void setItemActionListener(OnActionClickListener listener, int... buttonIds) {
        actionListener = listener;
        actionButtonIds = buttonIds;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The adapter is wrapped only to wire the action buttons; unlike the library's list, whose
        // wrapped rows slide an expandable area open from a toggle button, rows here never expand.
        super.setAdapter(new ActionAdapter(adapter));
    }

    private class ActionAdapter implements WrapperListAdapter {
        private final ListAdapter wrapped;

        ActionAdapter(ListAdapter wrapped) {
            this.wrapped = wrapped;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            final View row = wrapped.getView(position, convertView, parent);
            for (int id : actionButtonIds) {
                View button = row.findViewById(id);
                if (button != null) {
                    button.setOnClickListener(new OnClickListener() {
                        public void onClick(View clicked) {
                            if (actionListener != null) {
                                actionListener.onClick(row, clicked, position);
                            }
                        }
                    });
                }
            }
            return row;
        }

        public ListAdapter getWrappedAdapter() { return wrapped; }
        public boolean areAllItemsEnabled() { return wrapped.areAllItemsEnabled(); }
        public boolean isEnabled(int position) { return wrapped.isEnabled(position); }
        public void registerDataSetObserver(DataSetObserver observer) { wrapped.registerDataSetObserver(observer); }
        public void unregisterDataSetObserver(DataSetObserver observer) { wrapped.unregisterDataSetObserver(observer); }
        public int getCount() { return wrapped.getCount(); }
        public Object getItem(int position) { return wrapped.getItem(position); }
        public long getItemId(int position) { return wrapped.getItemId(position); }
        public boolean hasStableIds() { return wrapped.hasStableIds(); }
        public int getItemViewType(int position) { return wrapped.getItemViewType(position); }
        public int getViewTypeCount() { return wrapped.getViewTypeCount(); }
        public boolean isEmpty() { return wrapped.isEmpty(); }
    }
}
