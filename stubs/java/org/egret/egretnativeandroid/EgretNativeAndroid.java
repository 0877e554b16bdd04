// Stand-in for the Egret native runtime (a renderer, not rebuilt). It keeps the game URL, the
// config and the interfaces the app registers, gives a plain FrameLayout as the game view, and
// records what the app sends to JS. A test or the start plays the game's JS side with
// callFromJS and reads sentToJS.
package org.egret.egretnativeandroid;

import android.content.Context;
import android.widget.FrameLayout;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EgretNativeAndroid {

    public final RuntimeConfig config = new RuntimeConfig();
    public final List<String> sentToJS = new ArrayList<>();
    public String gameUrl;
    public boolean paused;
    private final Map<String, INativePlayer.INativeInterface> interfaces = new HashMap<>();
    private final FrameLayout root;

    public EgretNativeAndroid(Context context) {
        root = new FrameLayout(context);
    }

    /**
     * Always true here, unlike the Egret runtime, which checks whether the device supports the
     * OpenGL ES version it needs.
     */
    public boolean checkGlEsVersion() {
        return true;
    }

    public boolean initialize(String url) {
        gameUrl = url;
        return true;
    }

    public FrameLayout getRootFrameLayout() {
        return root;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface nativeInterface) {
        interfaces.put(name, nativeInterface);
    }

    /**
     * The name is ignored here, while the runtime hands the message to the JS callback registered
     * under that name.
     */
    public void callExternalInterface(String name, String message) {
        sentToJS.add(message);
    }

    /** The game's JS calling a registered interface. */
    public void callFromJS(String name, String message) {
        interfaces.get(name).callback(message);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public static class RuntimeConfig {
        public boolean showFPS;
        public int fpsLogTime;
        public boolean disableNativeRender;
        public boolean clearCache;
        public long loadingTimeout;
        public boolean immersiveMode;
        public boolean useCutout;
        public String preloadPath;
    }
}
