package com.tortedex.beqbe.services;

import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class MyJobService extends JobService {
    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.d("MyJobService", "Performing long running task in scheduled job");

        // Forward the FCM token passed in the job extras
        String fcmToken = null;
        if (null != params.getExtras()) {
            fcmToken = params.getExtras().getString("com.tortedex.beqbe.FCM_TOKEN");
            MyIntentService.startUpdateFcmToken(this, fcmToken);
        }

        // The work is handed off to MyIntentService
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}
