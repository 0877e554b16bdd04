/*
 * Checks LaunchActivity's hot update: it reads version.json on CdnServer and compares it with the
 * local version, downloads res<from>_<to>.zip in byte ranges, unzips it into the update folder,
 * saves the new local version and hands the game URL to the EgretNativeAndroid runtime.
 * publishUpdate in AppTestBase sets the remote version and zip, and runUntilGame follows the main
 * looper until the game starts, gathering loading tips. Failed downloads, corrupt zips and failed
 * version or config fetches lead to a toast or to a network dialog whose buttons fetch again.
 */
package com.telvivo.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.telvivo.AppTestBase;
import com.telvivo.moling.FileHelper;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.CdnServer;

public class HotUpdateTest extends AppTestBase {

    private String localVersion(LaunchActivity launch) throws Exception {
        // Reads the local version file through FileHelper; it reads null while no version has been
        // saved.
        return new FileHelper(launch).read("version_local_release.json");
    }

    @Test
    public void noNewerVersionStartsTheGameAndSavesThePackagedVersion() throws Exception {
        // The remote version equals the packaged version 1, so no zip is needed.
        publishUpdate(1, 1, null);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        EgretNativeAndroid runtime = runUntilGame(launch, (tip, progress) -> { });

        assertEquals(cdnUrl + "game/index.html?packVersion=1.0.0&sdkType=pkc2androidgd&hotUpdateCode=1"
                + "&packageName=com.telvivo.moling&supportReload=1&payType=pkc2qdsfzq", runtime.gameUrl);
        // The runtime preloads from the external update folder, with a trailing slash.
        assertEquals(launch.getExternalFilesDir("update") + "/", runtime.config.preloadPath);
        assertTrue(findAll(launch.getWindow().getDecorView(), FrameLayout.class).contains(runtime.getRootFrameLayout()));
        idleUntil("the SDK login", () -> ReflectionHelpers.getField(launch, "loginParam") != null);
        // With no update the packaged version is saved, and it ends with a newline, unlike the
        // downloaded file saved in the next test.
        assertEquals("{\"versionCode\":1}\n", localVersion(launch));
        // No ranges were requested, since nothing was downloaded.
        assertTrue(CdnServer.ranges.isEmpty());

        runtime.callFromJS("sendToNative", "{\"cmd\":\"updateProgress\",\"params\":[3,57.5]}");
        ProgressBar bar = ReflectionHelpers.getField(ReflectionHelpers.getField(launch, "loadView"), "bar");
        // The JS progress 57.5 sets the bar to 57, with the fraction dropped.
        assertEquals(57, bar.getProgress());
    }

    @Test
    public void aNewerVersionIsDownloadedInRangesUnzippedAndStartsTheGame() throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        byte[] art = new byte[50000];
        for (int i = 0; i < art.length; i++) {
            // (byte)(i*31) fills the entry with varied bytes, so a misplaced range would change
            // the unzipped file.
            art[i] = (byte) (i * 31);
        }
        entries.put("resource/art.bin", art);
        // This entry's name climbs out of the target folder with ../, and the assertions below
        // check it is not written next to the game folder.
        entries.put("../outside.txt", "out".getBytes("UTF-8"));
        publishUpdate(1, 2, entries);
        long zipSize = new File(CdnServer.GAME, "res1_2.zip").length();

        // Only created: the later lifecycle steps run the main looper, which could take the
        // whole update before the tips are watched.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).create().get();
        final List<String> tips = new ArrayList<>();
        EgretNativeAndroid runtime = runUntilGame(launch, (tip, progress) -> {
            // Adds a tip only when it differs from the last one, so repeated updates of the same
            // text are stored once.
            if (!tip.equals(tips.isEmpty() ? null : tips.get(tips.size() - 1))) {
                tips.add(tip);
            }
        });

        // The zip is fetched in three ranges; the first ends at ceil(size/3)-1, so a 10 byte zip
        // gives (10+2)/3-1 = 3, that is "bytes=0-3".
        assertEquals(3, CdnServer.ranges.size());
        assertTrue(CdnServer.ranges.contains("bytes=0-" + ((zipSize + 2) / 3 - 1)));
        // The finished download tip shows the full size twice, as downloaded and total, in
        // FunctionUtil's format.
        assertTrue(tips.toString(), tips.contains(String.format("正在下载更新包:%s/%s",
                com.telvivo.moling.FunctionUtil.formatFileSize(zipSize), com.telvivo.moling.FunctionUtil.formatFileSize(zipSize))));
        assertTrue(tips.toString(), tips.contains("正在解压资源"));

        File gameDir = new File(launch.getExternalFilesDir("update"), "http/127.0.0.1#0A" + cdnUrl.split(":")[2].replace("/", "") + "/game");
        assertTrue(java.util.Arrays.equals(art, Files.readAllBytes(new File(gameDir, "resource/art.bin").toPath())));
        assertFalse(new File(gameDir.getParentFile(), "outside.txt").exists());
        // The downloaded zip is not left in the game folder after unzipping.
        assertFalse(new File(gameDir, "game.zip").exists());
        // The saved local version is the downloaded version.json's text, without the newline the
        // packaged one has.
        assertEquals("{\"versionCode\":2}", localVersion(launch));
        assertTrue(runtime.gameUrl, runtime.gameUrl.startsWith(cdnUrl + "game/index.html?packVersion=1.0.0&"));
        assertTrue(runtime.gameUrl, runtime.gameUrl.contains("&hotUpdateCode=2&"));
    }

    @Test
    public void aFailedDownloadShowsDownloadError() throws Exception {
        // Version 3 is published without its zip, so the range download fails and the download
        // error toast is shown.
        publishUpdate(1, 3, null);
        Robolectric.buildActivity(LaunchActivity.class).setup();
        idleUntil("the error", () -> "下载出错".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aCorruptUpdateZipShowsTheUpdateErrorAndKeepsTheVersion() throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("resource/art.bin", new byte[50000]);
        publishUpdate(1, 4, entries);
        RandomAccessFile zip = new RandomAccessFile(new File(CdnServer.GAME, "res1_4.zip"), "rw");
        zip.seek(50);
        // Flipping every bit of the byte at offset 50 breaks the zip, so the update fails.
        zip.write(zip.read() ^ 0xff);
        zip.close();
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        idleUntil("the error", () -> "下载出错".equals(ShadowToast.getTextOfLatestToast()));
        // A failed update leaves no local version saved, so the next start tries again.
        assertEquals(null, localVersion(launch));
    }

    @Test
    public void aFailedVersionFetchShowsTheNetworkDialogWhoseRetryFetchesAgain() throws Exception {
        publishUpdate(1, 1, null);
        // With version.json gone the version fetch fails, and the network dialog is shown.
        assertTrue(new File(CdnServer.GAME, "version.json").delete());
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        AlertDialog dialog = networkDialog(null);
        publishUpdate(1, 1, null);
        // Once the file is back, the negative button fetches again and the game starts with
        // version 1.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(runUntilGame(launch, (tip, progress) -> { }).gameUrl.contains("&hotUpdateCode=1&"));
    }

    @Test
    public void aFailedConfigFetchShowsTheNetworkDialogWhoseButtonsFetchAgain() throws Exception {
        publishUpdate(1, 1, null);
        File config = new File(CdnServer.ROOT, "config/apk_game_url_config.json");
        File away = new File(CdnServer.ROOT, "config.away");
        // Moving the config file away makes the config fetch fail; the finally block moves it back
        // so later tests still find it.
        assertTrue(config.renameTo(away));
        try {
            ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
            LaunchActivity launch = controller.get();
            AlertDialog dialog = networkDialog(null);
            assertEquals("设置", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            // The negative button fetches again, which fails again and shows a new dialog, so the
            // next wait is for a dialog other than this one.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            dialog = networkDialog(dialog);

            // The dialog belongs to the fetching thread, whose looper runs the button's listener:
            // the click ends once it has set the flag that makes onResume fetch again.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idleUntil("the settings click", () -> ReflectionHelpers.<Boolean>getField(launch, "isNeedCheckNetwork"));
            // The settings button opens the system settings screen.
            assertEquals(Settings.ACTION_SETTINGS, shadowOf(launch).getNextStartedActivity().getAction());
            assertTrue(away.renameTo(config));
            // The flag set by the settings click makes onResume fetch again, which now finds the
            // config and starts the game.
            controller.pause().resume();
            assertTrue(runUntilGame(launch, (tip, progress) -> { }).gameUrl.contains("&hotUpdateCode=1&"));
        } finally {
            // Runs even when an assertion fails; when the file was already moved back, renameTo
            // just returns false.
            away.renameTo(config);
        }
    }

    private AlertDialog networkDialog(final AlertDialog previous) throws Exception {
        // Waits for any dialog other than previous; a dialog with a different message fails the
        // assertion below instead of being waited past.
        idleUntil("the network dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != previous);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("无法连接到网络，请检查网络设置", shadowOf(dialog).getMessage().toString());
        return dialog;
    }
}
