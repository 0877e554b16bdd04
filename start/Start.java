// The start: runs the app in its host, Robolectric, as a player would, with the stand-in SDK
// server and CDN running and a remote resource version above the packaged one, and prints each
// step the app reaches. Run it with: mvn -q test -Dtest=Start
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.soldetix.init.GdInit;
import com.soldetix.init.mumu.SplashActivity;
import com.telvivo.AppTestBase;
import com.telvivo.launch.LaunchActivity;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

public class Start extends AppTestBase {

    @Test
    public void start() throws Exception {
        Map<String, byte[]> update = new LinkedHashMap<>();
        update.put("index.html", "<html>game</html>".getBytes("UTF-8"));
        byte[] art = new byte[300 * 1024];
        new Random(1).nextBytes(art);
        update.put("resource/art.bin", art);
        publishUpdate(1, 2, update);
        step("stand-ins up: SDK server " + sdkUrl + ", CDN " + cdnUrl + " and https://cdn.example/, remote version 2 over packaged 1");

        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        step("channel splash shown");
        idleFor(2500);
        DialogFragment privacy = (DialogFragment) splash.getFragmentManager().findFragmentByTag("gdsdk_privacy_fragment");
        step("privacy dialog shown: " + GdInit.showPrivacyList.replace("@@@@", " | "));
        findText(privacy.getView(), "同意").performClick();
        step("privacy: agreed");

        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        step("permissions asked with code " + request.requestCode + ": " + String.join(", ", request.requestedPermissions));
        int[] granted = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        shadowOf(splash.getApplication()).grantPermissions(request.requestedPermissions);
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        step("permissions: granted");

        shadowOf(splash).getNextStartedActivity(); // the permission request itself
        final Intent[] next = new Intent[1];
        idleUntil("init", () -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        step("init answered: device id " + GdInit.sharedPreferences.getString("my_imei_data", "") + ", opening " + next[0].getComponent().getClassName());

        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, next[0]).setup().get();
        step("LaunchActivity up");
        final EgretNativeAndroid runtime = runtime(launch);
        final String[] shown = {""};
        // Runs the main looper a task at a time, so that each progress step can be seen.
        while (runtime.gameUrl == null) {
            Thread.sleep(5);
            ShadowSystemClock.advanceBy(Duration.ofMillis(5));
            while (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                Object loadView = ReflectionHelpers.getField(launch, "loadView");
                TextView text = ReflectionHelpers.getField(loadView, "text");
                ProgressBar bar = ReflectionHelpers.getField(loadView, "bar");
                if (text == null || bar == null || text.getText().length() == 0 || text.getText().toString().equals("加载中")) {
                    continue;
                }
                // One line a quarter of each stage.
                String shownNow = text.getText().toString().split(":")[0] + bar.getProgress() / 25;
                if (!shownNow.equals(shown[0])) {
                    step("progress: " + text.getText() + " (" + bar.getProgress() + "%)");
                    shown[0] = shownNow;
                }
            }
        }
        step("game URL handed to the runtime: " + runtime.gameUrl);

        idleUntil("the SDK login", () -> ReflectionHelpers.getField(launch, "loginParam") != null);
        runtime.callFromJS("sendToNative", "{\"cmd\":\"login\"}");
        step("JS sent login");
        idleUntil("loginBack", () -> !runtime.sentToJS.isEmpty());
        step("sent to JS: " + runtime.sentToJS.get(0));
    }

    private static void step(String text) {
        System.out.println("[start] " + text);
    }
}
