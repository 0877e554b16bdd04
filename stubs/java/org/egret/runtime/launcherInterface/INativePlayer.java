// Stand-in for the Egret native runtime's player interface (outside code, not rebuilt): only the
// callback type that the app registers with EgretNativeAndroid.setExternalInterface.
package org.egret.runtime.launcherInterface;

public interface INativePlayer {

    interface INativeInterface {
        void callback(String message);
    }
}
