package com.cyrevel.apollo.printer.template.bean;

/**
 * A qrcode entry of a template: the base fields plus the code's width and height.
 */
public class QrCodeData extends BaseData {
    private int width;
    private int height;

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public String toString() {
        return super.toString() + " : QrCodeData{width=" + width + ", height=" + height + '}';
    }
}
