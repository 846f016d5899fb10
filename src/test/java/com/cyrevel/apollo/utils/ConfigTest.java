/*
 * Checks that Config.init reads config.ini as JSON from the app's external Documents folder. Text
 * that is not JSON leaves the defaults in place, and keys missing from the file keep their default
 * values. key-gaea-server-name sets the current server name and puts it in the server list, and
 * all-gaea-server-name supplies the whole list.
 */
package com.cyrevel.apollo.utils;

import android.content.Context;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Test
    public void initReadsConfigIniAndKeepsDefaultsForTheRest() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        write(context, "key-gaea-server-name = Cooky_03");
        Config.init(context);
        // Cooky_01 is the default server name, still in place after the unparsable file.
        assertEquals("a file that does not parse keeps the defaults", "Cooky_01", Config.getGaeaServerName());

        write(context, "{\"key-gaea-server-name\":\"Cooky_02\",\"key-gpethernet-ip\":\"127.0.0.1\"}");
        // Emptied first, so that the list asserted below holds only what this init adds.
        Config.getAllGaeaServerNames().clear();
        Config.init(context);

        assertEquals("Cooky_02", Config.getGaeaServerName());
        assertEquals("127.0.0.1", Config.getGPEthernetIP());
        // Absent from this file, the Emoji name keeps its default.
        assertEquals("Emoji", Config.getEmojiBtName());
        assertEquals(Arrays.asList("Cooky_02"), Config.getAllGaeaServerNames());

        write(context, "{\"all-gaea-server-name\":[\"A\",\"B\"],\"key-emoji-bt-name\":\"Emo\"}");
        Config.init(context);
        // The list is now exactly A and B; the earlier Cooky_02 is gone.
        assertEquals(Arrays.asList("A", "B"), Config.getAllGaeaServerNames());
        assertEquals("Emo", Config.getEmojiBtName());
    }

    /**
     * Overwrites config.ini in the same folder each time, so every init sees only the latest text.
     */
    private static void write(Context context, String text) throws Exception {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, "config.ini"));
        out.write(text.getBytes("UTF-8"));
        out.close();
    }
}
