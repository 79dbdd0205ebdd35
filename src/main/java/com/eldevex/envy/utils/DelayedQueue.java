/*
 * Debounces a listener's request runnable on this Handler and reports one result per burst of
 * requests. call replaces any pending message 0 with a new one, sent at once or after INTERVAL
 * milliseconds. handleMessage runs the runnable and counts it in wsRequestsCount. Each
 * HttpResponse callback lowers that count, and only when it reaches zero, with results not
 * blocked, does onResults get the response, or null on error.
 */
package com.eldevex.envy.utils;

import android.os.Handler;
import android.os.Message;

import com.eldevex.envy.data.HttpResponse;

public class DelayedQueue <T> extends Handler implements HttpResponse<T>
{
    private static final long INTERVAL = 2500;

    private final DelayedQueueListener mListener;
    private int wsRequestsCount = 0;
    private boolean blockResults = false;

    public DelayedQueue(DelayedQueueListener listener)
    {
        super();

        mListener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg != null && msg.what == 0)
            callRunnableInternal();
    }

    public void call(boolean immediately) {
        if (mListener == null)
            return;

        try {
            if (mListener.shouldStartRunnable()) {
                blockResults = false;

                removeCallbacksAndMessages(null);

                // The delay is 0 when immediately is true or when no request is outstanding; with
                // one request in flight and immediately false, the message waits 2500 ms.
                sendEmptyMessageDelayed(0, (!immediately && wsRequestsCount != 0) ? INTERVAL : 0);
            }
            else {
                // Blocking results drops the replies of requests already running, and the listener
                // gets null at once instead.
                blockResults = true;
                removeCallbacksAndMessages(null);

                mListener.onResults(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clear() {
        blockResults = true;
        removeCallbacksAndMessages(null);

        mListener.onResults(null);
    }

    private void callRunnableInternal() {
        if (mListener != null) {
            if (mListener.shouldStartRunnable()) {
                wsRequestsCount++;
                mListener.getRunnable().run();
            }
        }
    }

    @Override
    public void onSuccess(T response) {
        if (wsRequestsCount > 0)
            --wsRequestsCount;

        // With two requests in flight, the first reply lowers the count to 1 and is dropped; only
        // the second reply reaches the listener.
        if (wsRequestsCount == 0 && mListener != null && !blockResults)
            mListener.onResults(response);
    }

    @Override
    public void onError(String message) {
        if (wsRequestsCount > 0)
            --wsRequestsCount;

        if (wsRequestsCount == 0 && mListener != null && !blockResults)
            mListener.onResults(null);
    }

    public interface DelayedQueueListener <T> {
        boolean shouldStartRunnable();
        Runnable getRunnable();
        void onResults(T response);
    }
}
