/*
 * Stand-in for OpenIAB's IabResult (org.onepf.oms.appstore.googleUtils): a billing service. Holds a
 * billing response code (0 is success) and its message. See README, Stand-ins.
 */
package org.onepf.oms.appstore.googleUtils;

public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public boolean isSuccess() {
        return mResponse == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response " + mResponse + ")";
    }
}
