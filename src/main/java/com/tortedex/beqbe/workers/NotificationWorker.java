package com.tortedex.beqbe.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Enqueued instead of showing a notification when notifications are not allowed; nothing is left
 * to do then.
 */
public class NotificationWorker extends Worker {

    public NotificationWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Succeeds at once without doing anything, so WorkManager never retries it.
        return Result.success();
    }
}
