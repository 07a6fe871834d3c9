package com.zallezo.cloudcast.acts.billing;

/**
 * The outcome of a billing operation: a response code and an optional message. Codes from the
 * billing service are 0 and up, while the codes the activities make up themselves are -1001 and
 * below.
 */
public class IabResult {

    private int response;
    private String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    /**
     * Only 0 (BILLING_RESPONSE_RESULT_OK) counts as success.
     */
    public boolean isSuccess() {
        return response == 0;
    }
}
