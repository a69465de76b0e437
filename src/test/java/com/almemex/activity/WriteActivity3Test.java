/*
 * Robolectric tests that drive the writing screen WriteActivity3 the way the app starts it,
 * through intent extras ("edit", "dots", "fromconnect", "isgetofflinedata"), and feed it pen dots,
 * finger drags and taps on its buttons and popups. They then check what results: ink in the page
 * bitmaps, the greenDAO note rows (DotFileListMoudle) and page rows (DotPendatas), the activities
 * and UploadService the screen started, and the articles and files held by the test server. Each
 * open() replaces the field `a`, and nearly every helper reads that field, so helpers act on the
 * screen opened most recently, even after it has finished. Uploads never run on their own:
 * uploadStarted() takes the service intent off the started-service queue, and upload() runs
 * UploadService until the row is marked uploaded. Background work is waited for with await(),
 * which alternates real sleeps with idling the main looper.
 */
package com.almemex.activity;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.almemex.R;
import com.almemex.TestServer;
import com.almemex.customView.DrawView;
import com.almemex.global.Constants;
import com.almemex.global.ApplicationResources;
import com.almemex.greendaodb.DotFileListMoudleDao;
import com.almemex.greendaodb.DotPendatasDao;
import com.almemex.module.DotFileListMoudle;
import com.almemex.module.DotPendatas;
import com.almemex.module.LocalDot;
import com.almemex.module.PageData;
import com.almemex.server.StubServer;
import com.almemex.service.BluetoothLEService;
import com.almemex.service.UploadService;
import com.almemex.tools.DataHolder;
import com.tqltech.tqlpencomm.Dot;
import com.tqltech.tqlpencomm.PenCommAgent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The writing screen as SearchDevice starts it (EnterEdit, connectFinish, offlinedata, a pen-down), with the pen's
 * dots handed over as SearchDevice does (drawFirst, then ProcessDots) or sent by the pen stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WriteActivity3Test {
    /**
     * Edit extra for a blank note (isCeate 0, id "0"); edit() builds the other form, with isCeate
     * 1, the server id, the uuid and an addtime.
     */
    private static final String NEW_NOTE = "{\"isCeate\":0,\"id\":\"0\"}";
    private Application app;
    private StubServer server;
    /**
     * Screen under test, set by open(); v, ll, page, pen, back, eraser and the other view helpers
     * all go through it.
     */
    private WriteActivity3 a;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Only article(id) and file(url) are used below: the first gives an uploaded article as
        // JSON text, or null once it is deleted, and the second gives the path of a stored upload.
        server = TestServer.get();
        // The service is created and initialized before it is bound, so the screen receives an
        // instance that is already set up.
        BluetoothLEService service = Robolectric.buildService(BluetoothLEService.class).create().get();
        service.initialize();
        // Registers this binder for BluetoothLEService's ComponentName, so bindService from the
        // screen connects to this instance instead of receiving no binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLEService.class), service.onBind(null));
    }

    // ---- open ----

    @Test
    public void blankNoteOpensAndClosesUnsavedWhenUnchanged() {
        open(new Intent().putExtra("edit", NEW_NOTE));
        assertEquals("点击输入标题", ((TextView) v(R.id.tv_title)).getText().toString());
        assertEquals(View.VISIBLE, v(R.id.image_zhanwei).getVisibility());
        assertEquals(View.VISIBLE, v(R.id.bottom).getVisibility());
        assertEquals(View.GONE, v(R.id.offlinedata_bottom).getVisibility());
        assertEquals(View.GONE, v(R.id.ll_recording).getVisibility());
        // Leaving a blank note that was never touched must start no upload, create no note row and
        // return result code 2.
        back();
        assertNull(uploadStarted());
        assertTrue(notes().isEmpty());
        assertEquals(2, shadowOf(a).getResultCode());
    }

    @Test
    public void noteOpensFromCurrentLocalRowsElseFromTheServer() throws Exception {
        // uploadedNote leaves `a` on its own finished screen, so page(0) at the next step still
        // reads the page it drew on page 3 of notebook 200.
        DotFileListMoudle note = uploadedNote(true);
        String uuid = note.getArticalUuid();
        File zip = new File(Environment.getExternalStorageDirectory(), "almemex/" + uuid + "_trajectory.zip");
        File audio = new File(Environment.getExternalStorageDirectory(), "hjxaudio/" + uuid + ".MP3");
        // Gives the recording's path a 3000 ms duration for the media player shadow; that duration
        // is what recordtimer later shows as 00:03.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        List<Integer> written = inkRows(page(0).bitmap);

        // Passing the note's own addtime makes the local rows current, so the page is drawn from
        // them and nothing is downloaded.
        open(new Intent().putExtra("edit", edit(note, note.getAddtime())));
        assertTrue(await(() -> v(R.id.gif_progress).getVisibility() == View.GONE));
        assertEquals(written, inkRows(page(0).bitmap));
        assertEquals(note.getTitle(), ((TextView) v(R.id.tv_title)).getText().toString());
        assertEquals(View.VISIBLE, v(R.id.ll_recording).getVisibility());
        assertFalse("read from the rows", zip.exists() || audio.exists());
        back();
        assertNull("unchanged: not saved again", uploadStarted());

        // Rows older than the list's copy: the note comes from the server (getData, its trajectory zip, its recording).
        open(new Intent().putExtra("edit", edit(note, "1")));
        // The server path draws asynchronously, so the test waits for the page view to exist and
        // hold ink before comparing rows.
        assertTrue(await(() -> page(0) != null && !inkRows(page(0).bitmap).isEmpty()));
        assertEquals(written, inkRows(page(0).bitmap));
        assertTrue(zip.exists());
        assertTrue(await(() -> v(R.id.ll_recording).getVisibility() == View.VISIBLE));
        String videourl = new JSONObject(server.article(Integer.parseInt(note.getArticalId()))).getString("videourl");
        // The downloaded MP3 must match the stored upload byte for byte.
        assertArrayEquals(Files.readAllBytes(server.file(videourl)), Files.readAllBytes(audio.toPath()));
        assertEquals("00:03", ((TextView) v(R.id.recordtimer)).getText().toString());
    }

    @Test
    public void eachPageOfANoteFromTheServerHoldsOnlyItsOwnDots() throws Exception {
        // Two strokes on pages 1 and 2 give a two-page note whose pages can be checked separately
        // after it comes back from the server.
        open(new Intent().putExtra("edit", NEW_NOTE));
        stroke(1, 20, 40, 100, 40);
        stroke(2, 20, 80, 100, 80);
        back();
        String id = upload(uploadStarted()).getArticalId();
        // Only the server id is given, with no uuid or addtime, so the screen loads the note from
        // the server.
        open(new Intent().putExtra("edit", "{\"isCeate\":1,\"id\":\"" + id + "\"}"));
        assertTrue(await(() -> ll().getChildCount() == 2 && !inkRows(page(1).bitmap).isEmpty()));
        // Gives the app's threads more time after both pages show ink, then runs whatever they
        // posted, before commit reads the pages.
        Thread.sleep(300);
        idle();
        tap(v(R.id.commit_data));
        // Commit puts a map from page id to PageData in DataHolder under "pagedatas".
        Map<Integer, PageData> pages = (Map<Integer, PageData>) DataHolder.getInstance().get("pagedatas");
        for (int page = 1; page <= 2; page++) {
            // Each page must hold exactly the four dots stroke() sent for it (down, move, move,
            // up) and carry its own page id, so dots from one page do not appear on the other.
            assertEquals(Arrays.asList(0, 1, 1, 2), types(pages.get(page).getDots()));
            assertEquals(page, pages.get(page).getDots().get(0).getPageID());
        }
    }

    // ---- pen, pages, swipe, notebook ----

    @Test
    public void penStrokesArePagedAndTheNoteIsSavedAndUploadedOnBack() throws Exception {
        // The "dots" extra opens the screen as it is opened with the dots of a pen-down.
        open(new Intent().putExtra("dots", "dots"));
        // What the pen wrote before the screen was up, then the live dots.
        a.drawFirst(Arrays.asList(dot(20, 20, 1, 200, Dot.DotType.PEN_DOWN), dot(40, 20, 1, 200, Dot.DotType.PEN_MOVE)));
        // These two live dots follow the two handed over by drawFirst, so page 1 gets four dots in
        // all.
        pen(dot(60, 20, 1, 200, Dot.DotType.PEN_MOVE));
        pen(dot(60, 20, 1, 200, Dot.DotType.PEN_UP));
        // Writing on page 2 is what makes the screen save page 1.
        stroke(2, 20, 100, 60, 100);
        // The page left is saved: its image and its dots, in the order written.
        assertTrue(await(() -> notes().size() == 1 && rows(notes().get(0).getArticalUuid()).size() == 1));
        String uuid = notes().get(0).getArticalUuid();
        List<LocalDot> dots = rows(uuid).get(0).getLocalDots();
        assertEquals(Arrays.asList(0, 1, 1, 2), types(dots));
        // x grows from 20 to 40 to 60 across the first three dots, which shows that drawFirst's
        // dots come before the live ones.
        assertTrue(dots.get(0).getX() < dots.get(1).getX() && dots.get(1).getX() < dots.get(2).getX());

        back();
        Intent upload = uploadStarted();
        assertEquals(uuid, upload.getStringExtra("articaluuid"));
        DotFileListMoudle row = note(uuid);
        // One page id for each page written, in order.
        assertEquals(Arrays.asList("1", "2"), row.getPageIds());
        // The note's trajectory, which the home page reads back (localDetail) before it is uploaded.
        JSONObject trajectory = new JSONObject(new String(Files.readAllBytes(new File(Constants.dotsrc, uuid + ".txt").toPath())));
        // Page "1" of the trajectory holds the two drawFirst dots plus the two live ones.
        assertEquals(4, trajectory.getJSONArray("1").length());
        List<Integer> top = inkRows(BitmapFactory.decodeFile(row.getImgPaths().get(0)));
        List<Integer> low = inkRows(BitmapFactory.decodeFile(row.getImgPaths().get(1)));
        assertFalse(top.isEmpty());
        // Written at 20 and at 100: the second page's ink lies five times as deep.
        assertTrue(top + " " + low, Math.abs(mean(low) - 5 * mean(top)) <= 5);

        row = upload(upload);
        JSONObject sent = new JSONObject(server.article(Integer.parseInt(row.getArticalId())));
        // imgurl holds one uploaded image for each page, separated by "~".
        String[] images = sent.getString("imgurl").split("~");
        assertEquals(2, images.length);
        // The first uploaded image must show the same ink rows as the first saved page.
        assertEquals(top, inkRows(BitmapFactory.decodeFile(server.file(images[0]).toString())));
        assertTrue(Files.size(server.file(sent.getString("trajectory"))) > 0);
    }

    @Test
    public void swipingFollowsThePagesAndDoesNotFailBeforeTheFirstDot() {
        open(new Intent().putExtra("fromconnect", true));
        // Swiping before any dot has made a page must not throw.
        swipe(0);
        stroke(1, 20, 40, 100, 40);
        // The same stroke on two pages puts the same ink rows on both, so any difference after
        // erasing comes from the eraser.
        stroke(2, 20, 40, 100, 40);
        swipe(0);
        // The eraser now works on the page swiped to.
        eraser(R.id.eraser_big);
        // First ink row of page 0; the vertical finger drag below covers 30 pixels on each side of
        // it.
        int row = inkRows(page(0).bitmap).get(0);
        finger(page(0), 100, row - 30, 100, row + 30);
        assertTrue(ink(page(0).bitmap, 100, row) == 0);
        // Page 1 has ink at the same point, so only the page swiped to was erased.
        assertTrue(ink(page(1).bitmap, 100, row) > 0);
    }

    @Test
    public void anotherNotebookWarnsAndItsSaveKeepsTheNote() {
        open(new Intent().putExtra("dots", "dots"));
        stroke(1, 20, 40, 100, 40);
        // Notebook 100 after strokes in notebook 200 counts as a change of notebook.
        pen(dot(20, 80, 1, 100, Dot.DotType.PEN_DOWN));
        pen(dot(100, 80, 1, 100, Dot.DotType.PEN_MOVE));
        View warning = shadowOf(app).getLatestPopupWindow().getContentView();
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
        assertEquals("检测到您已更换新本，请先保存本次数据", ((TextView) warning.findViewById(R.id.content)).getText().toString());
        // The other notebook's stroke (at 80, deeper than the first) is not drawn.
        List<Integer> rows = inkRows(page(0).bitmap);
        // A drawn y=80 stroke would put the last ink row near twice the first, so a last row below
        // twice the first shows it was not drawn.
        assertTrue(rows.toString(), !rows.isEmpty() && rows.get(rows.size() - 1) < 2 * rows.get(0));
        tap(warning.findViewById(R.id.bt_confirm));
        // Confirming the warning saves the note and finishes the screen.
        assertTrue(await(a::isFinishing));
        String uuid = uploadStarted().getStringExtra("articaluuid");
        // Only the four dots of the first stroke are kept.
        assertEquals(4, rows(uuid).get(0).getLocalDots().size());
    }

    // ---- colours and eraser ----

    @Test
    public void eachOfTheEightColoursDrawsInItsColour() {
        open(new Intent().putExtra("fromconnect", true));
        int[] swatches = {R.id.black, R.id.purple, R.id.blue, R.id.lightblue, R.id.green, R.id.yellow, R.id.brown, R.id.red};
        // Same order as swatches: palette[i] is the expected colour of stroke i.
        String[] palette = {"#000000", "#C739DD", "#127EFC", "#09D0EA", "#53D769", "#FDD02F", "#FF8F21", "#FD2F43"};
        for (int i = 0; i < swatches.length; i++) {
            tap(v(R.id.color_select));
            tap(popup().findViewById(swatches[i]));
            // Strokes are 15 pen units apart, at y = 10, 25, up to 115 for the eighth.
            stroke(1, 10, 10 + 15 * i, 100, 10 + 15 * i);
        }
        List<Integer> rows = inkRows(page(0).bitmap);
        Bitmap b = page(0).bitmap;
        for (int i = 0; i < swatches.length; i++) {
            // The strokes are evenly spaced, so stroke i lies i/7 of the way from the first ink
            // row to the last (i=0 gives the first row, i=7 the last), and line() then picks the
            // darkest row within 3 of that estimate.
            int y = line(b, 100, rows.get(0) + (rows.get(rows.size() - 1) - rows.get(0)) * i / 7);
            // nearest() returns the palette index, so stroke i must match palette entry i.
            assertEquals("stroke " + i, i, nearest(b.getPixel(100, y), palette));
        }
    }

    @Test
    public void eraserSizesEraseByFingerAndItSwitchesOff() throws Exception {
        open(new Intent().putExtra("fromconnect", true));
        int[] sizes = {R.id.eraser_small, R.id.eraser_middle, R.id.eraser_big};
        for (int i = 0; i < 4; i++) {
            // Four strokes at y = 20, 50, 80 and 110.
            stroke(1, 10, 20 + 30 * i, 110, 20 + 30 * i);
        }
        List<Integer> rows = inkRows(page(0).bitmap);
        int[] gaps = new int[4];
        for (int i = 0; i < 4; i++) {
            // Same evenly spaced estimate as in the colour test, with i/3 for four strokes.
            int y = line(page(0).bitmap, 60, rows.get(0) + (rows.get(rows.size() - 1) - rows.get(0)) * i / 3);
            // The last tap is on the chosen size again: that switches the eraser off.
            eraser(sizes[Math.min(i, 2)]);
            // A vertical drag at x 120, 40 pixels above and below the stroke, cuts a gap across
            // it.
            finger(page(0), 120, y - 40, 120, y + 40);
            // Counts the pixels without ink along the stroke's row between x 40 and 199: that is
            // the width of the gap.
            for (int x = 40; x < 200; x++) {
                gaps[i] += ink(page(0).bitmap, x, y) == 0 ? 1 : 0;
            }
        }
        // A bigger eraser leaves a wider gap, and a smaller one still leaves some gap.
        assertTrue(Arrays.toString(gaps), 0 < gaps[0] && gaps[0] < gaps[1] && gaps[1] < gaps[2]);
        assertEquals("switched off", 0, gaps[3]);
        // The erasure is saved with the page.
        tap(v(R.id.share));
        // Saving the picture writes the page image and records its path on the note row.
        tap(popup().findViewById(R.id.save_picture));
        String path = notes().get(0).getImgPaths().get(0);
        Bitmap saved = BitmapFactory.decodeFile(path);
        int y = line(saved, 60, rows.get(0));
        // In the saved image the row is cut at x 120 but still has ink at x 60.
        assertTrue(ink(saved, 120, y) == 0 && ink(saved, 60, y) > 0);
    }

    @Test
    public void reopenedErasureNeitherEditsTheNoteNorLeavesTheEraserOn() throws Exception {
        open(new Intent().putExtra("edit", NEW_NOTE));
        stroke(3, 20, 40, 100, 40);
        int y = line(page(0).bitmap, 60, inkRows(page(0).bitmap).get(0));
        // The small eraser is turned on for one drag and turned off again before leaving.
        eraser(R.id.eraser_small);
        finger(page(0), 120, y - 40, 120, y + 40);
        eraser(R.id.eraser_small);
        back();
        DotFileListMoudle note = upload(uploadStarted());

        // Reopened from local rows, since the note's own addtime is passed.
        open(new Intent().putExtra("edit", edit(note, note.getAddtime())));
        assertTrue(await(() -> v(R.id.gif_progress).getVisibility() == View.GONE));
        assertTrue("the erasure is replayed", ink(page(0).bitmap, 120, y) == 0 && ink(page(0).bitmap, 60, y) > 0);
        // A drag across the ink at x 60 would erase it if the eraser had come back on.
        finger(page(0), 60, y - 40, 60, y + 40);
        assertTrue("no eraser chosen", ink(page(0).bitmap, 60, y) > 0);
        back();
        assertNull("unchanged: not saved again", uploadStarted());
    }

    @Test
    public void eraserStrokeDataIsInWholePenUnits() {
        open(new Intent().putExtra("edit", NEW_NOTE));
        stroke(1, 20, 40, 100, 40);
        back();
        // Each dot is "x y", separated by commas: stroke(1, 20, 40, 100, 40) sends (20,40), its
        // midpoint (60,40), then (100,40) for both the move and the up.
        assertEquals("20 40,60 40,100 40,100 40", rows(uploadStarted().getStringExtra("articaluuid")).get(0).getEraserRecgize());
    }

    @Test
    public void reopenedErasureIsNoStrokeToRecognise() throws Exception {
        open(new Intent().putExtra("edit", NEW_NOTE));
        stroke(3, 20, 40, 100, 40);
        // The middle eraser is dragged across the page after a one-stroke page.
        eraser(R.id.eraser_middle);
        finger(page(0), 60, 200, 200, 200);
        back();
        DotFileListMoudle note = note(uploadStarted().getStringExtra("articaluuid"));
        open(new Intent().putExtra("edit", edit(note, note.getAddtime())));
        assertTrue(await(() -> v(R.id.gif_progress).getVisibility() == View.GONE));
        tap(v(R.id.commit_data));
        // Commit puts a map from page id to a JSON array of strokes in DataHolder under
        // "pendatas".
        Map<Integer, String> strokes = (Map<Integer, String>) DataHolder.getInstance().get("pendatas");
        // Page 3 must list one stroke, the pen's, even though the erasure was replayed when the
        // note reopened.
        assertEquals(1, new JSONArray(strokes.get(3)).length());
    }

    // ---- title and labels ----

    @Test
    public void titleAndLabelGoThroughLabelActivityAndBack() throws Exception {
        open(new Intent().putExtra("fromconnect", true));
        stroke(1, 20, 40, 100, 40);
        // Tapping the title opens LabelActivity.
        tap(v(R.id.tv_title));
        Intent toLabels = started(LabelActivity.class.getName());
        // LabelActivity is built from the intent the screen started, so it gets the same extras.
        LabelActivity labels = Robolectric.buildActivity(LabelActivity.class, toLabels).setup().get();
        ViewGroup tags = labels.findViewById(R.id.container);
        assertTrue(await(() -> tags.getChildCount() > 0));
        // With one child the container holds only the create-label entry, so a label is created
        // first, making the first child a real label.
        if (tags.getChildCount() == 1) {
            // Only "新建标签" (the server holds no label yet): make one.
            tap(tags.getChildAt(0));
            ((EditText) popup().findViewById(R.id.label)).setText("work");
            tap(popup().findViewById(R.id.bt_confirm));
            assertTrue(await(() -> tags.getChildCount() == 2));
        }
        String name = ((TextView) tags.getChildAt(0)).getText().toString();
        tap(tags.getChildAt(0));
        ((EditText) labels.findViewById(R.id.edit_title)).setText("Trip");
        tap(labels.findViewById(R.id.tv_save));
        // Robolectric does not pass results between activities by itself, so LabelActivity's
        // result is delivered to the screen by hand.
        shadowOf(a).receiveResult(toLabels, shadowOf(labels).getResultCode(), shadowOf(labels).getResultIntent());

        assertEquals("Trip", ((TextView) v(R.id.tv_title)).getText().toString());
        back();
        DotFileListMoudle row = note(uploadStarted().getStringExtra("articaluuid"));
        assertEquals("Trip", row.getTitle());
        // The note row keeps its labels as a JSON array, and its first entry names the label
        // tapped.
        assertEquals(name, new JSONArray(row.getLablename()).getJSONObject(0).getString("lablename"));
    }

    // ---- recording ----

    @Test
    public void recordingIsRecordedPlayedAndDeleted() throws Exception {
        open(new Intent().putExtra("fromconnect", true));
        stroke(1, 20, 40, 100, 40);
        // The first tap starts recording and shows the recording bar.
        tap(v(R.id.fl_record));
        assertEquals(View.VISIBLE, v(R.id.ll_recording).getVisibility());
        // Lets the recorder run briefly before the second tap stops it.
        Thread.sleep(300);
        tap(v(R.id.fl_record));
        File mp3 = new File(Environment.getExternalStorageDirectory(), "hjxaudio").listFiles()[0];
        byte[] head = Arrays.copyOf(Files.readAllBytes(mp3.toPath()), 2);
        // An MP3 frame starts with 11 set bits: all of the first byte and the top three bits of
        // the second.
        assertTrue("MP3 frame", (head[0] & 0xFF) == 0xFF && (head[1] & 0xE0) == 0xE0);

        tap(v(R.id.ll_menu));
        tap(popup().findViewById(R.id.ll_playrecord));
        // The recording is played in PlayRecordActivity, and its file path is passed as
        // "recordpath".
        Intent play = started(PlayRecordActivity.class.getName());
        assertEquals(mp3.getAbsolutePath(), play.getStringExtra("recordpath"));

        tap(v(R.id.fl_record));
        // With a recording present, the record button asks for confirmation, and confirming
        // deletes the file and brings back the record icon.
        tap(popup().findViewById(R.id.bt_confirm));
        assertFalse(mp3.exists());
        assertEquals(View.GONE, v(R.id.ll_recording).getVisibility());
        assertEquals(View.VISIBLE, v(R.id.img_record).getVisibility());
    }

    @Test
    public void uploadedRecordingIsDeletedOnTheServer() throws Exception {
        DotFileListMoudle note = uploadedNote(true);
        String id = note.getArticalId();
        String videourl = new JSONObject(server.article(Integer.parseInt(id))).getString("videourl");
        // uploadedNote(true) uploaded a recording, so the server holds its file.
        assertTrue(Files.exists(server.file(videourl)));
        open(new Intent().putExtra("edit", edit(note, note.getAddtime())));
        assertTrue(await(() -> v(R.id.ll_recording).getVisibility() == View.VISIBLE));
        tap(v(R.id.fl_record));
        tap(popup().findViewById(R.id.bt_confirm));
        assertTrue(await(() -> v(R.id.ll_recording).getVisibility() == View.GONE));
        // After deletion the article's videourl reads "1", and the file it pointed to is gone.
        assertEquals("1", new JSONObject(server.article(Integer.parseInt(id))).getString("videourl"));
        assertFalse(Files.exists(server.file(videourl)));
        // The local row is updated to match.
        assertFalse(note(note.getArticalUuid()).getHaveRecord());
    }

    @Test
    public void recordingOfANoteOpenedFromTheServerIsDeletedOnTheServer() throws Exception {
        String id = uploadedNote(true).getArticalId();
        // Every data source gets a 3000 ms duration, whatever path the audio is downloaded to.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Opened by server id only, so the recording comes from the server.
        open(new Intent().putExtra("edit", "{\"isCeate\":1,\"id\":\"" + id + "\"}"));
        assertTrue(await(() -> v(R.id.ll_recording).getVisibility() == View.VISIBLE));
        tap(v(R.id.ll_menu));
        tap(popup().findViewById(R.id.ll_playrecord));
        Intent play = started(PlayRecordActivity.class.getName());
        PlayRecordActivity player = Robolectric.buildActivity(PlayRecordActivity.class, play).setup().get();
        // The recording is deleted from the player's own menu this time, not from the writing
        // screen.
        tap(player.findViewById(R.id.ll_record_menu));
        tap(popup().findViewById(R.id.clearrecord));
        assertTrue(await(player::isFinishing));
        assertEquals("录音删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals("1", new JSONObject(server.article(Integer.parseInt(id))).getString("videourl"));
        // Handing the player's result back is what makes the writing screen hide the recording
        // bar.
        shadowOf(a).receiveResult(play, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        assertEquals(View.GONE, v(R.id.ll_recording).getVisibility());
    }

    // ---- picture, PDF, WeChat ----

    @Test
    public void pictureAndPdfAreSavedAndPagesShared() throws Exception {
        open(new Intent().putExtra("fromconnect", true));
        stroke(1, 20, 40, 100, 40);
        stroke(2, 20, 80, 100, 80);
        // The note row exists once writing on page 2 has saved page 1.
        assertTrue(await(() -> notes().size() == 1));
        tap(v(R.id.share));
        tap(popup().findViewById(R.id.save_picture));
        // The picture just saved is the last image path on the note.
        String picture = notes().get(0).getImgPaths().get(notes().get(0).getImgPaths().size() - 1);
        assertFalse(inkRows(BitmapFactory.decodeFile(picture)).isEmpty());
        // The saved picture is announced to the media scanner with a broadcast carrying its path.
        Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(picture, scan.getData().getPath());

        tap(v(R.id.share));
        tap(popup().findViewById(R.id.save_pdf));
        // The PDF is written to almemex/0.pdf on external storage.
        String pdf = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "almemex/0.pdf").toPath()), "ISO-8859-1");
        assertTrue(pdf.startsWith("%PDF"));
        // Counts "/Type /Page" entries not followed by "s", so the /Pages tree entry is not
        // counted; splitting on n matches gives n+1 pieces, so two pages give 3 - 1 = 2.
        assertEquals(2, pdf.split("/Type\\s*/Page[^s]").length - 1);

        // Chat, then moments: the pages, one below the other, go to WeChat as one image.
        int[] targets = {R.id.share_friend, R.id.share_friendcircle};
        // Scene 0 is chat and scene 1 is moments, matching the order of targets.
        for (int scene = 0; scene < 2; scene++) {
            tap(v(R.id.share));
            tap(popup().findViewById(targets[scene]));
            // The share goes out as an intent to the WXEntryActivity component, whose extras hold
            // the scene and the image bytes.
            Intent wx = started("com.tencent.mm.plugin.base.stub.WXEntryActivity");
            assertEquals(scene, wx.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
            byte[] data = wx.getByteArrayExtra("_wximageobject_imageData");
            Bitmap shared = BitmapFactory.decodeByteArray(data, 0, data.length);
            // Both pages are stacked into one image, so it is twice the height of one page.
            assertEquals(2 * page(0).getHeight(), shared.getHeight());
            List<Integer> rows = inkRows(shared);
            // Ink above and below the page height shows both pages are in the image.
            assertTrue(rows.get(0) < page(0).getHeight() && rows.get(rows.size() - 1) > page(0).getHeight());
        }
    }

    // ---- recognition and replay ----

    @Test
    public void handwritingIsRecognisedWithoutErasedStrokesAndReplayed() {
        open(new Intent().putExtra("fromconnect", true));
        // Two short strokes on one row and a long one below, on page 1.
        stroke(1, 20, 40, 40, 40);
        stroke(1, 60, 40, 80, 40);
        stroke(1, 20, 80, 80, 80);
        eraser(R.id.eraser_big);
        // The last ink row belongs to the lower stroke, which the big eraser then removes.
        int row = inkRows(page(0).bitmap).get(inkRows(page(0).bitmap).size() - 1);
        finger(page(0), 100, row - 30, 100, row + 30);

        tap(v(R.id.ll_menu));
        tap(popup().findViewById(R.id.write_recgnize));
        Intent recognise = started(HandWriteRecgnizeActivity3.class.getName());
        HandWriteRecgnizeActivity3 text = Robolectric.buildActivity(HandWriteRecgnizeActivity3.class, recognise).setup().get();
        TextView result = text.findViewById(R.id.write_text);
        assertTrue(await(() -> result.getText().length() > 0));
        // The recognised text counts two strokes, so the erased third stroke is left out.
        assertEquals("line 1: 2 strokes, 6 points\n", result.getText().toString());

        tap(v(R.id.ll_menu));
        tap(popup().findViewById(R.id.ll_playback));
        Intent replay = started(PlaybackActivity.class.getName());
        PlaybackActivity playback = Robolectric.buildActivity(PlaybackActivity.class, replay).setup().get();
        // 40 ms a dot: the 12 pen dots and the 12 the finger erased with.
        assertEquals(40 * 24, ((SeekBar) playback.findViewById(R.id.playback_progress)).getMax());
    }

    // ---- delete ----

    @Test
    public void noteIsDeletedLocallyAndOnTheServer() throws Exception {
        open(new Intent().putExtra("edit", NEW_NOTE));
        stroke(1, 20, 40, 100, 40);
        stroke(2, 20, 40, 100, 40);
        // The second page makes the screen save the note, so a row exists to delete.
        assertTrue(await(() -> notes().size() == 1));
        delete();
        // A note that was never uploaded is deleted at once, and the screen finishes right away.
        assertTrue(a.isFinishing());
        assertTrue(notes().isEmpty());

        // A second note, this time uploaded, so deleting it must also reach the server.
        DotFileListMoudle note = uploadedNote(false);
        int id = Integer.parseInt(note.getArticalId());
        open(new Intent().putExtra("edit", edit(note, note.getAddtime())));
        assertTrue(await(() -> v(R.id.gif_progress).getVisibility() == View.GONE));
        delete();
        // Deleting on the server is asynchronous, so the test waits for the screen to finish.
        assertTrue(await(a::isFinishing));
        assertNull(server.article(id));
        assertTrue(notes().isEmpty());
        // The note's page rows are removed together with the note row.
        assertTrue(rows(note.getArticalUuid()).isEmpty());
    }

    // ---- commit ----

    @Test
    public void commitGoesToCommitActivity() {
        open(new Intent().putExtra("fromconnect", true));
        stroke(1, 20, 40, 100, 40);
        tap(v(R.id.commit_data));
        Intent commit = started(CommitActivity.class.getName());
        // The note is handed to CommitActivity as a serializable extra.
        assertNotNull(commit.getSerializableExtra("articalinfo"));
        assertEquals(1, notes().size());
    }

    // ---- offline data ----

    @Test
    public void offlineDataIsImportedAndKeptAsNewNoteOrDiscarded() {
        // Three dots on page 4 of notebook 100, kept by the pen as offline data.
        offline(dot(20, 40, 4, 100, Dot.DotType.PEN_DOWN), dot(100, 40, 4, 100, Dot.DotType.PEN_MOVE), dot(100, 40, 4, 100, Dot.DotType.PEN_UP));
        // An id of -1 with no uuid or addtime means there is no last note to add to.
        open(new Intent().putExtra("isgetofflinedata", true).putExtra("offlinedata", "{\"id\":\"-1\",\"articaluuid\":null,\"addtime\":null}"));
        assertTrue(await(() -> v(R.id.offlinedata_progress).getVisibility() == View.GONE && ll().getChildCount() == 1));
        assertFalse(inkRows(page(0).bitmap).isEmpty());
        assertEquals(View.VISIBLE, v(R.id.offlinedata_bottom).getVisibility());
        // Keeping the data as a new note switches to the normal bottom bar and saves a note row
        // holding the three dots.
        tap(v(R.id.data_synch_new));
        assertEquals(View.VISIBLE, v(R.id.bottom).getVisibility());
        assertEquals(1, notes().size());
        assertEquals(3, rows(notes().get(0).getArticalUuid()).get(0).getLocalDots().size());
        // the pen no longer holds it
        open(new Intent().putExtra("isgetofflinedata", true).putExtra("offlinedata", "{\"id\":\"-1\",\"articaluuid\":null,\"addtime\":null}"));
        // The first import took the data from the pen, so the second open finds none.
        assertEquals("没有离线数据", ShadowToast.getTextOfLatestToast());
        tap(v(R.id.sync_back));
        // Leaving the import is confirmed in a popup, and the screen returns "refreshOffline" in
        // its result.
        tap(popup().findViewById(R.id.bt_confirm));
        assertTrue(a.isFinishing());
        assertEquals("refreshOffline", shadowOf(a).getResultIntent().getStringExtra("refreshOffline"));
    }

    @Test
    public void offlineDataIsAppendedToTheLastNote() throws Exception {
        DotFileListMoudle last = uploadedNote(false);
        // Reads the page of the closed screen from uploadedNote: the stroke at y 40 on page 3.
        List<Integer> written = inkRows(page(0).bitmap);
        // An offline stroke on the same page and notebook, lower down at y 120.
        offline(dot(20, 120, 3, 200, Dot.DotType.PEN_DOWN), dot(100, 120, 3, 200, Dot.DotType.PEN_UP));
        JSONObject data = new JSONObject().put("id", last.getArticalId()).put("articaluuid", last.getArticalUuid()).put("addtime", last.getAddtime());
        open(new Intent().putExtra("isgetofflinedata", true).putExtra("offlinedata", data.toString()));
        assertTrue(await(() -> v(R.id.offlinedata_progress).getVisibility() == View.GONE && ll().getChildCount() == 1));
        List<Integer> offline = inkRows(page(0).bitmap);
        // The offline view shows only the imported stroke, so the first row of the older stroke is
        // not among its rows.
        assertFalse(offline.contains(written.get(0)));
        tap(v(R.id.data_synch_last));
        // Adding to the last note draws the older stroke back in, next to the imported one.
        assertTrue(await(() -> inkRows(page(0).bitmap).contains(written.get(0))));
        assertTrue(inkRows(page(0).bitmap).containsAll(offline));
        // Left with back, the last note now holds both, here and on the server.
        back();
        DotFileListMoudle row = upload(uploadStarted());
        assertEquals(last.getArticalUuid(), row.getArticalUuid());
        // Four dots from the stroke plus the two offline dots.
        assertEquals(6, rows(row.getArticalUuid()).get(0).getLocalDots().size());
        JSONObject sent = new JSONObject(server.article(Integer.parseInt(last.getArticalId())));
        // handpat holds one ";"-separated entry per stroke on each page, so page 3 now has two.
        assertEquals(2, new JSONObject(sent.getString("handpat")).getString("3").split(";").length);
    }

    @Test
    public void offlinePageIsAddedToTheLastNote() throws Exception {
        DotFileListMoudle last = uploadedNote(false);
        // Offline dots on page 5, a page the last note does not yet have.
        offline(dot(20, 100, 5, 200, Dot.DotType.PEN_DOWN), dot(100, 140, 5, 200, Dot.DotType.PEN_MOVE), dot(100, 140, 5, 200, Dot.DotType.PEN_UP));
        JSONObject data = new JSONObject().put("id", last.getArticalId()).put("articaluuid", last.getArticalUuid()).put("addtime", last.getAddtime());
        open(new Intent().putExtra("isgetofflinedata", true).putExtra("offlinedata", data.toString()));
        assertTrue(await(() -> v(R.id.offlinedata_progress).getVisibility() == View.GONE && ll().getChildCount() == 1));
        tap(v(R.id.data_synch_last));
        // Adding the data gives the note a second page view.
        assertTrue(await(() -> ll().getChildCount() == 2 && v(R.id.gif_progress).getVisibility() == View.GONE));
        back();
        DotFileListMoudle row = upload(uploadStarted());
        // Page rows sorted by id: the note's page 3 and the new page 5.
        assertEquals(Arrays.asList(3, 5), rows(row.getArticalUuid()).stream().map(DotPendatas::getPageid).sorted().collect(Collectors.toList()));
        JSONObject sent = new JSONObject(server.article(Integer.parseInt(last.getArticalId())));
        assertEquals(2, sent.getString("imgurl").split("~").length);
        // handpat and eraser each hold exactly one entry for each of the two pages.
        for (String key : new String[]{"handpat", "eraser"}) {
            JSONObject pages = new JSONObject(sent.getString(key));
            assertEquals(key, 1, pages.getString("3").split(";").length);
            assertEquals(key, 1, pages.getString("5").split(";").length);
        }
    }

    // ---- pen ----

    @Test
    public void penIconAndConnectionBroadcasts() {
        // The home screen is built first, so its WebView exists to receive the disconnect call.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        open(new Intent().putExtra("fromconnect", true));
        // The pen button shows the not-connected icon.
        assertEquals(R.mipmap.pen, shadowOf(v(R.id.pen).getBackground()).getCreatedFromResId());
        tap(v(R.id.pen));
        Intent connect = started(MainActivity.class.getName());
        // Without a connection, tapping the pen opens MainActivity with a "connectpen" extra.
        assertEquals("connectpen", connect.getStringExtra("connectpen"));

        // The pen address can be set with a system property, with a default used otherwise.
        String address = System.getProperty("almemex.pen.address", "00:11:22:33:44:55");
        PenCommAgent.GetInstance(app).connect(address);
        // Runs the main-thread work the connection posts, after which the "isconnect" preference
        // and the icon must both reflect it.
        idle();
        assertTrue(app.getSharedPreferences("almemex", Context.MODE_PRIVATE).getBoolean("isconnect", false));
        assertEquals(R.mipmap.pen_connect, shadowOf(v(R.id.pen).getBackground()).getCreatedFromResId());
        tap(v(R.id.pen));
        assertEquals("智能笔已连接", ShadowToast.getTextOfLatestToast());
        // When connected, a tap shows a toast and starts no screen.
        assertNull(started(MainActivity.class.getName()));

        PenCommAgent.GetInstance(app).disconnect(address);
        idle();
        assertFalse(app.getSharedPreferences("almemex", Context.MODE_PRIVATE).getBoolean("isconnect", true));
        assertEquals(R.mipmap.pen, shadowOf(v(R.id.pen).getBackground()).getCreatedFromResId());
        // The home page is told the pen is gone.
        assertEquals("javascript:refreshStatus({},false)", shadowOf(webView(home.getWindow().getDecorView())).getLastLoadedUrl());
    }

    /**
     * Depth-first search of the view tree for the first WebView; returns null if there is none.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // A view that is not a ViewGroup fails the loop condition at once, so leaves are never
        // cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // ---- helpers ----

    private WriteActivity3 open(Intent intent) {
        // setup() creates, starts and resumes the screen; reporting window focus as well matches a
        // screen that is actually shown.
        ActivityController<WriteActivity3> screen = Robolectric.buildActivity(WriteActivity3.class, intent.setClass(app, WriteActivity3.class)).setup();
        screen.windowFocusChanged(true);
        a = screen.get();
        // Runs whatever the screen posted to the main looper while starting.
        idle();
        return a;
    }

    private View v(int id) {
        return a.findViewById(id);
    }

    private ViewGroup ll() {
        return a.findViewById(R.id.ll_contains);
    }

    private DrawView page(int index) {
        // index is a position in ll_contains, not a page id, and each child holds its own
        // DrawView.
        return ll().getChildAt(index).findViewById(R.id.draw_view);
    }

    private View popup() {
        // Only the popup shown last is returned, so call this right after the tap that opened it.
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    private static void tap(View view) {
        // performClick runs the click listener, and the idle after it runs any work that listener
        // posted.
        view.performClick();
        idle();
    }

    private static String edit(DotFileListMoudle note, String addtime) {
        // Callers pass either the note's own addtime or "1"; the latter is how the server-loading
        // path is reached.
        return "{\"isCeate\":1,\"id\":\"" + note.getArticalId() + "\",\"articaluuid\":\"" + note.getArticalUuid() + "\",\"addtime\":\"" + addtime + "\"}";
    }

    private static Dot dot(int x, int y, int page, int book, Dot.DotType type) {
        Dot d = new Dot();
        d.x = x;
        d.y = y;
        d.PageID = page;
        d.BookID = book;
        d.type = type;
        // Force 0 for a pen-up and 300 for every other dot.
        d.force = type == Dot.DotType.PEN_UP ? 0 : 300;
        return d;
    }

    /** A straight stroke in notebook 200, as SearchDevice passes the live dots on. */
    private void stroke(int page, int x0, int y0, int x1, int y1) {
        // For example, stroke(1, 20, 40, 100, 40) sends (20,40), (60,40), (100,40) and (100,40)
        // again as the up; the midpoint uses integer division.
        pen(dot(x0, y0, page, 200, Dot.DotType.PEN_DOWN));
        pen(dot((x0 + x1) / 2, (y0 + y1) / 2, page, 200, Dot.DotType.PEN_MOVE));
        pen(dot(x1, y1, page, 200, Dot.DotType.PEN_MOVE));
        pen(dot(x1, y1, page, 200, Dot.DotType.PEN_UP));
    }

    /** One live dot; the pen sends one about every 20 ms, and the screen lays out in between. */
    private void pen(Dot dot) {
        a.ProcessDots(dot);
        // Moving the clock 20 ms also runs main-looper tasks delayed by up to 20 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The pen writes while not connected: it keeps the dots as offline data. */
    private void offline(Dot... dots) {
        for (Dot dot : dots) {
            // The dots go to the pen agent, not to the screen, so they are only seen when the
            // screen asks the pen for offline data.
            PenCommAgent.GetInstance(app).writeDot(dot);
        }
        // Runs what the agent posted to the main thread.
        idle();
    }

    private void eraser(int size) {
        // The eraser popup opens first; picking the size already chosen turns the eraser off.
        tap(v(R.id.eraser_select));
        tap(popup().findViewById(size));
    }

    /** A finger drag on the page. */
    private static void finger(View view, float x0, float y0, float x1, float y1) {
        // Sends 12 events to the view: a down, ten moves evenly spaced 10 ms apart, and an up at
        // 120 ms, so screens that count events see 12.
        long t = SystemClock.uptimeMillis();
        // The events go straight to the page view, not through its parents.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
        idle();
    }

    /** A finger lifted with the pages scrolled to x. */
    private void swipe(int x) {
        View pages = v(R.id.draw_contains);
        // Scrolls to x before the lift, so the screen judges the swipe from that scroll position.
        pages.scrollTo(x, 0);
        long t = SystemClock.uptimeMillis();
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
        // One second of looper time lets any scroll or timed work after the lift finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void delete() {
        // Menu, then the delete item, then confirm in the dialog.
        tap(v(R.id.ll_menu));
        tap(popup().findViewById(R.id.clear));
        tap(popup().findViewById(R.id.bt_confirm));
    }

    private void back() {
        // Calls onKeyDown directly with a back key-down, which is where the screen saves and
        // finishes.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Fails the test if the screen has not finished within await's limit.
        assertTrue("screen closed", await(a::isFinishing));
    }

    /** A one-page note written, left with back (with a recording if asked) and sent by UploadService. */
    private DotFileListMoudle uploadedNote(boolean record) throws Exception {
        // Writes on page 3 of notebook 200, so later offline data on page 3 lands on the same
        // page.
        open(new Intent().putExtra("edit", NEW_NOTE));
        stroke(3, 20, 40, 100, 40);
        if (record) {
            // Two taps on the record button 200 ms apart start and stop a short recording.
            tap(v(R.id.fl_record));
            Thread.sleep(200);
            tap(v(R.id.fl_record));
        }
        back();
        return upload(uploadStarted());
    }

    /** Runs the UploadService the screen started, as Android would, until the note is uploaded. */
    private DotFileListMoudle upload(Intent started) {
        // Builds the service from the intent the screen started and runs its start command once,
        // with flags 0 and start id 1.
        Robolectric.buildService(UploadService.class, started).create().startCommand(0, 1);
        String uuid = started.getStringExtra("articaluuid");
        // The upload is finished once the row's upload flag is set.
        assertTrue(await(() -> note(uuid).getIsUpload()));
        return note(uuid);
    }

    /** The next screen started that is the one named (null if none). */
    private Intent started(String screen) {
        Intent i;
        // Drains the queue of started activities: screens that do not match are dropped, so a
        // later call cannot find them.
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            // Intents without a component are skipped.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen)) {
                return i;
            }
        }
        return null;
    }

    private Intent uploadStarted() {
        Intent i;
        // Also drains the queue, so a null result shows that no upload was started since the last
        // call; tests use this to prove nothing was saved.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (i.getComponent().getClassName().equals(UploadService.class.getName())) {
                return i;
            }
        }
        return null;
    }

    private List<DotFileListMoudle> notes() {
        // All note rows, read through the DAO session of the application, which the tests expect
        // to be an ApplicationResources.
        return ((ApplicationResources) app).getDaoSession().getDotFileListMoudleDao().loadAll();
    }

    private DotFileListMoudle note(String uuid) {
        // The single note row with this uuid.
        return ((ApplicationResources) app).getDaoSession().getDotFileListMoudleDao().queryBuilder()
                .where(DotFileListMoudleDao.Properties.ArticalUuid.eq(uuid)).build().unique();
    }

    private List<DotPendatas> rows(String uuid) {
        // The page rows of a note; the tests find one row for each page saved.
        return ((ApplicationResources) app).getDaoSession().getDotPendatasDao().queryBuilder()
                .where(DotPendatasDao.Properties.ArticalUuid.eq(uuid)).build().list();
    }

    private static List<Integer> types(List<LocalDot> dots) {
        List<Integer> types = new ArrayList<>();
        for (LocalDot dot : dots) {
            // Stored dot types; the four dots of stroke() come back as 0, 1, 1, 2.
            types.add(dot.getDotType());
        }
        return types;
    }

    /** How much ink (opaque, dark or coloured) a pixel holds, 0 for none. */
    private static int ink(Bitmap b, int x, int y) {
        int p = b.getPixel(x, y);
        // Darkness is the lowest of the three channels: opaque black gives 255 - 0 = 255, #FDD02F
        // gives 255 - 47 = 208, and white or nearly transparent pixels give 0.
        int light = Math.min(Color.red(p), Math.min(Color.green(p), Color.blue(p)));
        return Color.alpha(p) < 64 || light > 200 ? 0 : 255 - light;
    }

    /** The row near y where the line crossing column x is darkest. */
    private static int line(Bitmap b, int x, int y) {
        // Only a strictly darker row replaces the current one, so on a tie the estimate y, or the
        // earlier row, wins; rows y-3 to y+3 must lie inside the bitmap.
        int best = y;
        // Searches three rows on each side of the estimate.
        for (int r = y - 3; r <= y + 3; r++) {
            best = ink(b, x, r) > ink(b, x, best) ? r : best;
        }
        return best;
    }

    /** The rows of the image holding ink. */
    private static List<Integer> inkRows(Bitmap b) {
        List<Integer> rows = new ArrayList<>();
        // Rows come out in ascending order, each listed once at its first ink pixel; a blank
        // bitmap gives an empty list.
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                if (ink(b, x, y) > 0) {
                    rows.add(y);
                    break;
                }
            }
        }
        return rows;
    }

    private static double mean(List<Integer> values) {
        // Gives -1 for an empty list.
        return values.stream().mapToInt(Integer::intValue).average().orElse(-1);
    }

    /** Which palette colour the pixel is nearest to. */
    private static int nearest(int pixel, String[] palette) {
        // Squared RGB distance with alpha ignored; the first closest entry wins a tie, and an
        // empty palette gives -1.
        int best = -1;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < palette.length; i++) {
            int c = Color.parseColor(palette[i]);
            double d = Math.pow(Color.red(c) - Color.red(pixel), 2) + Math.pow(Color.green(c) - Color.green(pixel), 2) + Math.pow(Color.blue(c) - Color.blue(pixel), 2);
            if (d < bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        return best;
    }

    private static void idle() {
        // Runs main-looper tasks that are already due, without moving the clock; delayed tasks
        // need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's threads and the main looper run until done (10 s at most). */
    private static boolean await(BooleanSupplier done) {
        // Up to 500 checks 20 ms apart, about 10 s. The real sleep lets the app's background
        // threads run, and the idle after it delivers what they posted to the main thread.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        // Returns the final check so callers can assert it; a timeout does not fail here by
        // itself.
        return done.getAsBoolean();
    }
}
