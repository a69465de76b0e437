/*
 * Maps DotFileListMoudle objects to and from the DOT_FILE_LIST_MOUDLE table. Three layouts must
 * stay in step: the Property ordinals, the column order in createTable, and the indices used by
 * bindValues (ordinal plus one) and readEntity (offset plus ordinal). Strings and the id are bound
 * only when non-null, the int and boolean fields always are, and the four String lists pass
 * through a StringListConverter. Reads go through readEntity and writes through bindValues, and
 * after an insert updateKeyAfterInsert writes the new row id back into the entity.
 */
package com.almemex.greendaodb;

import java.util.List;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import com.almemex.module.DotFileListMoudle;

/** 
 * DAO for table "DOT_FILE_LIST_MOUDLE".
*/
public class DotFileListMoudleDao extends AbstractDao<DotFileListMoudle, Long> {

    public static final String TABLENAME = "DOT_FILE_LIST_MOUDLE";

    /**
     * Properties of entity DotFileListMoudle.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the only primary key, stored in the column named _id; each ordinal is also
         * the cursor offset that readEntity adds.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ArticalId = new Property(1, String.class, "articalId", false, "ARTICAL_ID");
        public final static Property ArticalUuid = new Property(2, String.class, "articalUuid", false, "ARTICAL_UUID");
        public final static Property ExtraarticalUuid = new Property(3, String.class, "extraarticalUuid", false, "EXTRAARTICAL_UUID");
        public final static Property Title = new Property(4, String.class, "title", false, "TITLE");
        public final static Property Lablename = new Property(5, String.class, "lablename", false, "LABLENAME");
        public final static Property Recordpath = new Property(6, String.class, "recordpath", false, "RECORDPATH");
        public final static Property VoiceTime = new Property(7, String.class, "voiceTime", false, "VOICE_TIME");
        public final static Property Trajectory = new Property(8, String.class, "trajectory", false, "TRAJECTORY");
        public final static Property Addtime = new Property(9, String.class, "addtime", false, "ADDTIME");
        /**
         * Java int and boolean fields map to INTEGER NOT NULL columns, so they have no null state
         * in the database.
         */
        public final static Property Articaltype = new Property(10, int.class, "articaltype", false, "ARTICALTYPE");
        public final static Property Status = new Property(11, int.class, "status", false, "STATUS");
        /**
         * Booleans are stored as 1 or 0, and any non-zero value reads back as true.
         */
        public final static Property HaveRecord = new Property(12, boolean.class, "haveRecord", false, "HAVE_RECORD");
        public final static Property IsRecordUpload = new Property(13, boolean.class, "isRecordUpload", false, "IS_RECORD_UPLOAD");
        public final static Property IsImgUpload = new Property(14, boolean.class, "isImgUpload", false, "IS_IMG_UPLOAD");
        public final static Property IsUpload = new Property(15, boolean.class, "isUpload", false, "IS_UPLOAD");
        public final static Property IsBackgroundUpload = new Property(16, boolean.class, "isBackgroundUpload", false, "IS_BACKGROUND_UPLOAD");
        public final static Property IsChange = new Property(17, boolean.class, "isChange", false, "IS_CHANGE");
        public final static Property Submit = new Property(18, int.class, "submit", false, "SUBMIT");
        /**
         * Each of the four list fields is stored as one TEXT value, in the form
         * StringListConverter gives it.
         */
        public final static Property ImgPaths = new Property(19, String.class, "imgPaths", false, "IMG_PATHS");
        public final static Property UnselectImgPaths = new Property(20, String.class, "unselectImgPaths", false, "UNSELECT_IMG_PATHS");
        public final static Property SelectImgPaths = new Property(21, String.class, "selectImgPaths", false, "SELECT_IMG_PATHS");
        public final static Property PageIds = new Property(22, String.class, "pageIds", false, "PAGE_IDS");
    }

    /**
     * Kept so attachEntity can hand it to each entity this DAO loads or stores.
     */
    private DaoSession daoSession;

    /**
     * One converter per list column, used in pairs: convertToDatabaseValue on write and
     * convertToEntityProperty on read.
     */
    private final StringListConverter imgPathsConverter = new StringListConverter();
    private final StringListConverter unselectImgPathsConverter = new StringListConverter();
    private final StringListConverter selectImgPathsConverter = new StringListConverter();
    private final StringListConverter pageIdsConverter = new StringListConverter();

    /**
     * The session is stored again here because attachEntity needs it typed as this DaoSession.
     */
    public DotFileListMoudleDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, creating a table that already exists does nothing instead of
        // raising an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The 23 columns appear in Property ordinal order. Moving a column here without the same
        // change to Properties, bindValues and readEntity would read and write the wrong fields.
        db.execSQL("CREATE TABLE " + constraint + "\"DOT_FILE_LIST_MOUDLE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"ARTICAL_ID\" TEXT," + // 1: articalId
                "\"ARTICAL_UUID\" TEXT," + // 2: articalUuid
                "\"EXTRAARTICAL_UUID\" TEXT," + // 3: extraarticalUuid
                "\"TITLE\" TEXT," + // 4: title
                "\"LABLENAME\" TEXT," + // 5: lablename
                "\"RECORDPATH\" TEXT," + // 6: recordpath
                "\"VOICE_TIME\" TEXT," + // 7: voiceTime
                "\"TRAJECTORY\" TEXT," + // 8: trajectory
                "\"ADDTIME\" TEXT," + // 9: addtime
                "\"ARTICALTYPE\" INTEGER NOT NULL ," + // 10: articaltype
                "\"STATUS\" INTEGER NOT NULL ," + // 11: status
                "\"HAVE_RECORD\" INTEGER NOT NULL ," + // 12: haveRecord
                "\"IS_RECORD_UPLOAD\" INTEGER NOT NULL ," + // 13: isRecordUpload
                "\"IS_IMG_UPLOAD\" INTEGER NOT NULL ," + // 14: isImgUpload
                "\"IS_UPLOAD\" INTEGER NOT NULL ," + // 15: isUpload
                "\"IS_BACKGROUND_UPLOAD\" INTEGER NOT NULL ," + // 16: isBackgroundUpload
                "\"IS_CHANGE\" INTEGER NOT NULL ," + // 17: isChange
                "\"SUBMIT\" INTEGER NOT NULL ," + // 18: submit
                "\"IMG_PATHS\" TEXT," + // 19: imgPaths
                "\"UNSELECT_IMG_PATHS\" TEXT," + // 20: unselectImgPaths
                "\"SELECT_IMG_PATHS\" TEXT," + // 21: selectImgPaths
                "\"PAGE_IDS\" TEXT);"); // 22: pageIds
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Called through DaoMaster.dropAllTables, which DevOpenHelper runs on upgrade; with
        // ifExists true, a missing table raises no error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DOT_FILE_LIST_MOUDLE\"";
        db.execSQL(sql);
    }

    /**
     * Fills an insert or update statement from the entity; parameter n carries the column with
     * ordinal n - 1, so title (ordinal 4) is parameter 5.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, DotFileListMoudle entity) {
        // Clearing first matters because a statement is reused. A null field is skipped below, and
        // without the clear it would keep the previous entity's value instead of binding NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 as NULL, so on insert SQLite picks a new rowid for the
        // INTEGER PRIMARY KEY.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        // Every nullable String field follows this pattern; articalId, ordinal 1, goes to
        // parameter 2.
        String articalId = entity.getArticalId();
        if (articalId != null) {
            stmt.bindString(2, articalId);
        }
 
        String articalUuid = entity.getArticalUuid();
        if (articalUuid != null) {
            stmt.bindString(3, articalUuid);
        }
 
        String extraarticalUuid = entity.getExtraarticalUuid();
        if (extraarticalUuid != null) {
            stmt.bindString(4, extraarticalUuid);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(5, title);
        }
 
        String lablename = entity.getLablename();
        if (lablename != null) {
            stmt.bindString(6, lablename);
        }
 
        String recordpath = entity.getRecordpath();
        if (recordpath != null) {
            stmt.bindString(7, recordpath);
        }
 
        String voiceTime = entity.getVoiceTime();
        if (voiceTime != null) {
            stmt.bindString(8, voiceTime);
        }
 
        String trajectory = entity.getTrajectory();
        if (trajectory != null) {
            stmt.bindString(9, trajectory);
        }
 
        String addtime = entity.getAddtime();
        if (addtime != null) {
            stmt.bindString(10, addtime);
        }
        // Primitive fields are bound every time, matching their NOT NULL columns.
        stmt.bindLong(11, entity.getArticaltype());
        stmt.bindLong(12, entity.getStatus());
        // True is written as 1 and false as 0.
        stmt.bindLong(13, entity.getHaveRecord() ? 1L: 0L);
        stmt.bindLong(14, entity.getIsRecordUpload() ? 1L: 0L);
        stmt.bindLong(15, entity.getIsImgUpload() ? 1L: 0L);
        stmt.bindLong(16, entity.getIsUpload() ? 1L: 0L);
        stmt.bindLong(17, entity.getIsBackgroundUpload() ? 1L: 0L);
        stmt.bindLong(18, entity.getIsChange() ? 1L: 0L);
        // submit, ordinal 18, is the last primitive; the list columns follow from parameter 20.
        stmt.bindLong(19, entity.getSubmit());
 
        // A null list leaves the column NULL, which readEntity turns back into null rather than an
        // empty list.
        List imgPaths = entity.getImgPaths();
        if (imgPaths != null) {
            stmt.bindString(20, imgPathsConverter.convertToDatabaseValue(imgPaths));
        }
 
        List unselectImgPaths = entity.getUnselectImgPaths();
        if (unselectImgPaths != null) {
            stmt.bindString(21, unselectImgPathsConverter.convertToDatabaseValue(unselectImgPaths));
        }
 
        List selectImgPaths = entity.getSelectImgPaths();
        if (selectImgPaths != null) {
            stmt.bindString(22, selectImgPathsConverter.convertToDatabaseValue(selectImgPaths));
        }
 
        List pageIds = entity.getPageIds();
        if (pageIds != null) {
            stmt.bindString(23, pageIdsConverter.convertToDatabaseValue(pageIds));
        }
    }

    /**
     * Same binding as the DatabaseStatement version above, for the platform SQLiteStatement; any
     * change to one must be made to the other.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, DotFileListMoudle entity) {
        // Cleared for the same reason as above, since null fields are skipped.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String articalId = entity.getArticalId();
        if (articalId != null) {
            stmt.bindString(2, articalId);
        }
 
        String articalUuid = entity.getArticalUuid();
        if (articalUuid != null) {
            stmt.bindString(3, articalUuid);
        }
 
        String extraarticalUuid = entity.getExtraarticalUuid();
        if (extraarticalUuid != null) {
            stmt.bindString(4, extraarticalUuid);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(5, title);
        }
 
        String lablename = entity.getLablename();
        if (lablename != null) {
            stmt.bindString(6, lablename);
        }
 
        String recordpath = entity.getRecordpath();
        if (recordpath != null) {
            stmt.bindString(7, recordpath);
        }
 
        String voiceTime = entity.getVoiceTime();
        if (voiceTime != null) {
            stmt.bindString(8, voiceTime);
        }
 
        String trajectory = entity.getTrajectory();
        if (trajectory != null) {
            stmt.bindString(9, trajectory);
        }
 
        String addtime = entity.getAddtime();
        if (addtime != null) {
            stmt.bindString(10, addtime);
        }
        // Parameters 11 to 19 line up with ordinals 10 to 18, as in the other overload.
        stmt.bindLong(11, entity.getArticaltype());
        stmt.bindLong(12, entity.getStatus());
        stmt.bindLong(13, entity.getHaveRecord() ? 1L: 0L);
        stmt.bindLong(14, entity.getIsRecordUpload() ? 1L: 0L);
        stmt.bindLong(15, entity.getIsImgUpload() ? 1L: 0L);
        stmt.bindLong(16, entity.getIsUpload() ? 1L: 0L);
        stmt.bindLong(17, entity.getIsBackgroundUpload() ? 1L: 0L);
        stmt.bindLong(18, entity.getIsChange() ? 1L: 0L);
        stmt.bindLong(19, entity.getSubmit());
 
        // List columns go to parameters 20 to 23 as converter strings.
        List imgPaths = entity.getImgPaths();
        if (imgPaths != null) {
            stmt.bindString(20, imgPathsConverter.convertToDatabaseValue(imgPaths));
        }
 
        List unselectImgPaths = entity.getUnselectImgPaths();
        if (unselectImgPaths != null) {
            stmt.bindString(21, unselectImgPathsConverter.convertToDatabaseValue(unselectImgPaths));
        }
 
        List selectImgPaths = entity.getSelectImgPaths();
        if (selectImgPaths != null) {
            stmt.bindString(22, selectImgPathsConverter.convertToDatabaseValue(selectImgPaths));
        }
 
        List pageIds = entity.getPageIds();
        if (pageIds != null) {
            stmt.bindString(23, pageIdsConverter.convertToDatabaseValue(pageIds));
        }
    }

    @Override
    protected final void attachEntity(DotFileListMoudle entity) {
        super.attachEntity(entity);
        // Gives each entity this DAO touches a reference to the session it belongs to.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of this entity's part of the row, at offset + 0; a NULL
        // there yields a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public DotFileListMoudle readEntity(Cursor cursor, int offset) {
        // Builds a new entity through its all-fields constructor, whose parameter order must match
        // the columns; offset is where this entity's columns begin in the cursor row.
        DotFileListMoudle entity = new DotFileListMoudle( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // articalId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // articalUuid
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // extraarticalUuid
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // title
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // lablename
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // recordpath
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // voiceTime
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // trajectory
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // addtime
            cursor.getInt(offset + 10), // articaltype
            cursor.getInt(offset + 11), // status
            cursor.getShort(offset + 12) != 0, // haveRecord
            cursor.getShort(offset + 13) != 0, // isRecordUpload
            cursor.getShort(offset + 14) != 0, // isImgUpload
            cursor.getShort(offset + 15) != 0, // isUpload
            cursor.getShort(offset + 16) != 0, // isBackgroundUpload
            cursor.getShort(offset + 17) != 0, // isChange
            cursor.getInt(offset + 18), // submit
            cursor.isNull(offset + 19) ? null : imgPathsConverter.convertToEntityProperty(cursor.getString(offset + 19)), // imgPaths
            cursor.isNull(offset + 20) ? null : unselectImgPathsConverter.convertToEntityProperty(cursor.getString(offset + 20)), // unselectImgPaths
            cursor.isNull(offset + 21) ? null : selectImgPathsConverter.convertToEntityProperty(cursor.getString(offset + 21)), // selectImgPaths
            cursor.isNull(offset + 22) ? null : pageIdsConverter.convertToEntityProperty(cursor.getString(offset + 22)) // pageIds
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, DotFileListMoudle entity, int offset) {
        // Refills an existing entity field by field, with the same offsets and null handling as
        // the constructor path, so a reload updates the object the caller already holds.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setArticalId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setArticalUuid(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setExtraarticalUuid(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setTitle(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setLablename(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setRecordpath(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setVoiceTime(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setTrajectory(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setAddtime(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        // Primitive columns are read without a null check because the table declares them NOT
        // NULL.
        entity.setArticaltype(cursor.getInt(offset + 10));
        entity.setStatus(cursor.getInt(offset + 11));
        // getShort(...) != 0 reverses the 1 or 0 written by bindValues.
        entity.setHaveRecord(cursor.getShort(offset + 12) != 0);
        entity.setIsRecordUpload(cursor.getShort(offset + 13) != 0);
        entity.setIsImgUpload(cursor.getShort(offset + 14) != 0);
        entity.setIsUpload(cursor.getShort(offset + 15) != 0);
        entity.setIsBackgroundUpload(cursor.getShort(offset + 16) != 0);
        entity.setIsChange(cursor.getShort(offset + 17) != 0);
        entity.setSubmit(cursor.getInt(offset + 18));
        // A stored list string is turned back into a List by the matching converter; NULL stays
        // null.
        entity.setImgPaths(cursor.isNull(offset + 19) ? null : imgPathsConverter.convertToEntityProperty(cursor.getString(offset + 19)));
        entity.setUnselectImgPaths(cursor.isNull(offset + 20) ? null : unselectImgPathsConverter.convertToEntityProperty(cursor.getString(offset + 20)));
        entity.setSelectImgPaths(cursor.isNull(offset + 21) ? null : selectImgPathsConverter.convertToEntityProperty(cursor.getString(offset + 21)));
        entity.setPageIds(cursor.isNull(offset + 22) ? null : pageIdsConverter.convertToEntityProperty(cursor.getString(offset + 22)));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(DotFileListMoudle entity, long rowId) {
        // Writes the rowid SQLite assigned back into the entity, so a row inserted as id 42 can
        // then be found by key 42.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(DotFileListMoudle entity) {
        // A null entity has no key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DotFileListMoudle entity) {
        // True once the id is set, either by the caller or after an insert.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Rows have a primary key, so entities can be updated in place by id.
        return true;
    }
    
}
