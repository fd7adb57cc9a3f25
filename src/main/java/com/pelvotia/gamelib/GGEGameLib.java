/*
 * Declares the Java entry points into the native library "ggegamelib", which the static block
 * loads when the class is first used. Every method is a static native call taking a
 * GGEGLSurfaceView.GLThread first, covering surface setup, the run step, input, lifecycle, video
 * end, purchase results and saving user data.
 */
package com.pelvotia.gamelib;

public class GGEGameLib 
{
	static 
	{
		// If the library cannot be loaded, System.loadLibrary throws UnsatisfiedLinkError and
		// class initialization fails before any native method runs.
		System.loadLibrary("ggegamelib");
	}

    /** 3D Engine Methods */
    public static native void surfaceCreated(GGEGLSurfaceView.GLThread t);
    public static native void sizeChanged(GGEGLSurfaceView.GLThread t, int width, int height);
    /** Functions for the application */
    public static native void run(GGEGLSurfaceView.GLThread t);
    public static native void handleKeyEvent(GGEGLSurfaceView.GLThread t, int keyCode, int action);
    /**
     * The view's width and height travel with each touch point.
     */
    public static native void handleTouchEvent(GGEGLSurfaceView.GLThread t, float x, float y, int action, int id, int width, int height);
    public static native void handleAccelerometerEvent(GGEGLSurfaceView.GLThread t, float x, float y, float z);
    public static native void onLongPress(GGEGLSurfaceView.GLThread t);
    public static native void onVideoEnd(GGEGLSurfaceView.GLThread t);
    public static native void onBackBtnClick(GGEGLSurfaceView.GLThread t);
    public static native void onLibMainMenuTap(GGEGLSurfaceView.GLThread t);
	public static native void onBuyFailed(GGEGLSurfaceView.GLThread t);
	public static native void onBuyEnd(GGEGLSurfaceView.GLThread t);
	public static native void onResume(GGEGLSurfaceView.GLThread t);
	public static native void onPause(GGEGLSurfaceView.GLThread t);
	public static native void shutdown(GGEGLSurfaceView.GLThread t);
	public static native void saveUserData(GGEGLSurfaceView.GLThread t);
}
