/*
 * Runs a scheduled background job that fetches update data into the cache on one worker thread,
 * then reports completion without asking for a reschedule; any exception from the fetch is
 * ignored.
 */
package com.welvivik.test;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AwUpdateCheckJob extends JobService {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public boolean onStartJob(JobParameters params) {
        executor.execute(() -> {
            try {
                AwUpdateManager.fetchAndCache(getApplicationContext());
            } catch (Exception ignored) {
            }
            jobFinished(params, false);
        });
        // True tells the scheduler the work continues on the executor until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // True asks the scheduler to retry the job if it is stopped early.
        return true;
    }

    @Override
    public void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }
}
