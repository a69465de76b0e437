package com.almemex.service;

import android.content.Intent;
import android.os.Environment;

import com.almemex.global.ApplicationResources;
import com.almemex.global.Constants;
import com.almemex.greendaodb.DaoMaster;
import com.almemex.greendaodb.DaoSession;
import com.almemex.greendaodb.DotFileListMoudleDao;
import com.almemex.module.DotFileListMoudle;
import com.almemex.module.DotPendatas;
import com.almemex.module.LocalDot;
import com.almemex.module.MessageEvent;
import com.almemex.TestServer;
import com.almemex.server.StubServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {
    private static final StubServer server = TestServer.get();

    private DaoSession session;
    private DotFileListMoudleDao stored;
    private ServiceController<UploadService> service;
    private final AtomicInteger uploadSuccess = new AtomicInteger();
    private int startId;

    @Before
    public void setUp() {
        session = ((ApplicationResources) RuntimeEnvironment.getApplication()).getDaoSession();
        // Rows as they are in the database, not the objects the service holds.
        stored = new DaoMaster(session.getDatabase()).newSession(IdentityScopeType.None).getDotFileListMoudleDao();
        EventBus.getDefault().register(this);
        service = Robolectric.buildService(UploadService.class).create();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(MessageEvent event) {
        if ("upload_success".equals(event.getMessage())) {
            uploadSuccess.incrementAndGet();
        }
    }

    @Test
    public void uploadsQueuedNotesAndNotesStartedLater() throws Exception {
        int before = server.articleCount();
        DotFileListMoudle a = saveNote(2, false, false);
        DotFileListMoudle b = saveNote(3, true, false);
        start(a);
        start(b);
        await(2, a, b);
        // The same service instance, after its queue ran empty.
        DotFileListMoudle c = saveNote(4, false, false);
        start(c);
        await(3, c);

        Set<String> texts = new HashSet<>();
        for (DotFileListMoudle note : Arrays.asList(a, b, c)) {
            DotFileListMoudle row = row(note);
            assertFalse(row.getIsBackgroundUpload());
            JSONObject article = new JSONObject(server.article(Integer.parseInt(row.getArticalId())));
            assertEquals(note.getArticalUuid(), article.getString("articaluuid"));
            assertEquals(note.getTitle(), article.getString("title"));
            assertArrayEquals(bytes(note.getImgPaths().get(0)), bytes(server.file(article.getString("imgurl")).toString()));
            assertTrue(article.getString("trajectory").startsWith("http://"));
            assertTrue(Files.size(server.file(article.getString("trajectory"))) > 0);
            assertEquals("0", article.getString("writercgflag"));
            texts.add(URLDecoder.decode(article.getString("content"), "UTF-8"));
        }
        String videourl = new JSONObject(server.article(Integer.parseInt(row(b).getArticalId()))).getString("videourl");
        assertEquals(videourl, row(b).getRecordpath());
        assertArrayEquals(bytes(audio(b.getArticalUuid()).getPath()), bytes(server.file(videourl).toString()));
        assertEquals("one text a note", 3, texts.size());
        assertEquals(3, server.articleCount() - before);
        assertEquals(3, uploadSuccess.get());
    }

    @Test
    public void failedNoteIsLeftForRetryAndQueueGoesOn() throws Exception {
        int before = server.articleCount();
        DotFileListMoudle a = saveNote(2, false, false);
        DotFileListMoudle failing = saveNote(3, false, true);
        DotFileListMoudle b = saveNote(4, false, false);
        start(a);
        start(failing);
        start(b);
        await(2, a, b);

        DotFileListMoudle row = row(failing);
        assertFalse(row.getIsUpload());
        assertFalse(row.getIsBackgroundUpload());
        assertFalse(row(b).getIsBackgroundUpload());
        assertEquals(2, server.articleCount() - before);
        assertEquals(2, uploadSuccess.get());
    }

    @Test
    public void noteWhosePageFailsSendsNoOtherPage() throws Exception {
        DotFileListMoudle failing = saveNote(2, false, true);
        File second = new File(failing.getImgPaths().get(0).replace(".7.png", ".8.png"));
        Files.write(second.toPath(), "second page".getBytes());
        failing.getSelectImgPaths().add(second.getAbsolutePath());
        session.getDotFileListMoudleDao().update(failing);
        DotFileListMoudle b = saveNote(3, false, false);
        start(failing);
        start(b);
        await(1, b);

        assertFalse(row(failing).getIsUpload());
        try (Stream<Path> files = Files.list(server.file("/f/"))) {
            assertFalse(files.anyMatch(f -> f.getFileName().toString().contains(failing.getArticalUuid())));
        }
    }

    @Test
    public void failedRecordingIsLeftForRetryAndQueueGoesOn() throws Exception {
        DotFileListMoudle recorded = saveNote(2, true, false);
        Files.write(audio(recorded.getArticalUuid()).toPath(), new byte[0]);
        DotFileListMoudle b = saveNote(3, false, false);
        start(recorded);
        start(b);
        await(1, b);

        DotFileListMoudle row = row(recorded);
        assertFalse(row.getIsUpload());
        assertFalse(row.getIsBackgroundUpload());
        assertEquals(audio(recorded.getArticalUuid()).getAbsolutePath(), row.getRecordpath());
    }

    @Test
    public void recordingUploadedBeforeIsSentWithTheRecognizedText() throws Exception {
        DotFileListMoudle note = saveNote(2, false, false);
        String url = server.baseUrl().substring("http://".length()) + "f/1_" + note.getArticalUuid() + ".MP3";
        note.setHaveRecord(true);
        note.setRecordpath(url);
        session.getDotFileListMoudleDao().update(note);
        start(note);
        await(1, note);

        JSONObject article = new JSONObject(server.article(Integer.parseInt(row(note).getArticalId())));
        assertEquals(url, article.getString("videourl"));
        assertEquals("0", article.getString("writercgflag"));
    }

    @Test
    public void emptyImageEntryIsSkipped() throws Exception {
        DotFileListMoudle note = saveNote(2, false, false);
        note.getSelectImgPaths().add("");
        session.getDotFileListMoudleDao().update(note);
        start(note);
        await(1, note);

        JSONObject article = new JSONObject(server.article(Integer.parseInt(row(note).getArticalId())));
        assertArrayEquals(bytes(note.getImgPaths().get(0)), bytes(server.file(article.getString("imgurl")).toString()));
    }

    /**
     * Saves a one-page note as WriteActivity3 leaves it and marks it for upload as its
     * startUploadService does: strokes in a column, page image, optional recording. A blank page
     * image is refused by the server.
     */
    private DotFileListMoudle saveNote(int strokes, boolean record, boolean blankImage) throws IOException {
        String uuid = UUID.randomUUID().toString();
        int pageid = 7;
        File dir = new File(Environment.getExternalStorageDirectory(), "almemex");
        dir.mkdirs();
        File image = new File(dir, uuid + "." + pageid + ".png");
        Files.write(image.toPath(), blankImage ? new byte[0] : ("page of " + uuid).getBytes());
        StringBuilder pendatas = new StringBuilder("[");
        StringBuilder writeRecgize = new StringBuilder();
        List<LocalDot> dots = new ArrayList<>();
        for (int i = 0; i < strokes; i++) {
            int y = 100 * i;
            pendatas.append(i > 0 ? "," : "").append("{\"x\":\"10,20\",\"y\":\"").append(y).append(",").append(y + 5).append("\"}");
            writeRecgize.append(i > 0 ? ";" : "").append("1000 ").append(y * 100).append(",2000 ").append(y * 100 + 500);
            for (int type = 0; type < 3; type += 2) {
                LocalDot dot = new LocalDot();
                dot.setPageID(pageid);
                dot.setBookID(100);
                dot.setDotType(type);
                dot.setX(10 + type * 5);
                dot.setY(y + type);
                dots.add(dot);
            }
        }
        DotPendatas page = new DotPendatas(null, uuid, pageid, writeRecgize.toString(), writeRecgize.toString(), pendatas.append("]").toString(), 0, dots);
        session.getDotPendatasDao().insert(page);

        DotFileListMoudle note = new DotFileListMoudle();
        note.setArticalUuid(uuid);
        note.setTitle("note " + strokes);
        note.setLablename("[]");
        note.setArticaltype(1);
        note.setStatus(1);
        note.setAddtime(String.valueOf(System.currentTimeMillis() / 1000));
        note.setPageIds(new ArrayList<>(Arrays.asList(String.valueOf(pageid))));
        note.setImgPaths(new ArrayList<>(Arrays.asList(image.getAbsolutePath())));
        note.setSelectImgPaths(new ArrayList<>(Arrays.asList(image.getAbsolutePath())));
        note.setUnselectImgPaths(new ArrayList<>());
        note.setHaveRecord(record);
        note.setVoiceTime("00:00");
        if (record) {
            File audio = audio(uuid);
            audio.getParentFile().mkdirs();
            Files.write(audio.toPath(), ("recording of " + uuid).getBytes());
            note.setRecordpath(audio.getAbsolutePath());
            note.setVoiceTime("00:03");
        }
        note.setIsBackgroundUpload(true);
        note.setIsUpload(false);
        session.getDotFileListMoudleDao().insert(note);
        return note;
    }

    private static File audio(String uuid) {
        return new File(Environment.getExternalStorageDirectory(), "hjxaudio/" + uuid + ".MP3");
    }

    /** Hands the note to the service as startService(intent) does. */
    private void start(DotFileListMoudle note) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UploadService.class);
        intent.putExtra("articaluuid", note.getArticalUuid());
        intent.putExtra("submit", note.getSubmit());
        service.withIntent(intent).startCommand(0, ++startId);
    }

    /** Waits (10 s at most) for the notes' rows to be marked uploaded and for that many success events. */
    private void await(int events, DotFileListMoudle... notes) throws InterruptedException {
        for (DotFileListMoudle note : notes) {
            for (int i = 0; i < 200 && !row(note).getIsUpload(); i++) {
                Thread.sleep(50);
            }
            assertTrue(note.getTitle() + " uploaded", row(note).getIsUpload());
        }
        for (int i = 0; i < 40 && uploadSuccess.get() < events; i++) {
            Thread.sleep(50);
        }
    }

    private DotFileListMoudle row(DotFileListMoudle note) {
        return stored.queryBuilder().where(DotFileListMoudleDao.Properties.ArticalUuid.eq(note.getArticalUuid())).build().unique();
    }

    private static byte[] bytes(String path) throws IOException {
        return Files.readAllBytes(new File(path).toPath());
    }
}
