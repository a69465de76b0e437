/*
 * Drives the app's screens under Robolectric as a user would: clicking views, reading text and
 * bitmaps, and checking rows in the greenDAO note table, intents the screens start and records on
 * the server returned by TestServer.get(). Fixtures are built by the helpers at the bottom: note
 * rows inserted through the DAO, PNG pages written to external storage, stroke dots handed over
 * through the DataHolder singleton, and files posted to the server with OkHttp. Anything a screen
 * reads during setup must be saved in DataHolder or the intent before the activity is built.
 * Background work is advanced by waitFor and settle, which sleep in real time and then run the
 * main looper's posted messages.
 */
package com.almemex.activity;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.almemex.R;
import com.almemex.TestServer;
import com.almemex.customView.DrawView;
import com.almemex.global.ApplicationResources;
import com.almemex.global.Constants;
import com.almemex.greendaodb.DotFileListMoudleDao;
import com.almemex.module.ArticalInfo;
import com.almemex.module.DotFileListMoudle;
import com.almemex.module.LocalDot;
import com.almemex.module.PageData;
import com.almemex.server.StubServer;
import com.almemex.service.BluetoothLEService;
import com.almemex.service.UploadService;
import com.almemex.tools.DataHolder;
import com.almemex.tools.Ziptools;
import com.google.common.collect.LinkedListMultimap;
import com.wenba.sdk.OCR;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens that WriteActivity3, the SearchDevice plugin and PicRecyViewAdapter start, used as a person does. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The application is cast to ApplicationResources in setUp, so the run's application class
     * must be that type or every test fails before it starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One server serves every test, so tests compare article counts before and after rather than
     * absolute values, and remove any labels they add in finally blocks so the ten-label limit is
     * not reached by leftovers.
     */
    private final StubServer server = TestServer.get();
    /**
     * Set before each test; note(), row() and the tests that update rows all go through it.
     */
    private DotFileListMoudleDao notes;

    @Before
    public void setUp() {
        // A new test instance is made for each test, so the DAO is fetched here from that
        // instance's application rather than in a field initializer.
        notes = ((ApplicationResources) app).getDaoSession().getDotFileListMoudleDao();
    }

    // ---- CommitActivity, from WriteActivity3's commit ----

    @Test
    public void commitSubmitsSelectedPagesAndOpensOneLarge() throws Exception {
        // Started first so that CommitActivity's commit has a write screen to close; the asserts
        // at the end read this screen's finishing state, result code and result intent.
        WriteActivity3 write = startWriteScreen();
        DotFileListMoudle note = note(null);
        // page(note, n) writes a PNG n*10 pixels wide, so the widths 30 and 40 tell which page a
        // row or a big picture shows.
        CommitActivity screen = startCommit(note, 3, 4);
        RecyclerView list = screen.findViewById(R.id.pic_recycleview);
        // Laying out the list makes the RecyclerView bind its rows; before that it has no children
        // to count or click. A 1000 by 1000 area holds both rows.
        list.layout(0, 0, 1000, 1000);
        assertEquals(2, list.getChildCount());
        // Row 1 holds page 4, the second id given to startCommit, so its bitmap is 40 pixels wide.
        assertEquals(40, width(list.getChildAt(1).findViewById(R.id.picture)));
        // Page 4 is unselected first, and page 3's picture is then opened; the big picture must be
        // page 3's 30-pixel file.
        list.getChildAt(1).findViewById(R.id.pic_unselect).performClick();
        list.getChildAt(0).findViewById(R.id.picture).performClick();
        Intent big = shadowOf(screen).getNextStartedActivity();
        assertEquals(BigPicActivity.class.getName(), big.getComponent().getClassName());
        assertEquals(page(note, 3).getPath(), big.getStringExtra("picpath"));
        BigPicActivity bigScreen = Robolectric.buildActivity(BigPicActivity.class, big).setup().get();
        ImageView shown = bigScreen.findViewById(R.id.img_bigpic);
        assertEquals(30, width(shown));
        // Tapping the big picture closes that screen.
        shown.performClick();
        assertTrue(bigScreen.isFinishing());

        // With page 3 selected and page 4 not, the row ends with status 3; in
        // reselectedPageIsSubmittedWithTheOthersAndStatusStays2, where every page is selected, it
        // stays 2.
        screen.findViewById(R.id.commit).performClick();
        DotFileListMoudle row = row(note);
        assertEquals(3, row.getStatus());
        assertEquals(1, row.getSubmit());
        assertEquals(Arrays.asList(page(note, 3).getPath()), row.getSelectImgPaths());
        assertEquals(Arrays.asList(page(note, 4).getPath()), row.getUnselectImgPaths());
        // Here the single page id stored is "4", the page left unselected.
        assertEquals(Arrays.asList("4"), row.getPageIds());
        // The row is marked for background upload while its uploaded flag stays false.
        assertTrue(row.getIsBackgroundUpload() && !row.getIsUpload());
        // uploadStarted returns the intent that started UploadService, or null if none was
        // started.
        Intent upload = uploadStarted();
        assertEquals(note.getArticalUuid(), upload.getStringExtra("articaluuid"));
        assertEquals(1, upload.getIntExtra("submit", 0));
        assertTrue(write.isFinishing());
        // Result code 2 with the "commit" extra is what the write screen hands back to its caller
        // after a commit.
        assertEquals(2, shadowOf(write).getResultCode());
        assertEquals("commit", shadowOf(write).getResultIntent().getStringExtra("commit"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void commitLeavesOnlyAfterConfirmingAndNeedsAPage() throws Exception {
        startWriteScreen();
        DotFileListMoudle note = note(null);
        // A single page, so unselecting it leaves nothing to submit.
        CommitActivity screen = startCommit(note, 5);
        RecyclerView list = screen.findViewById(R.id.pic_recycleview);
        list.layout(0, 0, 1000, 1000);
        list.getChildAt(0).findViewById(R.id.pic_unselect).performClick();
        screen.findViewById(R.id.commit).performClick();
        // The refused commit shows this toast and changes nothing, as the row asserts below
        // confirm.
        assertEquals("请选择要上传的作文", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.img_commit_finish).performClick();
        // popup() returns the content view of the newest popup window, here the confirm dialog
        // raised by the finish button.
        popup().findViewById(R.id.bt_confirm).performClick();
        assertTrue(screen.isFinishing());
        // Leaving after confirming keeps the note as note() made it: status 1, submit 0, and no
        // upload service started.
        assertEquals(1, row(note).getStatus());
        assertEquals(0, row(note).getSubmit());
        assertNull(uploadStarted());
    }

    @Test
    public void reselectedPageIsSubmittedWithTheOthersAndStatusStays2() throws Exception {
        startWriteScreen();
        DotFileListMoudle note = note(null);
        CommitActivity screen = startCommit(note, 3, 4, 5);
        RecyclerView list = screen.findViewById(R.id.pic_recycleview);
        // The wider layout gives room for all three rows to be bound.
        list.layout(0, 0, 3000, 1000);
        View toggle = list.getChildAt(0).findViewById(R.id.pic_unselect);
        toggle.performClick();
        // The second click on the same toggle selects the page again, so all three pages are
        // submitted.
        toggle.performClick();
        screen.findViewById(R.id.commit).performClick();
        DotFileListMoudle row = row(note);
        assertEquals(2, row.getStatus());
        // Compared as sets because only membership, not order, is checked.
        assertEquals(new HashSet<>(Arrays.asList(page(note, 3).getPath(), page(note, 4).getPath(), page(note, 5).getPath())), new HashSet<>(row.getSelectImgPaths()));
        // The unselected list is empty, not null, when every page is selected.
        assertEquals(new ArrayList<>(), row.getUnselectImgPaths());
    }

    // ---- CommitPictureActivity, from SearchDevice's showPicture ----

    @Test
    public void pictureIsSentWithTitleAndLabelsFromLabelScreen() throws Exception {
        // A random name keeps this photo apart from files other tests or earlier runs left in the
        // same folder.
        File photo = png("photo-" + UUID.randomUUID() + ".png", Color.RED, 40);
        CommitPictureActivity screen = startPicture(photo);
        ImageView img = screen.findViewById(R.id.img_commit);
        assertEquals(40, width(img));
        int before = server.articleCount();
        // Sending before any title is set only shows this toast.
        screen.findViewById(R.id.commitpicture_commit_data).performClick();
        assertEquals("请先添加标题", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.commitpicture_tv_title).performClick();
        // Robolectric does not start activities on its own, so the label screen is built from the
        // captured intent and its result is fed back by hand.
        Intent toLabels = shadowOf(screen).getNextStartedActivityForResult().intent;
        LabelActivity labels = startLabels(toLabels);
        String photos = "photos " + UUID.randomUUID().toString().substring(0, 6);
        // addLabel creates the label on the server; the finally block removes it again.
        addLabel(labels, photos);
        try {
            // Tag 0 is the first server label; its JSON is compared with
            // serverLabels().getJSONObject(0) further down.
            tag(labels, 0).performClick();
            String title = "Holiday " + UUID.randomUUID().toString().substring(0, 8);
            ((EditText) labels.findViewById(R.id.edit_title)).setText(title);
            labels.findViewById(R.id.tv_save).performClick();
            // receiveResult delivers the label screen's result code and intent to the picture
            // screen as its activity result.
            shadowOf(screen).receiveResult(toLabels, shadowOf(labels).getResultCode(), shadowOf(labels).getResultIntent());
            assertEquals(title, text(screen, R.id.commitpicture_tv_title));

            // Opened again, the screen shows the title and the label chosen before.
            screen.findViewById(R.id.commitpicture_tv_title).performClick();
            LabelActivity again = startLabels(shadowOf(screen).getNextStartedActivityForResult().intent);
            assertEquals(title, ((EditText) again.findViewById(R.id.edit_title)).getText().toString());
            // The reopened label screen starts with the previous title and with tag 0 chosen, so
            // the picture screen passes its current choice back in the intent.
            assertTrue(chosen(tag(again, 0)));

            screen.findViewById(R.id.commitpicture_commit_data).performClick();
            // The send runs in the background; the screen only finishes once the server has
            // replied.
            waitFor(screen::isFinishing);
            assertEquals(2, shadowOf(screen).getResultCode());
            assertEquals("commit", shadowOf(screen).getResultIntent().getStringExtra("commit"));
            assertEquals(1, server.articleCount() - before);
            JSONObject article = article(title);
            assertEquals("1", article.getString("isphoto"));
            // The label returned by the label screen is the server's label object unchanged.
            JSONObject label = new JSONObject(shadowOf(labels).getResultIntent().getStringExtra("titleandlabel")).getJSONArray("labels").getJSONObject(0);
            assertEquals(serverLabels().getJSONObject(0).toString(), label.toString());
            // The article's label field holds the chosen label's id as a string.
            assertEquals(String.valueOf(label.getInt("id")), article.getString("label"));
            // The uploaded file on the server matches the photo byte for byte.
            assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(server.file(article.getString("imgurl"))));
        } finally {
            server.removeLabel(photos);
        }
    }

    @Test
    public void pictureIsSharedToChatAndMoments() throws Exception {
        CommitPictureActivity screen = startPicture(png("share.png", Color.GREEN, 40));
        int[] targets = {R.id.commitpicture_share_friend, R.id.commitpicture_share_friendcircle};
        // Scene 0 uses the first share target and scene 1 the second; the started intent's scene
        // extra must equal the loop index.
        for (int scene = 0; scene < 2; scene++) {
            screen.findViewById(R.id.ll_commitpicture_menu).performClick();
            // Each share goes through the menu popup and then the share popup, so popup() is read
            // again after each click.
            popup().findViewById(R.id.ll_commitpicture_share).performClick();
            popup().findViewById(targets[scene]).performClick();
            // WeChat is opened with the picture for the chat (scene 0), then for moments (scene 1).
            Intent wx = shadowOf(app).getNextStartedActivity();
            assertEquals("com.tencent.mm.plugin.base.stub.WXEntryActivity", wx.getComponent().getClassName());
            assertEquals(scene, wx.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
            byte[] image = wx.getByteArrayExtra("_wximageobject_imageData");
            // The image bytes in the intent decode to the photo's 40-pixel width.
            assertEquals(40, BitmapFactory.decodeByteArray(image, 0, image.length).getWidth());
        }
        // Sharing leaves the picture screen open.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void pictureIsDeletedOrLeftOnlyAfterConfirming() throws Exception {
        int before = server.articleCount();
        CommitPictureActivity screen = startPicture(png("delete.png", Color.GREEN, 40));
        screen.findViewById(R.id.ll_commitpicture_menu).performClick();
        popup().findViewById(R.id.commitpicture_delete).performClick();
        // Cancel on the delete confirmation keeps the screen; only confirm closes it.
        popup().findViewById(R.id.bt_cancle).performClick();
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.ll_commitpicture_menu).performClick();
        popup().findViewById(R.id.commitpicture_delete).performClick();
        popup().findViewById(R.id.bt_confirm).performClick();
        assertTrue(screen.isFinishing());

        CommitPictureActivity other = startPicture(png("back.png", Color.GREEN, 40));
        other.findViewById(R.id.commitpicture_img_back).performClick();
        // The back button asks the same way: cancel keeps the screen, confirm closes it.
        popup().findViewById(R.id.bt_cancle).performClick();
        assertFalse(other.isFinishing());
        other.findViewById(R.id.commitpicture_img_back).performClick();
        popup().findViewById(R.id.bt_confirm).performClick();
        assertTrue(other.isFinishing());
        // Neither deleting nor leaving sends anything to the server.
        assertEquals(before, server.articleCount());
    }

    // ---- LabelActivity, from WriteActivity3's title ----

    @Test
    public void labelsLoadToggleAddUpToTenAndReturnToCaller() throws Exception {
        // "[]" gives the screen no labels chosen yet.
        Intent intent = new Intent(app, LabelActivity.class).putExtra("title", "Week 1").putExtra("lablename", "[]");
        LabelActivity screen = startLabels(intent);
        assertEquals("Week 1", ((EditText) screen.findViewById(R.id.edit_title)).getText().toString());
        Tags tags = new Tags(screen);
        // One tag per server label, plus a last tag that opens the add-label window.
        assertEquals(serverLabels().length() + 1, tags.count());
        assertEquals("新建标签", tags.text(tags.count() - 1));
        List<String> added = new ArrayList<>();
        try {
            // Adds labels until the server holds ten. Each new tag is inserted just before the add
            // tag: with 7 server labels there are 8 tags, and after an add there are 9, with the
            // new name at index 7.
            while (serverLabels().length() < 10) {
                int count = tags.count();
                added.add("L" + UUID.randomUUID().toString().substring(0, 6));
                addLabel(screen, added.get(added.size() - 1));
                assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
                assertEquals(count + 1, tags.count());
                assertEquals(added.get(added.size() - 1), tags.text(count - 1));
            }
            // The eleventh add is refused: still 11 tags (10 labels plus the add tag) and 10
            // labels on the server. It is not recorded in added, since it was never created.
            addLabel(screen, "eleventh");
            assertEquals("最多添加10个标签", ShadowToast.getTextOfLatestToast());
            assertEquals(11, tags.count());
            assertEquals(10, serverLabels().length());

            // Tags 0, 1 and 2 are chosen and the fourth click is refused, because at most three
            // labels may be chosen.
            for (int i = 0; i < 4; i++) {
                tag(screen, i).performClick();
            }
            assertEquals("最多选择三个标签", ShadowToast.getTextOfLatestToast());
            assertFalse(chosen(tag(screen, 3)));
            // Unchoosing tag 1 leaves tags 0 and 2, which come back in that order as server labels
            // 0 and 2 (index k*2).
            tag(screen, 1).performClick();
            screen.findViewById(R.id.tv_save).performClick();
            // Saving returns result code 1 with a JSON string holding the title and the chosen
            // label objects.
            assertEquals(1, shadowOf(screen).getResultCode());
            JSONObject back = new JSONObject(shadowOf(screen).getResultIntent().getStringExtra("titleandlabel"));
            assertEquals("Week 1", back.getString("title"));
            JSONArray chosen = back.getJSONArray("labels");
            assertEquals(2, chosen.length());
            for (int k = 0; k < 2; k++) {
                assertEquals(serverLabels().getJSONObject(k * 2).toString(), chosen.getJSONObject(k).toString());
            }

            // Given back to the screen, those labels start chosen and count toward the three.
            LabelActivity again = startLabels(new Intent(app, LabelActivity.class).putExtra("title", "Week 1").putExtra("lablename", chosen.toString()));
            // Labels passed in as "lablename" start chosen. Tag 1 brings the count to three, so
            // tag 3 is refused.
            assertTrue(chosen(tag(again, 0)) && chosen(tag(again, 2)) && !chosen(tag(again, 1)));
            tag(again, 1).performClick();
            tag(again, 3).performClick();
            assertEquals("最多选择三个标签", ShadowToast.getTextOfLatestToast());
            assertFalse(chosen(tag(again, 3)));
        } finally {
            // Runs even when an assert fails, so the server's label list is restored for the other
            // tests.
            for (String name : added) {
                server.removeLabel(name);
            }
        }
    }

    @Test
    public void titleTakesFocusAgainOnceTheAddLabelWindowCloses() throws Exception {
        LabelActivity screen = startLabels(new Intent(app, LabelActivity.class).putExtra("title", "Week 2").putExtra("lablename", "[]"));
        // The last tag opens the add-label window; cancelling it closes the window without adding
        // anything.
        tag(screen, new Tags(screen).count() - 1).performClick();
        popup().findViewById(R.id.bt_cancle).performClick();
        // requestFocus returns true only if the title field can take focus once the window is
        // gone.
        assertTrue(screen.findViewById(R.id.edit_title).requestFocus());
    }

    @Test
    public void emptyTitleFromLabelsIsRefusedOnSend() throws Exception {
        int before = server.articleCount();
        CommitPictureActivity screen = startPicture(png("untitled.png", Color.RED, 40));
        screen.findViewById(R.id.commitpicture_tv_title).performClick();
        Intent toLabels = shadowOf(screen).getNextStartedActivityForResult().intent;
        LabelActivity labels = startLabels(toLabels);
        // Saving with no title typed returns an empty title to the picture screen.
        labels.findViewById(R.id.tv_save).performClick();
        shadowOf(screen).receiveResult(toLabels, shadowOf(labels).getResultCode(), shadowOf(labels).getResultIntent());
        screen.findViewById(R.id.commitpicture_commit_data).performClick();
        assertEquals("请先添加标题", ShadowToast.getTextOfLatestToast());
        // Gives any background send time to reach the server before the count is compared.
        Thread.sleep(300);
        assertEquals(before, server.articleCount());
        assertFalse(screen.isFinishing());
    }

    // ---- PlayRecordActivity, from WriteActivity3's menu and SearchDevice's videoPlayer ----

    @Test
    public void localRecordingPlaysPausesSeeksAndIsDeleted() throws Exception {
        // The file holds three bytes, not audio; the player's behaviour comes from the media info
        // registered for its path on the next line.
        File audio = new File(Environment.getExternalStorageDirectory(), "hjxaudio/" + UUID.randomUUID() + ".MP3");
        audio.getParentFile().mkdirs();
        Files.write(audio.toPath(), new byte[]{1, 2, 3});
        // MediaInfo gives a duration of 65000 ms and a preparation delay of 10 ms; after the 20 ms
        // idle below, the total shows as 65 s, that is "01:05".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getPath()), new ShadowMediaPlayer.MediaInfo(65000, 10));
        DotFileListMoudle note = note(audio.getPath());
        Intent intent = new Intent(app, PlayRecordActivity.class).putExtra("articaluuid", note.getArticalUuid()).putExtra("recordpath", audio.getPath())
                .putExtra("articaltitle", "Week 1").putExtra("imgpaths", new ArrayList<>(Arrays.asList(page(note, 3).getPath()))).putExtra("articalid", "0");
        PlayRecordActivity screen = Robolectric.buildActivity(PlayRecordActivity.class, intent).setup().get();
        LinearLayout pages = screen.findViewById(R.id.ll_record_imgs);
        assertEquals(30, width(pages.getChildAt(0)));
        assertEquals("Week 1", text(screen, R.id.tv_playrecord_title));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals("01:05", text(screen, R.id.tv_time_long));

        // The controller toggles between play and pause.
        View controller = screen.findViewById(R.id.playrecord_controller);
        SeekBar bar = screen.findViewById(R.id.record_progress);
        controller.performClick();
        waitFor(() -> bar.getProgress() > 0);
        // The progress ticks run on the newest looper of the thread named "play_handler"; tick
        // advances that looper and then shows its updates on the main thread.
        Looper ticks = looper("play_handler");
        tick(ticks, 2500);
        assertNotEquals("00:00", text(screen, R.id.tv_recordtimer));
        // After the pause, one tick already in flight may still move the bar by up to 100 ms; a
        // further second of ticks must not move it.
        controller.performClick();
        int paused = bar.getProgress();
        tick(ticks, 1000);
        int stopped = bar.getProgress();
        tick(ticks, 1000);
        assertEquals(stopped, bar.getProgress());
        assertTrue(stopped - paused <= 100);

        // Seeking is done as a drag ends: the progress is set to 30000 ms, then
        // onStopTrackingTouch is called, and play resumes from there.
        bar.setProgress(30000);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        controller.performClick();
        waitFor(() -> bar.getProgress() > 30000);
        assertEquals("00:30", text(screen, R.id.tv_recordtimer));

        screen.findViewById(R.id.ll_record_menu).performClick();
        // For a local recording, clearing deletes the file at once, closes the screen and returns
        // isdeleteRecord true.
        popup().findViewById(R.id.clearrecord).performClick();
        assertFalse(audio.exists());
        assertTrue(screen.isFinishing());
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("isdeleteRecord", false));
    }

    @Test
    public void serverRecordingIsDeletedOnServerOnceUploaded() throws Exception {
        String page = serve(png("server-page.png", Color.YELLOW, 50), "image");
        File recording = new File(app.getCacheDir(), "a.MP3");
        Files.write(recording.toPath(), new byte[]{4, 5, 6});
        String audio = serve(recording, "record");
        // The note posted with this videourl gets the id that the screen receives as "articalid".
        int id = Integer.parseInt(post(new JSONObject().put("videourl", audio).toString(), null));
        // The media info is keyed on the full URL the screen plays; 3000 ms shows as "00:03".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://" + audio), new ShadowMediaPlayer.MediaInfo(3000, 10));
        DotFileListMoudle note = note(audio);
        // As SearchDevice's videoPlayer sends it.
        Intent intent = new Intent(app, PlayRecordActivity.class).putExtra("recordUrl", "http://" + audio).putExtra("articaltitle", "From server")
                .putExtra("articaluuid", note.getArticalUuid()).putExtra("imgpaths", new ArrayList<>(Arrays.asList("http://" + page)))
                .putExtra("articalid", String.valueOf(id));
        PlayRecordActivity screen = Robolectric.buildActivity(PlayRecordActivity.class, intent).setup().get();
        ImageView shown = (ImageView) ((LinearLayout) screen.findViewById(R.id.ll_record_imgs)).getChildAt(0);
        // The page image is fetched from the server in the background; its 50-pixel width confirms
        // the right file was loaded.
        waitFor(() -> shown.getDrawable() != null);
        assertEquals(50, width(shown));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals("00:03", text(screen, R.id.tv_time_long));

        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_record_menu).getVisibility());
        screen.findViewById(R.id.ll_record_menu).performClick();
        popup().findViewById(R.id.clearrecord).performClick();
        // While the row's uploaded flag is false, deleting is refused with this toast and the
        // screen stays open.
        assertEquals("数据后台处理中，请稍后打开再试", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        DotFileListMoudle row = row(note);
        row.setIsUpload(true);
        notes.update(row);
        // The menu popup is still the newest window, so the same delete item is clicked again
        // after the row is marked uploaded.
        popup().findViewById(R.id.clearrecord).performClick();
        waitFor(screen::isFinishing);
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("isdeleteRecord", false));
        // Deleting a server recording sets the article's videourl to "1" and removes the file from
        // the server.
        assertEquals("1", new JSONObject(server.article(id)).getString("videourl"));
        assertFalse(server.file(audio).toFile().exists());
    }

    @Test
    public void recordingPlaysAndSeeksAfterLeavingAndReturningInAnyTimeZone() throws Exception {
        // The default zone and the player property are put back in the finally block so later
        // tests run with the usual settings.
        TimeZone zone = TimeZone.getDefault();
        // As on a device: a released player throws; a time zone half an hour off the hour.
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE");
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            File audio = new File(app.getCacheDir(), UUID.randomUUID() + ".MP3");
            Files.write(audio.toPath(), new byte[]{1, 2, 3});
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getPath()), new ShadowMediaPlayer.MediaInfo(65000, 10));
            ActivityController<PlayRecordActivity> shown = Robolectric.buildActivity(PlayRecordActivity.class,
                    new Intent(app, PlayRecordActivity.class).putExtra("recordpath", audio.getPath()).putExtra("articaluuid", UUID.randomUUID().toString())).setup();
            PlayRecordActivity screen = shown.get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The total shows as "01:05" here too, under a zone with a half-hour offset.
            assertEquals("01:05", text(screen, R.id.tv_time_long));
            View controller = screen.findViewById(R.id.playrecord_controller);
            SeekBar bar = screen.findViewById(R.id.record_progress);
            controller.performClick();
            waitFor(() -> bar.getProgress() > 0);

            // A full pass through pause, stop, restart and resume; playing and seeking must still
            // work after it.
            shown.pause().stop().restart().resume();
            bar.setProgress(30000);
            shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
            controller.performClick();
            waitFor(() -> !text(screen, R.id.tv_recordtimer).equals("00:00"));
            // A formatter that applied a +5:30 offset to 30000 ms would show "30:30" rather than
            // "00:30".
            assertEquals("00:30", text(screen, R.id.tv_recordtimer));
        } finally {
            TimeZone.setDefault(zone);
            System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
        }
    }

    // ---- PlaybackActivity, from WriteActivity3's menu and SearchDevice's ReplayWrite ----

    @Test
    public void strokesFromWriteScreenReplayPageByPageAtEachSpeed() throws Exception {
        // Two pages, 3 and 4, each one stroke of 25 dots; dot() puts every stroke in the top left
        // corner of its page.
        LinkedListMultimap<Integer, LocalDot> dots = LinkedListMultimap.create();
        for (int pageid : new int[]{3, 4}) {
            for (int i = 0; i < 25; i++) {
                dots.put(pageid, dot(pageid, i, 25));
            }
        }
        // The screen reads the dots from DataHolder when it is built, so they must be saved first.
        DataHolder.getInstance().save("playbackdots", dots);
        PlaybackActivity screen = startPlayback(new Intent(app, PlaybackActivity.class));
        // 50 dots give a total of 2 seconds; the other replay tests fit the same rate, with 100
        // dots running to 4000 ms.
        assertEquals("/00:02", text(screen, R.id.tv_totaltime));
        TextView speed = screen.findViewById(R.id.tv_speed);
        // Each click moves the speed on through 1X, 2X and 4X, then starts over at 1X.
        for (String next : new String[]{"2X", "4X", "1X", "2X"}) {
            speed.performClick();
            assertEquals(next, speed.getText().toString());
        }
        SeekBar bar = screen.findViewById(R.id.playback_progress);
        screen.findViewById(R.id.playback_controller).performClick();
        // Replay runs at 2X, the last choice made, until the bar reaches its 2000 ms maximum.
        waitFor(() -> bar.getProgress() == 2000);
        assertEquals("00:02", text(screen, R.id.tv_playbacktimer));
        LinearLayout pages = screen.findViewById(R.id.ll_contains);
        assertEquals(2, pages.getChildCount());
        // Both page views exist and each has pixels drawn inside the area that inked() counts.
        assertTrue(inked(pages, 0) > 0 && inked(pages, 1) > 0);
    }

    @Test
    public void replayPausesAndSeeks() throws Exception {
        LinkedListMultimap<Integer, LocalDot> dots = LinkedListMultimap.create();
        for (int i = 0; i < 100; i++) {
            // Dots 0 to 49 form one stroke on page 3 and dots 50 to 99 one stroke on page 4.
            dots.put(i < 50 ? 3 : 4, dot(i < 50 ? 3 : 4, i % 50, 50));
        }
        DataHolder.getInstance().save("playbackdots", dots);
        PlaybackActivity screen = startPlayback(new Intent(app, PlaybackActivity.class));
        SeekBar bar = screen.findViewById(R.id.playback_progress);
        View controller = screen.findViewById(R.id.playback_controller);
        controller.performClick();
        waitFor(() -> bar.getProgress() >= 400);
        controller.performClick();
        settle(300);
        // Read after letting 300 ms pass; another 300 ms must leave the bar where it is, short of
        // the 4000 ms end.
        int paused = bar.getProgress();
        settle(300);
        assertEquals(paused, bar.getProgress());
        assertTrue(paused < 4000);

        // The seek goes through start and stop of a drag, as a finger would make it.
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        bar.setProgress(3000);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        waitFor(() -> text(screen, R.id.tv_playbacktimer).equals("00:03"));
        LinearLayout pages = screen.findViewById(R.id.ll_contains);
        // 3000 of 4000 ms falls in page 4's half of the dots, so both page views exist after the
        // seek.
        assertEquals(2, pages.getChildCount());
        settle(300);
        // A seek made while paused must not start playing again.
        assertTrue("stays paused at the seek point", bar.getProgress() < 3200);
    }

    @Test
    public void replayWriteTakesDotsTextOrTrajectoryZipFromServer() throws Exception {
        JSONObject text = new JSONObject();
        JSONArray page = new JSONArray();
        for (int i = 0; i < 50; i++) {
            LocalDot d = dot(7, i, 50);
            // Each dot is written in the server's field layout, with x and y as strings and the
            // page id as the object's key.
            page.put(new JSONObject().put("isEraser", 0).put("dotType", d.dotType).put("pageID", 7).put("bookID", 100).put("eraserType", 0)
                    .put("colorType", 7).put("x", "" + d.getX()).put("y", "" + d.getY()).put("fx", "0").put("fy", "0").put("integerX", "0").put("integerY", "0"));
        }
        text.put("7", page);
        File txt = new File(app.getCacheDir(), UUID.randomUUID() + ".txt");
        Files.write(txt.toPath(), text.toString().getBytes());
        File zip = new File(app.getCacheDir(), "dots.zip");
        Ziptools.compress(txt, zip);
        // The zip is posted as a note, and the article's "trajectory" field is read back as the
        // server stores it.
        String trajectory = new JSONObject(server.article(Integer.parseInt(post("{}", zip)))).getString("trajectory");

        for (String dotss : new String[]{text.toString(), trajectory}) {
            // Clearing DataHolder makes the screen take its dots from the stored string instead of
            // dots left by an earlier test.
            DataHolder.getInstance().save("playbackdots", null);
            // commit() writes synchronously, so the string is stored before the screen is built;
            // the intent's "dotss" extra carries the same key.
            app.getSharedPreferences("almemex", Context.MODE_PRIVATE).edit().putString("dotss", dotss).commit();
            PlaybackActivity screen = startPlayback(new Intent(app, PlaybackActivity.class).putExtra("dotss", "dotss"));
            waitFor(() -> text(screen, R.id.tv_totaltime).equals("/00:02"));
            SeekBar bar = screen.findViewById(R.id.playback_progress);
            // 50 dots give a 2000 ms maximum from either source.
            assertEquals(2000, bar.getMax());
            screen.findViewById(R.id.playback_controller).performClick();
            waitFor(() -> bar.getProgress() == 2000);
            assertTrue(inked(screen.findViewById(R.id.ll_contains), 0) > 0);
        }
    }

    @Test
    public void replayThreadsEndOnSeekAndOnClose() throws Exception {
        // Replay threads left over from earlier tests are recorded so they are not counted here.
        Set<Thread> before = replayThreads(new HashSet<>());
        LinkedListMultimap<Integer, LocalDot> dots = LinkedListMultimap.create();
        for (int i = 0; i < 100; i++) {
            dots.put(3, dot(3, i, 100));
        }
        DataHolder.getInstance().save("playbackdots", dots);
        ActivityController<PlaybackActivity> shown = Robolectric.buildActivity(PlaybackActivity.class, new Intent(app, PlaybackActivity.class)).setup();
        SeekBar bar = shown.get().findViewById(R.id.playback_progress);
        View controller = shown.get().findViewById(R.id.playback_controller);
        controller.performClick();
        waitFor(() -> bar.getProgress() >= 400);
        controller.performClick();
        settle(100);
        // Seeking while paused starts a new replay thread; the old one must end, leaving exactly
        // one.
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        bar.setProgress(3000);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        waitFor(() -> replayThreads(before).size() == 1);
        assertEquals("only the seek's thread is left", 1, replayThreads(before).size());

        // Destroying the screen must end the remaining thread too.
        shown.pause().stop().destroy();
        waitFor(() -> replayThreads(before).isEmpty());
        assertEquals("the thread ends with the screen", 0, replayThreads(before).size());
    }

    @Test
    public void flungPagesSnapToThePageTheFlingEndsOn() throws Exception {
        LinkedListMultimap<Integer, LocalDot> dots = LinkedListMultimap.create();
        // Three pages, 3 to 5, with a three-dot stroke each.
        for (int pageid = 3; pageid < 6; pageid++) {
            for (int i = 0; i < 3; i++) {
                dots.put(pageid, dot(pageid, i, 3));
            }
        }
        DataHolder.getInstance().save("playbackdots", dots);
        PlaybackActivity screen = startPlayback(new Intent(app, PlaybackActivity.class));
        SeekBar bar = screen.findViewById(R.id.playback_progress);
        screen.findViewById(R.id.playback_controller).performClick();
        // Waiting for the whole replay makes sure all three page views exist before the fling.
        waitFor(() -> bar.getProgress() == bar.getMax());
        settle(200);

        // A finger flings the pages on from the first; each frame Android draws them, moving the fling on.
        HorizontalScrollView pages = screen.findViewById(R.id.draw_contains);
        pages.scrollTo(0, 0);
        long now = SystemClock.uptimeMillis();
        // Five touch points moving left from x 300 to 80, 10 ms apart: down, three moves, then up,
        // which makes a fast leftward fling.
        int[] xs = {300, 260, 200, 140, 80};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i < xs.length - 1 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            pages.dispatchTouchEvent(MotionEvent.obtain(now, now + 10 * i, action, xs[i], 100, 0));
        }
        // 120 frames of 16 ms, about 1.9 s, give the fling time to finish and snap.
        for (int frame = 0; frame < 120; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            pages.computeScroll();
        }
        // The pages end exactly two widths along, on the third page.
        assertEquals(2 * pages.getWidth(), pages.getScrollX());
    }

    @Test
    public void eraserDotBeforeAnyPageIsLeftOut() throws Exception {
        LinkedListMultimap<Integer, LocalDot> dots = LinkedListMultimap.create();
        // The note starts with an eraser move, before any pen-down has made a page.
        LocalDot eraser = dot(3, 1, 5);
        eraser.setIsEraser(1);
        dots.put(3, eraser);
        for (int i = 0; i < 5; i++) {
            dots.put(3, dot(3, i, 5));
        }
        DataHolder.getInstance().save("playbackdots", dots);
        PlaybackActivity screen = startPlayback(new Intent(app, PlaybackActivity.class));
        SeekBar bar = screen.findViewById(R.id.playback_progress);
        screen.findViewById(R.id.playback_controller).performClick();
        waitFor(() -> bar.getProgress() == bar.getMax());
        settle(100);
        // The pen stroke after the eraser dot is still drawn on the first page.
        assertTrue(inked(screen.findViewById(R.id.ll_contains), 0) > 0);
    }

    // ---- HandWriteRecgnizeActivity3, from WriteActivity3's recognition ----

    @Test
    public void recognitionShowsPagesTextOtherLanguageAndCopies() throws Exception {
        File page = png("recg.3.png", Color.BLUE, 40);
        DataHolder.getInstance().save("handrecPendatas", Arrays.asList(
                "[{\"x\":\"10,20,30\",\"y\":\"10,12,14\"},{\"x\":\"40,50\",\"y\":\"11,13\"},{\"x\":\"10,20\",\"y\":\"100,110\"}]"));
        Intent intent = new Intent(app, HandWriteRecgnizeActivity3.class).putExtra("pathlist", new ArrayList<>(Arrays.asList(page.getPath())))
                .putExtra("width", 400).putExtra("height", 560).putExtra("scriptType", "Text").putExtra("languages", "zh_CN");
        HandWriteRecgnizeActivity3 screen = Robolectric.buildActivity(HandWriteRecgnizeActivity3.class, intent).setup().get();
        ImageView shown = (ImageView) ((LinearLayout) screen.findViewById(R.id.ll_imageviews)).getChildAt(0);
        assertEquals(40, width(shown));
        EditText result = screen.findViewById(R.id.write_text);
        waitFor(() -> result.length() > 0);
        String recognised = result.getText().toString();
        OCR.RecognizeInputDesc strokes = new OCR.RecognizeInputDesc();
        // The same strokes in the recognizer's form: points "x y" joined by commas and strokes by
        // semicolons, so the first stroke's x "10,20,30" and y "10,12,14" become "10 10,20 12,30
        // 14".
        strokes.strokes = "10 10,20 12,30 14;40 11,50 13;10 100,20 110";
        strokes.timeout = 10000;
        // The screen's text must equal what the OCR library returns for those strokes.
        assertEquals(OCR.recognize_online_handwriting(strokes).recognize_result, recognised);

        // Clearing the text first means the wait below only passes once recognition has run again
        // under the new language.
        result.setText("");
        screen.findViewById(R.id.language).performClick();
        popup().findViewById(R.id.English).performClick();
        assertEquals("英文", text(screen, R.id.language));
        waitFor(() -> result.length() > 0);
        assertEquals(recognised, result.getText().toString());

        // Copy puts the recognised text into the clipboard's primary clip and shows a toast.
        screen.findViewById(R.id.ll_copy).performClick();
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(recognised, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    // ---- helpers ----

    /** WriteActivity3 as the pen page opens it, with the pen service bound. */
    private WriteActivity3 startWriteScreen() {
        // The service is created and its binder registered so the write screen's bindService
        // connects to this instance.
        BluetoothLEService pen = Robolectric.buildService(BluetoothLEService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLEService.class), pen.onBind(null));
        return Robolectric.buildActivity(WriteActivity3.class, new Intent().putExtra("fromconnect", true)).setup().get();
    }

    /** A saved note's row (status 1, not submitted), as WriteActivity3 leaves it. */
    private DotFileListMoudle note(String recordpath) {
        // Only the uuid, status and recording path are set; the uuid is random so each test's row
        // is found alone.
        DotFileListMoudle note = new DotFileListMoudle();
        note.setArticalUuid(UUID.randomUUID().toString());
        note.setStatus(1);
        note.setRecordpath(recordpath);
        notes.insert(note);
        return note;
    }

    private DotFileListMoudle row(DotFileListMoudle note) {
        // detachAll clears the DAO's cached entities, so the query returns the row as stored now
        // rather than the object inserted earlier.
        notes.detachAll();
        return notes.queryBuilder().where(DotFileListMoudleDao.Properties.ArticalUuid.eq(note.getArticalUuid())).unique();
    }

    private File page(DotFileListMoudle note, int pageid) throws IOException {
        // Page 3 gives a 30 by 42 image, page 4 a 40 by 56 one.
        return png(note.getArticalUuid() + "." + pageid + ".png", Color.BLUE, pageid * 10);
    }

    /** CommitActivity with what WriteActivity3's commit hands it: the pages through DataHolder, the note in the intent. */
    private CommitActivity startCommit(DotFileListMoudle note, int... pageids) throws IOException {
        // A LinkedHashMap keeps the pages in the order given, which is the order the list rows are
        // checked in.
        LinkedHashMap<Integer, PageData> pages = new LinkedHashMap<>();
        for (int pageid : pageids) {
            PageData page = new PageData();
            page.setPicPath(page(note, pageid).getPath());
            page.setWriteRecgize("[]");
            page.setEraserRecgize("[]");
            pages.put(pageid, page);
        }
        // Both DataHolder entries are read by CommitActivity as it is built; the pen data map is
        // left empty.
        DataHolder.getInstance().save("pendatas", new LinkedHashMap<Integer, String>());
        DataHolder.getInstance().save("pagedatas", pages);
        ArticalInfo info = new ArticalInfo();
        info.setLocalid("0");
        info.setArticaltitle("03月05日 14:07");
        info.setArticaltype(1);
        info.setArticaluuid(note.getArticalUuid());
        info.setAddtime("1700000000");
        info.setRecordPath("");
        info.setRecordUrl("");
        info.setSendLables("");
        Intent intent = new Intent(app, CommitActivity.class).putExtra("width", 400).putExtra("height", 560).putExtra("recordtime", "00:00")
                .putExtra("languages", "zh_CN").putExtra("articalinfo", info);
        return Robolectric.buildActivity(CommitActivity.class, intent).setup().get();
    }

    /**
     * Scans every service start recorded by the application and returns null when UploadService
     * was not among them.
     */
    private Intent uploadStarted() {
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            if (started.getComponent().getClassName().equals(UploadService.class.getName())) {
                return started;
            }
        }
        return null;
    }

    /** As SearchDevice's showPicture sends it: the page's file URL with a query, and the note type. */
    private CommitPictureActivity startPicture(File photo) {
        Intent intent = new Intent(app, CommitPictureActivity.class).putExtra("picturepath", "file://" + photo.getPath() + "?1700000000").putExtra("articaltype", "1");
        return Robolectric.buildActivity(CommitPictureActivity.class, intent).setup().get();
    }

    /** LabelActivity, once the server's labels are shown. */
    private LabelActivity startLabels(Intent intent) {
        LabelActivity screen = Robolectric.buildActivity(LabelActivity.class, intent).setup().get();
        // The container is filled once the server's labels arrive, so waiting for any child at all
        // is enough.
        waitFor(() -> new Tags(screen).count() > 0);
        return screen;
    }

    private void addLabel(LabelActivity screen, String name) {
        Tags tags = new Tags(screen);
        // The last tag is always the add-label tag, whatever the label count.
        tag(screen, tags.count() - 1).performClick();
        View window = popup();
        ((EditText) window.findViewById(R.id.label)).setText(name);
        int shown = ShadowToast.shownToastCount();
        window.findViewById(R.id.bt_confirm).performClick();
        // The server's reply arrives in the background; waiting for a new toast lets callers read
        // its text at once.
        waitFor(() -> ShadowToast.shownToastCount() > shown);
    }

    private static View tag(LabelActivity screen, int i) {
        return new Tags(screen).group.getChildAt(i);
    }

    private static boolean chosen(View tag) {
        // A tag counts as chosen only when its background is a ColorDrawable of this blue; any
        // other drawable type throws.
        return ((ColorDrawable) tag.getBackground()).getColor() == Color.parseColor("#2FACFA");
    }

    private static class Tags {
        /**
         * Read fresh on each call, since the screen changes its children as labels are added.
         */
        final ViewGroup group;

        Tags(LabelActivity screen) {
            group = screen.findViewById(R.id.container);
        }

        int count() {
            return group.getChildCount();
        }

        String text(int i) {
            return ((TextView) group.getChildAt(i)).getText().toString();
        }
    }

    /** The replay threads alive now, besides these. */
    private static Set<Thread> replayThreads(Set<Thread> besides) {
        // The set holds each thread once, however many of its frames match.
        Set<Thread> threads = new HashSet<>();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                // A thread counts when any frame of its stack is the run method of
                // PlaybackActivity's inner MyThread class.
                if (!besides.contains(thread.getKey()) && frame.getClassName().equals(PlaybackActivity.class.getName() + "$MyThread")
                        && frame.getMethodName().equals("run")) {
                    threads.add(thread.getKey());
                }
            }
        }
        return threads;
    }

    private PlaybackActivity startPlayback(Intent intent) {
        // Window focus is delivered after setup so any work the screen does on gaining focus also
        // runs.
        return Robolectric.buildActivity(PlaybackActivity.class, intent).setup().windowFocusChanged(true).get();
    }

    /** Dot i of n on a page: a stroke across the page's top left corner, pen down first and up last. */
    private static LocalDot dot(int pageid, int i, int n) {
        LocalDot dot = new LocalDot();
        dot.setPageID(pageid);
        dot.setBookID(200);
        dot.setColorType(2);
        // The first dot is type 0 and the last type 2, with 1 between; a one-dot stroke has only
        // type 0.
        dot.setDotType(i == 0 ? 0 : i == n - 1 ? 2 : 1);
        // x steps by 3 and y by 1, so 25 dots run from (10, 20) to (82, 44), inside the area
        // inked() counts.
        dot.setX(10 + i * 3);
        dot.setY(20 + i);
        return dot;
    }

    /** How many pixels the replay drew on the page at index i. */
    private static int inked(LinearLayout pages, int i) {
        // Reads the DrawView's bitmap field directly, which holds what the replay drew.
        Bitmap bitmap = ((DrawView) pages.getChildAt(i).findViewById(R.id.draw_view)).bitmap;
        int n = 0;
        // Only the top left 200 by 100 pixels are counted, or fewer if the bitmap is smaller; any
        // pixel with alpha above zero counts.
        for (int x = 0; x < Math.min(200, bitmap.getWidth()); x++) {
            for (int y = 0; y < Math.min(100, bitmap.getHeight()); y++) {
                n += Color.alpha(bitmap.getPixel(x, y)) > 0 ? 1 : 0;
            }
        }
        return n;
    }

    private static int width(View image) {
        // Throws a ClassCastException when the view is not an ImageView showing a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap().getWidth();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private View popup() {
        // getLatestPopupWindow returns the most recent popup shown, even if it was closed since.
        PopupWindow window = shadowOf(app).getLatestPopupWindow();
        return window.getContentView();
    }

    /** The newest looper of a thread with this name. */
    private static Looper looper(String thread) {
        Looper newest = null;
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // When several threads share the name, the highest thread id, the one made last, wins,
            // since a closed screen's thread may still have a looper.
            if (looper.getThread().getName().equals(thread) && (newest == null || looper.getThread().getId() > newest.getThread().getId())) {
                newest = looper;
            }
        }
        return newest;
    }

    /** Lets the player's clock run for ms, showing each tick on the screen. */
    private static void tick(Looper ticks, int ms) {
        // Runs in 100 ms steps, so 2500 ms is 25 steps and a value that is not a multiple of 100
        // is rounded up.
        for (int t = 0; t < ms; t += 100) {
            shadowOf(ticks).idleFor(Duration.ofMillis(100));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the screen's posted work until done holds, 5 s at most. */
    private static void waitFor(BooleanSupplier done) {
        // The condition is checked before every step; after 5 s it returns without failing,
        // leaving the caller's next assert to report the problem.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            settle(20);
        }
    }

    /** Runs the screen's posted work for about ms. */
    private static void settle(int ms) {
        // The real sleep lets background threads make progress, then the main looper's queue is
        // run so their posted UI updates show; 300 ms is 15 rounds.
        for (int t = 0; t < ms; t += 20) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static File png(String name, int color, int size) throws IOException {
        // Files go under an "almemex" folder in external storage; a name used again overwrites the
        // earlier file.
        File file = new File(Environment.getExternalStorageDirectory(), "almemex/" + name);
        file.getParentFile().mkdirs();
        // The height is size * 7 / 5 in integer division: 40 gives 56, 50 gives 70.
        Bitmap bitmap = Bitmap.createBitmap(size, size * 7 / 5, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Puts a file on the server as the app's uploads do; returns its url (without http://). */
    private String serve(File file, String kind) throws Exception {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("uploadFile", file.getName(), RequestBody.create(null, file)).build();
        String url = kind.equals("image") ? Constants.sendImgUrl : Constants.sendRecordUrl;
        JSONObject reply = new JSONObject(new OkHttpClient().newCall(new Request.Builder().url(url).post(body).build()).execute().body().string());
        // An image reply nests the path under data.imgurl, while a recording reply gives the path
        // as the data string itself.
        return kind.equals("image") ? reply.getJSONObject("data").getString("imgurl") : reply.getString("data");
    }

    /** Posts a note to the server as UploadService does; returns its id. */
    private String post(String data, File zip) throws IOException {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("data", data);
        if (zip != null) {
            body.addFormDataPart("myfile", zip.getName(), RequestBody.create(null, zip));
        }
        // The reply body is the new note's id as plain text, which callers parse with
        // Integer.parseInt.
        return new OkHttpClient().newCall(new Request.Builder().url(Constants.sendDataUrl).post(body.build()).build()).execute().body().string();
    }

    private JSONArray serverLabels() throws Exception {
        RequestBody body = RequestBody.create(null, new byte[0]);
        // The labels request is a POST with an empty body; the labels are the reply's "data"
        // array.
        return new JSONObject(new OkHttpClient().newCall(new Request.Builder().url(Constants.getLabels).post(body).build()).execute().body().string()).getJSONArray("data");
    }

    /** The server's note with this title (ids start at 100, labels take ids too). */
    private JSONObject article(String title) throws Exception {
        // Scans from id 100 up to 600 plus the article count, so with 20 articles ids 100 to 619
        // are tried; ids with no article return null and are skipped.
        for (int id = 100; id < 600 + server.articleCount(); id++) {
            if (server.article(id) != null && new JSONObject(server.article(id)).getString("title").equals(title)) {
                return new JSONObject(server.article(id));
            }
        }
        // Reached only when no article in that range has the title.
        throw new AssertionError("no note " + title);
    }
}
