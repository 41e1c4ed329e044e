// Stand-in for the Firebase JobDispatcher library, which no registry serves: instead of handing the
// job to Google Play services, starts the job's JobService with its extras (its trigger
// windows here all open at once, and each job runs once).
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;

public final class GooglePlayDriver {
    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }

    void schedule(Job job) {
        Intent intent = new Intent(JobService.ACTION_EXECUTE).setClass(context, job.service);
        if (job.extras != null) {
            intent.putExtras(job.extras);
        }
        context.startService(intent);
    }
}
