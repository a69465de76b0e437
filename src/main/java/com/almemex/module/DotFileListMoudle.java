package com.almemex.module;

import android.text.TextUtils;

import com.almemex.greendaodb.DaoSession;
import com.almemex.greendaodb.DotFileListMoudleDao;
import com.almemex.greendaodb.DotPendatasDao;

import java.util.List;

import org.greenrobot.greendao.DaoException;
import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.ToMany;

@Entity
public class DotFileListMoudle {
    @Id
    private Long id;
    private String articalId;
    private String articalUuid;
    private String extraarticalUuid;
    private String title;
    private String lablename;
    private String recordpath;
    private String voiceTime;
    private String trajectory;
    private String addtime;
    private int articaltype;
    private int status;
    private boolean haveRecord;
    private boolean isRecordUpload;
    private boolean isImgUpload;
    private boolean isUpload;
    private boolean isBackgroundUpload;
    private boolean isChange;
    private int submit;
    private List<String> imgPaths;
    private List<String> unselectImgPaths;
    private List<String> selectImgPaths;
    private List<String> pageIds;
    @ToMany(referencedJoinProperty = "articalUuid")
    private List<DotPendatas> pendatas;
    public DotFileListMoudle() {
    }
    public DotFileListMoudle(Long id, String articalId, String articalUuid, String extraarticalUuid, String title, String lablename, String recordpath, String voiceTime, String trajectory, String addtime, int articaltype, int status, boolean haveRecord, boolean isRecordUpload, boolean isImgUpload, boolean isUpload, boolean isBackgroundUpload, boolean isChange, int submit, List<String> imgPaths, List<String> unselectImgPaths, List<String> selectImgPaths,List<String> pageIds) {
        this.id = id;
        this.articalId = articalId;
        this.articalUuid = articalUuid;
        this.extraarticalUuid = extraarticalUuid;
        this.title = title;
        this.lablename = lablename;
        this.recordpath = recordpath;
        this.voiceTime = voiceTime;
        this.trajectory = trajectory;
        this.addtime = addtime;
        this.articaltype = articaltype;
        this.status = status;
        this.haveRecord = haveRecord;
        this.isRecordUpload = isRecordUpload;
        this.isImgUpload = isImgUpload;
        this.isUpload = isUpload;
        this.isBackgroundUpload = isBackgroundUpload;
        this.isChange = isChange;
        this.submit = submit;
        this.imgPaths = imgPaths;
        this.unselectImgPaths = unselectImgPaths;
        this.selectImgPaths = selectImgPaths;
        this.pageIds = pageIds;
    }
    public Long getId() {
        return this.id;
    }
    public void setId(Long id) {
        this.id = id;
    }
    public String getArticalId() {
        return TextUtils.isEmpty(this.articalId)?"0":this.articalId;
    }
    public void setArticalId(String articalId) {
        this.articalId = articalId;
    }
    public String getArticalUuid() {
        return this.articalUuid;
    }
    public void setArticalUuid(String articalUuid) {
        this.articalUuid = articalUuid;
    }
    public String getTitle() {
        return this.title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public String getLablename() {
        return this.lablename;
    }
    public void setLablename(String lablename) {
        this.lablename = lablename;
    }
    public String getRecordpath() {
        return this.recordpath;
    }
    public void setRecordpath(String recordpath) {
        this.recordpath = recordpath;
    }
    public String getVoiceTime() {
        return this.voiceTime;
    }
    public void setVoiceTime(String voiceTime) {
        this.voiceTime = voiceTime;
    }
    public String getTrajectory() {
        return this.trajectory;
    }
    public void setTrajectory(String trajectory) {
        this.trajectory = trajectory;
    }
    public String getAddtime() {
        return this.addtime;
    }
    public void setAddtime(String addtime) {
        this.addtime = addtime;
    }
    public int getArticaltype() {
        return this.articaltype;
    }
    public void setArticaltype(int articaltype) {
        this.articaltype = articaltype;
    }
    public int getStatus() {
        return this.status;
    }
    public void setStatus(int status) {
        this.status = status;
    }
    public boolean getHaveRecord() {
        return this.haveRecord;
    }
    public void setHaveRecord(boolean haveRecord) {
        this.haveRecord = haveRecord;
    }
    public boolean getIsRecordUpload() {
        return this.isRecordUpload;
    }
    public void setIsRecordUpload(boolean isRecordUpload) {
        this.isRecordUpload = isRecordUpload;
    }
    public boolean getIsImgUpload() {
        return this.isImgUpload;
    }
    public void setIsImgUpload(boolean isImgUpload) {
        this.isImgUpload = isImgUpload;
    }
    public boolean getIsUpload() {
        return this.isUpload;
    }
    public void setIsUpload(boolean isUpload) {
        this.isUpload = isUpload;
    }
    public int getSubmit() {
        return this.submit;
    }
    public void setSubmit(int submit) {
        this.submit = submit;
    }
    public List<String> getImgPaths() {
        return this.imgPaths;
    }
    public void setImgPaths(List<String> imgPaths) {
        this.imgPaths = imgPaths;
    }
    public List<String> getUnselectImgPaths() {
        return this.unselectImgPaths;
    }
    public void setUnselectImgPaths(List<String> unselectImgPaths) {
        this.unselectImgPaths = unselectImgPaths;
    }
    @Generated(hash = 807679357)
    private transient DotFileListMoudleDao myDao;
    @Generated(hash = 956267476)
    private transient DaoSession daoSession;
    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    @Generated(hash = 1190380493)
    public List<DotPendatas> getPendatas() {
        if (pendatas == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            DotPendatasDao targetDao = daoSession.getDotPendatasDao();
            List<DotPendatas> pendatasNew = targetDao
                    ._queryDotFileListMoudle_Pendatas(articalUuid);
            synchronized (this) {
                if (pendatas == null) {
                    pendatas = pendatasNew;
                }
            }
        }
        return pendatas;
    }
    /**
     * Resets a to-many relationship, making the next get call to query for a
     * fresh result.
     */
    @Generated(hash = 1310443001)
    public synchronized void resetPendatas() {
        pendatas = null;
    }
    /**
     * Convenient call for {@link AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    @Generated(hash = 128553479)
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }
    /**
     * Convenient call for {@link AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    @Generated(hash = 1942392019)
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }
    /**
     * Convenient call for {@link AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    @Generated(hash = 713229351)
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }
    /** called by internal mechanisms, do not call yourself. */
    @Generated(hash = 470032785)
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getDotFileListMoudleDao() : null;
    }

    public boolean getIsBackgroundUpload() {
        return this.isBackgroundUpload;
    }

    public void setIsBackgroundUpload(boolean isBackgroundUpload) {
        this.isBackgroundUpload = isBackgroundUpload;
    }

    public boolean getIsChange() {
        return this.isChange;
    }

    public void setIsChange(boolean isChange) {
        this.isChange = isChange;
    }

    public List<String> getPageIds() {
        return this.pageIds;
    }

    public void setPageIds(List<String> pageIds) {
        this.pageIds = pageIds;
    }

    public List<String> getSelectImgPaths() {
        return this.selectImgPaths;
    }

    public void setSelectImgPaths(List<String> selectImgPaths) {
        this.selectImgPaths = selectImgPaths;
    }

    public String getExtraarticalUuid() {
        return this.extraarticalUuid;
    }

    public void setExtraarticalUuid(String extraarticalUuid) {
        this.extraarticalUuid = extraarticalUuid;
    }
}
