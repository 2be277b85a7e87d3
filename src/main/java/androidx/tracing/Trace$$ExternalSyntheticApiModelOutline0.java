/*
 * Static helpers forward two calls to a JobInfoSchedulerService: one returns its application
 * context, the other reports a job as finished.
 */
package androidx.tracing;

import android.app.job.JobParameters;
import android.content.Context;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static Context m(JobInfoSchedulerService jobInfoSchedulerService) {
        return jobInfoSchedulerService.getApplicationContext();
    }

    /**
     * Passing true for wantsReschedule asks the platform job scheduler to run the job again under
     * its backoff policy.
     */
    public static void m(JobInfoSchedulerService jobInfoSchedulerService, JobParameters jobParameters, boolean wantsReschedule) {
        jobInfoSchedulerService.jobFinished(jobParameters, wantsReschedule);
    }
}
