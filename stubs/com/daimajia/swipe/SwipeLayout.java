// Stand-in for SwipeLayout of the AndroidSwipeLayout library (com.daimajia.swipe), which no Maven registry
// serves: a row whose surface (its last child) slides sideways to reveal the bottom views bound to its edges.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * A sideways swipe row: the last child is the surface, dragged by ViewDragHelper within the widths
 * of the bottom views bound through addDrag, while swipe listeners follow its offset. Unlike the
 * library's SwipeLayout, only the Left and Right edges exist, a child is bound to an edge only
 * through addDrag and not by its layout gravity, and the open status cannot be read from outside.
 */
public class SwipeLayout extends FrameLayout {

    /** The side a bottom view is bound to: dragging the surface away from that side reveals it. */
    public enum DragEdge {
        Left,
        Right
    }

    /** LayDown: the bottom view stays put under the surface; PullOut: it moves in with the surface. */
    public enum ShowMode {
        LayDown,
        PullOut
    }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private enum Status {
        Close,
        Middle,
        Open
    }

    private final Map<DragEdge, View> dragEdges = new EnumMap<>(DragEdge.class);
    private final List<SwipeListener> swipeListeners = new ArrayList<>();
    private final ViewDragHelper dragHelper;
    private final int touchSlop;

    private ShowMode showMode = ShowMode.PullOut;
    private boolean clickToClose;
    /** Horizontal offset of the surface: positive shows the Left bottom view, negative the Right one. */
    private int surfaceOffset;
    private Status status = Status.Close;

    private boolean tapCandidate;
    private float downX;
    private float downY;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        dragHelper = ViewDragHelper.create(this, new DragCallback());
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
        requestLayout();
    }

    public void setClickToClose(boolean clickToClose) {
        this.clickToClose = clickToClose;
    }

    /** Binds a bottom view to an edge; a later call for the same edge replaces the earlier view. */
    public void addDrag(DragEdge dragEdge, View child) {
        dragEdges.put(dragEdge, child);
        requestLayout();
    }

    public void addSwipeListener(SwipeListener listener) {
        swipeListeners.add(listener);
    }

    public void removeSwipeListener(SwipeListener listener) {
        swipeListeners.remove(listener);
    }

    public void removeAllSwipeListener() {
        swipeListeners.clear();
    }

    /** Reveals the bottom view of the edge last dragged, else of the Left edge, else of the Right one. */
    public void open() {
        DragEdge edge = surfaceOffset < 0 || !dragEdges.containsKey(DragEdge.Left) ? DragEdge.Right : DragEdge.Left;
        if (dragEdges.containsKey(edge)) {
            slideTo(edge == DragEdge.Left ? edgeWidth(DragEdge.Left) : -edgeWidth(DragEdge.Right));
        }
    }

    public void close() {
        slideTo(0);
    }

    private void slideTo(int offset) {
        View surface = getSurfaceView();
        if (surface != null && isLaidOut() && dragHelper.smoothSlideViewTo(surface, getPaddingLeft() + offset, getPaddingTop())) {
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            surfaceOffset = offset;
            requestLayout();
            dispatchSwipeEvents();
        }
    }

    private View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private int edgeWidth(DragEdge edge) {
        View view = dragEdges.get(edge);
        return view == null ? 0 : view.getMeasuredWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        layoutChildren();
    }

    private void layoutChildren() {
        View surface = getSurfaceView();
        if (surface == null) {
            return;
        }
        int top = getPaddingTop();
        int surfaceLeft = getPaddingLeft() + surfaceOffset;
        surface.layout(surfaceLeft, top, surfaceLeft + surface.getMeasuredWidth(), top + surface.getMeasuredHeight());
        for (int i = 0; i < getChildCount() - 1; i++) {
            View child = getChildAt(i);
            if (!dragEdges.containsValue(child)) {
                // A bottom view bound to no edge takes no room, so it never shows through.
                child.layout(0, 0, 0, 0);
            }
        }
        View leftView = dragEdges.get(DragEdge.Left);
        if (leftView != null) {
            int width = leftView.getMeasuredWidth();
            int x = showMode == ShowMode.PullOut ? surfaceLeft - width : getPaddingLeft();
            leftView.layout(x, top, x + width, top + leftView.getMeasuredHeight());
        }
        View rightView = dragEdges.get(DragEdge.Right);
        if (rightView != null) {
            int width = rightView.getMeasuredWidth();
            int x = showMode == ShowMode.PullOut ? surfaceLeft + surface.getMeasuredWidth()
                    : getMeasuredWidth() - getPaddingRight() - width;
            rightView.layout(x, top, x + width, top + rightView.getMeasuredHeight());
        }
    }

    private void dispatchSwipeEvents() {
        Status next;
        if (surfaceOffset == 0) {
            next = Status.Close;
        } else if (surfaceOffset == edgeWidth(DragEdge.Left) || surfaceOffset == -edgeWidth(DragEdge.Right)) {
            next = Status.Open;
        } else {
            next = Status.Middle;
        }
        Status previous = status;
        status = next;
        for (SwipeListener listener : new ArrayList<>(swipeListeners)) {
            if (previous == Status.Close && next != Status.Close) {
                listener.onStartOpen(this);
            } else if (previous == Status.Open && next != Status.Open) {
                listener.onStartClose(this);
            }
            listener.onUpdate(this, surfaceOffset, 0);
            if (next == Status.Open && previous != Status.Open) {
                listener.onOpen(this);
            } else if (next == Status.Close && previous != Status.Close) {
                listener.onClose(this);
            }
        }
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (dragEdges.isEmpty()) {
            return super.onInterceptTouchEvent(ev);
        }
        if (tapToClose(ev)) {
            return true;
        }
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragEdges.isEmpty()) {
            return super.onTouchEvent(ev);
        }
        if (!tapToClose(ev)) {
            dragHelper.processTouchEvent(ev);
        }
        return true;
    }

    /** With click-to-close, a tap on the surface of an open row closes it and reaches no other view. */
    private boolean tapToClose(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                View surface = getSurfaceView();
                tapCandidate = clickToClose && status == Status.Open && surface != null
                        && ev.getX() >= surface.getLeft() && ev.getX() < surface.getRight();
                downX = ev.getX();
                downY = ev.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop) {
                    tapCandidate = false;
                }
                return false;
            case MotionEvent.ACTION_UP:
                if (tapCandidate) {
                    tapCandidate = false;
                    close();
                    return true;
                }
                return false;
            default:
                tapCandidate = false;
                return false;
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only the surface can be grabbed here, whereas the library also lets a bottom view be
            // dragged.
            return child == getSurfaceView() && !dragEdges.isEmpty();
        }

        @Override
        public void onViewDragStateChanged(int state) {
            // only a real drag keeps the list from scrolling; a tap still reaches its item listeners
            ViewParent parent = getParent();
            if (state == ViewDragHelper.STATE_DRAGGING && parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return Math.max(edgeWidth(DragEdge.Left), edgeWidth(DragEdge.Right));
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            int min = getPaddingLeft() - edgeWidth(DragEdge.Right);
            int max = getPaddingLeft() + edgeWidth(DragEdge.Left);
            return Math.max(min, Math.min(max, left));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return getPaddingTop();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            surfaceOffset = left - getPaddingLeft();
            layoutChildren();
            invalidate();
            dispatchSwipeEvents();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            for (SwipeListener listener : new ArrayList<>(swipeListeners)) {
                listener.onHandRelease(SwipeLayout.this, xvel, yvel);
            }
            float minVelocity = dragHelper.getMinVelocity();
            int target = 0;
            if (surfaceOffset > 0) {
                int width = edgeWidth(DragEdge.Left);
                // A slow release opens once more than half the edge width shows; the library
                // instead opens past a quarter when the row was closed before the drag and needs
                // three quarters when it was open.
                boolean open = xvel > minVelocity || (xvel >= -minVelocity && surfaceOffset * 2 > width);
                target = open ? width : 0;
            } else if (surfaceOffset < 0) {
                int width = edgeWidth(DragEdge.Right);
                boolean open = xvel < -minVelocity || (xvel <= minVelocity && -surfaceOffset * 2 > width);
                target = open ? -width : 0;
            }
            if (dragHelper.settleCapturedViewAt(getPaddingLeft() + target, getPaddingTop())) {
                ViewCompat.postInvalidateOnAnimation(SwipeLayout.this);
            }
        }
    }
}
