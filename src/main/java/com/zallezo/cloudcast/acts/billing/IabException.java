package com.zallezo.cloudcast.acts.billing;

/**
 * Carries a failed IabResult out of an inventory query. It is a checked exception, so callers
 * must catch it and report the result it holds.
 */
public class IabException extends Exception {

    private static final long serialVersionUID = 1L;

    private IabResult result;

    public IabException(IabResult result) {
        this.result = result;
    }

    public IabResult getResult() {
        return result;
    }
}
