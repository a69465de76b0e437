/*
 * Serializable value holder for one article: its uuid, add time, record URL and path, local id,
 * numeric type, title and label text. Every field is a String or int reached through a plain
 * getter and setter pair, with no checks, defaults or derived values, so null strings and a zero
 * type pass through unchanged.
 */
package com.almemex.module;

import java.io.Serializable;

public class ArticalInfo implements Serializable {
    private String articaluuid;
    private String addtime;
    private String recordUrl;

    private String localid;
    private int articaltype;
    private String articaltitle;
    private String sendLables;

    private String recordPath;

    public String getArticaluuid() {
        return articaluuid;
    }

    public void setArticaluuid(String articaluuid) {
        this.articaluuid = articaluuid;
    }

    public String getAddtime() {
        return addtime;
    }

    public void setAddtime(String addtime) {
        this.addtime = addtime;
    }

    public String getRecordUrl() {
        return recordUrl;
    }

    public void setRecordUrl(String recordUrl) {
        this.recordUrl = recordUrl;
    }

    public String getLocalid() {
        return localid;
    }

    public void setLocalid(String localid) {
        this.localid = localid;
    }

    public int getArticaltype() {
        return articaltype;
    }

    public void setArticaltype(int articaltype) {
        this.articaltype = articaltype;
    }

    public String getArticaltitle() {
        return articaltitle;
    }

    public void setArticaltitle(String articaltitle) {
        this.articaltitle = articaltitle;
    }

    public String getSendLables() {
        return sendLables;
    }

    public void setSendLables(String sendLables) {
        this.sendLables = sendLables;
    }


    /**
     * Prints only type, title and labels, under the prefix ArtivalInfo; the uuid, add time, local
     * id and both record fields are left out of log output.
     */
    @Override
    public String toString() {
        return "ArtivalInfo{" +
                "articaltype=" + articaltype +
                ", articaltitle='" + articaltitle + '\'' +
                ", sendLables='" + sendLables + '\'' +
                '}';
    }

    public String getRecordPath() {
        return recordPath;
    }

    public void setRecordPath(String recordPath) {
        this.recordPath = recordPath;
    }
}
