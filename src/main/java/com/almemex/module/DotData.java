/*
 * Mutable holder for one pen dot: the eraser flag and eraser mode, raw float coordinates,
 * coordinates scaled to a resolution, integer coordinates, stroke width, color, page and book ids,
 * and the dot's place in a sequence. Each getter and setter only reads or writes its field, with
 * no conversion between the three coordinate sets, so callers must fill each set themselves.
 */
package com.almemex.module;

public class DotData {
    private int isEraser;///0 笔迹 1橡皮擦
    private int eraserType;///1精细 ，2大面积
    private float x; //原始坐标x
    private float y; //原始坐标y
    /**
     * Public, like pageID, bookType and dotType, so code may write it directly and bypass
     * setDrawForce; both paths reach the same field.
     */
    public int drawForce;  //笔迹粗细
    private int fx; //分辨率下的坐标
    private int fy; //分辨率下的坐标
    private int integerX; //真实坐标x
    private int integerY; //真实坐标y
    private int colorType; //颜色
    public int pageID; 	//页ID
    public int bookType; //本ID
    public int dotType; //1代表第一个点，2代表点的个数，其余的点按照顺序依次排列
    /**
     * Leaves every field at zero, so a new dot reads as a stroke point (isEraser 0) whose
     * eraserType of 0 matches neither listed mode until it is set.
     */
    public DotData(){

    }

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

    public int getDrawForce() {
        return drawForce;
    }

    public void setDrawForce(int drawForce) {
        this.drawForce = drawForce;
    }

    public int getPageID() {
        return pageID;
    }

    public void setPageID(int pageID) {
        this.pageID = pageID;
    }

    public int getBookType() {
        return bookType;
    }

    public void setBookType(int bookType) {
        this.bookType = bookType;
    }

    public int getDotType() {
        return dotType;
    }

    public void setDotType(int dotType) {
        this.dotType = dotType;
    }

    /**
     * Lists all thirteen fields, with drawForce placed after colorType rather than in declaration
     * order.
     */
    @Override
    public String toString() {
        return "DotData{" +
                "isEraser=" + isEraser +
                ", eraserType=" + eraserType +
                ", x=" + x +
                ", y=" + y +
                ", fx=" + fx +
                ", fy=" + fy +
                ", integerX=" + integerX +
                ", integerY=" + integerY +
                ", colorType=" + colorType +
                ", drawForce=" + drawForce +
                ", pageID=" + pageID +
                ", bookType=" + bookType +
                ", dotType=" + dotType +
                '}';
    }
}
