// Stand-in for the in-app billing helper's result (IabResult), under the name its callers use:
// the store's response code and a message.
package com.a.a.a.a;

public class e {

    private final int response;
    private final String message;

    public e(int response, String message) {
        this.response = response;
        this.message = message + " (response: " + response + ")";
    }

    /** The message, with the response code. */
    public String a() {
        return message;
    }

    /** Whether the store answered OK. */
    public boolean b() {
        return response == BillingService.RESULT_OK;
    }

    public boolean c() {
        return !b();
    }
}
