/*
 * Mixer strip fragment that creates a SurfaceView 120 dp wide and full height and hands it to
 * SetupNativeWindowView. The native methods receive the surface's created, changed and destroyed
 * events, with a native surface pointer passed between them.
 */
package com.taltabex.studio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.taltabex.common.RenderingUtils;

public class MixerStripeFragment extends nTrackFragment implements SurfaceHolder.Callback {
    public static final String TAG = "MixerStripe";

    /**
     * Converts 120 dp to pixels and truncates, e.g. 240 px at a dip factor of 2.0.
     */
    public static int Width() {
        return (int) (120 * RenderingUtils.GetDip());
    }

    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SurfaceView sv = new SurfaceView(getActivity());
        sv.setLayoutParams(new FrameLayout.LayoutParams(Width(), ViewGroup.LayoutParams.MATCH_PARENT));
        SetupNativeWindowView(sv, false);
        return sv;
    }

    @Override
    protected void DummyTest() {

    }

    @Override
    protected native long OnSurfaceChanged(Surface theSurface, int width, int height, int pixelFormat, long oldSurfacePtr);

    @Override
    protected native long OnSurfaceCreated(Surface theSurface, int width, int height, int pixelFormat, nTrackFragment frag);

    @Override
    protected native void OnSurfaceDestroyed(long surfacePtr);

}
