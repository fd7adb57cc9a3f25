/*
 * Hosts OpenGL ES rendering on an Android SurfaceView and runs a dedicated GLThread whose
 * EglHelper owns the EGL display, context and window surface. The view's surface, size, pause,
 * focus and detach callbacks set flags under the GLThread's lock. processEvents, called on the GL
 * thread, waits on those flags, rebuilds EGL after a pause, and reports surface creation and size
 * changes to GGEGameLib. Touch and long-press input is posted through the Handler passed in, and
 * the back key calls GGEGameLib directly. The GLThread's public methods wrap platform services
 * such as asset files, OS strings, dialogs, video, sound, wallpapers, email and the BFGWrapper
 * calls, posting UI work to the Handler. The two dialog methods block the calling thread until the
 * user answers.
 */
package com.pelvotia.gamelib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

public class GGEGLSurfaceView extends SurfaceView implements SurfaceHolder.Callback{
	private static final String TAG = "GGEGLSurfaceView";
	/**
	 * Evaluated once when the class loads. bfgTaF uses it to choose the link and platform word,
	 * while needToWait calls GameActivity.isAmazon() directly.
	 */
	private static final boolean isAmazon = GameActivity.isAmazon();

	/**
	 * Static, so blocking applies to every instance of this view. androidBlockBackButton writes it
	 * and onKeyUp reads it.
	 */
	private static boolean mBlockBackButton = false;

    private GestureDetector mGestureDetector;
	
	/**
	 * Screen size captured once by the Activity constructor and returned by androidGetWindowWidth
	 * and androidGetWindowHeight. The Context/AttributeSet constructor never sets them, so they
	 * stay 0 there.
	 */
	private int displayWidth;
	private int displayHeight;

	/**
	 * Set only by the Activity constructor. It is the context for started activities, BFGWrapper
	 * dialogs and email.
	 */
	private Activity mDynamicParent;
	
	/**
	 * Handler that moves work off the GL thread. Touch events, BFGWrapper UI calls and dialogs run
	 * on its thread.
	 */
	private Handler mHandler;
	/**
	 * Static single permit, so only one GLThread across all instances can be inside guardedRun at
	 * a time. A second view's thread blocks in acquire until the first thread finishes.
	 */
	private static final Semaphore sEglSemaphore = new Semaphore(1);
	
	/**
	 * This constructor creates no gesture detector, records no display size and sets no parent
	 * activity.
	 */
	public GGEGLSurfaceView(Context context, AttributeSet attr, AssetManager assetManager, Handler handler) {
        super(context, attr);
        init(assetManager, handler);
    }

	public GGEGLSurfaceView(Activity context, AssetManager assetManager, Handler handler) {
        super(context);
        mDynamicParent = context;
        mGestureDetector = new GestureDetector(new GestureListener());
        
        /** Get the screen dimensions **/
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        
        Display display = wm.getDefaultDisplay();
        // Read once, so later rotations do not change the stored size.
        displayWidth = display.getWidth();
        displayHeight = display.getHeight();

        // Kindle Fire: reduce the reported height by 20px
        if(Build.MODEL.equalsIgnoreCase("Kindle Fire")){
        	// For example, a reported height of 600 becomes 580 on the matching model.
        	displayHeight -= 20;
        }
        
        init(assetManager, handler);
    }
    
    /**
     * Starts the GL thread right away. The thread sets up EGL, which needs no surface, and then
     * waits in processEvents until surfaceCreated arrives.
     */
    private void init(AssetManager assetManager, Handler handler) {
        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed
        mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
        mGLThread = new GLThread(assetManager, handler);
        mGLThread.start();
        
        // Static reference, so each new view replaces the previous thread there.
        GameActivity.g_GLThread = mGLThread;
        
        // Assigned after the thread starts. GLThread keeps its own copy of the handler from its
        // constructor, so it does not depend on this field.
        mHandler = handler;
    }

    public SurfaceHolder getSurfaceHolder() {
        return mHolder;
    }

    /**
     * createSurface reads the wrapper each time it builds a surface. A wrapper set now takes
     * effect at the next surface creation.
     */
    public void setGLWrapper(GLWrapper glWrapper) {
        mGLWrapper = glWrapper;
    }
    
	public void surfaceCreated(SurfaceHolder holder) {
		// Marks the surface present and wakes the GL thread if it is waiting.
		mGLThread.surfaceCreated();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		mGLThread.surfaceDestroyed();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// Only records the new size. processEvents picks it up on its next pass under the lock.
		mGLThread.onWindowResize(w, h);
	}

	public void onPause() {
		// The GL thread destroys its EGL surface on its next processEvents call and then waits
		// until resumed.
		mGLThread.onPause();
	}

	public void onResume() {
		mGLThread.onResume();
	}
	
	public void saveUserData() {
		mGLThread.saveUserData();
	}
	
	public void onVideoEnd() {
		mGLThread.onVideoEnd();
	}
    
	@TargetApi (Build.VERSION_CODES.ECLAIR) 
	public boolean onTouchEvent(MotionEvent ev) {
		// The detector sees every event first so it can report long presses. Its return value is
		// ignored.
		mGestureDetector.onTouchEvent(ev);

		// Pointer data is copied into arrays now, because the MotionEvent can be recycled after
		// this method returns and the posted runnables run later.
		final int pointerNumber = ev.getPointerCount();
		final int[] ids = new int[pointerNumber];
		final float[] xs = new float[pointerNumber];
		final float[] ys = new float[pointerNumber];
		
		for (int i = 0; i < pointerNumber; i++) {
			ids[i] = ev.getPointerId(i);
			xs[i] = ev.getX(i);
			ys[i] = ev.getY(i);
		}

		// Masking drops the pointer index bits. For example, 0x0105 & 0xff gives 5, which is
		// ACTION_POINTER_DOWN.
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			final int idDown = ev.getPointerId(0);
			final float xDown = xs[0];
			final float yDown = ys[0];
			// handleTouchEvent codes used here are 1 for down, 2 for move, 3 for up and -1 for
			// cancel, with the pointer count passed twice. The call runs on the handler's thread,
			// not the GL thread.
			mHandler.post(new Runnable() {
				public void run() {
					GGEGameLib.handleTouchEvent(mGLThread, xDown, yDown, 1, pointerNumber, pointerNumber, idDown);
				}
			});

			break;

		case MotionEvent.ACTION_MOVE:
			mHandler.post(new Runnable() {
				public void run() {
					// A move carries every pointer, so each one's position is sent.
					for (int i = 0; i < pointerNumber; i++)
						GGEGameLib.handleTouchEvent(mGLThread, xs[i], ys[i], 2, pointerNumber, pointerNumber, ids[i]);
				}
			});

			break;

		case MotionEvent.ACTION_UP:
			// Up reports pointer index 0, the last pointer still down.
			final int idUp = ev.getPointerId(0);
			final float xUp = xs[0];
			final float yUp = ys[0];
			mHandler.post(new Runnable() {
				public void run() {
					GGEGameLib.handleTouchEvent(mGLThread, xUp, yUp, 3, pointerNumber, pointerNumber, idUp);
				}
			});

			break;
		case MotionEvent.ACTION_CANCEL:
			mHandler.post(new Runnable() {
				public void run() {
					// Cancel carries no position, so zero coordinates and id 0 are sent.
					GGEGameLib.handleTouchEvent(mGLThread, 0, 0, -1, pointerNumber, pointerNumber, 0);
				}
			});

			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			// Shifting right by ACTION_POINTER_ID_SHIFT leaves the pointer index. For example,
			// 0x0105 >> 8 gives index 1.
			final int indexPointerDown = ev.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			final int idPointerDown = ev.getPointerId(indexPointerDown);
			final float xPointerDown = ev.getX(indexPointerDown);
			final float yPointerDown = ev.getY(indexPointerDown);

			mHandler.post(new Runnable() {
				public void run() {
					GGEGameLib.handleTouchEvent(mGLThread, xPointerDown, yPointerDown, 1, pointerNumber, pointerNumber, idPointerDown);
				}
			});

			break;

		case MotionEvent.ACTION_POINTER_UP:
			final int indexPointerUp = ev.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			final int idPointerUp = ev.getPointerId(indexPointerUp);
			final float xPointerUp = ev.getX(indexPointerUp);
			final float yPointerUp = ev.getY(indexPointerUp);

			mHandler.post(new Runnable() {
				public void run() {
					GGEGameLib.handleTouchEvent(mGLThread, xPointerUp, yPointerUp, 3, pointerNumber, pointerNumber, idPointerUp);
				}
			});

			break;
		}

		// Always reports the event handled, so the view keeps receiving the rest of the gesture.
		return true;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = false;
		
		switch(keyCode){
			case KeyEvent.KEYCODE_BACK:
			{
				if(!mBlockBackButton){
					// Called directly on the thread delivering the key, not posted to the handler.
					GGEGameLib.onBackBtnClick(mGLThread);					
				}
				// Back is reported as handled even when blocked, so it goes no further. Every
				// other key returns false.
				ret = true;
				break;
			}			
		}
		
		return ret; 
	}

	public boolean onAccelerometer(float x, float y, float z) {
		return false;
	}
    
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// On some builds the GL thread's wait depends on focus; see needToWait.
		mGLThread.onWindowFocusChanged(hasFocus);
	}

	public void setEvent(Runnable r)
	{
		mGLThread.setEvent(r);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
        // Stops the GL thread and blocks until it has finished its EGL teardown.
        mGLThread.requestExitAndWait();
	}

	public static interface GLWrapper {
        /**
         * Wraps a gl interface in another gl interface.
         * @param gl a GL interface that is to be wrapped.
         * @return either the input argument or another GL object that wraps the input argument.
         */
        GL wrap(GL gl);
	}
	
	private SurfaceHolder mHolder;
	private GLThread mGLThread;
    private GLWrapper mGLWrapper;

    /**
     * Sent as the "volume" extra on every play. It is not reset afterwards, so it persists across
     * videos.
     */
    private int mVideoVolume = 100;    

    /**
     * Shared with GLThread. It starts true so the first processEvents pass creates the EGL
     * surface. onWindowResize sets it and processEvents clears it, both under the GLThread lock.
     */
    private boolean mSizeChanged = true;

    /**
     * Video position and size passed to the video activity. All fields start at zero.
     */
    private class JSexyRect{
    	public int mX = 0;
    	public int mY = 0;
    	
    	public int mW = 0;
    	public int mH = 0;
    	
    	public JSexyRect(){
    		mX = 0;
    		mY = 0;
    		
    		mW = 0;
    		mH = 0;
    	}
    }

    /**
     * Null means the next video plays full screen. androidVideoPlay resets it to null after each
     * play.
     */
    private JSexyRect mVideoRect;
    /**
     * Collects subtitles until the next androidVideoPlay, which hands them over and resets the
     * list to null.
     */
    private ArrayList<VideoSubtitle> mVideoSubtitles;
    
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override 
        public boolean onDown(MotionEvent e) {
            return true;
        }
              
         @Override
         public void onLongPress(MotionEvent e) {
              super.onLongPress(e);
              
              // The long press is reported on the handler's thread, like touch events.
              mHandler.post(new Runnable() {
  				@TargetApi(Build.VERSION_CODES.FROYO)
				public void run() {  					
  					GGEGameLib.onLongPress(mGLThread);
  				}
  			});
         }        
    }
        
    /**
     * Owns the EGL display, config, context and window surface. start reuses any display and
     * context it already has. finish destroys only the surface unless a complete finish was
     * requested.
     */
    private class EglHelper {
        EGL10 mEgl;
        EGLDisplay mEglDisplay = null;
        EGLSurface mEglSurface = null;
        EGLConfig mEglConfig;
        EGLContext mEglContext = null;
        /**
         * Once requestCompleteFinish sets this, it is never cleared, so every later finish also
         * destroys the context and display.
         */
        boolean mCompleteFinish = false;
        
        public EglHelper() {
            
        }

        /**
         * Initialize EGL for a given configuration spec.
         * @param configSpec
         */
        public void start(int[] configSpec) {
        	mEgl = (EGL10) EGLContext.getEGL();
        	        	
        	// The display and config are chosen only once, or again after a complete finish has
        	// nulled the display.
        	if(mEglDisplay == null){
        		/*
        		 * Get to the default display.
        		 */
        		mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        		
        		/*
        		 * We can now initialize EGL for that display
        		 */
        		int[] version = new int[2];
        		mEgl.eglInitialize(mEglDisplay, version);
        	
        		EGLConfig[] configs = new EGLConfig[1];
        		int[] num_config = new int[1];
        		// Asks for a single config with at least a 16-bit depth buffer and takes the first
        		// match.
        		mEgl.eglChooseConfig(mEglDisplay, configSpec, configs, 1, num_config);
        		mEglConfig = configs[0];
        	}

        	// The context is kept across pauses, because finish without a complete finish leaves
        	// it alive, so GL resources are not rebuilt.
        	if(mEglContext == null){
        		mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, 
        			EGL10.EGL_NO_CONTEXT, null);
        	}

        	// Drops the reference only. Callers run finish before start, so any old surface has
        	// already been destroyed.
        	mEglSurface = null;
        }

        /*
         * React to the creation of a new surface by creating and returning an
         * OpenGL interface that renders to that surface.
         */
        public GL createSurface(SurfaceHolder holder) {
            // The old surface is unbound before it is destroyed, so it is never current while
            // being deleted.
            if (mEglSurface != null) {

                /*
                 * Unbind and destroy the old EGL surface, if
                 * there is one.
                 */
                mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE,
                    EGL10.EGL_NO_SURFACE,
                    EGL10.EGL_NO_CONTEXT);
                mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
            }

            /*
             * Create an OpenGL ES surface we can render to
             */
            mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay,
                mEglConfig, holder, null);

            /*
             * Before we can issue GL commands, we need to make sure
             * the context is current and bound to a surface.
             */
           mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface,
                mEglContext);

            // The returned GL comes from the context, optionally wrapped by the view's GLWrapper.
            GL gl = mEglContext.getGL();
            if (mGLWrapper != null) {
                gl = mGLWrapper.wrap(gl);
            }
            
            return gl;
        }

        public boolean swap() {
            // Returns false only when the error after swapping is EGL_CONTEXT_LOST. Any other
            // error still yields true.
            mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);
            return mEgl.eglGetError() != EGL11.EGL_CONTEXT_LOST;
        }

        
        public void finish() {
            // The surface is unbound first, then destroyed and nulled, so a second finish does
            // nothing to it.
            if (mEglSurface != null) {
                mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE,
                    EGL10.EGL_NO_SURFACE,
                    EGL10.EGL_NO_CONTEXT);
                mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
                mEglSurface = null;
            }
            
            if(mCompleteFinish == true){
            	if (mEglContext != null) {
                    mEgl.eglDestroyContext(mEglDisplay, mEglContext);
                    mEglContext = null;
                }
                if (mEglDisplay != null) {
                    mEgl.eglTerminate(mEglDisplay);
                    mEglDisplay = null;
                }    
            }            
        }
        
        public void requestCompleteFinish(){
        	mCompleteFinish = true;
        }
    }
    
    public String getExternaleStoragePathLowerAPI8(){
    	// Concatenating the File uses its path, and the result ends in "/" so a file name can be
    	// appended directly.
    	return Environment.getExternalStorageDirectory() + "/Pictures/";
    }
    
    @TargetApi(Build.VERSION_CODES.FROYO)
	public String getExternaleStoragePathAPI8(){
    	return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/";
    }
    
    /**
     * Copies in 1024-byte chunks until read returns -1. The caller closes both streams.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
          out.write(buffer, 0, read);
        }
      }
    
    /**
     * The thread's flags, size and event queue are guarded by the thread object's own lock. View
     * callbacks and processEvents both synchronize on it, and wait/notify use the same monitor.
     */
    class GLThread extends Thread {
        GLThread(AssetManager assetManager, Handler handler) {
            super();
            mWidth = 0;
            mHeight = 0;
            mAssetManager = assetManager;
            mPaused = false;
            mDone = false;
            mHasSurface = false;
            mContextLost = false;
            mHandler = handler;
            this.setName("GLThread");
        }

        /**
         * setEvent adds runnables under the lock, and processEvents removes at most one per call.
         */
        private Queue<Runnable> mEventQueue = new LinkedList<Runnable>();
        
        @Override
        public void run() {
            try {
				// Waits for any other GLThread to leave guardedRun before setting up EGL.
				GGEGLSurfaceView.sEglSemaphore.acquire();
	            guardedRun();				
			} catch (InterruptedException e) {
				// fall thru and exit normally
			}
			finally {
				GGEGLSurfaceView.sEglSemaphore.release();
			}
        }

        private void guardedRun() throws InterruptedException {
            mEglHelper = new EglHelper();
            /*
             * Specify a configuration for our opengl session
             * and grab the first configuration that matches is
             */
            int[] configSpec = {
            		EGL10.EGL_DEPTH_SIZE, 16,
                    EGL10.EGL_NONE
            };
            
            mEglHelper.start(configSpec);

            // Both flags start set, so the first processEvents pass tells GGEGameLib the surface
            // was created and what size it has.
            mTellRendererSurfaceCreated = true;
            mTellRendererSurfaceChanged = true;
            
            // Keep processing events until the surface has a valid size, or until exit is
            // requested (processEvents has then sent shutdown)
            while (true)
            {
            	processEvents();
        		if(mDone || (mCurWidth > 0 && mCurHeight > 0))
        			break;
        	}
            
            // Gives this thread a Looper so code running on it can create Handlers bound to it.
            // Looper.prepare may be called only once per thread.
            Looper.prepare();
            
            // When exit was requested during startup, processEvents has already called shutdown,
            // so the game run is skipped.
            if(!mDone)
            	GGEGameLib.run(this);
            
            // After the game run returns, the teardown also destroys the context and terminates
            // the display.
            mEglHelper.requestCompleteFinish();
            
            
           mEglHelper.finish();
           
           Runtime.getRuntime().gc();
        }

        public Integer androidGetScreenRotation()
		{
        	
        	final WindowManager windowManager = (WindowManager)GGEGLSurfaceView.this.getContext().getSystemService(Context.WINDOW_SERVICE);
	    	final Display display = windowManager.getDefaultDisplay();
	    	
	    	// Returns the display's current rotation constant, boxed.
	    	return display.getOrientation();
		}
        

        public void flipGlBuffers()
        {
        	// Swaps only while the thread is running and a surface exists, so a swap on a missing
        	// surface is avoided.
        	if(!mDone && mHasSurface)
        	{
        		mEglHelper.swap();
        	}
        }

		/**
		 * One pass of the thread's event loop. Under the lock it runs one queued event, drops the
		 * surface if paused, waits until ready, and snapshots the size. Outside the lock it
		 * rebuilds EGL and notifies GGEGameLib. An interrupted wait ends the pass silently.
		 */
		public void processEvents()
        {
        		try
			{
        			boolean createEgl = false;
	                boolean renderSurfaceChange = false;
	                
	            	synchronized(this)
	            	{
						// The event runs while holding the lock, so other threads calling
						// synchronized methods here block until it returns.
						if(mEventQueue.isEmpty() == false) {
							Runnable r = mEventQueue.remove();
							if(r != null)
								r.run();
						}
						
		            	// While paused, only the surface is destroyed and the context is kept.
		            	// createEgl marks it for rebuilding once the wait ends.
		            	if(mPaused) {
	                        mEglHelper.finish();
		                	createEgl = true;
	            		}

		                // Waits until resumed with a surface, or until exit. surfaceCreated,
		                // onResume, gaining focus and requestExitAndWait all notify.
		                if (needToWait()) {
		                    while (needToWait()) {
		                        wait();
		                    }
		                }
	
	                    // On exit, GGEGameLib.shutdown runs here and no GL work follows.
	                    if (mDone) {
	                    	GGEGameLib.shutdown(this);
	                        return;
	                    }
	                    
	                    // The size is copied while locked, so sizeChanged never sees a width from
	                    // one resize and a height from another.
	                    renderSurfaceChange = mSizeChanged;
	                    mCurWidth = mWidth;
	                	mCurHeight = mHeight;

	                	mSizeChanged = false;
	            	}

	            	// After a pause, EGL restarts with the same depth spec. Surface creation and
	            	// both notifications are forced.
	            	if(createEgl) {
	            		int[] configSpec = {
	        				EGL10.EGL_DEPTH_SIZE, 16,
	                        EGL10.EGL_NONE
	                		};
	            		
	                    mEglHelper.start(configSpec);
	
	        			mTellRendererSurfaceCreated = true;
	        			renderSurfaceChange = true;
	            	}

	            	if (renderSurfaceChange) {
	                    mEglHelper.createSurface(mHolder);
	                    mTellRendererSurfaceChanged = true;
	                }
	                if (mTellRendererSurfaceCreated) {
	                	GGEGameLib.surfaceCreated(this);
	                    mTellRendererSurfaceCreated = false;
	                }
	                if (mTellRendererSurfaceChanged) {
	                	// For example, onWindowResize(1280, 720) leads to sizeChanged(this, 1280,
	                	// 720) on the next pass.
	                	GGEGameLib.sizeChanged(this, mCurWidth, mCurHeight);
	                    mTellRendererSurfaceChanged = false;
	                }
			} catch (InterruptedException e) { }
        }
        
        /**
         * The size last taken by processEvents. guardedRun's startup loop waits until both values
         * are above zero.
         */
        private int mCurWidth;
        private int mCurHeight;
        
        public void logAndroidMessage(String msg){ Log.v("BLAM_DEBUG", msg); }
        
        /**
         * An open descriptor plus the byte region inside it where the asset lies. The reader must
         * start at nStartOffset and read nLength bytes.
         */
        public class GGEAndroidFile
        {
        	public FileDescriptor fd;
        	public long nStartOffset;
        	public long nLength;
        }
        
        /**
         * Returns null when the asset cannot be opened or no descriptor is returned.
         */
        public GGEAndroidFile openAndroidFile(String filename)
        {
        	GGEAndroidFile f = null;
			try {
				AssetFileDescriptor afd;
		        
		        // When expansion files are enabled and loaded, assets come from the main expansion
		        // file instead of the APK's AssetManager.
		        if (GameActivity.USE_EXTENSION_FILES && GameActivity.mMainExpansionFile != null)
		        {
		  			afd = GameActivity.mMainExpansionFile.getAssetFileDescriptor(filename);
		  		} else {
		  			afd = mAssetManager.openFd(filename);
		  		}
				if(afd != null)
				{
	        		f = new GGEAndroidFile();
	        		f.fd = afd.getFileDescriptor();
	        		f.nStartOffset = afd.getStartOffset();
	        		f.nLength = afd.getLength();
				}
	        } catch (IOException e) { }
        	
        	return f;
        }      
        
        public String androidGetFilesDir()
        {
        	return GGEGLSurfaceView.this.getContext().getFilesDir().getAbsolutePath();
        }
        
        /**
         * Index 0 gives the OS release, 1 the device model, 2 the locale's display name, 3 a short
         * language code, and any other index gives "".
         */
        public String androidGetOSString(int nStringIdx)
        {
        	String s;
        	switch(nStringIdx)
        	{
        	case 0:
        		s = Build.VERSION.RELEASE;
        		break;
        	case 1:
        		s = Build.MODEL;
        		break;
        	case 2:
        		s = GGEGLSurfaceView.this.getContext().getResources().getConfiguration().locale.getDisplayName();
        		break;
        	case 3:
        	{
        		// Map the display language to a short language code, "en" by default
        		String language = Locale.getDefault().getDisplayLanguage();
        		// Falls back to "en" when the display language matches none of the fixed names
        		// below. For example, a display language of "Deutsch" matches "deutsch" ignoring
        		// case and yields "de".
        		s = "en";
        		if(language.compareToIgnoreCase("english") == 0)
        			s = "en";
        		else if(language.compareToIgnoreCase("\u0440\u0443\u0441\u0441\u043a\u0438\u0439") == 0)
        			s = "ru";
        		else if(language.compareToIgnoreCase("espa\u00f1ol") == 0)
        			s = "es";
        		else if(language.compareToIgnoreCase("deutsch") == 0)
        			s = "de";
        		else if(language.compareToIgnoreCase("fran\u00e7ais") == 0)
        			s = "fr";
        		else if(language.compareToIgnoreCase("\u65e5\u672c\u8a9e") == 0)
        			s = "jp";
        		else if(language.compareToIgnoreCase("italiano") == 0)
        			s = "it";
        		break;
        	}
        	default:
        		s = "";
        		break;
        	}
        	
        	return s;
        }
        
        /**
         * Copies an image from the wallpapers asset folder into the public pictures folder.
         * Returns true only when the copy finished without an IOException.
         */
        public boolean androidSaveWallPaper(String image){
        	if(image == null){
        		Log.e(TAG, "Failed to save wallpaper: file name is empty");
        		return false;
        	}
        	
        	// For example, image "Beach.JPG" becomes the asset path "wallpapers/beach.jpg".
        	String filename = "wallpapers/" + image.toLowerCase();
        	
        	InputStream inputStream = null;
        	OutputStream outputStream = null;
        	
        	try
        	{
        		AssetFileDescriptor afd;
        		
        		if (GameActivity.USE_EXTENSION_FILES && GameActivity.mMainExpansionFile != null)
        		{
        			afd = GameActivity.mMainExpansionFile.getAssetFileDescriptor(filename);
        		} else {
        			afd = mAssetManager.openFd(filename);
        		}
        		// A null descriptor means no stream was opened, so there is nothing to close
        		// before returning.
        		if(afd == null){
        			return false;
        		}
        		inputStream = afd.createInputStream();
        	}
        	catch(IOException exception)
        	{
        		Log.e(TAG, "Exception at androidSaveWallPaper: " + exception.getMessage());
        	}
        	
        	if(inputStream == null){ 
        		return false;
        	}

        	String sdCardLocal;
        	// API level 8 and above use the public Pictures directory. Older levels build the path
        	// from the external storage root.
        	if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO)
        	{
        		sdCardLocal = getExternaleStoragePathAPI8();
        	}
        	else
        	{
        		sdCardLocal = getExternaleStoragePathLowerAPI8();
        	}

        	//Open the save location folder
        	File folder = new File(sdCardLocal);

        	//Create the folder if it is missing
        	if(!folder.exists()){
        		if(!folder.mkdirs()){
        			Log.e(TAG, "Failed to create folder at androidSaveWallPaper: " + sdCardLocal);          		
        			try{
        				inputStream.close();
        			}catch(IOException e){ }
        			return false;
        		}
        	}

        	try
        	{ 		
        		//Creating of the new file
        		String savedPath = sdCardLocal + filename.substring(filename.lastIndexOf("/") + 1);
        		outputStream = new FileOutputStream(savedPath);
        		copyFile(inputStream, outputStream);
        		
        		//Tell the media scanner of the new file, so the gallery shows it
        		MediaScannerConnection.scanFile(GameActivity.getInstance(), new String[] { savedPath }, null, null);
        	}
        	catch (IOException e){
        		Log.e(TAG, "Exception at androidSaveWallPaper while copy file: " + e.getMessage());
	        	return false;
        	}
        	finally{
        		// Both streams are closed on success and failure. The false return from the catch
        		// still passes through here first.
        		if(inputStream != null){
        			try{
        				inputStream.close();
        			}catch(IOException e){ }
        		}

        		if(outputStream != null){
        			try{
        				outputStream.flush();
        				outputStream.close();
        			}catch(IOException e){ }
        		}
        	}           	
        	
        	return true;
        }
        
        public void androidShowWallPaper(String image){        	
        	if(image == null){
        		Log.e(TAG, "Failed to show wallpaper: file name is empty");
        		return;
        	}
        	
        	// Uses the same lowercased asset path as androidSaveWallPaper, passed to ImageViewer
        	// as the "imageName" extra.
        	String imageName = "wallpapers/" + image.toLowerCase();
        	
            Intent intent = new Intent(mDynamicParent , ImageViewer.class);
            Bundle bundle = new Bundle();
            bundle.putString("imageName", imageName);
            intent.putExtras(bundle);
            mDynamicParent.startActivity(intent);  	
        }
        
        public void androidAppHalt(){
        	// Sets the exit flag. needToWait stops blocking and the next processEvents pass calls
        	// shutdown.
        	mDone = true;
        	((GameActivity)mDynamicParent).clearGameActivity();        	
        }
        
        /** BFGWrapper access **/
        
        public void bfgEnableBilling(boolean isStarted){
        	// Static flag, so it is visible to all code reading GameActivity.IS_BILLING_STARTED.
        	GameActivity.IS_BILLING_STARTED = isStarted;
        }
        
         public void bfgLogMainMenuShown(){        	
			BFGWrapper.logMainMenuShown();
        }
        
        public void bfgLogRateMainMenuCanceled(){        	
			BFGWrapper.logRateMainMenuCanceled(); 	
        }
        
        public void bfgLogOptionsShown(){        	
			BFGWrapper.logOptionsShown(); 	
        }
        
        public void bfgLogPurchaseMainMenuShown(){        	
			BFGWrapper.logPurchaseMainMenuShown(); 	
        }
        
        public void bfgLogPurchasePayWallShown(String paywallID){        	
			BFGWrapper.logPurchasePayWallShown(paywallID); 	
        }
        
        public void bfgLogLevelStart(String levelID){        	
			BFGWrapper.logLevelStart(levelID); 	
        }
        
        public void bfgLogLevelFinished(String levelID){        	
			BFGWrapper.logLevelFinished(levelID); 	
        }
        
        public void bfgLogGameCompleted(){        	
			BFGWrapper.logGameCompleted(); 	
        }
        
        
        public boolean beginPurchaseResult = false;
        public boolean bfgBeginPurchase(){    	
        	// The purchase starts on the handler's thread with the product id from GameActivity.
        	mHandler.post(new Runnable() {
				public void run() {  					
  					beginPurchaseResult = BFGWrapper.beginPurchase(GameActivity.getProductID());
  				}
  			});
			
        	// Returns whatever an earlier posted purchase stored. The one posted here updates the
        	// field later.
        	return beginPurchaseResult;
         }
        
        public void bfgRestorePurchase(){        	
        	mHandler.post(new Runnable() {
				public void run() {  					
  					BFGWrapper.restorePurchase(GameActivity.getProductID());  					
  				}
  			});
        }
       
        public boolean bfgIsPurchase(){
        	// Called directly on the caller's thread, unlike the posted BFGWrapper calls.
        	return BFGWrapper.isPurchased(GameActivity.getProductID());
        }
        
        public void bfgShowAds(){        	
        	mHandler.post(new Runnable() {
				public void run() {
  					BFGWrapper.startAds();  					
  				}
  			});
        }
        
        public void bfgSetAdsOrigin(int origin){        	
			BFGWrapper.setAdsOrigin(origin);
        }
        
        public void bfgHideAds(){
        	mHandler.post(new Runnable() {
				public void run() {
					BFGWrapper.stopAds();
  				}
  			});
        }
        
        public void bfgSupport(){
        	mHandler.post(new Runnable() {
				public void run() {
  					BFGWrapper.showSupport();
  				}
  			});
        }
        
        public void bfgTerms(){
        	mHandler.post(new Runnable() {
				public void run() {
  					BFGWrapper.showTerms();
  				}
  			});
        }
        
        public void bfgPrivacy(){
        	mHandler.post(new Runnable() {
				public void run() {
  					BFGWrapper.showPrivacy();
  				}
  			});
        }
        
        public void bfgTaF(){
        	// The dialog is shown first, then the email is composed and posted with an empty
        	// recipient.
        	BFGWrapper.showTaF();
        	
        	/** Send email after the BFGWrapper TaF dialog was shown **/
        	
        	String line1 = "";
	        String platform = "";
	        
	        // Builds a store page link from the game title and a platform word for the message,
	        // depending on isAmazon.
	        if(isAmazon){
	            line1 = "http://www.amazon.com/gp/mas/dl/android?p=" + GameActivity.getGameTitle();
	            platform = "Kindle";
	        }else{
	        	line1 = "https://play.google.com/store/apps/details?id=" + GameActivity.getGameTitle();
	        	platform = "Android";
	        }
        	
        	final String appName = GGEGLSurfaceView.this.getResources().getString(R.string.app_name_full);
        	// The app name and platform fill the subject's format arguments, and the message also
        	// receives the link.
        	final String subject = GGEGLSurfaceView.this.getResources().getString(R.string.check_out_game, appName, platform);
        	
	        final String message = GGEGLSurfaceView.this.getResources().getString(R.string.game_experience, appName, platform, line1);
        	
	        /** Sending the email **/
	        androidSendEmail("", subject, message);
        }
        
        public void bfgMoreGames(){
        	// Opens WatermarkActivity from the parent activity.
        	Intent intent = new Intent(mDynamicParent , WatermarkActivity.class);
            mDynamicParent.startActivity(intent);
        }
        
        public void bfgSequel(){
        	mHandler.post(new Runnable() {
				public void run() {
					BFGWrapper.showSequel();
  				}
  			});
        }
		
        boolean bfgSplashSentResult = false;
        public boolean bfgSplashSent(){
        	mHandler.post(new Runnable() {
				public void run() {
					bfgSplashSentResult = BFGWrapper.isSplashSent();
  				}
  			});
        	
        	return bfgSplashSentResult;        	
        }
        
        public void bfgShowSplash(){
        	mHandler.post(new Runnable() {
				public void run() {
					BFGWrapper.showSplash(mDynamicParent);
				}
			});
        }
        
        public void bfgShowInGameRating(){
        	mHandler.post(new Runnable() {
				public void run() {
					BFGWrapper.rateInGame(mDynamicParent);
				}
			});
        }
        
        public void androidLaunchURL(String URL)
		{
			// Opens the URL with an ACTION_VIEW intent started from the view's context.
			Uri uri = Uri.parse(URL);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			GGEGLSurfaceView.this.getContext().startActivity(intent);
		}
        
        public void androidVibrate()
        {
        	Vibrator vibrator = (Vibrator)GGEGLSurfaceView.this.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        	// Vibrates for 300 milliseconds.
        	vibrator.vibrate(300);
        }

        public void androidSendEmail(String toAddressDefault, 
				                     String subjectDefault, 
				                     String aMessageDefault) {
        	// EmailSender is built and used on the handler's thread with the parent activity.
        	mHandler.post(new Runnable() {
				public void run() {  					
  					EmailSender es = new EmailSender(mDynamicParent);
        	    	es.send(toAddressDefault, subjectDefault, aMessageDefault);  					
  				}
  			});
        }
        
        public int androidGetWindowWidth(){
        	// Returns the size recorded at construction, not the current surface size.
        	return displayWidth;
        }
        
        public int androidGetWindowHeight(){
        	return displayHeight;
        }
        
        public void androidSetMultiTouch(boolean mark){
        	
        }
        
        public void androidVideoAddSubtitle(String subText, float subStartTime, float subEndTime){
        	// The list is created on first use and resets to null after each play.
        	if(mVideoSubtitles == null){
        		mVideoSubtitles = new ArrayList<VideoSubtitle>();
        	}
        	
        	mVideoSubtitles.add(new VideoSubtitle(subText, subStartTime, subEndTime));        	
        }
        
        public void androidVideoSetRect(int x, int y, int w, int h){
        	// The rect is created on first use. Setting it makes the next video play windowed
        	// instead of full screen.
        	if(mVideoRect == null){
        		mVideoRect = new JSexyRect();
        	}
        	
        	mVideoRect.mX = x;
        	mVideoRect.mY = y;
        	mVideoRect.mW = w;
        	mVideoRect.mH = h;
        }
        
        public void androidSetVideoVolume(int volume){
        	mVideoVolume = volume;
        }
        
        public void androidVideoPlay(String videoName, boolean looped, String skipText){
        	Bundle extras = new Bundle();
			
            extras.putString("videoName" , videoName);
            boolean fullScreen = true;
            // For example, after androidVideoSetRect(10, 20, 320, 240), the video opens in
            // VideoPlayer with those extras. The next play without a new rect uses
            // FullScreenVideoPlayer.
            if(mVideoRect != null){
	            extras.putInt("x" , mVideoRect.mX);
	            extras.putInt("y" , mVideoRect.mY);
	            extras.putInt("w" , mVideoRect.mW);
	            extras.putInt("h" , mVideoRect.mH);
	            fullScreen = false;
	            
	            mVideoRect = null;
            }
            
            extras.putString("skipText", skipText);

            if(mVideoSubtitles != null){
            	// VideoSubtitle must be Parcelable to travel in the Bundle. The list is handed
            	// over and then forgotten here.
            	extras.putParcelableArrayList("subtitles", mVideoSubtitles);
            	mVideoSubtitles = null;
            }
            
            extras.putBoolean("looped", looped);
            extras.putInt("volume", mVideoVolume);
            
            Intent intent = new Intent(mDynamicParent, fullScreen ? FullScreenVideoPlayer.class : VideoPlayer.class);
            // NEW_TASK lets the intent start even from a non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtras(extras);
			
			// The playing flag is set before the activity starts.
			GameActivity.getInstance().setVideoPlaying(true);
			mDynamicParent.startActivity(intent);
        }
        
        public boolean androidIsFullBuild(){
        	return GameActivity.IS_GAME_FULL;
        }
        
        public void androidShowMessageBox(final String caption, final String body){
        	// Zero permits, so the GL thread blocks on acquire until the Ok or cancel handler on
        	// the handler's thread releases one. The handler's thread must not be the caller, or the
        	// dialog can never be shown and acquire never returns.
        	final Semaphore semBlock = new Semaphore(0, true);
        			        	
        	mHandler.post(new Runnable() {
				public void run()
				{
					AlertDialog.Builder alertbox = new AlertDialog.Builder(GGEGLSurfaceView.this.getContext());
		            // set the message to display
		            alertbox.setTitle(caption);
		            alertbox.setMessage(body);

		            alertbox.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
		                   semBlock.release();
		                }
		            });
		            // Back or a tap outside cancels the box, which also lets the GL thread go on.
		            alertbox.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface arg0) {
		                   semBlock.release();
		                }
		            });

		            alertbox.show();
				}
			});
        	
        	
            //block current thread
        	try {
				semBlock.acquire();
			} catch (InterruptedException e) {}
        }
        
        /**
         * Shows a one- or two-button dialog on the handler's thread and blocks the caller until a
         * button is pressed or the box is cancelled. As with androidShowMessageBox, the handler's
         * thread must not be the caller.
         */
        public String androidShowAlertBox(final String caption, final String body, final String button1Text, final String button2Text){
        	final Semaphore semBlock = new Semaphore(0, true);
        			        	
        	// Cleared first, so an answer from an earlier box cannot be returned.
        	mAlertResult = "";
        	
        	mHandler.post(new Runnable() {
				public void run()
				{
					AlertDialog.Builder alertbox = new AlertDialog.Builder(GGEGLSurfaceView.this.getContext());
		            
		            // set the message to display
		            alertbox.setTitle(caption);
		            alertbox.setMessage(body);
		            // set a positive/yes button and create a listener
		            alertbox.setPositiveButton(button1Text, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
		                	mAlertResult = "0";
		                	semBlock.release();
		                }
		            });

		            // set a negative/no button and create a listener
		            if(!button2Text.equals("")){
		            	alertbox.setNegativeButton(button2Text, new DialogInterface.OnClickListener() {
		            		public void onClick(DialogInterface arg0, int arg1) {
		            			mAlertResult = "1";
		            			semBlock.release();
		            		}
		            	});
		            }

		            // Back or a tap outside cancels the box: no button was pressed, so the answer
		            // stays "".
		            alertbox.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface arg0) {
		                	semBlock.release();
		                }
		            });

		            alertbox.show();
				}
			});
        	

        	//block current thread
        	try {
				semBlock.acquire();
			} catch (InterruptedException e) {}
			
			// "0" means the first button was pressed, "1" the second, and "" means the box was
			// cancelled or the wait was interrupted. The semaphore release/acquire pair makes the
			// listener's write visible to this thread.
			return mAlertResult;
        }
        
        /* SOUND */
        public GGESound androidCreateSound(int nSampleRate, 
        								   int nChannels, 
        								   int nBitsPerSample, 
        								   int nBufferSize, 
        								   boolean bLoops)
        {
        	// Each call builds a new GGESound with the given format and buffer size.
        	return new GGESound(nSampleRate, nChannels, nBitsPerSample, nBufferSize, bLoops);
        }
        
        public GGEMediaPlayer androidCreateMediaPlayer()
        {
        	// Every call returns the same shared GGEMediaPlayer instance.
        	return GGEMediaPlayer.getInstance();
        }
        
        public void androidBlockBackButton(boolean block){
        	mBlockBackButton = block;
        }
        
        /**
         * The thread waits unless it is running with a surface, or exit was requested. For
         * example, paused with a surface waits, and mDone true never waits. Focus only counts when
         * GameActivity.isAmazon() is true.
         */
        private boolean needToWait() {
        	boolean checkHasFocus = false;
        	if(GameActivity.isAmazon())
        	{
        		checkHasFocus = !mHasFocus;
        	}
        	
            return !((!mPaused && !checkHasFocus && mHasSurface && !mContextLost) || (mDone));
        }
        
        public void surfaceCreated() {
            synchronized(this) {
                mHasSurface = true;
                mContextLost = false;
                // Wakes processEvents if it is waiting for a surface.
                notify();
            }
        }
        
        public void surfaceDestroyed() {
            synchronized(this) {
                mHasSurface = false;
                // Wakes a waiting processEvents, which re-checks needToWait and waits again
                // because there is no surface.
                notify();
            }
        }

        public void onPause() {
            synchronized (this) {
            	// No notify is needed, since pausing only adds a reason to wait. The next
            	// processEvents pass destroys the surface.
            	GGEGameLib.onPause(this);
            	mPaused = true;
            }
        }
        
        public void onResume() {
            synchronized (this) {
            	// GGEGameLib hears about the resume before the flag clears, then notify releases
            	// the waiting processEvents.
            	GGEGameLib.onResume(this);
            	mPaused = false;
                notify();
            }
        }
        
        
        public void saveUserData() {
            synchronized (this) {
            	// Holding the lock keeps the save from running while processEvents is inside its
            	// locked section.
            	GGEGameLib.saveUserData(this);
            }
        }
        
        public void onVideoEnd() {
            synchronized (this) {
            	GGEGameLib.onVideoEnd(this);
            }
        }

        public void onWindowFocusChanged(boolean hasFocus)
        {
        	synchronized (this)
        	{
        		mHasFocus = hasFocus;
        		// Only gaining focus notifies, because losing it can only add a reason to wait.
        		if(mHasFocus) notify();
        	}
        }

        public void onWindowResize(int w, int h) {
            synchronized (this) {
            	mWidth = w;
            	mHeight = h;
            	// No notify, because the thread only needs the size on its next pass, and a
            	// waiting thread is woken by surfaceCreated.
            	mSizeChanged = true;
            }
        }

        public void requestExitAndWait() {
            // don't call this from GLThread thread or it is a guaranteed
            // deadlock!
            synchronized(this) {
                // The flag is set and the thread notified under the lock, so a thread waiting in
                // processEvents wakes, calls shutdown and ends before join returns.
                mDone = true;
                notify();
            }
            try {
                join();
            } catch (InterruptedException ex) {
                // The interrupt status is restored, so the caller can still see that the wait was
                // cut short.
                Thread.currentThread().interrupt();
            }
        }

        public void setEvent(Runnable r)
		{
			synchronized(this)
			{
				try {
					// The runnable runs later on the GL thread, one per processEvents call, in the
					// order added.
					mEventQueue.add(r);
				} catch (Exception e) {
				}
			}
		}
        
        public void clearEvent()
        {
        	synchronized(this)
        	{
        		// Drops every queued event that has not yet run.
        		mEventQueue.clear();
        	}
        }
        
        private boolean mPaused = false;
        private boolean mHasFocus;
        private boolean mDone;
        private boolean mHasSurface;
        private boolean mContextLost;
        private int mWidth;
        private int mHeight;
        private EglHelper mEglHelper;

        private boolean mTellRendererSurfaceCreated;
        private boolean mTellRendererSurfaceChanged;

        private AssetManager mAssetManager;
        private Handler mHandler;
        /**
         * Written by the dialog listeners on the handler's thread and read by androidShowAlertBox
         * after its semaphore acquire.
         */
        String mAlertResult = "";
    }
}
