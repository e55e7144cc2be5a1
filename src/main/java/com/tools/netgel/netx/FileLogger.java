/*
 * Appends timestamped, tagged lines to a log file named after the current weekday in the log
 * directory on external storage, but only while NetXApp.hideLog is 0. Each call first deletes
 * files in that directory last modified more than five days ago. As a result, a weekday file left
 * from a week earlier is removed and started afresh. Every failure is printed and swallowed, so
 * logging never throws to its callers.
 */
package com.tools.netgel.netx;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Log messages into a file.
 * Usage: FileLogger.log("tag", "text");
 */
public class FileLogger {

    /**
     * Delete old files
     * @param days Delete files older than
     * @param dir Directory to search
     */
    private static void deleteOldFiles(int days, String dir)
    {
        File folder = new File(dir);
        if (folder.exists())
        {
            File[] files = folder.listFiles();

            long currentTime = System.currentTimeMillis();
            // Convert x days to milliseconds
            long xDaysAgo = currentTime - (days * 24 * 60 * 60 * 1000);

            for (File file : files)
            {
                if (file.lastModified() < xDaysAgo)
                {
                    // A failed delete is only reported to standard error, and the loop goes on to
                    // the next file.
                    if (!file.delete())
                    {
                        System.err.println("Unable to delete file: " + file);
                    }
                }
            }
        }
    }

    /**
     * Log a message into a file
     * @param tag Log tag
     * @param text Log message
     */
    public static void log(String tag, String text) {

        try {
            if(NetXApp.hideLog == 0) {

                // Check for old files
                FileLogger.deleteOldFiles(5, Environment.getExternalStorageDirectory().getPath() + NetXDatabaseHelper.logDir);

                // Get day of week
                Date date = new Date();
                // The weekday name uses NetXApp.locale, so the log file name depends on the app's
                // locale.
                SimpleDateFormat simpleDateformat = new SimpleDateFormat("EEEE", NetXApp.locale); // the day of the week spelled out completely
                String textDayOfWeek = simpleDateformat.format(date);

                File logFile = new File(Environment.getExternalStorageDirectory().getPath() + NetXDatabaseHelper.logDir, "log_" + textDayOfWeek + ".txt");
                if (!logFile.exists()) {
                    logFile.createNewFile();
                }
                // BufferedWriter for performance, true to set append to file flag
                BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
                // datetime [tag]: log
                String data = String.format("%1s [%2s]:%3s\r\n", new Date(), tag, text);
                try {
                    buf.write(data);
                } finally {
                    // Closing flushes the buffered line to the file, and also runs when the write
                    // fails; the writer is reopened in append mode on every call.
                    buf.close();
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
