// Stand-in for SDL3's Java SDLActivity, which no registry serves, with only the members that
// MainActivity calls. The native libraries are outside this project and are not loaded: the
// names SDL is asked to load and the keys handed to the native side are kept for a caller to read.
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class SDLActivity extends Activity {
    protected SDLSurface mSurface;

    /** Libraries SDL was asked to load, in that order. */
    public final List<String> loadedLibraries = new ArrayList<>();
    /** Key presses handed to the native side, in order, as "down 4" or "up 4". */
    public final List<String> nativeKeys = new ArrayList<>();

    protected String[] getLibraries() {
        return new String[0];
    }

    protected SDLSurface createSDLSurface(Context context) {
        return new SDLSurface(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String library : getLibraries()) {
            loadedLibraries.add(library);
        }
        mSurface = createSDLSurface(this);
        setContentView(mSurface);
    }

    public void onNativeKeyDown(int keycode) {
        nativeKeys.add("down " + keycode);
    }

    public void onNativeKeyUp(int keycode) {
        nativeKeys.add("up " + keycode);
    }
}
