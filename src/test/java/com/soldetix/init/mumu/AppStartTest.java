/*
 * Starts the real application and its splash, and checks the SDK values GameApp fills in at
 * startup for the mumu channel. It also checks the splash image and, after the splash delay, that
 * the privacy dialog shows each item of GdInit's privacy list.
 */
package com.soldetix.init.mumu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Context;
import android.widget.ImageView;

import com.soldetix.init.GdInit;
import com.telvivo.AppTestBase;
import com.telvivo.moling.GameApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AppStartTest extends AppTestBase {

    @Test
    public void appStartsWithTheSdkSetUpAndShowsThePrivacyDialogAfterTheSplash() {
        Context app = RuntimeEnvironment.getApplication();
        // Robolectric creates the app's own Application class, whose startup has already filled
        // the GdInit statics checked below.
        assertEquals(GameApp.class, app.getClass());
        assertNotNull(GdInit.sharedPreferences);
        assertEquals(101, GdInit.gameId);
        assertEquals(1, GdInit.topGameId);
        assertEquals(60, GdInit.channelId);
        assertEquals("mumu", GdInit.channelName);
        assertEquals("com.telvivo.launch.LaunchActivity", GdInit.mainActivity);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The first ImageView in the splash window must have been made from the channel's
        // mumu_loading_bg drawable.
        ImageView image = findAll(splash.getWindow().getDecorView(), ImageView.class).get(0);
        assertEquals(splash.getResources().getIdentifier("mumu_loading_bg", "drawable", splash.getPackageName()),
                shadowOf(image.getDrawable()).getCreatedFromResId());

        // 2500 ms of looper time moves the splash past its delay, by which point the privacy
        // dialog has been added.
        idleFor(2500);
        DialogFragment privacy = (DialogFragment) splash.getFragmentManager().findFragmentByTag("gdsdk_privacy_fragment");
        assertNotNull(privacy);
        // showPrivacyList holds the dialog's lines joined with "@@@@"; each piece must appear as
        // the exact text of some view.
        for (String item : GdInit.showPrivacyList.split("@@@@")) {
            assertNotNull(item, findText(privacy.getView(), item));
        }
    }
}
