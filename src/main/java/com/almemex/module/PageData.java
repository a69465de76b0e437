/*
 * Serializable record of one page: write and eraser recognition strings, the page image path and
 * its LocalDot list, with plain accessors and no checks.
 */
package com.almemex.module;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PageData implements Serializable {
    private String writeRecgize;  //这个页面的识别
    private String eraserRecgize;
    private String picPath;       //这个页面的图片
    private ArrayList<LocalDot> dots;

    public String getEraserRecgize() {
        return eraserRecgize;
    }

    public void setEraserRecgize(String eraserRecgize) {
        this.eraserRecgize = eraserRecgize;
    }
    /**
     * Returns the stored ArrayList itself as a List, so a caller that modifies it changes this
     * page's dots.
     */
    public List<LocalDot> getDots() {
        return dots;
    }

    public void setDots(ArrayList<LocalDot> dots) {
        this.dots = dots;
    }

    public String getPicPath() {
        return picPath;
    }

    public void setPicPath(String picPath) {
        this.picPath = picPath;
    }

    public String getWriteRecgize() {
        return writeRecgize;
    }

    public void setWriteRecgize(String writeRecgize) {
        this.writeRecgize = writeRecgize;
    }

    @Override
    public String toString() {
        // Dots come first, each printed by LocalDot's own toString through the list's; a null list
        // prints as null.
        return "{dots="+dots+", picPath='" + picPath + '\'' + ", writeRecgize='" + writeRecgize + '\'' + ", eraserRecgize='" + eraserRecgize + '\'' +  '}';
    }
}
