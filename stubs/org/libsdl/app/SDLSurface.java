// Stand-in for SDL3's Java SDLSurface, which no registry serves: a plain SurfaceView
// with only what MainActivity uses. The real one hands its surface and input to native SDL.
package org.libsdl.app;

import android.content.Context;
import android.view.SurfaceView;

public class SDLSurface extends SurfaceView {
    public SDLSurface(Context context) {
        super(context);
    }
}
