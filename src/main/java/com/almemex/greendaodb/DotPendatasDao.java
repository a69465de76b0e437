/*
 * Maps DotPendatas entities to and from rows of DOT_PENDATAS for greenDAO. createTable and
 * dropTable manage the schema, the two bindValues methods copy an entity into an insert or update
 * statement, and the readEntity methods rebuild entities from a cursor. Column position is shared
 * by Properties, the CREATE statement, the bind indexes (position plus one) and the cursor
 * offsets, so all four must change together. The localDots list is stored as a BLOB through the
 * one converter this DAO holds. A cached query, built on first use, returns the rows with a given
 * articalUuid.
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
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

import com.almemex.module.DotPendatas;

/** 
 * DAO for table "DOT_PENDATAS".
*/
public class DotPendatasDao extends AbstractDao<DotPendatas, Long> {

    public static final String TABLENAME = "DOT_PENDATAS";

    /**
     * Properties of entity DotPendatas.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the "_id" key column: readKey reads it back, and updateKeyAfterInsert fills
         * it in after an insert.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ArticalUuid = new Property(1, String.class, "articalUuid", false, "ARTICAL_UUID");
        /**
         * Pageid and Pageindex are primitive int, so their columns are NOT NULL and they are bound
         * on every write, zero included.
         */
        public final static Property Pageid = new Property(2, int.class, "pageid", false, "PAGEID");
        public final static Property WriteRecgize = new Property(3, String.class, "writeRecgize", false, "WRITE_RECGIZE");
        public final static Property EraserRecgize = new Property(4, String.class, "eraserRecgize", false, "ERASER_RECGIZE");
        public final static Property Pendatas = new Property(5, String.class, "pendatas", false, "PENDATAS");
        public final static Property Pageindex = new Property(6, int.class, "pageindex", false, "PAGEINDEX");
        /**
         * The type here is byte[] because the column holds the converter's serialised bytes, not
         * the list itself.
         */
        public final static Property LocalDots = new Property(7, byte[].class, "localDots", false, "LOCAL_DOTS");
    }

    /**
     * One converter instance serves every bind and read in this DAO.
     */
    private final LocalDotListConverter localDotsConverter = new LocalDotListConverter();
    /**
     * Built on the first call to _queryDotFileListMoudle_Pendatas and reused after that; its
     * creation is guarded by this DAO's monitor.
     */
    private Query<DotPendatas> dotFileListMoudle_PendatasQuery;

    public DotPendatasDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it
        // against an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DOT_PENDATAS\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"ARTICAL_UUID\" TEXT," + // 1: articalUuid
                "\"PAGEID\" INTEGER NOT NULL ," + // 2: pageid
                "\"WRITE_RECGIZE\" TEXT," + // 3: writeRecgize
                "\"ERASER_RECGIZE\" TEXT," + // 4: eraserRecgize
                "\"PENDATAS\" TEXT," + // 5: pendatas
                "\"PAGEINDEX\" INTEGER NOT NULL ," + // 6: pageindex
                "\"LOCAL_DOTS\" BLOB);"); // 7: localDots
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DOT_PENDATAS\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DotPendatas entity) {
        // The statement is reused across entities and null fields are skipped below, so without
        // this clear a null field would keep the previous entity's value instead of binding NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 unbound (NULL), so SQLite picks the next rowid for the
        // INTEGER PRIMARY KEY column.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String articalUuid = entity.getArticalUuid();
        if (articalUuid != null) {
            stmt.bindString(2, articalUuid);
        }
        stmt.bindLong(3, entity.getPageid());
 
        String writeRecgize = entity.getWriteRecgize();
        if (writeRecgize != null) {
            stmt.bindString(4, writeRecgize);
        }
 
        String eraserRecgize = entity.getEraserRecgize();
        if (eraserRecgize != null) {
            stmt.bindString(5, eraserRecgize);
        }
 
        String pendatas = entity.getPendatas();
        if (pendatas != null) {
            stmt.bindString(6, pendatas);
        }
        stmt.bindLong(7, entity.getPageindex());
 
        // A null list leaves LOCAL_DOTS NULL, but an empty list still becomes a non-null BLOB
        // holding a serialised empty ArrayList.
        List localDots = entity.getLocalDots();
        if (localDots != null) {
            stmt.bindBlob(8, localDotsConverter.convertToDatabaseValue(localDots));
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DotPendatas entity) {
        // Binds the same columns as the DatabaseStatement variant above, but to the platform
        // SQLiteStatement; the two must stay in step.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String articalUuid = entity.getArticalUuid();
        if (articalUuid != null) {
            stmt.bindString(2, articalUuid);
        }
        stmt.bindLong(3, entity.getPageid());
 
        String writeRecgize = entity.getWriteRecgize();
        if (writeRecgize != null) {
            stmt.bindString(4, writeRecgize);
        }
 
        String eraserRecgize = entity.getEraserRecgize();
        if (eraserRecgize != null) {
            stmt.bindString(5, eraserRecgize);
        }
 
        String pendatas = entity.getPendatas();
        if (pendatas != null) {
            stmt.bindString(6, pendatas);
        }
        stmt.bindLong(7, entity.getPageindex());
 
        List localDots = entity.getLocalDots();
        if (localDots != null) {
            stmt.bindBlob(8, localDotsConverter.convertToDatabaseValue(localDots));
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets the key be read when this entity's columns start later in a wider
        // cursor; column offset+0 is always _id.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public DotPendatas readEntity(Cursor cursor, int offset) {
        // Arguments follow column order 0 to 7. Nullable columns turn SQL NULL into null, while
        // pageid and pageindex use getInt because their NOT NULL columns always hold a value.
        DotPendatas entity = new DotPendatas( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // articalUuid
            cursor.getInt(offset + 2), // pageid
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // writeRecgize
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // eraserRecgize
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // pendatas
            cursor.getInt(offset + 6), // pageindex
            cursor.isNull(offset + 7) ? null : localDotsConverter.convertToEntityProperty(cursor.getBlob(offset + 7)) // localDots
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, DotPendatas entity, int offset) {
        // Refreshes an existing entity in place, with the same per-column null handling as the
        // constructor form above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setArticalUuid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPageid(cursor.getInt(offset + 2));
        entity.setWriteRecgize(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setEraserRecgize(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPendatas(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setPageindex(cursor.getInt(offset + 6));
        entity.setLocalDots(cursor.isNull(offset + 7) ? null : localDotsConverter.convertToEntityProperty(cursor.getBlob(offset + 7)));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(DotPendatas entity, long rowId) {
        // Writes the SQLite rowid back into the entity, so an entity inserted with a null id
        // reports the new key, for example 42, from getId afterwards.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(DotPendatas entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DotPendatas entity) {
        // An entity whose id is still null counts as not yet stored.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets greenDAO issue UPDATE statements for these entities.
        return true;
    }
    
    /** Internal query to resolve the "pendatas" to-many relationship of DotFileListMoudle. */
    public List<DotPendatas> _queryDotFileListMoudle_Pendatas(String articalUuid) {
        // Only the lazy build is synchronized, which stops two threads from each building the
        // shared query.
        synchronized (this) {
            if (dotFileListMoudle_PendatasQuery == null) {
                QueryBuilder<DotPendatas> queryBuilder = queryBuilder();
                // The null is a placeholder for parameter 0; setParameter below replaces it on
                // every call.
                queryBuilder.where(Properties.ArticalUuid.eq(null));
                dotFileListMoudle_PendatasQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own copy of the query, so setting the parameter
        // does not disturb the same query on another thread.
        Query<DotPendatas> query = dotFileListMoudle_PendatasQuery.forCurrentThread();
        query.setParameter(0, articalUuid);
        // Gives an empty list when no row has that articalUuid.
        return query.list();
    }

}
