/*
 * Robolectric tests of small helpers: FunctionUtil's minute list and byte-size text, FileHelper's
 * save, read, asset read and recursive delete, and LoadView's progress and exit cover. Each test
 * builds what it needs from the application context and shares no state with the others.
 */
package com.telvivo.moling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.ProgressBar;

import com.telvivo.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Date;
import java.util.List;

public class HelpersTest extends AppTestBase {

    @Test
    public void findDatesGivesSizePlusOneMinutes() {
        Date begin = new Date(1700000000000L);
        // Size 2 gives three dates one minute apart, with the begin date first, so the last is
        // begin plus 120000 ms; size 0 still returns the begin date.
        List<Date> dates = FunctionUtil.findDates(begin, 2);
        assertEquals(3, dates.size());
        assertEquals(begin, dates.get(0));
        assertEquals(begin.getTime() + 120000, dates.get(2).getTime());
        assertEquals(1, FunctionUtil.findDates(begin, 0).size());
    }

    @Test
    public void formatFileSizeStepsBy1024WithTwoDecimals() {
        // Zero prints without decimals; other sizes use the largest unit that fits, with two
        // decimals, as in 1536/1024 = 1.50KB and 2359296/1048576 = 2.25MB.
        assertEquals("0B", FunctionUtil.formatFileSize(0));
        assertEquals("512.00B", FunctionUtil.formatFileSize(512));
        assertEquals("1.50KB", FunctionUtil.formatFileSize(1536));
        assertEquals("2.25MB", FunctionUtil.formatFileSize(2359296));
        assertEquals("3.00GB", FunctionUtil.formatFileSize(3L * 1073741824));
    }

    @Test
    public void fileHelperSavesReadsAndDeletes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FileHelper helper = new FileHelper(context);
        helper.save("v.json", "{\"versionCode\":3}");
        assertEquals("{\"versionCode\":3}", helper.read("v.json"));
        // Saving again overwrites the file rather than appending.
        helper.save("v.json", "{}");
        assertEquals("{}", helper.read("v.json"));
        // A missing file reads as null but a missing asset reads as an empty string; assets keep
        // their trailing newline.
        assertNull(helper.read("missing.json"));
        assertEquals("{\"versionCode\":1}\n", helper.readAssetsFile("version.json"));
        assertEquals("", helper.readAssetsFile("missing.json"));

        File dir = new File(context.getCacheDir(), "preload");
        new File(dir, "a/b").mkdirs();
        assertTrue(new File(dir, "a/b/c.txt").createNewFile());
        assertTrue(new File(dir, "d.txt").createNewFile());
        // deleteDir removes nested folders and files and then the folder itself.
        helper.deleteDir(dir.getPath());
        assertFalse(dir.exists());
    }

    @Test
    public void loadViewShowsProgressAndTheExitCover() {
        LoadView loadView = new LoadView(RuntimeEnvironment.getApplication());
        // A call before initView is ignored and does not throw.
        loadView.setProgress("ignored before the view is built", 50);
        loadView.initView(new Point(1080, 2400));
        ProgressBar bar = findAll(loadView, ProgressBar.class).get(0);
        assertEquals(100, bar.getMax());
        loadView.setProgress("正在解压资源", 60);
        assertEquals(60, bar.getProgress());
        loadView.setVisibility(View.GONE);

        // showExitCover makes a hidden view visible again, resets progress to 0 and shows an empty
        // text.
        loadView.showExitCover();
        assertEquals(View.VISIBLE, loadView.getVisibility());
        assertEquals(0, bar.getProgress());
        assertTrue(findText(loadView, "") != null);
    }
}
