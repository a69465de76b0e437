/*
 * Drives the home screen through a Start harness under Robolectric: the tests launch the app, make
 * plugin calls as the page would, and feed it pen strokes, system broadcasts and WeChat answers
 * through app. They then check the calls' replies, the page's last script, the intents started and
 * the greenDAO note table. setUp launches the app and waits for the first list refresh, so the
 * tests begin from a settled home, and tearDown stops it again. The helpers at the end turn
 * arguments into the JSON array a plugin call expects and unwrap a single successful reply as
 * text.
 */
package com.almemex.activity;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Base64;

import com.almemex.Start;
import com.almemex.TestServer;
import com.almemex.global.ApplicationResources;
import com.almemex.global.Constants;
import com.almemex.greendaodb.DotFileListMoudleDao;
import com.almemex.module.DotFileListMoudle;
import com.almemex.service.BluetoothLEService;
import com.almemex.tools.PublicUtile;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import cn.jpush.android.api.JPushInterface;

import org.apache.cordova.Page;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the home screen does, run from the program's start: the page's part played by plugin calls. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Holds the image files the tests write; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit makes a new test instance for each test, so each test gets its own harness and launch.
     */
    private final Start app = new Start();
    /**
     * The note table of the application's greenDAO session; tests insert rows into it and read
     * back what the screens saved.
     */
    private DotFileListMoudleDao notes;
    /**
     * The app's private preferences file named "almemex", where plugin calls leave keys, tokens,
     * pen details and the download id.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Output from the harness is thrown away so test runs stay quiet.
        app.out = new PrintStream(OutputStream.nullOutputStream());
        app.quietMillis = 300;
        app.launch();
        // The DAO comes from the running application, so inserts here are seen by the plugins, and
        // the plugins' writes are seen here.
        notes = ((ApplicationResources) RuntimeEnvironment.getApplication()).getDaoSession().getDotFileListMoudleDao();
        // Read through the launched activity, so this is the same file the plugins write to.
        prefs = app.main.getSharedPreferences("almemex", Context.MODE_PRIVATE);
        awaitScript("localRemoveItem()"); // onResume's refresh, half a second after the start
    }

    @After
    public void tearDown() {
        // Stops the harness started in setUp, so the next test launches a fresh one.
        app.stop();
    }

    /** A push tap opens the messages of the running home, or of a new one. */
    @Test
    public void pushTapOpensTheMessages() throws Exception {
        // A JPush notification-opened broadcast with an alert text, sent once while the home runs
        // and once after it has finished.
        JSONObject tap = new JSONObject().put("action", "cn.jpush.android.intent.NOTIFICATION_OPENED")
                .put("cn.jpush.android.ALERT", "news");
        // The page address is kept so the page of the new home can be compared with it plus the
        // message route.
        String home = app.page;
        app.android("broadcast", tap);
        assertEquals("gotoMessagePage()", Page.lastScript(app.main));

        // Finishing the home makes the second tap take the path where no home is running.
        call("SearchDevice", "finish");
        assertTrue(app.main.isDestroyed());
        app.android("broadcast", tap);
        assertFalse(app.main.isDestroyed());
        assertEquals(home + "#/MyMessage", app.page);
    }

    /** A home opened with extras that name no page of their own loads the page. */
    @Test
    public void homeOpenedWithOtherExtrasLoadsThePage() throws Exception {
        // Kept to show that the new home loads this same page and no other route.
        String home = app.page;
        call("SearchDevice", "finish");
        // NEW_TASK is needed because the start comes from the application context and not from an
        // activity.
        RuntimeEnvironment.getApplication().startActivity(new Intent(app.main, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("backcommit", "backcommit"));
        app.settle();
        assertFalse(app.main.isDestroyed());
        assertEquals(home, app.page);
    }

    /** What WriteActivity3 and CommitPictureActivity hand back refreshes the page. */
    @Test
    public void resultsOfTheScreensRefreshThePage() throws Exception {
        // Each pair is an extra key that the result carries, with the value equal to the key, and
        // the script the page must then run; request code 1 and result code 2 are used for all of
        // them.
        String[][] results = {{"backcommit", "refreshList(3)"}, {"commit", "refreshList(1)"},
                {"refreshOffline", "refreshList(2)"}};
        for (String[] result : results) {
            shadowOf(app.main).callOnActivityResult(1, 2, new Intent().putExtra(result[0], result[0]));
            assertEquals(result[1], Page.lastScript(app.main));
        }
        // The address holds a quote, so the check below also shows that it reaches the page
        // escaped as JSON.
        prefs.edit().putString("penaddress", "a\"1").putString("penname", "b").commit();
        shadowOf(app.main).callOnActivityResult(1, 2, new Intent().putExtra("isConect", "isConect"));
        String status = Page.lastScript(app.main);
        // Cuts "refreshStatus(" from the front and ",true)" from the end, leaving only the pen
        // object to parse.
        JSONObject pen = new JSONObject(status.substring("refreshStatus(".length(),
                status.length() - ",true)".length()));
        assertEquals("a\"1", pen.getString("address"));
        assertEquals("b", pen.getString("name"));

        // Under request code 2 the page's last script stays the status call, so that result runs
        // no refresh.
        shadowOf(app.main).callOnActivityResult(2, 2, new Intent().putExtra("commit", "commit"));
        assertEquals(status, Page.lastScript(app.main));
    }

    /** The stand-in pen is found, connected (the page is told) and answers. */
    @Test
    public void penIsFoundConnectedAndAnswers() throws Exception {
        // Stroke lines follow the harness's space-separated format and are used as given.
        app.pen(new JSONArray().put("5 5 0 0 200 1 1 PEN_DOWN")); // written while not connected: offline data
        String address = connectPen();
        // The name "Mine" is the one that connectPen hands to the connect call.
        assertEquals("refreshStatus(" + new JSONObject().put("address", address).put("name", "Mine") + ",true)",
                Page.lastScript(app.main));
        assertEquals("1", reply(call("SearchDevice", "isconnect")));
        assertEquals("100", reply(call("SearchDevice", "GetEnergy"))); // the stand-in's power
        assertEquals("0", reply(call("SearchDevice", "ChangeName", "{\"deviceName\":\"Desk\"}")));
        assertEquals("1", reply(call("SearchDevice", "CheckLocalData")));
        assertEquals("1", reply(call("CheckOfflineData", "CheckLocalData")));

        call("SearchDevice", "connectFinish");
        // connectFinish leaves the home and opens the writing screen, marked as coming from a
        // connection.
        assertTrue(app.top() instanceof WriteActivity3);
        assertTrue(app.top().getIntent().getBooleanExtra("fromconnect", false));
    }

    /** The first CheckLocalData is answered when Android completes the plugin's binding after the call. */
    @Test
    public void firstOfflineCheckIsAnsweredWhenTheBindingCompletesLate() throws Exception {
        connectPen();
        Intent bind = new Intent(app.main, BluetoothLEService.class);
        IBinder[] binder = new IBinder[1];
        // This first binding is completed by Robolectric and only serves to capture the service's
        // binder for later.
        app.main.bindService(bind, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        app.settle();
        // Robolectric's view of the application, used to hold back the plugin's binding and to
        // reach its connection.
        ShadowApplication android = shadowOf(RuntimeEnvironment.getApplication());
        android.declareComponentUnbindable(bind.getComponent()); // the next binding is completed below, later
        Page.Call check = call("CheckOfflineData", "CheckLocalData");
        // The last recorded connection is the one the plugin made for this call; it is handed the
        // captured binder only now, after the call has already been made.
        List<ServiceConnection> bound = android.getBoundServiceConnections();
        bound.get(bound.size() - 1).onServiceConnected(bind.getComponent(), binder[0]);
        app.settle();
        // "0" because connectPen wrote nothing, so the pen has no offline dots.
        assertEquals("0", reply(check));
    }

    @Test
    public void disconnectedPenIsReconnectedByAutoConnectAndNotAskedForOfflineData() throws Exception {
        connectPen();
        call("SearchDevice", "search"); // drops the live pen first
        // The page is told with an empty pen object and false.
        assertEquals("refreshStatus({},false)", Page.lastScript(app.main));
        // With no live pen the offline check fails with INVALID_ACTION status and gives no OK
        // reply.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(),
                call("CheckOfflineData", "CheckLocalData").replies.get(0).getStatus());
        call("SearchDevice", "autoConnect");
        assertEquals("1", reply(call("SearchDevice", "isconnect")));
        assertEquals("0", reply(call("CheckOfflineData", "CheckLocalData"))); // the pen holds no offline dots
    }

    /** A pen-down opens WriteActivity3, which draws the stroke; it is saved with the type TabSwitch chose. */
    @Test
    public void penDownOpensTheWritingScreenWhichKeepsTheStroke() throws Exception {
        // The argument 2 picks the note type that the saved note must later carry as its
        // articaltype.
        call("TabSwitch", "TabSwitch", 2);
        connectPen();
        String[] stroke = {"300 400 0 0 500 1 1 PEN_DOWN", "310 420 20 0 500 1 1 PEN_MOVE", "330 450 0 0 0 1 1 PEN_UP"};
        app.pen(new JSONArray(stroke));
        assertTrue(app.top() instanceof WriteActivity3);
        // The writing screen gets the extra "dots" with the literal value "dots".
        assertEquals("dots", app.top().getIntent().getStringExtra("dots"));

        // Going back saves the note and returns to the home, which refreshes the list under code
        // 3.
        app.android("back", new JSONObject());
        assertEquals("refreshList(3)", Page.lastScript(app.main));
        // greenDAO's unique() fails if there is more than one row, so this also checks that
        // exactly one note was saved.
        DotFileListMoudle note = notes.queryBuilder().unique();
        assertEquals(2, note.getArticaltype());
        // All three stroke lines, the pen-down, move and pen-up, are kept as local dots of the
        // first pen data.
        assertEquals(stroke.length, note.getPendatas().get(0).getLocalDots().size());
    }

    /** Un-uploaded and changed notes are listed; a note's detail holds its images and trajectory. */
    @Test
    public void notesAreListedAndShownInDetail() throws Exception {
        byte[] image = {1, 2, 3, 4};
        File png = tmp.newFile("page.png");
        Files.write(png.toPath(), image);
        // n1 is not uploaded, n2 is uploaded and changed, n3 is uploaded and unchanged; only n1
        // and n2 are expected in the list, in that order.
        DotFileListMoudle pending = note("n1", false, false);
        pending.setImgPaths(Collections.singletonList(png.getPath()));
        notes.insert(pending);
        notes.insert(note("n2", true, true));
        notes.insert(note("n3", true, false));
        // The trajectory is read from Constants.dotsrc under the note's uuid with a ".txt" suffix.
        File trajectory = new File(Constants.dotsrc, "n1.txt");
        trajectory.getParentFile().mkdirs();
        Files.write(trajectory.toPath(), "{\"1\":[]}".getBytes());

        JSONArray listed = new JSONArray(reply(call("SearchDevice", "GetDataList")));
        assertEquals(2, listed.length());
        assertEquals("n1", listed.getJSONObject(0).getString("articaluuid"));
        assertEquals("n2", listed.getJSONObject(1).getString("articaluuid"));
        // The second listing holds only n1, so n2's change is cleared by being listed once, while
        // the unsent n1 stays.
        assertEquals(1, new JSONArray(reply(call("SearchDevice", "GetDataList"))).length()); // a change is listed once

        JSONObject detail = new JSONObject(reply(call("SearchDevice", "localDetail", "n1")));
        // The image reaches the page as a PNG data URL of its bytes, encoded with Base64.DEFAULT.
        assertEquals("data:image/png;base64," + Base64.encodeToString(image, Base64.DEFAULT),
                detail.getJSONArray("imagepath").getString(0));
        // trim() makes the check ignore surrounding whitespace in the text that comes back.
        assertEquals("{\"1\":[]}", detail.getString("trajectory").trim());
        // An unknown uuid gives no reply at all rather than an error.
        assertTrue(call("SearchDevice", "localDetail", "none").replies.isEmpty());
    }

    /** The note actions open their screens with what the page gave. */
    @Test
    public void noteActionsOpenTheirScreens() throws Exception {
        // The edit JSON is passed on unchanged as the screen's "edit" extra.
        String edit = "{\"isCeate\":0,\"id\":\"0\"}";
        call("SearchDevice", "EnterEdit", edit);
        assertEquals(edit, app.top().getIntent().getStringExtra("edit"));
        // Back returns to the home before the next action.
        app.android("back", new JSONObject());

        String dots = "{\"1\":[]}";
        call("SearchDevice", "ReplayWrite", dots);
        assertTrue(app.top() instanceof PlaybackActivity);
        // ReplayWrite hands the dots over through the "dotss" preference and not through an extra.
        assertEquals(dots, prefs.getString("dotss", null));

        JSONObject record = new JSONObject().put("recordpath", "host/f/a.mp3").put("imgpaths", new JSONArray());
        Page.Call player = call("SearchDevice", "videoPlayer", record.toString());
        assertTrue(player.replies.isEmpty());
        assertEquals("http://host/f/a.mp3", app.top().getIntent().getStringExtra("recordUrl"));

        String picture = "file://" + tmp.newFile("p.png").getPath();
        // Type "1" opens the picture screen with the given file URL as its "picturepath".
        call("SearchDevice", "showPicture", new JSONObject().put("imageData", picture).put("type", "1").toString());
        assertTrue(app.top() instanceof CommitPictureActivity);
        assertEquals(picture, app.top().getIntent().getStringExtra("picturepath"));

        String offline = "{\"id\":\"0\",\"articaluuid\":\"\",\"addtime\":\"\"}";
        call("SearchDevice", "offlinedata", offline);
        assertEquals(offline, app.top().getIntent().getStringExtra("offlinedata"));
    }

    @Test
    public void offlineImportWaitsForPendingUploads() throws Exception {
        // An un-uploaded note in the table is what holds back the import.
        notes.insert(note("n1", false, false));
        // Counting the started intents shows that the offlinedata call below starts no screen.
        int screens = app.started.size();
        call("SearchDevice", "offlinedata", "{\"id\":\"0\",\"articaluuid\":\"\",\"addtime\":\"\"}");
        assertEquals(screens, app.started.size());
    }

    /** Account and app calls. */
    @Test
    public void accountAndAppCalls() throws Exception {
        call("SearchDevice", "keyAndToken", "{\"key\":\"k\",\"token\":\"t\"}");
        assertEquals("k", prefs.getString("key", null));
        assertEquals("t", prefs.getString("token", null));
        // The unique id is the JPush registration id.
        assertEquals(JPushInterface.getRegistrationID(app.main), reply(call("SearchDevice", "getUniqueId")));
        PackageInfo info = app.main.getPackageManager().getPackageInfo(app.main.getPackageName(), 0);
        JSONObject version = new JSONObject(reply(call("CheckAppVersion", "getAppVersion")));
        assertEquals(info.versionName, version.getString("versionName"));
        // The version code comes back as a string.
        assertEquals(String.valueOf(info.versionCode), version.getString("versionCode"));
        assertTrue(new JSONObject(reply(call("SearchDevice", "netWorkStatus"))).getBoolean("netstatus"));

        call("SearchDevice", "toast", "Hi");
        assertEquals("Hi", ShadowToast.getTextOfLatestToast());
        call("SearchDevice", "getNewApp");
        // getNewApp opens the app's market page for its own package.
        assertEquals(Uri.parse("market://details?id=" + app.main.getPackageName()), last().getData());
        int toasts = ShadowToast.shownToastCount();
        // On the connect-pen route, back shows no toast.
        call("SearchDevice", "backbutton", "/ConnectPen");
        assertEquals(toasts, ShadowToast.shownToastCount());
        call("SearchDevice", "backbutton", "/GuideAlso"); // the first press only warns
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        call("SearchDevice", "finish");
        assertTrue(app.main.isDestroyed());
    }

    /** WeChat's answer to a login reaches the page; a share's answer is taken too. */
    @Test
    public void weChatAnswersReachThePage() throws Exception {
        // A login stays without a reply until WeChat's auth answer comes in through the harness.
        Page.Call login = call("SearchDevice", "wxlogin");
        app.weChat("auth", new JSONObject().put("errCode", BaseResp.ErrCode.ERR_OK).put("code", "c-1"));
        assertEquals("c-1", reply(login));
        // Each failed login is answered before the next login is made, so each answer goes to the
        // one login waiting for it.
        Page.Call denied = call("SearchDevice", "wxlogin");
        app.weChat("auth", new JSONObject().put("errCode", BaseResp.ErrCode.ERR_AUTH_DENIED));
        Page.Call cancelled = call("SearchDevice", "wxlogin");
        app.weChat("auth", new JSONObject().put("errCode", BaseResp.ErrCode.ERR_USER_CANCEL));
        assertEquals(PluginResult.Status.ERROR.ordinal(), denied.replies.get(0).getStatus());
        assertEquals(PluginResult.Status.ERROR.ordinal(), cancelled.replies.get(0).getStatus());
        // Denial and cancelling fail with different messages, so the page can tell them apart.
        assertNotEquals(denied.replies.get(0).getMessage(), cancelled.replies.get(0).getMessage());

        JSONObject article = new JSONObject().put("url", "http://localhost/a/1").put("title", "T").put("desc", "D")
                .put("picpath", "").put("type", 0);
        Page.Call share = call("SearchDevice", "shareArtical", article.toString());
        app.weChat("share", new JSONObject().put("errCode", BaseResp.ErrCode.ERR_OK));
        // A successful share answer sends the share call no reply and leaves the home on top.
        assertTrue(share.replies.isEmpty());
        assertSame(app.main, app.top());
    }

    /** A login's answer reaches the login call, whatever the page called in the meantime. */
    @Test
    public void loginAnswerReachesTheLoginAfterOtherCalls() throws Exception {
        Page.Call login = call("SearchDevice", "wxlogin");
        // A call made in between must not take the login's answer.
        call("SearchDevice", "netWorkStatus");
        app.weChat("auth", new JSONObject().put("errCode", BaseResp.ErrCode.ERR_OK).put("code", "c-2"));
        assertEquals("c-2", reply(login));
    }

    /** Only the app's own finished download is installed, once. */
    @Test
    public void finishedUpdateIsInstalledOnce() throws Exception {
        // The app may install packages here, so a finished download goes straight to the
        // installer.
        shadowOf(app.main.getPackageManager()).setCanRequestPackageInstalls(true);
        call("SearchDevice", "downloadApp", "http://localhost/almemex.apk");
        // downloadApp saves the id of its download in the preferences; the broadcasts below are
        // matched against it.
        long id = prefs.getLong("downloadId", 0);
        int screens = app.started.size();
        // A completed download with any other id, here id + 1, starts nothing.
        app.android("broadcast", new JSONObject().put("action", DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .put(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        assertEquals(screens, app.started.size());

        JSONObject done = new JSONObject().put("action", DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .put(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        app.android("broadcast", done);
        assertEquals(Intent.ACTION_VIEW, last().getAction());
        // The installer is given a file URL for the APK at PublicUtile's download path.
        assertEquals(Uri.parse("file://" + PublicUtile.getApkDownPath(app.main) + PublicUtile.TestApkName),
                last().getData());
        screens = app.started.size();
        // The same completion a second time starts nothing more, so the update is installed once
        // only.
        app.android("broadcast", done);
        assertEquals(screens, app.started.size());
    }

    /** An update this app may not install yet is installed once the user allows it in the settings. */
    @Test
    public void updateIsInstalledOnceTheUserAllowsUnknownApps() throws Exception {
        // Without install permission, a finished download first sends the user to the
        // unknown-sources settings for this package.
        shadowOf(app.main.getPackageManager()).setCanRequestPackageInstalls(false);
        call("SearchDevice", "downloadApp", "http://localhost/almemex.apk");
        app.android("broadcast", new JSONObject().put("action", DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .put(DownloadManager.EXTRA_DOWNLOAD_ID, prefs.getLong("downloadId", 0)));
        Intent settings = app.started.get(app.started.size() - 2); // the start plays the user allowing it there
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:" + app.main.getPackageName()), settings.getData());
        assertEquals(Intent.ACTION_VIEW, last().getAction());
        assertEquals(Uri.parse("file://" + PublicUtile.getApkDownPath(app.main) + PublicUtile.TestApkName),
                last().getData());
    }

    /** When the network is back, a note whose upload failed is uploaded and the list refreshed. */
    @Test
    public void networkBackUploadsPendingNotes() throws Exception {
        connectPen();
        // A pen-down and pen-up make one short stroke, so going back then saves a single note.
        app.pen(new JSONArray(new String[]{"300 400 0 0 500 1 1 PEN_DOWN", "330 450 0 0 0 1 1 PEN_UP"}));
        app.android("back", new JSONObject());
        DotFileListMoudle note = awaitUpload();
        // Copying the image paths to the selected ones sets the note up as one waiting to be
        // uploaded again.
        note.setIsUpload(false); // as the note is after a failed upload
        note.setSelectImgPaths(note.getImgPaths());
        notes.update(note);

        app.android("broadcast", new JSONObject().put("action", ConnectivityManager.CONNECTIVITY_ACTION));
        note = awaitUpload();
        assertEquals("refreshList(3)", Page.lastScript(app.main));
        // The note's server id picks the stored article from the test server, whose uuid must
        // match.
        JSONObject article = new JSONObject(TestServer.get().article(Integer.parseInt(note.getArticalId())));
        assertEquals(note.getArticalUuid(), article.getString("articaluuid"));

        // a later connection leaves a note that is already with UploadService to it
        note.setIsUpload(false);
        // With the background flag set, the connectivity broadcast must leave this note alone.
        note.setIsBackgroundUpload(true);
        notes.update(note);
        app.android("broadcast", new JSONObject().put("action", ConnectivityManager.CONNECTIVITY_ACTION));
        // detachAll drops greenDAO's cached entities, so the query reads the row as it is now
        // stored.
        notes.detachAll();
        assertFalse(notes.queryBuilder().unique().getIsUpload());
    }

    /**
     * search answers with the found pen's address, which is then used to connect under the name
     * "Mine".
     */
    private String connectPen() throws Exception {
        String address = new JSONObject(reply(call("SearchDevice", "search"))).getString("address");
        call("SearchDevice", "connect", new JSONObject().put("address", address).put("penname", "Mine").toString());
        return address;
    }

    /**
     * Polls for up to ten seconds, settling the app between tries, until the single note is
     * uploaded and no longer flagged for background upload.
     */
    private DotFileListMoudle awaitUpload() throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; app.settle()) {
            // Without detaching, the query could return the cached object and never see the
            // upload's changes.
            notes.detachAll();
            DotFileListMoudle note = notes.queryBuilder().unique();
            if (note != null && note.getIsUpload() && !note.getIsBackgroundUpload()) {
                return note;
            }
        }
        throw new AssertionError("not uploaded");
    }

    /**
     * Polls the page's last script for up to five seconds, settling between tries.
     */
    private void awaitScript(String script) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; app.settle()) {
            if (script.equals(Page.lastScript(app.main))) {
                return;
            }
        }
        // On time-out this assertion fails showing both the awaited script and the last one run.
        assertEquals(script, Page.lastScript(app.main));
    }

    private Page.Call call(String service, String action, Object... args) throws Exception {
        // The arguments go as one JSON array string, as the page sends them; with no arguments
        // that is "[]".
        return app.call(service, action, new JSONArray(args).toString());
    }

    /** The one reply of a call that succeeded. */
    private static String reply(Page.Call call) {
        assertEquals(1, call.replies.size());
        PluginResult result = call.replies.get(0);
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        // Non-string replies come back as the result's message text, so the tests compare every
        // reply as a string.
        return result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING
                ? result.getStrMessage() : result.getMessage();
    }

    private Intent last() {
        // The most recent intent started through the harness.
        return app.started.get(app.started.size() - 1);
    }

    /**
     * Builds an unsaved note whose uuid also serves as its title and add time, with an empty label
     * list "[]" and status 1.
     */
    private static DotFileListMoudle note(String uuid, boolean uploaded, boolean changed) {
        DotFileListMoudle note = new DotFileListMoudle();
        note.setArticalUuid(uuid);
        note.setTitle(uuid);
        note.setLablename("[]");
        note.setAddtime(uuid);
        note.setStatus(1);
        note.setIsUpload(uploaded);
        note.setIsChange(changed);
        return note;
    }
}
