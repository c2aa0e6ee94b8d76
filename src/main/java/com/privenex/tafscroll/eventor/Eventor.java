package com.privenex.tafscroll.eventor;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The scroll engine. A session runs from activate() to deactivate(): while it is not paused the
 * engine scrolls the foreground app on its own. The setters only prepare values; they take effect
 * at applyParams().
 */
public abstract class Eventor {

    public enum State {DEACTIVATED, SCROLL_STARTED, SCROLL_STOPPED}

    /**
     * NONE scrolls continuously; PAGE turns one page every paging delay.
     */
    public enum PagingMode {NONE, PAGE}

    public enum ScrollOrientation {ALL}

    /**
     * SMOOTH chains the strokes without a gap; RECYCLED lifts the finger for a stroke's length
     * between two strokes.
     */
    public enum ScrollType {SMOOTH, RECYCLED}

    public interface Listener {
        void onEventorStateChanged(State state);
    }

    public static class Params implements Cloneable {
        public ScrollType scrollType = ScrollType.SMOOTH;
        /**
         * In percent of the window bounds.
         */
        public Point startPosition = new Point(50, 50);
        public int scrollSpeed = 50;
        public ScrollOrientation scrollOrientation = ScrollOrientation.ALL;
        public PagingMode pagingMode = PagingMode.NONE;
        public int pagingDelayMs = 3000;
        public boolean enableInfinitePaging;
        /**
         * Seconds; 0 for none.
         */
        public int scrollTimeout;
        public boolean reverseDirection;

        Params copy() {
            try {
                Params params = (Params) clone();
                params.startPosition = new Point(startPosition);
                return params;
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private final CopyOnWriteArrayList<Listener> mListeners = new CopyOnWriteArrayList<>();
    private final Params mPendingParams = new Params();
    private volatile Params mParams = new Params();

    /**
     * @return the values applied last.
     */
    public Params getParams() {
        return mParams;
    }

    public void addListener(Listener listener) {
        mListeners.addIfAbsent(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    protected void notifyListeners(State state) {
        for (Listener listener : mListeners) {
            listener.onEventorStateChanged(state);
        }
    }

    public synchronized void setScrollType(ScrollType scrollType) {
        mPendingParams.scrollType = scrollType;
    }

    public synchronized void setScrollStartPosition(Point position) {
        mPendingParams.startPosition = new Point(position);
    }

    public synchronized void setScrollSpeed(int speed) {
        mPendingParams.scrollSpeed = speed;
    }

    public synchronized void setScrollOrientation(ScrollOrientation orientation) {
        mPendingParams.scrollOrientation = orientation;
    }

    public synchronized void setPagingParams(PagingMode mode, int delayMs, boolean infinite) {
        mPendingParams.pagingMode = mode;
        mPendingParams.pagingDelayMs = delayMs;
        mPendingParams.enableInfinitePaging = infinite;
    }

    public synchronized void setScrollTimeout(int seconds) {
        mPendingParams.scrollTimeout = seconds;
    }

    public synchronized void toggleScrollDirectionReverse(boolean reverse) {
        mPendingParams.reverseDirection = reverse;
    }

    public synchronized void applyParams() {
        mParams = mPendingParams.copy();
        onParamsApplied();
    }

    protected abstract void onParamsApplied();

    /**
     * @return false when the engine cannot work, and then nothing runs.
     */
    public abstract boolean start();

    public abstract void stop();

    public abstract void activate();

    public abstract void deactivate();

    public abstract boolean isActivated();

    public abstract void pause();

    public abstract void resume();

    public abstract void setWindowBounds(Rect bounds);

    public abstract boolean scrollUp();

    public abstract boolean scrollDown();

    public abstract boolean scrollRight();

    public abstract boolean scrollLeft();

    public abstract boolean scrollToTop();

    public abstract boolean scrollToBottom();

    public abstract boolean scrollToRightmost();

    public abstract boolean scrollToLeftmost();
}
