// The start: runs the app in its host, Robolectric, as a player would, with the stand-in SDK
// server and CDN running and a remote resource version above the packaged one, and prints each
// step the app reaches. Run it with: mvn -q test -Dtest=Start
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.soldetix.init.GdInit;
import com.soldetix.init.mumu.SplashActivity;
import com.telvivo.AppTestBase;
import com.telvivo.launch.LaunchActivity;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

public class Start extends AppTestBase {

    @Test
    public void start() throws Exception {
        // LinkedHashMap keeps the file order for publishUpdate; version 2 over the packaged 1
        // makes the app take the update path.
        Map<String, byte[]> update = new LinkedHashMap<>();
        update.put("index.html", "<html>game</html>".getBytes("UTF-8"));
        byte[] art = new byte[300 * 1024];
        // Random seeded with 1 gives the same 300 KiB of bytes on every run.
        new Random(1).nextBytes(art);
        update.put("resource/art.bin", art);
        publishUpdate(1, 2, update);
        step("stand-ins up: SDK server " + sdkUrl + ", CDN " + cdnUrl + " and https://cdn.example/, remote version 2 over packaged 1");

        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        step("channel splash shown");
        // The privacy fragment is looked up once, after this idle; if it has not appeared by then,
        // privacy is null and the click below throws.
        idleFor(2500);
        DialogFragment privacy = (DialogFragment) splash.getFragmentManager().findFragmentByTag("gdsdk_privacy_fragment");
        step("privacy dialog shown: " + GdInit.showPrivacyList.replace("@@@@", " | "));
        findText(privacy.getView(), "同意").performClick();
        step("privacy: agreed");

        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        step("permissions asked with code " + request.requestCode + ": " + String.join(", ", request.requestedPermissions));
        // Permissions are granted twice over: in the shadow application, so that later permission
        // checks pass, and through the result callback with PERMISSION_GRANTED for each one, as
        // the system would report them.
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        shadowOf(splash.getApplication()).grantPermissions(request.requestedPermissions);
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        step("permissions: granted");

        final Intent[] next = new Intent[1];
        // The lambda stores the started intent in the array because it cannot assign a local; the
        // wait ends once the splash has started its next activity.
        idleUntil("init", () -> (next[0] = nextStartedActivity(splash)) != null);
        step("init answered: device id " + GdInit.sharedPreferences.getString("my_imei_data", "") + ", opening " + next[0].getComponent().getClassName());

        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, next[0]).setup().get();
        step("LaunchActivity up");
        final String[] shown = {""};
        final EgretNativeAndroid runtime = runUntilGame(launch, (tip, progress) -> {
            // One line a quarter of each stage.
            String now = tip.split(":")[0] + progress / 25;
            if (!tip.isEmpty() && !tip.equals("加载中") && !now.equals(shown[0])) {
                step("progress: " + tip + " (" + progress + "%)");
                shown[0] = now;
            }
        });
        step("game URL handed to the runtime: " + runtime.gameUrl);

        // As in the tests, JS asks for login only after the SDK login has set loginParam.
        idleUntil("the SDK login", () -> ReflectionHelpers.getField(launch, "loginParam") != null);
        runtime.callFromJS("sendToNative", "{\"cmd\":\"login\"}");
        step("JS sent login");
        // The wait ends at the first message sent to JS, which is printed as the loginBack answer.
        idleUntil("loginBack", () -> !runtime.sentToJS.isEmpty());
        step("sent to JS: " + runtime.sentToJS.get(0));
    }

    private static void step(String text) {
        // Every step goes to standard output with a [start] prefix, so the run reads as one
        // ordered trace.
        System.out.println("[start] " + text);
    }
}
