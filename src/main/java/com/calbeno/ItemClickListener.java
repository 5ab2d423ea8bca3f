/*
 * Feeds touches over a row to a GestureDetector whose only handler answers true for a single tap,
 * and reports that row when it does. Events are only watched in onInterceptTouchEvent and never
 * taken over, so scrolling and the rows' own views keep working, which is why the other two
 * methods are empty.
 */
package com.calbeno;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Turns a single tap on a RecyclerView row into onItemClick(row view, adapter position). */
public class ItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final OnItemClickListener listener;
    private final GestureDetector gestureDetector;

    public ItemClickListener(Context context, OnItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes gestureDetector.onTouchEvent return true on the up event of
                // a tap, the signal onInterceptTouchEvent waits for; a drag gives false.
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        View child = view.findChildViewUnder(e.getX(), e.getY());
        // child is null between or below the rows; the detector is then not fed the event at all.
        if (child != null && gestureDetector.onTouchEvent(e)) {
            // The position can be RecyclerView.NO_POSITION (-1) for a row being removed; the
            // listener receives it as is.
            listener.onItemClick(child, view.getChildAdapterPosition(child));
        }
        // false leaves the gesture with the RecyclerView and its rows.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
