/*
 * Checks XmlReader.readData: which tag spellings become BaseData entries, what is kept when
 * parsing stops, and the result for a null stream.
 */
package com.cyrevel.apollo.printer.template.print;

import com.cyrevel.apollo.printer.template.bean.BaseData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class XmlReaderTest {

    private static List<BaseData> read(String xml) throws Exception {
        return new XmlReader(new ByteArrayInputStream(xml.getBytes("UTF-8"))).readData();
    }

    @Test
    public void tagCaseRulesAndPartialListOnABrokenTemplate() throws Exception {
        // "text" must be lower case; qrcode, variable and attribute names ignore case.
        List<BaseData> list = read("<lottery><TEXT>x</TEXT><QRCODE ALIGN=\"end\">q</QRCODE><Variable ISNEWLINE=\"TRUE\"/></lottery>");
        // The capitalised TEXT element is dropped, leaving the qrcode (type 2) and the variable
        // (type 0). The attribute value "end" is kept as written.
        assertEquals(2, list.size());
        assertEquals(2, list.get(0).getDataType());
        assertEquals("end", list.get(0).getAlign());
        assertEquals("q", list.get(0).getData());
        assertEquals(0, list.get(1).getDataType());
        assertEquals(true, list.get(1).isNewLine());

        // A tag inside a text element stops the reading; what came before it is kept.
        list = read("<lottery><text>a</text><text>b<i>c</i></text><text>d</text></lottery>");
        // Only the first text survives. The element holding the nested tag and the one after it
        // are both lost.
        assertEquals(1, list.size());
        assertEquals("a", list.get(0).getData());

        // A null stream yields null, not an empty list.
        assertNull(new XmlReader(null).readData());
    }
}
