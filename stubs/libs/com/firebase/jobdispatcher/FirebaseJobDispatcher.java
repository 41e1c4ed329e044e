// Stand-in for the Firebase JobDispatcher library, which no registry serves: the dispatcher hands
// each scheduled job to its driver, which starts the job's service at once.
package com.firebase.jobdispatcher;

public final class FirebaseJobDispatcher {
    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public int schedule(Job job) {
        driver.schedule(job);
        // Always 0 here; the library can also return failure codes.
        return 0;
    }
}
