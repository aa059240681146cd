/*
 * Runs MainActivity under Robolectric against a local ChurchServer that serves
 * stubs/brothers.json, then checks what a user would meet: the rows as district|name|phone
 * strings, the cache file, toasts, dialogs, started intents and the tokens the server kept. setUp
 * makes AsyncTasks run inline and binds a fresh server; tearDown stops it and undoes the executor
 * override, so each test starts alone on the fixed port. start() and register() drain the main
 * looper before any assertion.
 */
package com.example.chengming.churchlifejournal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.firebase.iid.FirebaseInstanceId;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.ChurchServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Rows as the adapter shows them: the first phone keeps its spaces, which the dial test
     * expects trimmed in the tel: URI.
     */
    private static final List<String> ROWS = Arrays.asList(
            "一區|王大明| 0912-345-678 ", "一區|李小華|0922333444", "二區|張約翰|0933444555");
    // a list other than stubs/brothers.json, for a changed server list or a cache file
    private static final String OTHER_LIST = "[{\"district\":\"三區\",\"name\":\"陳彼得\",\"phone\":\"0944555666\"}]";
    private static final List<String> OTHER_ROWS = Arrays.asList("三區|陳彼得|0944555666");
    private final Application app = RuntimeEnvironment.getApplication();
    private String brothers;
    private ChurchServer server;

    @Before
    public void setUp() throws IOException {
        // Background work runs on the calling thread, so each task finishes inside execute() and
        // its result waits on the main looper for the next idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        brothers = new String(Files.readAllBytes(Paths.get("stubs/brothers.json")), StandardCharsets.UTF_8);
        // Binds the fixed port now; a server still running from an earlier test would make this
        // throw, which is why tearDown stops it.
        server = new ChurchServer(brothers);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        ShadowPausedAsyncTask.reset();
    }

    @Test
    public void startShowsTheServersRowsAndCachesThem() throws IOException {
        MainActivity activity = start();

        assertEquals(ROWS, rows(activity));
        // The cache equals the plain JSON, not the hex reply, so the app stores the list only
        // after decrypting and URL-decoding it.
        assertEquals(brothers, cache());
        assertEquals(RegistrationIntentService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // one size for a row's three fields: the shorter side of Robolectric's 320x470dp mdpi screen over 24
        View row = row(activity, 0);
        for (int id : new int[]{R.id.districtTextView, R.id.brotherNameTextView, R.id.phoneTextView}) {
            // getTextSize is in pixels; at density 1 and the default font scale, 13.33 sp is 13.33
            // px.
            assertEquals(320f / 24, ((TextView) row.findViewById(id)).getTextSize(), 0.01f);
        }
    }

    @Test
    public void startUploadsTheFirebaseToken() {
        start();

        // The Firebase stub hands out one token per run, so the value the activity's task uploaded
        // equals this one.
        assertTrue(server.tokens.contains(FirebaseInstanceId.getInstance().getToken()));
    }

    @Test
    public void refreshRefetchesAndRewritesTheCache() throws IOException {
        MainActivity activity = start();
        server.list = OTHER_LIST;

        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The click only queues the fetch; idle() delivers its result before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(OTHER_ROWS, rows(activity));
        assertEquals(server.list, cache());
    }

    @Test
    public void searchFieldFiltersByName() {
        MainActivity activity = start();
        EditText search = activity.findViewById(R.id.searchEditText);

        search.setText("小");
        // Only the second row's name contains the character, so one row stays; clearing the field
        // restores all three.
        assertEquals(Arrays.asList(ROWS.get(1)), rows(activity));
        search.setText("");
        assertEquals(ROWS, rows(activity));
    }

    @Test
    public void dialButtonCallsTheTrimmedPhoneAfterAskingForCallPhone() {
        MainActivity activity = start();

        // Asked for at start and left ungranted by Robolectric, which gives the denied case below.
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // denied: the dialer opens with the number
        row(activity, 0).findViewById(R.id.dialButton).performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        // The action flips from DIAL to CALL after granting, so the button checks the permission
        // on every click.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        row(activity, 0).findViewById(R.id.dialButton).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0912-345-678", call.getDataString());
    }

    @Test
    public void cacheFileIsShownWithoutTheServer() throws IOException {
        stopServer();
        // Written before start() under the file name the app's strings give the cache, so the rows
        // can only come from here.
        try (OutputStream out = app.openFileOutput(app.getString(R.string.districtBrothers_output_filename), Context.MODE_PRIVATE)) {
            out.write(OTHER_LIST.getBytes(StandardCharsets.UTF_8));
        }

        assertEquals(OTHER_ROWS, rows(start()));
    }

    @Test
    public void offlineWithoutCacheToastsAndFetchesNothing() {
        // Offline before start, so the server is never asked; a toast and a null adapter are the
        // only result.
        goOffline();

        MainActivity activity = start();

        assertEquals(app.getString(R.string.cannot_connect_to_server), ShadowToast.getTextOfLatestToast());
        assertNull(((ListView) activity.findViewById(R.id.brotherListView)).getAdapter());
    }

    @Test
    public void unreachableOrUndecryptableServerShowsTheError() throws IOException {
        stopServer();

        MainActivity activity = start();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's message is the same for a refused connection here and for the non-hex reply
        // below.
        assertEquals("錯誤", shadowOf(alert).getTitle());
        assertEquals("cannot connect to server", shadowOf(alert).getMessage());
        assertNull(((ListView) activity.findViewById(R.id.brotherListView)).getAdapter());

        // a reply that is not the encrypted list
        HttpServer plain = HttpServer.create(new InetSocketAddress("localhost", ChurchServer.PORT), 0);
        // Binds ChurchServer.PORT, free since stopServer, and answers every path, the token upload
        // included, with a two-byte body that is not hex and so cannot be decrypted.
        plain.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        plain.start();
        try {
            activity = start();
        } finally {
            plain.stop(0);
        }
        assertEquals("cannot connect to server", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(((ListView) activity.findViewById(R.id.brotherListView)).getAdapter());
    }

    @Test
    public void registrationSendsTheGcmTokenAndSubscribesGlobal() {
        List<Intent> broadcasts = listenForRegistrationComplete();

        register();

        assertEquals(1, server.tokens.size());
        // subscriptions is static in the stub, so entries from earlier tests stay in the map;
        // contains tolerates them.
        assertTrue(GcmPubSub.subscriptions.get(server.tokens.get(0)).contains("/topics/global"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentTokenToServer", false));
        assertEquals(1, broadcasts.size());
    }

    @Test
    public void failedRegistrationIsRecordedAndStillBroadcast() {
        List<Intent> broadcasts = listenForRegistrationComplete();
        goOffline();

        register();

        assertTrue(server.tokens.isEmpty());
        // The default is true, so only a stored false passes: the failure must be written, not
        // just left unset.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentTokenToServer", true));
        assertEquals(1, broadcasts.size());
    }

    private MainActivity start() {
        // setup() takes the activity from create to resume and makes it visible; idle() then runs
        // anything still posted, such as task results, so the list is filled on return.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void register() {
        // handleIntent runs onHandleIntent on this thread, so the service's network work ends
        // before idle().
        Robolectric.buildIntentService(RegistrationIntentService.class, new Intent()).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void stopServer() {
        server.stop();
        server = null;
    }

    private void goOffline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private List<Intent> listenForRegistrationComplete() {
        final List<Intent> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("registrationComplete"));
        return broadcasts;
    }

    private String cache() throws IOException {
        return new String(Files.readAllBytes(app.getFileStreamPath(
                app.getString(R.string.districtBrothers_output_filename)).toPath()), StandardCharsets.UTF_8);
    }

    private static View row(MainActivity activity, int position) {
        ListView listView = activity.findViewById(R.id.brotherListView);
        // Asks the adapter for a new view with nothing recycled, so any position can be read, not
        // only those laid out.
        return listView.getAdapter().getView(position, null, listView);
    }

    private static List<String> rows(MainActivity activity) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < ((ListView) activity.findViewById(R.id.brotherListView)).getCount(); i++) {
            View row = row(activity, i);
            rows.add(((TextView) row.findViewById(R.id.districtTextView)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.brotherNameTextView)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.phoneTextView)).getText());
        }
        return rows;
    }
}
