// Stand-in for the in-app billing helper's result type (Google Play in-app billing is not
// reachable here): a response code (0 = OK) and a message.
package com.obnelix.topofmind.billing;

public class BillingResult {

    static final int OK = 0;
    static final int BILLING_UNAVAILABLE = 3;

    private final int response;
    private final String message;

    BillingResult(int response, String message) {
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
        return "BillingResult: " + message + " (response " + response + ")";
    }
}
