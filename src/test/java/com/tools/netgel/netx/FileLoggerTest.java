/*
 * Checks FileLogger's daily files under logDir in external storage. The file name uses the weekday
 * in NetXApp.locale, records are separated by CRLF, and files older than a cutoff are deleted. The
 * hideLog setting suppresses both the writing and the deletion.
 */
package com.tools.netgel.netx;

import android.app.Application;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileLoggerTest {

    /**
     * A long, so days * DAY is computed in long arithmetic; for 6 days it gives 518,400,000 ms.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private Application application;
    private File logFolder;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        application = RuntimeEnvironment.getApplication();
        logFolder = new File(Environment.getExternalStorageDirectory().getPath() + NetXDatabaseHelper.logDir);
        // mkdirs must return true, so the log folder must not exist yet when each test starts.
        assertTrue(logFolder.mkdirs());
    }

    private File oldFile(String name, int days) throws Exception {
        File file = new File(logFolder, name);
        assertTrue(file.createNewFile());
        // Backdates the modification time. After one log call, the 6-day-old file is gone and the
        // 4-day-old one remains, so the cutoff lies between 4 and 6 days.
        assertTrue(file.setLastModified(System.currentTimeMillis() - days * DAY));
        return file;
    }

    @Test
    public void writesWeekdayFileAndDropsOldOnes() throws Exception {
        NetXApp.getInstance(application);
        // Set after getInstance, and the expected file name below is built with the same locale.
        NetXApp.locale = Locale.ITALIAN;
        File sixDays = oldFile("log_old.txt", 6);
        File fourDays = oldFile("log_recent.txt", 4);

        FileLogger.log("Test.first", "one");
        FileLogger.log("Test.second", "two");

        String weekday = new SimpleDateFormat("EEEE", Locale.ITALIAN).format(new Date());
        File logFile = new File(logFolder, "log_" + weekday + ".txt");
        String[] lines = new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8).split("\r\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0], lines[0].contains("[Test.first]:one"));
        assertTrue(lines[1], lines[1].contains("[Test.second]:two"));
        assertFalse(sixDays.exists());
        assertTrue(fourDays.exists());
    }

    @Test
    public void hideLogWritesNothing() throws Exception {
        // With hideLog set to 1, the folder afterwards holds only the pre-made old file: nothing
        // was written and nothing was pruned.
        NetXDatabaseHelper.getInstance(application).modifyHideLog(1);
        NetXApp.getInstance(application);
        File sixDays = oldFile("log_old.txt", 6);

        FileLogger.log("Test.hidden", "nothing");

        assertEquals(Arrays.asList("log_old.txt"), Arrays.asList(logFolder.list()));
        assertTrue(sixDays.exists());
    }
}
