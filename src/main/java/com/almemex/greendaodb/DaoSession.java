/*
 * Holds one DAO per entity, each built from its own copy of the master's config with the identity
 * scope the caller chose. It registers them by entity class so the session's generic calls reach
 * the right DAO.
 */
package com.almemex.greendaodb;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import com.almemex.module.DotFileListMoudle;
import com.almemex.module.DotPendatas;

/**
 * {@inheritDoc}
 * 
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig dotFileListMoudleDaoConfig;
    private final DaoConfig dotPendatasDaoConfig;

    private final DotFileListMoudleDao dotFileListMoudleDao;
    private final DotPendatasDao dotPendatasDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloned so this session's identity scope and caches stay separate from the master's map
        // and from other sessions.
        dotFileListMoudleDaoConfig = daoConfigMap.get(DotFileListMoudleDao.class).clone();
        dotFileListMoudleDaoConfig.initIdentityScope(type);

        dotPendatasDaoConfig = daoConfigMap.get(DotPendatasDao.class).clone();
        dotPendatasDaoConfig.initIdentityScope(type);

        dotFileListMoudleDao = new DotFileListMoudleDao(dotFileListMoudleDaoConfig, this);
        dotPendatasDao = new DotPendatasDao(dotPendatasDaoConfig, this);

        // Maps each entity class to its DAO for the session's class-based insert, load and delete
        // methods.
        registerDao(DotFileListMoudle.class, dotFileListMoudleDao);
        registerDao(DotPendatas.class, dotPendatasDao);
    }

    public DotFileListMoudleDao getDotFileListMoudleDao() {
        return dotFileListMoudleDao;
    }

    public DotPendatasDao getDotPendatasDao() {
        return dotPendatasDao;
    }

}
