package com.zalnovik.taskscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixvalor.tasks.Tabs;
import com.zalnovik.taskscore.activity.ListScreen;
import com.zalnovik.taskscore.activity.LoginScreen;
import com.zalnovik.taskscore.service.LogService;
import com.zalnovik.taskscore.sync.JSONClient;
import com.zalnovik.taskscore.sync.JSONResponse;
import com.zalnovik.taskscore.sync.SyncEndpoint;
import com.zalnovik.taskscore.sync.SyncProtocolException;
import com.zalnovik.taskscore.sync.SyncService;
import com.zalnovik.taskscore.sync.User;
import com.zalnovik.taskscore.util.Constants;

import java.net.MalformedURLException;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import syncserver.SyncServer;

/**
 * Sync with the server (the stand-in of stubs/, on this machine) and the login screen. The paid
 * build's check stays: the tests that pass it set Constants.PRO themselves.
 */
public class SyncTest extends AppTest {

    /** Sends SyncClient's requests to the stand-in server on this machine instead of the production host. */
    static class LocalClient extends JSONClient {
        /**
         * The port the local server reported once it started.
         */
        final int port;

        LocalClient(int port) {
            this.port = port;
        }

        /**
         * Keeps the request's path and query and replaces only the scheme, host and port; the
         * checked MalformedURLException is rethrown unchecked so the overrides keep their
         * signatures.
         */
        URL local(URL url) {
            try {
                return new URL("https", "127.0.0.1", port, url.getFile());
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public JSONResponse get(URL url, Map<String, String> cookies) throws SyncProtocolException {
            // Delegates to the real JSONClient, so a real HTTPS request reaches the local server.
            return super.get(local(url), cookies);
        }

        @Override
        public JSONResponse post(URL url, JSONObject data, Map<String, String> cookies) throws SyncProtocolException {
            return super.post(local(url), data, cookies);
        }
    }

    SyncServer server;
    LocalClient client;
    /**
     * Holds the default HTTPS factory from before the test, so stopServer can put it back.
     */
    SSLSocketFactory defaultFactory;
    /**
     * The production endpoint is used only to build URLs; LocalClient sends them to the local
     * server.
     */
    SyncEndpoint endpoint = SyncEndpoint.getProductionEndpoint();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back after start.
        server = new SyncServer(0);
        server.start();
        client = new LocalClient(server.getPort());
        // Builds a trust manager from the server's own key store, so the HTTPS handshake with its
        // certificate succeeds.
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(server.loadKeyStore());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trust.getTrustManagers(), null);
        // The default is saved before it is replaced, because the new factory applies to every
        // HttpsURLConnection created afterwards in this JVM.
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    @After
    public void stopServer() {
        // The factory is restored before the server stops, so later tests get the original default
        // back.
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        server.stop();
    }

    void run(Intent intent) {
        // The JSON client is injected before the intent is handled, so every request goes through
        // LocalClient; the final idle runs main-thread work such as toasts.
        SyncService service = Robolectric.buildService(SyncService.class, intent).create().get();
        service.setTestJSONClient(client);
        service.testOnHandleIntent(intent);
        idle();
    }

    /**
     * An account intent for SyncService carrying the email and password extras read for register
     * and login.
     */
    Intent account(String action, String email, String password) {
        return new Intent(app, SyncService.class).setAction(action).putExtra("email", email).putExtra("password", password);
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The next start of SyncService for the given action, skipping other starts. */
    Intent nextStartedSync(String action) {
        // Takes entries off the started-service queue until a match is found; non-matching starts
        // are dropped and cannot be found by a later call.
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(SyncService.class.getName())
                    && action.equals(intent.getAction())) return intent;
        }
        return null;
    }

    /**
     * Checks whether any posted notification has the string resource's text as its content title.
     */
    boolean notified(int title) {
        for (Notification notification : notifications()) {
            if (app.getString(title).equals(shadowOf(notification).getContentTitle())) return true;
        }
        return false;
    }

    @Test
    public void freeBuildOffersTheDownloadAndStartsNoSync() {
        // With Constants.PRO left false, opening the login screen is expected to show the download
        // dialog.
        LoginScreen screen = Robolectric.buildActivity(LoginScreen.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.download_tasks_pro), shadowOf(dialog).getMessage().toString());
        // Declining finishes the screen; accepting, below, starts an ACTION_VIEW activity and
        // finishes it too.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());

        screen = Robolectric.buildActivity(LoginScreen.class).setup().get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(screen).getNextStartedActivity().getAction());
        assertTrue(screen.isFinishing());

        // In the free build, none of the three static entry points starts a service.
        SyncService.startLogin(app, "a@b.c", "secret");
        SyncService.startRegister(app, "a@b.c", "secret");
        SyncService.callService(app);
        assertNull(shadowOf(app).getNextStartedService());
    }

    LoginScreen login() {
        LoginScreen screen = Robolectric.buildActivity(LoginScreen.class).setup().get();
        // No dialog must appear, which holds only once Constants.PRO is true.
        assertNull(ShadowAlertDialog.getLatestDialog());
        return screen;
    }

    static void fill(LoginScreen screen, String email, String password, String confirm) {
        ((EditText) screen.findViewById(R.id.email)).setText(email);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        ((EditText) screen.findViewById(R.id.passwordConfirm)).setText(confirm);
        // Presses the form's action button and lets the resulting work run.
        screen.findViewById(R.id.action).performClick();
        idle();
    }

    @Test
    public void loginScreenChecksTheFormAndStartsTheService() {
        Constants.PRO = true;
        LoginScreen screen = login();
        // With no stored email, the screen opens in sign-up mode, with the confirm field shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.passwordConfirm).getVisibility());
        assertEquals("Sign up", ((Button) screen.findViewById(R.id.action)).getText().toString());

        // A five-character password is refused with a toast, and mismatched passwords after it,
        // with the screen left open.
        fill(screen, "a@b.c", "short", "short");
        assertEquals(app.getString(R.string.password_too_short), ShadowToast.getTextOfLatestToast());
        fill(screen, "a@b.c", "secret1", "secret2");
        assertEquals(app.getString(R.string.passwords_not_match), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // The email's surrounding spaces are trimmed before it is sent with the register start.
        fill(screen, " a@b.c ", "secret1", "secret1");
        Intent register = nextStartedSync(SyncService.ACTION_REGISTER);
        assertEquals("a@b.c", register.getStringExtra("email"));
        assertTrue(screen.isFinishing());

        // A stored email switches the screen to login mode: confirm hidden and email filled in.
        new User(app).setCredentials("me@b.c", "");
        screen = login();
        assertEquals(View.GONE, screen.findViewById(R.id.passwordConfirm).getVisibility());
        assertEquals("me@b.c", ((EditText) screen.findViewById(R.id.email)).getText().toString());
        // An empty password starts no login and the screen stays open.
        fill(screen, "me@b.c", "", "");
        assertNull(nextStartedSync(SyncService.ACTION_LOGIN));
        assertFalse(screen.isFinishing());
        // In login mode a two-character password is accepted, so the length rule met above is
        // expected only when signing up.
        fill(screen, "me@b.c", "pw", "");
        assertEquals("pw", nextStartedSync(SyncService.ACTION_LOGIN).getStringExtra("password"));
        assertTrue(screen.isFinishing());

        screen = login();
        // The change_action control switches the form back to sign-up, showing the confirm field
        // again.
        screen.findViewById(R.id.change_action).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.passwordConfirm).getVisibility());
    }

    @Test
    public void registerAndLoginTalkToTheServer() {
        Constants.PRO = true;
        // A successful register stores the email, password and a non-empty token for the user.
        run(account(SyncService.ACTION_REGISTER, "a@b.c", "secret"));
        assertEquals(app.getString(R.string.registration_successful), ShadowToast.getTextOfLatestToast());
        User user = new User(app);
        assertEquals("a@b.c", user.getEmail());
        assertEquals("secret", user.getPassword());
        assertFalse(user.getToken().isEmpty());

        // Registering the same email again is expected to post the user_exists notification.
        run(account(SyncService.ACTION_REGISTER, "a@b.c", "other"));
        assertTrue(notified(R.string.user_exists));

        // A wrong password posts the wrong_credentials notification and clears the stored
        // password.
        run(account(SyncService.ACTION_LOGIN, "a@b.c", "wrong"));
        assertTrue(notified(R.string.wrong_credentials));
        assertEquals("", new User(app).getPassword());

        run(account(SyncService.ACTION_LOGIN, "a@b.c", "secret"));
        assertEquals(app.getString(R.string.login_successful), ShadowToast.getTextOfLatestToast());
        assertEquals("secret", new User(app).getPassword());
    }

    /** Writes one entry as another client of the same user would. */
    void writeFromOtherClient(JSONObject item) throws Exception {
        // Writes as a client with the id "other", using the current user's session, so this
        // client's next sync sees it as a change from elsewhere.
        JSONObject data = new JSONObject().put("clientId", "other").put("items", new JSONArray().put(item))
                .put("timestamp", System.currentTimeMillis());
        assertEquals(200, client.post(endpoint.getWriteItemsURL(), data, new User(app).getSessionCredentials()).getCode());
    }

    /**
     * A list entry in the log's shape: ids as strings, created and last set to now, and empty
     * state and tasks.
     */
    static JSONObject list(long id, String name) throws Exception {
        long now = System.currentTimeMillis();
        return new JSONObject().put("time", now).put("item", "list").put("data", new JSONObject()
                .put("_id", String.valueOf(id)).put("name", name).put("created", now).put("last", now)
                .put("state", "").put("tasks", ""));
    }

    @Test
    public void syncSendsLocalChangesAndAppliesOtherClients() throws Exception {
        Constants.PRO = true;
        // Registering first gives the user a session that the extra write below can use.
        run(account(SyncService.ACTION_REGISTER, "a@b.c", "secret"));
        db.list.create("Work");
        idle();
        Intent log = started(LogService.class);
        // LogService records the new list, so the sync has a local change to send.
        Robolectric.buildService(LogService.class, log).create().get().testOnHandleIntent(log);
        // The server now holds an entry from the other client, the list "Garden" with id 555.
        writeFromOtherClient(list(555, "Garden"));
        // An expired session is answered with an empty 401, and the sync logs in again.
        new User(app).setToken("expired");

        run(new Intent(app, SyncService.class).setAction(SyncService.ACTION_SYNC));
        // The other client's list is applied locally.
        assertEquals("Garden", db.list.name(555));
        // Querying as the other client should show exactly one item, the "Work" list this client
        // sent.
        JSONArray seen = client.get(endpoint.getQueryURL("other"), new User(app).getSessionCredentials())
                .getResult().getJSONArray("items");
        assertEquals(1, seen.length());
        assertEquals("Work", seen.getJSONObject(0).getJSONObject("data").getString("name"));

        boolean finished = false;
        // A finished broadcast is expected among all those sent, not just the last.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            finished |= SyncService.ACTION_SYNC_FINISHED.equals(sent.getAction());
        }
        assertTrue(finished);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm next = shadowOf(alarms).getNextScheduledAlarm();
        // The sync is expected to schedule a repeating alarm at SYNC_INTERVAL that fires
        // ACTION_SYNC.
        assertEquals(Constants.SYNC_INTERVAL, next.interval);
        assertEquals(SyncService.ACTION_SYNC, shadowOf(next.operation).getSavedIntent().getAction());
    }

    @Test
    public void refreshTheMinuteLoopAndTheAlarmStartASync() {
        new User(app).setCredentials("a@b.c", "secret");
        // Tabs is built before PRO is set, so only the refresh below runs with the paid path on.
        Tabs tabs = Robolectric.buildActivity(Tabs.class).setup().get();
        assertFalse(Constants.PRO);
        Constants.PRO = true;
        shadowOf(tabs).clickMenuItem(R.id.menu_refresh);
        assertEquals(SyncService.ACTION_SYNC, nextStartedSync(SyncService.ACTION_SYNC).getAction());

        // Opening ListScreen starts a sync, and sixty seconds of main-looper time are expected to
        // start another.
        Robolectric.buildActivity(ListScreen.class).setup();
        idle();
        assertEquals(SyncService.ACTION_SYNC, nextStartedSync(SyncService.ACTION_SYNC).getAction());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(SyncService.ACTION_SYNC, nextStartedSync(SyncService.ACTION_SYNC).getAction());

        // An ACTION_SYNC broadcast to this package, the one the repeating alarm fires, is also
        // expected to start the service.
        app.sendBroadcast(new Intent(SyncService.ACTION_SYNC).setPackage(app.getPackageName()));
        idle();
        assertEquals(SyncService.ACTION_SYNC, nextStartedSync(SyncService.ACTION_SYNC).getAction());
    }
}
