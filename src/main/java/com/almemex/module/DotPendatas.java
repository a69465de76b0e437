/*
 * greenDAO entity holding one page of pen data for an article: page id and index, the write and
 * eraser image addresses, the pen data as a string and a list of LocalDot. Rows belong to an
 * article through articalUuid, which DotFileListMoudle names as the join property of its lazily
 * loaded pendatas list.
 */
package com.almemex.module;

import java.util.List;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

@Entity
public class DotPendatas {
    @Id
    private Long id;
    /**
     * Join key for DotFileListMoudle.getPendatas; a row whose uuid differs from the article's, or
     * is null, is not returned in that article's list.
     */
    private String articalUuid;
    private int pageid;
    private String writeRecgize;   ///笔迹 图片地址
    private String eraserRecgize;  ///橡皮擦 图片地址 自己上传后更新
    private String pendatas;
    private int pageindex;
    private List<LocalDot> localDots;

    /**
     * Takes every field in declaration order, so adding or reordering fields means changing this
     * signature and its callers to match.
     */
    public DotPendatas(Long id, String articalUuid, int pageid, String writeRecgize,String eraserRecgize, String pendatas, int pageindex,List<LocalDot> localDots) {
        this.id = id;
        this.articalUuid = articalUuid;
        this.pageid = pageid;
        this.writeRecgize = writeRecgize;
        this.eraserRecgize = eraserRecgize;
        this.pendatas = pendatas;
        this.pageindex = pageindex;
        this.localDots = localDots;
    }
    /**
     * Leaves the id, all strings and the list null and both ints zero, to be filled through the
     * setters.
     */
    public DotPendatas() {
    }
    public Long getId() {
        return this.id;
    }
    public void setId(Long id) {
        this.id = id;
    }
    public String getArticalUuid() {
        return this.articalUuid;
    }
    public void setArticalUuid(String articalUuid) {
        this.articalUuid = articalUuid;
    }
    public int getPageid() {
        return this.pageid;
    }
    public void setPageid(int pageid) {
        this.pageid = pageid;
    }
    public String getWriteRecgize() {
        return this.writeRecgize;
    }
    public void setWriteRecgize(String writeRecgize) {
        this.writeRecgize = writeRecgize;
    }
    public String getEraserRecgize() {
        return this.eraserRecgize;
    }
    public void setEraserRecgize(String eraserRecgize) {
        this.eraserRecgize = eraserRecgize;
    }
    public String getPendatas() {
        return this.pendatas;
    }
    public void setPendatas(String pendatas) {
        this.pendatas = pendatas;
    }
    public List<LocalDot> getLocalDots() {
        return this.localDots;
    }
    public void setLocalDots(List<LocalDot> localDots) {
        this.localDots = localDots;
    }

    public int getPageindex() {
        return this.pageindex;
    }

    public void setPageindex(int pageindex) {
        this.pageindex = pageindex;
    }
}
