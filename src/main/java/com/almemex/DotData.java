/*
 * Plain mutable record for one sampled pen point. It holds floating and integer coordinates,
 * eraser settings, colour, drawing force, and page, book and dot type codes; everything except x
 * and y is an int. Each field has a matching getter and setter with no checks or conversion, so
 * any value is stored exactly as given. toString prints all thirteen fields in declaration order
 * for logging.
 */
package com.almemex;

public class DotData {

    /**
     * Stored as an int flag rather than a boolean, so callers choose the encoding; nothing here
     * limits it to 0 or 1.
     */
    private int isEraser;//是不是橡皮擦
    private int eraserType;
    /**
     * Fractional coordinates. integerX and integerY are stored separately and are not derived from
     * these, so setting one pair leaves the other unchanged.
     */
    private float x;//x坐标
    private float y;//y坐标
    private int fx;
    private int fy;
    private int integerX;
    private int integerY;
    private int colorType;
    private int drawForce;
    /**
     * These three are public as well as having accessors, so other code can change them directly
     * without going through the setters.
     */
    public int pageID;
    public int bookType;
    public int dotType;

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

    @Override
    public String toString() {
        // Concatenates every field, the public ones included, into one line; floats print in
        // Java's default form, for example x=12.5.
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
