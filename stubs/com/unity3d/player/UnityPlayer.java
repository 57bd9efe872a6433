// Stand-in for the Unity engine's player: a plain view that logs (tag "Unity") each call and message.
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.InputEvent;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
    }

    /**
     * Only logs, unlike Unity, which calls the named method on the named game object with the
     * string argument.
     */
    public static void UnitySendMessage(String object, String method, String arg) {
        Log.i("Unity", "UnitySendMessage " + object + "." + method + "(" + arg + ")");
    }

    public Bundle getSettings() { return new Bundle(); }

    public void init(int glesMode, boolean trueColor8888) { Log.i("Unity", "init gles=" + glesMode); }

    public View getView() { return this; }

    public void pause() { Log.i("Unity", "pause"); }

    public void resume() { Log.i("Unity", "resume"); }

    public void quit() {
        currentActivity = null;
        Log.i("Unity", "quit");
    }

    public void configurationChanged(Configuration config) { Log.i("Unity", "configurationChanged " + config.orientation); }

    public void windowFocusChanged(boolean hasFocus) { Log.i("Unity", "windowFocusChanged " + hasFocus); }

    public boolean injectEvent(InputEvent event) {
        Log.i("Unity", "injectEvent " + event);
        return true;
    }
}
