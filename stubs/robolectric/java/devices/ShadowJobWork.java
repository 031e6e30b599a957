/*
 * Runs the work that the app enqueues, where Robolectric's JobScheduler shadow only records the
 * job. Unlike a phone's scheduler, it ignores the job's constraints and never calls the service's
 * onCreate or onStartJob. It calls onHandleWork directly on a single daemon thread, and an
 * exception from the work is only printed.
 */
package devices;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The phone's job scheduler running work that the app enqueues (JobScheduler.enqueue, as JobIntentService does):
 * Robolectric's shadow only records the job. Here each work item's intent is handed to the job's service
 * (androidx JobIntentService.onHandleWork, made once with the app's context) on one worker thread, in order.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class ShadowJobWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "JobWork");
        t.setDaemon(true);
        return t;
    });
    private static final Map<String, Service> services = new HashMap<>();
    private static Context servicesApp;

    @Override
    @Implementation
    public int enqueue(JobInfo job, JobWorkItem work) {
        int result = super.enqueue(job, work);
        Intent intent = work.getIntent();
        String name = job.getService().getClassName();
        Context app = RuntimeEnvironment.getApplication();
        worker.execute(() -> {
            try {
                if (servicesApp != app) {
                    services.clear();
                    servicesApp = app;
                }
                Service service = services.get(name);
                if (service == null) {
                    service = Class.forName(name).asSubclass(Service.class).getDeclaredConstructor().newInstance();
                    Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
                    attach.setAccessible(true);
                    attach.invoke(service, app);
                    services.put(name, service);
                }
                Method onHandleWork = Class.forName("androidx.core.app.JobIntentService").getDeclaredMethod("onHandleWork", Intent.class);
                onHandleWork.setAccessible(true);
                onHandleWork.invoke(service, intent);
            } catch (ReflectiveOperationException e) {
                e.printStackTrace();
            }
        });
        return result;
    }
}
