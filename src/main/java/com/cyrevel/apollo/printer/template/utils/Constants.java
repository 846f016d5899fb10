/*
 * Shared names and codes for the template format. These are the element and attribute names
 * XmlReader compares against, the default style values, and the type codes it stores in
 * BaseData.dataType.
 */
package com.cyrevel.apollo.printer.template.utils;

public class Constants {
    public static final String XML_TAG_TEXT = "text";
    public static final String XML_TAG_QRCODE = "qrcode";
    public static final String XML_TAG_VARIABLE = "variable";

    public static final String XML_ATTRIBUTE_ALIGN = "align";
    public static final String XML_ATTRIBUTE_ISNEWLINE = "isnewline";
    public static final String XML_ATTRIBUTE_FONT = "font";
    public static final String XML_ATTRIBUTE_SIZE = "size";
    public static final String XML_ATTRIBUTE_ISUNDERLINE = "isunderline";
    public static final String XML_ATTRIBUTE_ISBOLD = "isbold";
    public static final String XML_ATTRIBUTE_WIDTH = "width";
    public static final String XML_ATTRIBUTE_HEIGHT = "height";

    public static final String DEFAULT = "DEFAULT";

    /**
     * These false defaults equal the initial values of the boolean fields in BaseData and
     * VariableData.
     */
    public static final boolean DEFAULT_ISNEWLINE = false;
    public static final boolean DEFAULT_ISUNDERLINE = false;
    public static final boolean DEFAULT_ISBOLD = false;
    /**
     * In XmlReader these two values appear only in the log messages for an empty qrcode width or
     * height.
     */
    public static final int DEFAULT_QRCODE_WIDTH = 150;
    public static final int DEFAULT_QRCODE_HEIGHT = 150;

    /**
     * The readData branch for each tag stores one of these three codes, which lets a consumer tell
     * records apart without instanceof.
     */
    public static final int DATA_TYPE_VARIABLE = 0;
    public static final int DATA_TYPE_TEXT = 1;
    public static final int DATA_TYPE_QRCODE = 2;
}
