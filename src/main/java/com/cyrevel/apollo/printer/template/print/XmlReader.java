/*
 * Turns a print template XML stream into an ordered list of BaseData records using a pull parser.
 * readData walks the events once, and each text, qrcode or variable start tag yields one record.
 * That record gets its type code from Constants and its attributes from the setAttribute overload
 * that matches its static type. For text and qrcode, the element's text becomes its content.
 * Records keep document order, and unknown tags or attributes are only logged. The stream comes
 * from the constructor, and closing it is left to the caller.
 */
package com.cyrevel.apollo.printer.template.print;

import android.text.TextUtils;

import com.cyrevel.apollo.printer.template.bean.BaseData;
import com.cyrevel.apollo.printer.template.bean.QrCodeData;
import com.cyrevel.apollo.printer.template.bean.TextData;
import com.cyrevel.apollo.printer.template.bean.VariableData;
import com.cyrevel.apollo.printer.template.utils.Constants;
import com.cyrevel.apollo.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlReader {

    private final static String TAG = "XmlReader";

    /**
     * Set once by the constructor; readData parses from the stream's current position.
     */
    private InputStream is = null;

    public XmlReader(InputStream is) {
        this.is = is;
    }

    /**
     * Returns null when no stream was given. Otherwise it returns the records collected up to
     * END_DOCUMENT, or up to the first parse or I/O error. Every exception is caught and printed,
     * so a malformed file yields a partial list rather than a thrown error.
     */
    public List<BaseData> readData() {
        if (null == is) {
            LogUtils.e(TAG, "is null");
            return null;
        }
        // Stays null until START_DOCUMENT is seen. A freshly set parser reports that event first,
        // so the list exists before any START_TAG is handled.
        List<BaseData> xmlDatas = null;

        try {
            String nodeName;
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser pullParser = factory.newPullParser();
            pullParser.setInput(is, "UTF-8");
            int eventType = pullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName is null for document and text events. Each comparison calls equals on
                // the constant, so a null name simply matches no branch.
                nodeName = pullParser.getName();
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        xmlDatas = new ArrayList<>();
                        break;
                    case XmlPullParser.START_TAG:
                        // Skips a start tag if no START_DOCUMENT came first, which would leave the
                        // list null.
                        if (null == xmlDatas)
                            break;
                        // The text tag is matched case-sensitively, while qrcode and variable use
                        // equalsIgnoreCase. So "<Text>" reaches the error branch, but "<QRCODE>"
                        // is accepted.
                        if (Constants.XML_TAG_TEXT.equals(nodeName)) {
                            TextData data = new TextData();
                            data.setDataType(Constants.DATA_TYPE_TEXT);
                            LogUtils.i(TAG, "XML_TAG_TEXT");
                            // Attributes must be read before nextText, because attribute access is
                            // only valid at START_TAG and nextText moves the parser on. The static
                            // type TextData selects the TextData overload over the VariableData
                            // one.
                            setAttribute(pullParser, data);
                            // nextText returns the element's text, or "" for an empty element, and
                            // leaves the parser on the END_TAG; the loop's next() then steps past
                            // it. A child element inside raises XmlPullParserException, which ends
                            // parsing with the partial list.
                            data.setData(pullParser.nextText());
                            LogUtils.i(TAG, "TextData data = " + data.toString());
                            xmlDatas.add(data);
                        } else if (Constants.XML_TAG_QRCODE.equalsIgnoreCase(nodeName)) {
                            LogUtils.i(TAG, "XML_TAG_QRCODE");
                            QrCodeData data = new QrCodeData();
                            data.setDataType(Constants.DATA_TYPE_QRCODE);
                            setAttribute(pullParser, data);
                            data.setData(pullParser.nextText());
                            LogUtils.i(TAG, "QrCodeData data = " + data.toString());
                            xmlDatas.add(data);
                        } else if (Constants.XML_TAG_VARIABLE.equalsIgnoreCase(nodeName)) {
                            LogUtils.i(TAG, "XML_TAG_VARIABLE");
                            // Variable records take no content, so data stays "". Any text inside
                            // the element arrives as a later TEXT event and falls to the default
                            // branch.
                            VariableData data = new VariableData();
                            data.setDataType(Constants.DATA_TYPE_VARIABLE);
                            setAttribute(pullParser, data);
                            LogUtils.i(TAG, "Variable data = " + data.toString());
                            xmlDatas.add(data);
                        } else if ("lottery".equalsIgnoreCase(nodeName)) {
                            LogUtils.i(TAG, "XML TAG Lottery, begin");
                        } else {
                            // The unknown element is skipped, but its nested elements are still
                            // visited and can produce records.
                            LogUtils.e(TAG, "XML TAG ERROR");
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    default:
                        break;
                }
                eventType = pullParser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return xmlDatas;
    }

    /**
     * Copies align, font, isnewline, size, isunderline and isbold onto a text record, with names
     * compared ignoring case. Values are stored without validation, so ALIGN="center" sets align
     * to "center" as written.
     */
    private void setAttribute(XmlPullParser pullParser, TextData data) {
        int number = pullParser.getAttributeCount();
        for (int j = 0; j < number; j++) {
            String attrName = pullParser.getAttributeName(j);
            String attrValue = pullParser.getAttributeValue(j);
            LogUtils.i(TAG, "attrName = " + attrName + " , attrValue = " + attrValue);
            if (Constants.XML_ATTRIBUTE_ALIGN.equalsIgnoreCase(attrName)) {
                data.setAlign(attrValue);
            } else if (Constants.XML_ATTRIBUTE_FONT.equalsIgnoreCase(attrName)) {
                data.setFont(attrValue);
            } else if (Constants.XML_ATTRIBUTE_ISNEWLINE.equalsIgnoreCase(attrName)) {
                // An empty value leaves the flag at its false default. Otherwise parseBoolean
                // gives true only for "true" in any case, so "yes" or "1" gives false.
                if (!TextUtils.isEmpty(attrValue)) {
                    data.setIsNewLine(Boolean.parseBoolean(attrValue));
                }
            } else if (Constants.XML_ATTRIBUTE_SIZE.equalsIgnoreCase(attrName)) {
                data.setSize(attrValue);
            } else if (Constants.XML_ATTRIBUTE_ISUNDERLINE.equalsIgnoreCase(attrName)) {
                if (!TextUtils.isEmpty(attrValue)) {
                    data.setIsUnderLine(Boolean.parseBoolean(attrValue));
                }
            } else if (Constants.XML_ATTRIBUTE_ISBOLD.equalsIgnoreCase(attrName)) {
                if (!TextUtils.isEmpty(attrValue)) {
                    data.setIsBold(Boolean.parseBoolean(attrValue));
                }
            } else {
                LogUtils.e(TAG, "XML ATTRIBUTE NAME can not recognize");
            }
        }
    }

    /**
     * Same attribute mapping and boolean rules as the TextData overload, applied to variable
     * elements.
     */
    private void setAttribute(XmlPullParser pullParser, VariableData data) {
        int number = pullParser.getAttributeCount();
        for (int j = 0; j < number; j++) {
            String attrName = pullParser.getAttributeName(j);
            String attrValue = pullParser.getAttributeValue(j);
            LogUtils.i(TAG, "attrName = " + attrName + " , attrValue = " + attrValue);

            if (Constants.XML_ATTRIBUTE_ALIGN.equalsIgnoreCase(attrName)) {
                data.setAlign(attrValue);
            } else if (Constants.XML_ATTRIBUTE_FONT.equalsIgnoreCase(attrName)) {
                data.setFont(attrValue);
            } else if (Constants.XML_ATTRIBUTE_ISNEWLINE.equalsIgnoreCase(attrName)) {
                if (!TextUtils.isEmpty(attrValue)) {
                    data.setIsNewLine(Boolean.parseBoolean(attrValue));
                }
            } else if (Constants.XML_ATTRIBUTE_SIZE.equalsIgnoreCase(attrName)) {
                data.setSize(attrValue);
            } else if (Constants.XML_ATTRIBUTE_ISUNDERLINE.equalsIgnoreCase(attrName)) {
                if (!TextUtils.isEmpty(attrValue)) {
                    data.setIsUnderLine(Boolean.parseBoolean(attrValue));
                }
            } else if (Constants.XML_ATTRIBUTE_ISBOLD.equalsIgnoreCase(attrName)) {
                if (!TextUtils.isEmpty(attrValue)) {
                    data.setIsBold(Boolean.parseBoolean(attrValue));
                }
            } else {
                LogUtils.e(TAG, "XML ATTRIBUTE NAME can not recognize");
            }
        }
    }

    /**
     * QR records accept only align, isnewline, width and height. Font, size, bold and underline
     * attributes reach the unrecognised branch and are logged.
     */
    private static void setAttribute(XmlPullParser pullParser, QrCodeData data) {
        int number = pullParser.getAttributeCount();
        for (int j = 0; j < number; j++) {
            String attrName = pullParser.getAttributeName(j);
            String attrValue = pullParser.getAttributeValue(j);
            LogUtils.i(TAG, "attrName = " + attrName + " , attrValue = " + attrValue);
            if (Constants.XML_ATTRIBUTE_ALIGN.equalsIgnoreCase(attrName)) {
                data.setAlign(attrValue);
            } else if (Constants.XML_ATTRIBUTE_ISNEWLINE.equalsIgnoreCase(attrName)) {
                if (!TextUtils.isEmpty(attrValue)) {
                    data.setIsNewLine(Boolean.parseBoolean(attrValue));
                }
            } else if (Constants.XML_ATTRIBUTE_WIDTH.equalsIgnoreCase(attrName)) {
                // For example, width="200" sets 200. A value like "abc" or "12.5" throws
                // NumberFormatException, which is logged, and the width QrCodeData already held is
                // kept.
                if (!TextUtils.isEmpty(attrValue)) {
                    try {
                        int width = Integer.parseInt(attrValue);
                        data.setWidth(width);
                    } catch (NumberFormatException e) {
                        LogUtils.e(TAG, "NumberFormatException:" + e.toString());
                    }
                } else {
                    // This branch only logs; setWidth is not called here.
                    LogUtils.e(TAG, "width is null, set default " + Constants.DEFAULT_QRCODE_WIDTH);
                }
            } else if (Constants.XML_ATTRIBUTE_HEIGHT.equalsIgnoreCase(attrName)) {
                // Height follows the same parsing and empty-value rules as width.
                if (!TextUtils.isEmpty(attrValue)) {
                    try {
                        int height = Integer.parseInt(attrValue);
                        data.setHeight(height);
                    } catch (NumberFormatException e) {
                        LogUtils.e(TAG, "NumberFormatException:" + e.toString());
                    }
                } else {
                    LogUtils.e(TAG, "height is null, set default " + Constants.DEFAULT_QRCODE_HEIGHT);
                }
            } else {
                LogUtils.e(TAG, "XML ATTRIBUTE NAME can not recognize");
            }
        }
    }
}
