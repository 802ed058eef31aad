/*
 * Stand-in for the VK SDK's batch request (com.vk.sdk.api.VKBatchRequest), as the app calls it: the app
 * starts its batches on worker threads, and VK SDK 1.6.9's copy posts the requests to a Handler on the
 * calling thread's looper, which a worker thread has not, so it throws. It replaces 1.6.9's copy (build/
 * resources.sh leaves the jar's off the class path): the requests start a third of a second apart, on
 * the calling thread's looper or else the main one; the listener hears once all have answered, or the
 * first error, after which the rest are cancelled.
 */
package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;

public class VKBatchRequest {
    private final VKRequest[] mRequests;
    private final VKResponse[] mResponses;
    private boolean mCanceled;
    private VKBatchRequestListener mListener;

    public VKBatchRequest(VKRequest... requests) {
        mRequests = requests;
        mResponses = new VKResponse[requests.length];
    }

    public void executeWithListener(VKBatchRequestListener listener) {
        mListener = listener;
        Handler handler = new Handler(Looper.myLooper() == null ? Looper.getMainLooper() : Looper.myLooper());
        for (int i = 0; i < mRequests.length; i++) {
            final int index = i;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    start(index);
                }
            }, 333L * i);
        }
    }

    private void start(final int index) {
        if (mCanceled) {
            return;
        }
        final VKRequest request = mRequests[index];
        final VKRequest.VKRequestListener own = request.requestListener;
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                if (own != null) {
                    own.onComplete(response);
                }
                mResponses[index] = response;
                for (VKResponse answer : mResponses) {
                    if (answer == null) {
                        return;
                    }
                }
                if (mListener != null) {
                    mListener.onComplete(mResponses);
                }
            }

            @Override
            public void attemptFailed(VKRequest failed, int attemptNumber, int totalAttempts) {
                if (own != null) {
                    own.attemptFailed(failed, attemptNumber, totalAttempts);
                }
            }

            @Override
            public void onError(VKError error) {
                if (own != null) {
                    own.onError(error);
                }
                if (mCanceled) {
                    return;
                }
                mCanceled = true;
                for (VKRequest other : mRequests) {
                    other.cancel();
                }
                if (mListener != null) {
                    mListener.onError(error);
                }
            }
        });
    }

    public abstract static class VKBatchRequestListener {
        public void onComplete(VKResponse[] responses) {
        }

        public void onError(VKError error) {
        }
    }
}
