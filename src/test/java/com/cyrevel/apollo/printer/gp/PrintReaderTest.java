/*
 * Checks that PrintReader turns an XML template into one command string. Each element writes its
 * font, alignment, size, bold and underline commands from GPUSBPrinter and then its content.
 * Variables take getPrintString's arguments in order.
 */
package com.cyrevel.apollo.printer.gp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;

import static com.cyrevel.apollo.printer.gp.GPUSBPrinter.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PrintReaderTest {

    @Test
    public void rendersTemplateElementsWithTheirStylesAndFillsVariablesInOrder() throws Exception {
        String template = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<lottery>\n"
                + "<text align=\"center\" font=\"font_b\" size=\"double\" isBold=\"true\" isUnderLine=\"true\" isNewLine=\"true\">Title</text>\n"
                + "<variable align=\"END\" size=\"three\"/>\n"
                + "<variable font=\"x\" align=\"middle\" size=\"\"/>\n"
                + "<qrcode align=\"center\" width=\"100\" isnewline=\"true\">http://q</qrcode>\n"
                + "<variable/>\n</lottery>";
        PrintReader reader = new PrintReader(new ByteArrayInputStream(template.getBytes("UTF-8")));

        // The prefix for default styles. The second variable's unknown font "x", unknown align
        // "middle" and empty size all fall back to it. The third variable has no argument left, so
        // only the prefix is written.
        String plain = FONT_A + START + NORMAL_SIZE + NOT_BOLD + NOT_UNDERLINE;
        // "END" matching END shows that align values ignore case. The qrcode element writes only
        // its alignment, its content and a line feed.
        assertEquals(FONT_B + CENTER + DOUBLE_SIZE + BOLD + UNDERLINE + "Title\n"
                + FONT_A + END + THREE_SIZE + NOT_BOLD + NOT_UNDERLINE + "A"
                + plain + "B"
                + CENTER + "http://q\n"
                + plain, reader.getPrintString("A", "B"));
    }
}
