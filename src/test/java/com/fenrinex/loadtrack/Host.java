/*
 * A JUnit rule that sets up the simulated phone before each test and stops the mock server after
 * it. Tests store a body per path in answers, feed fixes through fix, run queued JobIntentService
 * work with runJobs, and drain AsyncTasks and the main looper with idle. They then read what
 * reached the server with posted and what was saved with pref. The static enqueued list links
 * KeptWork, which records each scheduled job, to jobs and runJobs.
 */
package com.fenrinex.loadtrack;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.app.JobIntentService;

import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * Plays the phone and Android around the code under test: location permission, the sticky battery
 * intent, the driver's phone, fixes through LocationManager, the job scheduler, and the backend
 * (a MockWebServer on 127.0.0.1:443 with the backend stand-in's key, where the hosts file points).
 */
public class Host extends ExternalResource {
    public static final String PHONE = "5550100";
    /** The work of each enqueued job, which Robolectric's JobScheduler does not keep. */
    static final List<Object[]> enqueued = Collections.synchronizedList(new ArrayList<>());

    public final Application app = RuntimeEnvironment.getApplication();
    public final MockWebServer backend = new MockWebServer();
    /** The body that each path answers, by default a 200 with none. */
    public final Map<String, String> answers = new ConcurrentHashMap<>();
    private final boolean mockBackend;

    public Host() {
        this(true);
    }

    /** Without the mock backend, the code reaches whatever serves 127.0.0.1:443: the backend stand-in. */
    public Host(boolean mockBackend) {
        this.mockBackend = mockBackend;
    }

    @Override
    protected void before() throws Exception {
        // enqueued is static and outlives each test, so it is emptied before the next test starts.
        enqueued.clear();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Level 45 of scale 100 is what the tests read back as batLeft 45.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // The phone is stored as a string; tests compare posted phone numbers against PHONE.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("phone", PHONE).commit();
        if (!mockBackend) return;
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // The key store path is relative, so tests must run with the module directory as the
        // working directory.
        try (FileInputStream in = new FileInputStream("stubs/backend/haulage-co.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source take the defaults; the server only has to
        // present its own key.
        tls.init(keys.getKeyManagers(), null, null);
        backend.useHttps(tls.getSocketFactory(), false);
        backend.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Matching uses the full request path; paths with no stored answer get a 200 with
                // an empty body.
                String answer = answers.get(request.getPath());
                return new MockResponse().setBody(answer == null ? "" : answer);
            }
        });
        backend.start(InetAddress.getByName("127.0.0.1"), 443);
    }

    @Override
    protected void after() {
        try {
            // Shutdown failures are ignored so that they cannot hide the test's own result.
            backend.shutdown();
        } catch (Exception ignored) {
        }
    }

    /** The next request to path, as JSON; requests to other paths are passed over. */
    public JSONObject posted(String path) throws Exception {
        // Each takeRequest waits up to 10 seconds; requests to other paths are consumed, so later
        // posted calls cannot see them and calls must follow the order in which requests are sent.
        for (RecordedRequest request; (request = backend.takeRequest(10, TimeUnit.SECONDS)) != null; ) {
            if (request.getPath().equals(path)) return new JSONObject(request.getBody().readUtf8());
        }
        throw new AssertionError("nothing posted to " + path);
    }

    public static String answer(boolean receiveNextUpdate, String loadIds, String geoFences) {
        // Fixes nextUpdateInterval at 600 and batchSize at 3; loadIds and geoFences are raw JSON
        // array text spliced in, so answer(true, "[]", "[]") gives a response with two empty
        // arrays.
        return "{\"response\":{\"status\":true,\"receiveNextUpdate\":" + receiveNextUpdate
                + ",\"nextUpdateInterval\":600,\"batchSize\":3,\"loadIds\":" + loadIds + ",\"geoFences\":" + geoFences + "}}";
    }

    public String pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(app).getString(key, null);
    }

    public LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** A GPS fix heading east, taken agoMillis before now, delivered after the request's interval has passed. */
    public void fix(double lat, double lon, long agoMillis) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(10);
        location.setBearing(90);
        location.setTime(System.currentTimeMillis() - agoMillis);
        // Advancing the main looper five minutes first lets the fix arrive after the location
        // request's minimum interval has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        shadowOf(locationManager()).simulateLocation(location);
        // Idling afterwards runs, on the main thread, the listener work that the fix triggered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The names of the services with work enqueued and not yet run. */
    public List<String> jobs() {
        List<String> names = new ArrayList<>();
        for (Object[] job : enqueued) names.add(((JobInfo) job[0]).getService().getShortClassName());
        return names;
    }

    /** Runs the enqueued work in order, as the job scheduler would, with the work it enqueues in turn. */
    public void runJobs() throws Exception {
        // Handling a job may enqueue more work, which this loop picks up until the list is empty.
        while (!enqueued.isEmpty()) {
            Object[] job = enqueued.remove(0);
            Class<?> service = Class.forName(((JobInfo) job[0]).getService().getClassName());
            // The service is built through Robolectric and its protected onHandleWork is called by
            // reflection, without the scheduler.
            JobIntentService instance = (JobIntentService) Robolectric.buildService(service.asSubclass(JobIntentService.class)).create().get();
            Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
            onHandleWork.setAccessible(true);
            onHandleWork.invoke(instance, ((JobWorkItem) job[1]).getIntent());
            idle();
        }
    }

    /** Waits for the AsyncTasks started so far, then runs what they left for the main thread. */
    public void idle() throws Exception {
        FutureTask<Void> last = new FutureTask<>(() -> null);
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so once this no-op
        // finishes, every earlier task on it has finished; tasks sent to other executors are not
        // awaited.
        AsyncTask.SERIAL_EXECUTOR.execute(last);
        last.get(30, TimeUnit.SECONDS);
        // Results posted back to the main thread, such as onPostExecute, run now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Robolectric's JobScheduler, keeping the work of each enqueued job for runJobs. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class KeptWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            // The job and its work are recorded before the default scheduler handles them.
            enqueued.add(new Object[] {job, work});
            return super.enqueue(job, work);
        }
    }
}
