/*
 * Schedules one persisted periodic job. Each run calls Notifier.checkNewLeads and then
 * CallSync.syncAll, in order, on one background thread.
 */
package com.pelrevia.crm;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/** Periodic job (~15 min, any network, persisted across reboots) that polls
 *  for lead alerts and syncs calls. */
public class SyncJobService extends JobService {
    private static final int JOB_ID = 4711;

    static void schedule(Context ctx) {
        JobScheduler js = ctx.getSystemService(JobScheduler.class);
        if (js == null) return;
        // Returns if a job with this id is already pending, so repeated calls do not replace and
        // restart the existing schedule.
        for (JobInfo j : js.getAllPendingJobs()) {
            if (j.getId() == JOB_ID) return;           // already scheduled
        }
        js.schedule(new JobInfo.Builder(JOB_ID,
                new ComponentName(ctx, SyncJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15 * 60 * 1000L)
                .setPersisted(true)
                .build());
    }

    /** Cancel the periodic poll. */
    static void cancel(Context ctx) {
        JobScheduler js = ctx.getSystemService(JobScheduler.class);
        if (js != null) js.cancel(JOB_ID);
    }

    @Override public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            Notifier.checkNewLeads(getApplicationContext());
            CallSync.syncAll(getApplicationContext());
            jobFinished(params, false);
        }).start();
        // Returning true tells the system that work continues on the thread until jobFinished.
        // Passing false there asks for no retry, while the periodic schedule still recurs.
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) { return true; }
}
