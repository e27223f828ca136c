// Stand-in for the in-app billing helper's result type (the store's own library is not available):
// a response code and a message.
package com.nortevex.homelib.billing;

public class IabResult {
    public static final int OK = 0;
    public static final int ITEM_UNAVAILABLE = 4;

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (" + response + ")";
    }
}
