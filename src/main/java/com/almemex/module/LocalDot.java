/*
 * A plain serialisable record of one pen dot: raw float coordinates, two pairs of int coordinates,
 * eraser flags, colour, page and book ids and the dot type, each with a getter and a setter.
 * LocalDotListConverter stores lists of these with Java serialisation, so the field set and
 * serialVersionUID decide whether BLOBs already stored can still be read back.
 */
package com.almemex.module;

import java.io.Serializable;

/**
 * A dot as stored for a page: in DotPendatas rows, in the dot JSON and for playback.
 */
public class LocalDot implements Serializable {
    /**
     * Keeping this at 1L keeps stored dot BLOBs readable after compatible field changes; a
     * different value makes the stored lists fail to deserialise.
     */
    private static final long serialVersionUID = 1L;

    /**
     * isEraser, colorType, pageID, bookID and dotType are public and also have accessors, so
     * callers can set them either way.
     */
    public int isEraser;///0 笔迹 1橡皮擦
    private int eraserType;///1精细 ，2大面积
    private float x; //原始坐标x
    private float y; //原始坐标y
    private int fx; //分辨率下的坐标
    private int fy; //分辨率下的坐标
    private int integerX; //真实坐标x
    private int integerY; //真实坐标y
    public int colorType; //颜色
    public int pageID; 	//页ID
    public int bookID; //本ID
    public int dotType; //0 落笔 1 移动 2 抬笔

    public int getIsEraser() {
        return isEraser;
    }

    public void setIsEraser(int isEraser) {
        this.isEraser = isEraser;
    }

    public int getEraserType() {
        return eraserType;
    }

    public void setEraserType(int eraserType) {
        this.eraserType = eraserType;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public int getFx() {
        return fx;
    }

    public void setFx(int fx) {
        this.fx = fx;
    }

    public int getFy() {
        return fy;
    }

    public void setFy(int fy) {
        this.fy = fy;
    }

    public int getIntegerX() {
        return integerX;
    }

    public void setIntegerX(int integerX) {
        this.integerX = integerX;
    }

    public int getIntegerY() {
        return integerY;
    }

    public void setIntegerY(int integerY) {
        this.integerY = integerY;
    }

    public int getColorType() {
        return colorType;
    }

    public void setColorType(int colorType) {
        this.colorType = colorType;
    }

    public int getPageID() {
        return pageID;
    }

    public void setPageID(int pageID) {
        this.pageID = pageID;
    }

    public int getBookID() {
        return bookID;
    }

    public void setBookID(int bookID) {
        this.bookID = bookID;
    }

    public int getDotType() {
        return dotType;
    }

    public void setDotType(int dotType) {
        this.dotType = dotType;
    }
}
