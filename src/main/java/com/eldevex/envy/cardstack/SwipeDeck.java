package com.eldevex.envy.cardstack;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A stack of cards built from an adapter, top card first (adapter position 0, then 1, ...). A card
 * dragged past a third of the deck's width, or flung sideways, flies away and the callback gets
 * its adapter position; a shorter drag puts it back. Taps reach the cards' own click listeners.
 * The adapter's last item is the end card: it is shown but never swiped, and cardsDepleted() runs
 * once only it is left. notifyDataSetChanged() re-binds the shown cards in place.
 */
public class SwipeDeck extends FrameLayout {

    public interface SwipeEventCallback {
        void cardSwipedLeft(int position);

        void cardSwipedRight(int position);

        void cardsDepleted();

        void cardActionDown();

        void cardActionUp();
    }

    // The top card and the one beneath it, which shows while the top one is dragged.
    private static final int CARDS_SHOWN = 2;
    private static final int ANIMATION_MS = 200;
    private static final float MAX_ROTATION = 15f;

    private Adapter adapter;
    private SwipeEventCallback callback;
    private int rightImageId = View.NO_ID;
    private int leftImageId = View.NO_ID;
    // Adapter position of the top card; cards.get(i) shows position + i.
    private int position;
    private final List<View> cards = new ArrayList<>();

    private final int touchSlop;
    // Sideways speed, in pixels per second, that sends a card away whatever the distance.
    private final float flingVelocity;
    private VelocityTracker velocityTracker;
    private float downX;
    private float downY;
    private boolean dragging;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillCards(true);
        }
    };

    public SwipeDeck(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        flingVelocity = 1000 * context.getResources().getDisplayMetrics().density;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        position = 0;
        cards.clear();
        removeAllViews();
        fillCards(false);
    }

    /** Id of the view inside each card that shows while the card is dragged right. */
    public void setRightImage(int viewId) {
        rightImageId = viewId;
    }

    /** Id of the view inside each card that shows while the card is dragged left. */
    public void setLeftImage(int viewId) {
        leftImageId = viewId;
    }

    public void setEventCallback(SwipeEventCallback callback) {
        this.callback = callback;
    }

    /**
     * Adds the missing cards beneath the shown ones and drops those past the adapter's end. With
     * rebind, each shown card is also bound again, its own view passed as convertView; a different
     * view returned takes the old one's place in the stack.
     */
    private void fillCards(boolean rebind) {
        int wanted = Math.max(0, Math.min(CARDS_SHOWN, adapter.getCount() - position));
        while (cards.size() > wanted) {
            removeView(cards.remove(cards.size() - 1));
        }
        for (int i = 0; i < wanted; i++) {
            if (i >= cards.size()) {
                View card = adapter.getView(position + i, null, this);
                cards.add(card);
                addView(card, 0);
            } else if (rebind) {
                View old = cards.get(i);
                View card = adapter.getView(position + i, old, this);
                if (card != old) {
                    int index = indexOfChild(old);
                    removeViewAt(index);
                    addView(card, index);
                    cards.set(i, card);
                }
            }
        }
    }

    // The top card while it is not the end card, else null.
    private View swipeableCard() {
        return cards.isEmpty() || position >= adapter.getCount() - 1 ? null : cards.get(0);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && callback != null && !cards.isEmpty()) {
            callback.cardActionDown();
        }
        boolean handled = super.dispatchTouchEvent(ev);
        if (action == MotionEvent.ACTION_UP && callback != null && !cards.isEmpty()) {
            callback.cardActionUp();
        }
        return handled;
    }

    // Children see the gesture until it moves past the touch slop; from then on the deck drags.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return track(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        track(ev);
        return swipeableCard() != null;
    }

    private boolean track(MotionEvent ev) {
        View card = swipeableCard();
        if (card == null) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            }
            velocityTracker.clear();
            downX = ev.getX();
            downY = ev.getY();
            dragging = false;
        }
        if (velocityTracker == null) {
            return false;
        }
        velocityTracker.addMovement(ev);
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (dragging) {
                    card.setTranslationX(dx);
                    card.setTranslationY(dy);
                    card.setRotation(MAX_ROTATION * dx / getWidth());
                    showOverlays(card, dx);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000);
                    release(card, dx, velocityTracker.getXVelocity());
                }
                dragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    release(card, 0, 0);
                }
                dragging = false;
                break;
        }
        return dragging;
    }

    /**
     * Sends the card away to the side it was dragged to, or puts it back. A card sent away leaves
     * the stack at once (its flight ends off screen), so the next card can be dragged right away.
     */
    private void release(final View card, float dx, float velocityX) {
        boolean away = Math.abs(dx) > getWidth() / 3f
                || (Math.abs(velocityX) > flingVelocity && velocityX * dx > 0);
        if (!away) {
            card.animate().translationX(0).translationY(0).rotation(0).setDuration(ANIMATION_MS);
            showOverlays(card, 0);
            return;
        }
        int swiped = position;
        cards.remove(0);
        position++;
        card.animate().translationX(Math.signum(dx) * getWidth() * 1.5f).setDuration(ANIMATION_MS)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        removeView(card);
                    }
                });
        fillCards(false);
        if (callback != null) {
            if (dx > 0) {
                callback.cardSwipedRight(swiped);
            } else {
                callback.cardSwipedLeft(swiped);
            }
            if (position >= adapter.getCount() - 1) {
                callback.cardsDepleted();
            }
        }
    }

    // Fades in the like view for a drag right, the unlike view for a drag left, both hidden at 0.
    private void showOverlays(View card, float dx) {
        float alpha = Math.min(1f, Math.abs(dx) / (getWidth() / 3f));
        showOverlay(card.findViewById(rightImageId), dx > 0 ? alpha : 0);
        showOverlay(card.findViewById(leftImageId), dx < 0 ? alpha : 0);
    }

    private static void showOverlay(View overlay, float alpha) {
        if (overlay != null) {
            overlay.setVisibility(alpha > 0 ? VISIBLE : INVISIBLE);
            overlay.setAlpha(alpha);
        }
    }
}
