package com.almemex;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.TextView;

import com.almemex.activity.MainActivity;
import com.almemex.server.StubServer;
import com.almemex.service.BluetoothLEService;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tqltech.tqlpencomm.PenCommAgent;

import org.apache.cordova.Page;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start. It plays only what is around the app: it starts the stand-in server (on the
 * port of "almemex.server"), starts the app as Android does (the Application, then MainActivity from
 * the launcher), and, in place of the web page, sends the calls named by "start.calls" through
 * MainActivity's own PluginManager. It prints each reply, each script the app runs in the page, each
 * toast and each screen or service the app starts, which it then creates, as Android would.
 * <p>
 * start.calls: "Service action [args]" separated by ';', args being the page's JSON arguments, in
 * which $name stands for that member of the first note of the last GetDataList reply that is a list
 * (the note the page would offer). Besides the plugins, what the world does:
 * "Android broadcast {"action":..., extras}" (a push tap, the network, a download; numbers are longs),
 * "Android back {}" (the back key on the screen on top), "Android leave {}" (the user leaves the app
 * and comes back to it), "Android tap {"id":...}" (a tap on the view
 * of that id in the window on top that has it: a popup window showing, else the screen on top; "item":n takes the n-th item
 * shown of that view group, "view":id the view of that id in the item), "Android type
 * {"id":...,"text":...}" (text typed into it), "Android touch {"points":[[x,y],...]}" (a finger put
 * down, moved and lifted on the screen on top, in its pixels, or in those of the view named as for tap),
 * "Android network {"up":false}" (the network goes down, so the server can't be reached; "up":true
 * brings both back), "WeChat auth {"errCode":0,"code":...}" / "WeChat share {"errCode":0}" (WeChat
 * answers), "Pen write ["x y fx fy force pageID bookID type", ...]" (the pen writes, dot by dot).
 * The pen is the stand-in of com.tqltech.tqlpencomm (-Dalmemex.pen.dots=FILE: what it sends at once
 * on connecting). The stand-in MediaPlayer is told the duration of each recording the app plays.
 * <p>
 * Not a test (surefire's patterns don't match it): mvn -q test -Dtest=Start
 * -Dsurefire.failIfNoSpecifiedTests=false -Dstart.calls='SearchDevice search []'
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Start.PageView.class, Start.Player.class})
public class Start {
    public PrintStream out = System.out;
    /** A step is over when nothing has happened for this long. */
    public long quietMillis = 1000;
    public MainActivity main;
    /** The page the last MainActivity loaded. */
    public String page;
    /** Every screen the app started, its own or not. */
    public final List<Intent> started = new ArrayList<>();

    private Application app;
    private final List<Screen> screens = new ArrayList<>();
    private final Map<String, Service> services = new HashMap<>();
    private final Map<Page.Call, Integer> shown = new LinkedHashMap<>();
    private int toasts;
    private StubServer server;
    private NetworkInfo network;
    /** The first note of the last GetDataList reply: the page's calls may name its members as $name. */
    private JSONObject listed = new JSONObject();

    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;
        final Activity caller;

        Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode, Activity caller) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
            this.caller = caller;
        }
    }

    @Test
    public void run() throws Exception {
        launch();
        JSONTokener calls = new JSONTokener(System.getProperty("start.calls", ""));
        while (calls.nextClean() != 0) {
            calls.back();
            String service = calls.nextTo(" [{");
            calls.nextClean();
            calls.back();
            String action = calls.nextTo(" [{");
            Object args = calls.nextValue();
            out.println("> " + service + " " + action + " " + args);
            if ("Android".equals(service)) {
                android(action, (JSONObject) args);
            } else if ("WeChat".equals(service)) {
                weChat(action, (JSONObject) args);
            } else if ("Pen".equals(service)) {
                pen((JSONArray) args);
            } else {
                call(service, action, args.toString());
            }
            calls.nextClean();
        }
    }

    public void launch() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestServer.get();
        out.println("server  " + server.baseUrl());
        // Android creates the service the screens bind on the first bind and hands every connection
        // its binder.
        Intent bind = new Intent(app, BluetoothLEService.class);
        Service pen = Robolectric.buildService(BluetoothLEService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), pen.onBind(bind));
        // Android's download ids start at 1, Robolectric's at 0 (which the app takes for "no download").
        ((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE))
                .enqueue(new DownloadManager.Request(Uri.parse("http://localhost/")));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class);
        out.println("screen  " + launcher);
        open(launcher, -1, null);
        settle();
    }

    /** The page calls cordova.exec(service, action, args). */
    public Page.Call call(String service, String action, String args) throws Exception {
        for (Iterator<String> keys = listed.keys(); keys.hasNext(); ) {
            String key = keys.next();
            args = args.replace("$" + key, listed.getString(key));
        }
        Page.Call call = Page.exec(main, service, action, args);
        shown.put(call, 0);
        settle();
        return call;
    }

    public void android(String what, JSONObject args) throws Exception {
        if ("back".equals(what)) {
            Activity top = top();
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if ("leave".equals(what)) {
            // The user leaves the app (the home key) and comes back to the screen on top.
            ActivityController<? extends Activity> top = screens.get(screens.size() - 1).controller;
            top.windowFocusChanged(false).pause().stop();
            settle();
            top.restart().resume();
            focus();
        } else if ("tap".equals(what)) {
            view(args).performClick();
        } else if ("type".equals(what)) {
            ((TextView) view(args)).setText(args.getString("text"));
        } else if ("touch".equals(what)) {
            // A finger put down on the first point, moved through the others and lifted there.
            View view = args.has("id") ? view(args) : top().getWindow().getDecorView();
            JSONArray points = args.getJSONArray("points");
            long time = SystemClock.uptimeMillis();
            for (int i = 0; i <= points.length(); i++) {
                JSONArray point = points.getJSONArray(Math.min(i, points.length() - 1));
                int action = i == 0 ? MotionEvent.ACTION_DOWN
                        : i < points.length() ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
                view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10 * i, action,
                        (float) point.getDouble(0), (float) point.getDouble(1), 0));
            }
        } else if ("network".equals(what)) {
            // The network goes down (the app's server can't be reached) or comes back.
            ConnectivityManager connectivity =
                    (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (args.getBoolean("up")) {
                server = StubServer.start(server.port());
                shadowOf(connectivity).setActiveNetworkInfo(network);
            } else {
                network = connectivity.getActiveNetworkInfo();
                server.stop();
                shadowOf(connectivity).setActiveNetworkInfo(null);
            }
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        } else if ("broadcast".equals(what)) {
            Intent intent = new Intent(args.getString("action"));
            for (Iterator<String> keys = args.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = args.get(key);
                if (value instanceof Number) {
                    intent.putExtra(key, ((Number) value).longValue());
                } else if (value instanceof Boolean) {
                    intent.putExtra(key, (Boolean) value);
                } else if (!"action".equals(key)) {
                    intent.putExtra(key, value.toString());
                }
            }
            app.sendBroadcast(intent);
        }
        settle();
    }

    /**
     * The view of that id in the window on top that has one (a popup window showing, else the screen on top);
     * with "item", that child of it, and with "view" too, the view of that id in the child.
     */
    private View view(JSONObject args) throws JSONException {
        int id = app.getResources().getIdentifier(args.getString("id"), "id", app.getPackageName());
        View view = null;
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = windows.size() - 1; view == null && i >= 0; i--) {
            view = windows.get(i).findViewById(id);
        }
        view = args.has("item") ? ((ViewGroup) view).getChildAt(args.getInt("item")) : view;
        return args.has("view")
                ? view.findViewById(app.getResources().getIdentifier(args.getString("view"), "id", app.getPackageName()))
                : view;
    }

    /**
     * WeChat answers a login ("auth") or a share: it opens the app's WXEntryActivity, whose SDK hands
     * over the answer.
     */
    public void weChat(String kind, JSONObject answer) throws Exception {
        BaseResp resp = "auth".equals(kind) ? new SendAuth.Resp() : new SendMessageToWX.Resp();
        resp.errCode = answer.optInt("errCode");
        if (resp instanceof SendAuth.Resp) {
            ((SendAuth.Resp) resp).code = answer.optString("code");
        }
        Intent intent = new Intent().setClassName(app, "com.almemex.wxapi.WXEntryActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        out.println("screen  " + intent + " (opened by WeChat)");
        ((IWXAPIEventHandler) open(intent, -1, null)).onResp(resp);
        settle();
    }

    /** The pen writes these dots one by one ("x y fx fy force pageID bookID type", as in almemex.pen.dots). */
    public void pen(JSONArray dots) throws Exception {
        for (int i = 0; i < dots.length(); i++) {
            PenCommAgent.GetInstance(app).writeDot(PenCommAgent.parseDot(dots.getString(i)));
            while (step()) {
                show();
            }
        }
        settle();
    }

    /** Runs the app's main thread task by task, doing what Android does in between, until all is quiet. */
    public void settle() throws Exception {
        long quiet = System.currentTimeMillis();
        while (System.currentTimeMillis() - quiet < quietMillis) {
            boolean busy = step();
            show();
            if (busy) {
                quiet = System.currentTimeMillis();
            } else {
                Thread.sleep(5);
            }
        }
    }

    private boolean step() throws Exception {
        boolean busy = host();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        if (!looper.isIdle()) {
            looper.runOneTask();
            busy = true;
        }
        return busy;
    }

    /** The app's process ends: every screen is closed. */
    public void stop() {
        while (!screens.isEmpty()) {
            close(screens.size() - 1);
        }
    }

    public Activity top() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1).controller.get();
    }

    /** Creates the services and screens the app started and closes the screens that finished. */
    private boolean host() throws Exception {
        boolean busy = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
            String name = intent.getComponent().getClassName();
            if (name.equals(BluetoothLEService.class.getName())) { // Robolectric lists binds here too
                out.println("service " + intent + " bound");
                continue;
            }
            out.println("service " + intent + " " + intent.getExtras());
            if (!services.containsKey(name)) {
                services.put(name,
                        Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get());
            }
            services.get(name).onStartCommand(intent, 0, 1);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; busy = true) {
            int requestCode = shadowOf(main).getNextStartedActivityForResult().requestCode;
            started.add(intent);
            ComponentName component = intent.getComponent();
            boolean own = component != null && component.getPackageName().equals(app.getPackageName());
            boolean asks = "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction());
            boolean unknownApps = Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(intent.getAction());
            out.println("screen  " + intent + " " + (intent.getData() != null ? intent.getData() + " " : "")
                    + intent.getExtras() + (requestCode >= 0 ? " for result " + requestCode : "")
                    + (own ? "" : asks || unknownApps ? " (the user allows)" : " (not the app's: not opened)"));
            if (own) {
                open(intent, requestCode, top());
            }
            if (unknownApps) {
                shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
                shadowOf(main).receiveResult(intent, Activity.RESULT_OK, new Intent());
            }
            for (int i = screens.size() - 1; asks && i >= 0; i--) {
                Activity activity = screens.get(i).controller.get();
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                if (request != null && request.requestCode == requestCode) {
                    shadowOf(app).grantPermissions(request.requestedPermissions);
                    shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent()
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                                    new int[request.requestedPermissions.length])); // all PERMISSION_GRANTED (0)
                    break;
                }
            }
        }
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (screens.get(i).controller.get().isFinishing()) {
                close(i);
                busy = true;
            }
        }
        return busy;
    }

    private Activity open(Intent intent, int requestCode, Activity caller) throws Exception {
        ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        for (int i = screens.size() - 1; i >= 0; i--) {
            Screen screen = screens.get(i);
            boolean top = i == screens.size() - 1;
            if (screen.controller.get().getClass().getName().equals(info.name)
                    && (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                    || top && info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP)) {
                while (screens.size() > i + 1) {
                    close(screens.size() - 1);
                }
                screen.controller.newIntent(intent);
                focus();
                return screen.controller.get();
            }
        }
        if (!screens.isEmpty()) {
            screens.get(screens.size() - 1).controller.windowFocusChanged(false).pause();
        }
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup();
        if (!screens.isEmpty()) {
            screens.get(screens.size() - 1).controller.stop();
        }
        screens.add(new Screen(controller, intent, requestCode, caller));
        if (controller.get() instanceof MainActivity) {
            main = (MainActivity) controller.get();
            page = Page.loaded(main);
        }
        focus();
        return controller.get();
    }

    private void close(int i) {
        Screen screen = screens.remove(i);
        Activity activity = screen.controller.get();
        Intent result = shadowOf(activity).getResultIntent();
        int resultCode = shadowOf(activity).getResultCode();
        out.println("closed  " + activity.getComponentName().getShortClassName() + " result " + resultCode + " "
                + (result == null ? "" : result.getExtras()));
        screen.controller.pause();
        if (screen.requestCode >= 0 && screen.caller != null && !screen.caller.isDestroyed()) {
            shadowOf(screen.caller).receiveResult(screen.intent, resultCode, result);
        }
        if (i == screens.size() && i > 0) {
            screens.get(i - 1).controller.restart().resume();
            focus();
        }
        screen.controller.stop().destroy();
        for (Screen below : screens) { // the page's calls go to the home screen that is left
            main = below.controller.get() instanceof MainActivity ? (MainActivity) below.controller.get() : main;
        }
    }

    /** The screen on top has the window focus and is the top of the app's task. */
    private void focus() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = screens.get(0).controller.get().getComponentName();
        task.topActivity = top().getComponentName();
        for (Screen screen : screens) { // each context has its own ActivityManager
            shadowOf((ActivityManager) screen.controller.get().getSystemService(Context.ACTIVITY_SERVICE))
                    .setTasks(Collections.singletonList(task));
        }
        screens.get(screens.size() - 1).controller.windowFocusChanged(true);
    }

    private void show() throws JSONException {
        for (Map.Entry<Page.Call, Integer> entry : shown.entrySet()) {
            List<PluginResult> replies = entry.getKey().replies;
            for (int i = entry.getValue(); i < replies.size(); i++) {
                PluginResult reply = replies.get(i);
                out.println("reply   " + entry.getKey().getCallbackId() + " "
                        + PluginResult.Status.values()[reply.getStatus()] + " " + reply.getMessage()
                        + (reply.getKeepCallback() ? " (more may follow)" : ""));
            }
            // SearchDevice answers later pen events through this callback too: only a list is a list of notes.
            String message = entry.getValue() < replies.size() && entry.getKey().getCallbackId().endsWith(".GetDataList")
                    ? replies.get(replies.size() - 1).getStrMessage() : null;
            JSONObject first = message != null && message.startsWith("[") ? new JSONArray(message).optJSONObject(0) : null;
            listed = first != null ? first : listed;
            entry.setValue(replies.size());
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            out.println("toast   " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** The page's web view: shows each page and script the app loads into it. */
    @Implements(WebView.class)
    public static class PageView extends ShadowWebView {
        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            System.out.println("page    " + url);
        }
    }

    /**
     * The stand-in player knows each recording the app plays (a file or an http URL): an MP3 of one bit rate, as
     * Mp3Recorder writes, lasts its size over the bit rate its first frame gives.
     */
    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        @Implementation
        @Override
        protected void setDataSource(String path) throws IOException {
            byte[] mp3;
            try (InputStream in = path.startsWith("http") ? new URL(path).openStream() : new FileInputStream(path)) {
                mp3 = in.readAllBytes();
            }
            int kbps = new int[]{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}[(mp3[2] & 0xFF) >> 4];
            addMediaInfo(DataSource.toDataSource(path), new MediaInfo(mp3.length * 8 / kbps, 0));
            super.setDataSource(path);
        }
    }
}
