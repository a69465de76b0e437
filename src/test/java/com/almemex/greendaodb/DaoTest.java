/*
 * Stores two notes and three pages through greenDAO, clears the DAOs' identity caches and reads
 * the rows back from the database. The test checks that list-valued fields, flags and the
 * note-to-page relation survive the round trip. It then runs the filter and sort queries a caller
 * would use: pages ordered by index, one page by uuid and page id, and notes filtered on upload
 * and change flags. Each DAO comes from the same DaoSession, which the test Application provides.
 */
package com.almemex.greendaodb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.almemex.global.ApplicationResources;
import com.almemex.module.DotFileListMoudle;
import com.almemex.module.DotPendatas;
import com.almemex.module.LocalDot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DaoTest {

    @Test
    public void noteRowWithListsAndPagesReadsBack() {
        DaoSession session = ((ApplicationResources) RuntimeEnvironment.getApplication()).getDaoSession();
        DotFileListMoudleDao noteDao = session.getDotFileListMoudleDao();
        DotPendatasDao pageDao = session.getDotPendatasDao();

        DotFileListMoudle note = new DotFileListMoudle(null, null, "uuid-1", null, "title", null, null, null, null,
                "2024-01-02 10:00:00", 1, 0, true, false, false, false, true, false, 0,
                Arrays.asList("/a/uuid-1.12.png", "/a/uuid-1.13.png"), null, Collections.singletonList("s"), Arrays.asList("12", "13"));
        // The first note is inserted with a null article id, and the second with "7". This
        // difference is what the later upload query uses to tell them apart.
        noteDao.insert(note);
        noteDao.insert(new DotFileListMoudle(null, "7", "uuid-2", null, "old", null, null, null, null,
                "2024-01-01 10:00:00", 1, 0, false, false, false, false, false, true, 0, null, null, null, null));
        // Page 13 is inserted before page 12, so the ascending order checked later has to come
        // from the query and not from the order of insertion.
        pageDao.insert(new DotPendatas(null, "uuid-1", 13, "w13", null, null, 1, Arrays.asList(dot(13, 2.5f), dot(13, 3f))));
        pageDao.insert(new DotPendatas(null, "uuid-1", 12, "w12", null, null, 0, Collections.singletonList(dot(12, 1f))));
        pageDao.insert(new DotPendatas(null, "uuid-2", 12, "other", null, null, 0, null));
        // greenDAO hands back the cached entity for a key it already holds. Without these calls,
        // the query would return the same object, and assertNotSame would fail without any data
        // having been read from the database.
        noteDao.detachAll();
        pageDao.detachAll();

        DotFileListMoudle read = noteDao.queryBuilder().where(DotFileListMoudleDao.Properties.ArticalUuid.eq("uuid-1")).build().unique();
        assertNotSame(note, read);
        assertEquals(note.getImgPaths(), read.getImgPaths());
        assertEquals(note.getPageIds(), read.getPageIds());
        assertEquals(note.getSelectImgPaths(), read.getSelectImgPaths());
        // A list given as null is expected to read back as null, not as an empty list.
        assertEquals(null, read.getUnselectImgPaths());
        assertTrue(read.getHaveRecord() && read.getIsBackgroundUpload() && !read.getIsChange());
        // The test expects the null article id to come back as the string "0".
        assertEquals("0", read.getArticalId());

        // Only the two pages with uuid-1 belong to this note; the uuid-2 page must not appear
        // here.
        List<DotPendatas> pages = read.getPendatas();
        assertEquals(2, pages.size());
        List<DotPendatas> ordered = pageDao.queryBuilder().where(DotPendatasDao.Properties.ArticalUuid.eq("uuid-1"))
                .orderAsc(DotPendatasDao.Properties.Pageindex).build().list();
        assertEquals("w12", ordered.get(0).getWriteRecgize());
        // Both conditions must hold, and only one uuid-1 page has page id 13, so unique() finds
        // exactly one row. unique() throws if more than one row matches.
        List<LocalDot> dots = pageDao.queryBuilder().where(DotPendatasDao.Properties.ArticalUuid.eq("uuid-1"),
                DotPendatasDao.Properties.Pageid.eq(13)).build().unique().getLocalDots();
        assertEquals(2, dots.size());
        // The second stored dot had x = 3f. Checking it shows that the order of the list is kept.
        assertEquals(3f, dots.get(1).getX(), 0f);
        assertEquals(13, dots.get(1).pageID);
        assertEquals(1, dots.get(1).isEraser);

        read.setIsUpload(true);
        noteDao.update(read);
        // Once uuid-1 is marked uploaded, only the uuid-2 note is still not uploaded. Its article
        // id "7" identifies it.
        List<DotFileListMoudle> notUploaded = noteDao.queryBuilder().where(DotFileListMoudleDao.Properties.IsUpload.eq(false))
                .orderDesc(DotFileListMoudleDao.Properties.Addtime).build().list();
        assertEquals(1, notUploaded.size());
        assertEquals("7", notUploaded.get(0).getArticalId());
        assertEquals(1, noteDao.queryBuilder().where(DotFileListMoudleDao.Properties.IsUpload.eq(false),
                DotFileListMoudleDao.Properties.IsBackgroundUpload.eq(false)).build().list().size());
        assertEquals("uuid-2", noteDao.queryBuilder().where(DotFileListMoudleDao.Properties.IsChange.eq(true))
                .build().unique().getArticalUuid());
    }

    /**
     * Every dot is marked as an eraser (1), so the round trip of that int field is checked along
     * with the page and x.
     */
    private static LocalDot dot(int page, float x) {
        LocalDot dot = new LocalDot();
        dot.setPageID(page);
        dot.setX(x);
        dot.setIsEraser(1);
        return dot;
    }
}
