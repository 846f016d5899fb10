/*
 * Turns an XML print template into a single printable string. The constructor reads the template
 * once into a list of items. getPrintString then fills the variable items in list order from its
 * arguments and renders each item as formatting strings, then its data, then an optional newline.
 * The output is built from the same formatting strings GPUSBPrinter uses, so it can be passed
 * straight to printContent.
 */
package com.cyrevel.apollo.printer.gp;

import android.text.TextUtils;

import com.cyrevel.apollo.printer.template.bean.BaseData;
import com.cyrevel.apollo.printer.template.bean.TextData;
import com.cyrevel.apollo.printer.template.bean.VariableData;
import com.cyrevel.apollo.printer.template.print.XmlReader;
import com.cyrevel.apollo.printer.template.utils.Constants;
import com.cyrevel.apollo.printer.template.utils.DataCheckUtils;
import com.cyrevel.apollo.utils.LogUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PrintReader {
    private static final String TAG = PrintReader.class.getSimpleName();
    private XmlReader xmlReader = null;
    private List<BaseData> list = null;
    public PrintReader(InputStream is) {
        xmlReader = new XmlReader(is);
        list = xmlReader.readData();
    }
    /**
     * Arguments are used left to right, one per variable item in template order. Extra arguments
     * are ignored, and missing ones become an empty string. Example: for items [text, var, var]
     * and the argument "A", the first var gets "A" and the second gets "". setData writes into the
     * shared list, so the values stay on the items until the next call overwrites them.
     */
    public String getPrintString(String... variables){
        if(list == null){
            LogUtils.e(TAG,"XmlReader.readData list is null");
            return "";
        }
        List<String> variableList = new ArrayList<String>();
        for(String variable:variables){
            variableList.add(variable);
        }
        
        for(BaseData baseData:list){
            if(baseData.getDataType() == Constants.DATA_TYPE_VARIABLE){
                String variable;
                if(!variableList.isEmpty()){
                    variable = variableList.get(0);
                    variableList.remove(0);
                }else{
                    variable = "";
                    LogUtils.e(TAG,"variable lengh has error, variable default null");
                }
                baseData.setData(variable);
            }
        }
        return getPrintString(list);
    }
    /**
     * Joins the rendered items in order; a null item adds an empty string and the rest still
     * render.
     */
    private String getPrintString(List<BaseData> list){
        if(list == null ){
            LogUtils.e(TAG,"List<BaseData> is null");
            return "";
        }
        StringBuilder  printStr = new StringBuilder();
        for(BaseData data:list){
            printStr.append(getPrintString(data));
        }
        return printStr.toString();
    }
    /**
     * Text and variable items get the prefix in this order: font, align, size, bold, underline. QR
     * code items get only alignment before their raw data. Any other type renders as an empty
     * string. Example: a text item with font "b", align null, size "double" renders as
     * FONT_B+START+DOUBLE_SIZE+bold+underline+data+newline.
     */
    private String getPrintString(BaseData data){
        if(data == null){
            LogUtils.e(TAG,"BaseData is null");
            return "";
        }
        StringBuilder printStr = new StringBuilder();
        if(data.getDataType() == Constants.DATA_TYPE_TEXT){
            LogUtils.i(TAG,"TextData");
            // The cast depends on the type code matching the subclass; if they do not match,
            // ClassCastException is thrown.
            printStr.append(getPrintFont(((TextData)data).getFont()));
            printStr.append(getPrintAlign(data.getAlign()));
            printStr.append(getPrintSize(((TextData)data).getSize()));
            printStr.append(getPrintBold(((TextData)data).isBold()));
            printStr.append(getPrintUnderLine(((TextData)data).isUnderLine()));
            printStr.append(data.getData());
            printStr.append(getPrintNewLine(data.isNewLine()));
        }else if(data.getDataType() == Constants.DATA_TYPE_QRCODE){
            LogUtils.i(TAG,"QrCodeData");
            printStr.append(getPrintAlign(data.getAlign()));
            printStr.append(data.getData());
            printStr.append(getPrintNewLine(data.isNewLine()));
        }else if(data.getDataType() == Constants.DATA_TYPE_VARIABLE){
            LogUtils.i(TAG,"VariableData");
            printStr.append(getPrintFont(((VariableData)data).getFont()));
            printStr.append(getPrintAlign(data.getAlign()));
            printStr.append(getPrintSize(((VariableData)data).getSize()));
            printStr.append(getPrintBold(((VariableData)data).isBold()));
            printStr.append(getPrintUnderLine(((VariableData)data).isUnderLine()));
            printStr.append(data.getData());
            printStr.append(getPrintNewLine(data.isNewLine()));
        }else{
            LogUtils.e(TAG,"getPrintString object error");
        }
        return printStr.toString();
    }
    /**
     * Case-insensitive: the value is upper-cased before both the check and the lookup, so "font_b"
     * maps to FONT_B. A null, empty or rejected value falls back to the DEFAULT entry, which is
     * FONT_A.
     */
    private String getPrintFont(String font){
        String pritFont = "";
        if(TextUtils.isEmpty(font) || !DataCheckUtils.checkFont(font.toUpperCase())){
            pritFont = PrintProperty.PRINT_FONT.get(Constants.DEFAULT);
            LogUtils.e(TAG,"font is null, use default FONT_A");
        }else{
            pritFont = PrintProperty.PRINT_FONT.get(font.toUpperCase());
        }
        return pritFont;
    }
    /**
     * Same pattern as getPrintFont; the fallback is the DEFAULT entry, which is START.
     */
    private String getPrintAlign(String align){
        String print_align = "";
        if(TextUtils.isEmpty(align) || !DataCheckUtils.checkAlign(align.toUpperCase())){
            print_align = PrintProperty.PRINT_ALIGN.get(Constants.DEFAULT);
            LogUtils.e(TAG,"align is null, use default START");
        }else{
            print_align = PrintProperty.PRINT_ALIGN.get(align.toUpperCase());
        }
        return print_align;
    }
    /**
     * Same pattern as getPrintFont; the fallback is the DEFAULT entry, which is NORMAL_SIZE.
     */
    private String getPrintSize(String size){
        String print_size = "";
        if(TextUtils.isEmpty(size) || !DataCheckUtils.checkSize(size.toUpperCase())){
            print_size = PrintProperty.PRINT_SIZE.get(Constants.DEFAULT);
            LogUtils.e(TAG,"size is null, use default NORMAL");
        }else{
            print_size = PrintProperty.PRINT_SIZE.get(size.toUpperCase());
        }
        return print_size;
    }
    /**
     * These three lookups cannot return null, because each Boolean table holds both keys.
     */
    private String getPrintBold(boolean isBold){
        return PrintProperty.PRINT_BOLD.get(isBold);
    }
    private String getPrintUnderLine(boolean isUnderLine){
        return PrintProperty.PRINT_UNDERLINE.get(isUnderLine);
    }
    private String getPrintNewLine(boolean isNewLine){
        return PrintProperty.PRINT_NEWLINE.get(isNewLine);
    }
}
