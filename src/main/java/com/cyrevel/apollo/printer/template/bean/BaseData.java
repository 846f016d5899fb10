/*
 * Holds the attributes that every parsed template element shares: alignment, a new-line flag, the
 * element's content and a numeric type code. XmlReader fills these from XML attributes and element
 * text, and subclasses add styling.
 */
package com.cyrevel.apollo.printer.template.bean;

public class BaseData {
    /**
     * Strings start empty rather than null, so each getter returns "" until a setter stores
     * another value.
     */
    private String align = "";
    private boolean isNewLine = false;
    private String data = "";
    /**
     * An unset dataType is 0, which is the same value as Constants.DATA_TYPE_VARIABLE.
     */
    private int dataType;

    public String getAlign() {
        return align;
    }

    public void setAlign(String align) {
        this.align = align;
    }

    public boolean isNewLine() {
        return isNewLine;
    }

    public void setIsNewLine(boolean isNewLine) {
        this.isNewLine = isNewLine;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    @Override
    public String toString() {
        return "BaseData{" +
                "align='" + align + '\'' +
                ", isNewLine=" + isNewLine +
                ", data='" + data + '\'' +
                ", dataType=" + dataType +
                '}';
    }
}
