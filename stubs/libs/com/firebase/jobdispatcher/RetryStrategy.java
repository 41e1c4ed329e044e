// Stand-in for the Firebase JobDispatcher library, which no registry serves: the retry policy a job
// names (its jobs here run once).
package com.firebase.jobdispatcher;

public final class RetryStrategy {
    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy();

    private RetryStrategy() {
    }
}
