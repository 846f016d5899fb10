/*
 * Adds font, size, bold and underline styling to the BaseData fields. XmlReader's setAttribute
 * overloads fill these fields, and TextData inherits all of them.
 */
package com.cyrevel.apollo.printer.template.bean;

public class VariableData extends BaseData {
    /**
     * Font and size keep the raw attribute strings; DataCheckUtils.checkFont and checkSize later
     * test them against PrintProperty keys after uppercasing.
     */
    private String font = "";
    private boolean isBold = false;
    private String size = "";
    private boolean isUnderLine = false;

    public String getFont() {
        return font;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public boolean isBold() {
        return isBold;
    }

    public void setIsBold(boolean isBold) {
        this.isBold = isBold;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public boolean isUnderLine() {
        return isUnderLine;
    }

    public void setIsUnderLine(boolean isUnderLine) {
        this.isUnderLine = isUnderLine;
    }

    @Override
    public String toString() {
        // The BaseData text is placed directly before "VariableData{" with no separator, so a
        // record prints as "BaseData{...}VariableData{...}".
        return super.toString() + "VariableData{" +
                "font='" + font + '\'' +
                ", isBold=" + isBold +
                ", size='" + size + '\'' +
                ", isUnderLine='" + isUnderLine + '\'' +
                '}';
    }
}
