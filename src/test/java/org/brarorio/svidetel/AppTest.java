package org.brarorio.svidetel;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.brarorio.svidetel.AsyncUtils.UserLoginTask;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.DispatchServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app as Robolectric starts it, with the dispatch server stand-in running in this JVM on s1's
 * address. AppManager's statics outlive a test, so each test leaves them as a new start has them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String PHONE = "9001234567";

    protected Application app;
    protected DispatchServer server;
    protected final ByteArrayOutputStream console = new ByteArrayOutputStream();

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0)); // the host's player plays sms5
        server = startServer("127.0.0.1");
    }

    DispatchServer startServer(String host) throws Exception {
        DispatchServer s = new DispatchServer(host, new PrintStream(console, true, "UTF-8"));
        s.startServer();
        return s;
    }

    /** No server any more; the app's end of its connection sees it closed. */
    void serverDown() throws Exception {
        server.stopServer();
        server = null;
        Thread.sleep(500);
    }

    @After
    public void resetApp() throws Exception {
        CountDownLatch tasksDone = new CountDownLatch(1); // the test's requests end before their server
        AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
        tasksDone.await(10, TimeUnit.SECONDS);
        if (server != null) server.stopServer();
        AppManager.sessionID = "";
        AppManager.isLoggedOn = false;
        AppManager.isAutoLogon = false;
        AppManager.fbToken = "";
        AppManager.RegisterResultStep1 = -3;
        AppManager.RegisterResultStep2 = -3;
        AppManager.locationHelper = null;
        AppManager.getMessage();
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance"); // it keeps the test's receivers
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    /** Runs the main looper (broadcasts, posted UI work) until the condition holds, 10 s at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** A user known to the server, saved in the app and logged in through the app's UserLoginTask. */
    DispatchServer.User loggedInUser() throws InterruptedException {
        DispatchServer.User u = new DispatchServer.User();
        u.phone = PHONE;
        u.name = "Иван";
        u.email = "ivan@example.com";
        u.password = AppManager.getDefaultPassword();
        u.verified = true;
        server.users.put(u.phone, u);
        AppManager.user.phone = u.phone;
        AppManager.user.name = u.name;
        AppManager.user.email = u.email;
        AppManager.user.password = u.password;
        AppManager.InitPreferences(u.phone, u.name, u.email, u.password);
        new UserLoginTask(u.phone, u.password).execute((Void) null);
        waitFor(() -> AppManager.isLoggedOn);
        return u;
    }

    /** An incident of the owner's at the server, made there. */
    DispatchServer.Incident serverIncident(DispatchServer.User owner, int id, double lat, double lon) {
        DispatchServer.Incident inc = new DispatchServer.Incident();
        inc.id = id;
        inc.owner = owner;
        inc.created = System.currentTimeMillis();
        inc.lat = lat;
        inc.lon = lon;
        inc.address = "Адрес " + id;
        inc.description = "";
        inc.types = "ДТП";
        inc.is112 = "0";
        synchronized (server) { // the server's own lock for its state
            server.incidents.put(id, inc);
        }
        return inc;
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    static String notificationText(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The next activity the app started, started in turn. */
    <T extends Activity> T startNext(Class<T> type) throws Exception {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertTrue(String.valueOf(next), next != null && next.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, next).setup().get();
    }
}
