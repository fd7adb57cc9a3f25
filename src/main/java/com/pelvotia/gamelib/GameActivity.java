/*
 * Runs a game inside one abstract activity and coordinates startup, billing, lifecycle and
 * purchase events around the game's GL view. onCreate copies the subclass's settings into static
 * fields, initializes the bfg library, subscribes handler methods to its notifications and picks
 * the store path from the "app_store" setting. Startup then runs through notifications: cold start
 * shows branding, and branding completion either opens ExtensionDownloader or calls startGame,
 * which builds the view and starts billing. The isAmazon path instead starts the game from
 * onResume once NEED_TO_START_GAME is set. Public static flags carry this state across recreated
 * activities and to other classes.
 */
package com.pelvotia.gamelib;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;
import com.bigfishgames.bfglib.bfgManager;
import com.bigfishgames.bfglib.bfgPurchase;
import com.bigfishgames.bfglib.bfgSettings;
import com.mobileapptracker.MobileAppTracker;

import java.util.List;
import java.util.Locale;

/**
 * Subclasses supply their configuration through the abstract getters below; initVariables reads
 * each getter once, in onCreate.
 */
@TargetApi(Build.VERSION_CODES.CUPCAKE)
public abstract class GameActivity extends Activity
{
    /**
     * Set in onCreate to the most recently created activity; stays null until then, and
     * isApplicationSentToBackground returns false while it is null.
     */
    private static GameActivity instance = null;
    
    /**
     * Bundle key that onCreateDialog reads the product id from for DIALOG_CONFIRM_PURCHASE_ID.
     */
    private static final String CONFIRM_PURCHASE_PRODUCT_ID    = "CONFIRM_PURCHASE_PRODUCT_ID";

    /**
     * Filled from bfgSettings by setProductID during onCreate, and used for the isPurchased checks
     * and restores.
     */
    private static String mProductId;

    private static String mGameTitle;

    /* Constants for the types of Dialogs this activity uses */
    private static final int DIALOG_CANNOT_CONNECT_ID         = 1;
    /**
     * Ids for onCreateDialog's switch; any other id yields a null dialog.
     */
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID  = 2;
    private static final int DIALOG_VALIDATION_FAILED = 3;
    private static final int DIALOG_CONFIRM_PURCHASE_ID       = 4;

    /**
     * Reset in every onCreate; while it is true, onResumeGoogle finishes the activity and does not
     * reopen the extension downloader.
     */
    public static boolean FORCED_CLOSE = false;
    
    /**
     * Read only by initVariables, which stores the values in the static fields below.
     */
    public abstract String getClassSimpleName();
    public abstract String getHasOffersInstallId();
    public abstract String getHasOffersUnlockId();
    public abstract boolean isGameFull();
    public abstract boolean isUsingExtensionFiles();
    public abstract int getExtFileVersion();
    public abstract long getExtFileSize();
    public abstract String getBase64PublicKey();
    
    /**
     * Built in _handleBrandingComplete; onResumeGoogle starts it again while the download has
     * begun but IS_EXTENSION_DOWNLOADED is still false.
     */
    public static Intent intentExtDwnl;

    /**
     * Default value, replaced by getBase64PublicKey() in initVariables.
     */
    public static String BASE64_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjtzDBxxNkOtKFjpw800kEEK4H4OaH54PEmw0yR3hTR17ZIqI78/8VzJTjG5VykFesnSx70XMF1OoMbz/SgjeTfk/fmLM0yOyqn4FxZLNsbZYw2+KP7RGy+JXFIOr/la1JC0UpoovX3QtZH89MoGfd/cGQ+Z9OdJdji4aYl04Cs8Eph3v6Yw9I7gRFlwI9siWQwBSBnlHkO+2zjmXHWuXec8LRix7I6rnAyZDGz5RT041BoLv9fzSC9gBfQo6Kv0Z7PMidXgTcdCGHDkbbzU24QDO8PJKS4PfHXxVTYfgPH3ydnIaaOi7AAUw+/QWqFgmgc72g0mSO1rNNQmhLeJlzQIDAQAB";

    /* Basic variables */
    public static boolean IS_GAME_FULL              = true;
    public static boolean USE_EXTENSION_FILES       = true;

    // Status variables
    public static boolean STARTED_TO_DOWNLOAD_EXTENSION_FILES = false;

    // Files extension variables
    public static int mExtFileVersion = 5;
    /**
     * The defaults above are overwritten by the subclass getters in initVariables before onCreate
     * goes on.
     */
    public static long mExtFileSize = 720355205;

    /**
     * Becomes true only when startUsingService returns true; it gates stopUsingService in onPause,
     * resumeUsingService on resume and cleanupService in onDestroy.
     */
    public static boolean mBillingAvailable = false;

    /**
     * Decides, together with USE_EXTENSION_FILES, whether branding completion opens the downloader
     * or starts the game.
     */
    public static boolean IS_EXTENSION_DOWNLOADED   = false;
    /**
     * Set by startGame and never cleared here, so it stays true for a later activity instance even
     * before that instance has a view.
     */
    public static boolean IS_GAME_STARTED           = false;
    public static boolean IS_BILLING_STARTED        = false;
    /**
     * Set by _handleColdStart on the isAmazon path; onStart or onResume then call startGame, which
     * clears it.
     */
    public static boolean NEED_TO_START_GAME        = false;
    public static boolean NEED_TO_SHOW_DASHBOARD    = false;
    public static boolean NEED_TO_SHOW_BRANDING     = false;

    public static ZipResourceFile mMainExpansionFile = null;
    
    /**
     * Static, so a bundle stored by one activity instance is still returned after the activity is
     * recreated.
     */
    private static Bundle videoBundle = null;

    /**
     * Passed to GGEGameLib when a purchase ends or fails and to BFGWrapper when the main menu is
     * tapped; the menu handler skips the call while it is null.
     */
    public static GGEGLSurfaceView.GLThread g_GLThread = null;

    /**
     * Each resume registers a new receiver here, and onPause unregisters it, so one is registered
     * at a time.
     */
    private ScreenStateReceiver screenStateReceiver;
    private KeyguardManager keyguardManager;
    
    // Saved last viewed activity
    private static final String LAST_VIEWED_ACTIVITY = "LAST_VIEWED_ACTIVITY";
    
    //HasOffers
    protected static String HASOFFERS_INSTALL_EVENT_ID = "";
    protected static String HASOFFERS_UNLOCK_EVENT_ID = "";
    private static final String HASOFFERS_MOBILE_AD_ID = "YOUR_HASOFFERS_ADVERTISER_ID";
    private static final String HASOFFERS_KEY = "YOUR_HASOFFERS_KEY";
    
    /**
     * Updated only in onPause; it decides whether user data is saved and whether bfg is paused or
     * resumed while a video plays.
     */
    private static boolean isApplicationInBackground = false;
    private static boolean isAmazon = false;
    private static boolean isVideoPlaying = false;
    
    private static final String TAG = "Game Activity";

    /**
     * Must run before initHasOffers, which reads the install event id copied here.
     */
    public void initVariables()
    {
        USE_EXTENSION_FILES = isUsingExtensionFiles();
        IS_GAME_FULL = isGameFull();
        mExtFileVersion = getExtFileVersion();
        mExtFileSize = getExtFileSize();
        BASE64_PUBLIC_KEY = getBase64PublicKey();
        HASOFFERS_INSTALL_EVENT_ID = getHasOffersInstallId();
        HASOFFERS_UNLOCK_EVENT_ID = getHasOffersUnlockId();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Cleared so that a newly created activity is not finished at once by onResumeGoogle after
        // an earlier forced close.
        FORCED_CLOSE = false;
        
        initVariables();
        
        instance = this;
        
        // The window features are requested here because requestWindowFeature must come before any
        // content is set, and startGame sets the content later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //BFG library initialization
        bfgManager.initializeWithActivity(this, savedInstanceState);
        // Observers are added only after initializeWithActivity, so the library is set up before
        // any of its notifications reach this activity.
        bfgLibInit();
        
        bfgManager.activityCreated(this);
        
        setGameTitle();
        setProductID();
        
        // valueOf throws IllegalArgumentException if the stored name matches no bfgStoreType
        // constant; a missing setting falls back to "google".
        String store = bfgSettings.getString("app_store", "google");
        bfgPurchase.bfgStoreType type = bfgPurchase.bfgStoreType.valueOf(store);
        isAmazon = type == bfgPurchase.bfgStoreType.amazon;
        
        // The isAmazon path sets up the purchase service here, while the other path does it inside
        // startGame.
        if(isAmazon)
            bfgPurchase.sharedInstance().setupService(this);
        
        initHasOffers();
        
        // Needed by isScreenLocked, which both resume paths call.
        keyguardManager = (KeyguardManager) getSystemService(Activity.KEYGUARD_SERVICE);
    }

    /**
     * Creates a new view on each call and replaces the activity content, so callers clear
     * NEED_TO_START_GAME to avoid building it twice.
     */
    private void startGame()
    {
        // Create the game view and set it as the content of the Activity
        view = new GGEGLSurfaceView(this, getAssets(), new Handler());
        
        if(!isAmazon)
        {
            bfgPurchase.sharedInstance().setupService(this);
            
            // On failure the cannot-connect dialog is shown and mBillingAvailable stays false, so
            // later pause, resume and destroy skip the billing calls.
            if (!bfgPurchase.sharedInstance().startUsingService())
            {
                showDialog(DIALOG_CANNOT_CONNECT_ID);
            }
            else
            {
                mBillingAvailable = true;
            }
        }
        else
        {
            view.onResume();
        }

        setContentView(view);

        // Marks the game as running, so pause, resume and the key handlers forward to the view
        // from now on.
        IS_GAME_STARTED = true;
        NEED_TO_START_GAME = false;
    }

    /**
     * True between onStart and onStop; isVisible() reports it.
     */
    private boolean isVisible = false;
    
    @Override
    protected void onStart() 
    {
        super.onStart();
        isVisible = true;
        // On the isAmazon path the billing service is started on every onStart; the other path
        // only starts the game here if a start is pending.
        if(isAmazon)
        {
            bfgPurchase.sharedInstance().startUsingService();

            if(!bfgPurchase.sharedInstance().startUsingService())
            {
                showDialog(DIALOG_CANNOT_CONNECT_ID);
            }
            else
            {
                mBillingAvailable = true;
            }
        }
        else
        {
            if (NEED_TO_START_GAME)
                startGame();
        }
        
        // Runs on every start, so it can reopen the video player that was last on screen.
        restoreLastViewedActivity();
    }
    
    @Override
    protected void onStop() 
    {
        super.onStop();
        isVisible = false;
    }

    public static void setProductID()
    {
        // Falls back to "no_product_id" when the setting is absent.
        mProductId = bfgSettings.getString("iap_default_product_id", "no_product_id");
    }

    public static String getProductID()
    {
        return mProductId;
    }
    
    public static void setGameTitle()
    {
        mGameTitle = bfgSettings.getString("game_title", "no_product_id");
    }

    public static String getGameTitle()
    {
        return mGameTitle;
    }

    protected void bfgLibInit()
    {
        // Subscribe to cold start notification
        NSNotificationCenter.defaultCenter().addObserver(this, "_handleColdStart", "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", null);

        // Subscribe to promo dashboard notifications
        NSNotificationCenter.defaultCenter().addObserver(this, "_handleWarmStart", "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED", null);

        // Subscribe to branding notification
        NSNotificationCenter.defaultCenter().addObserver(this, "_handleBrandingComplete", "BFGBRANDING_NOTIFICATION_COMPLETED", null);

        // Subscribe to Promo Dashboard notifications
        NSNotificationCenter.defaultCenter().addObserver(this, "_hadleMainMenuTapped", "BFGPROMODASHBOARD_NOTIFICATION_MAINMENU", null);

        // Subscribe to bfgmanager purchase notifications
        NSNotificationCenter.defaultCenter().addObserver(this, "handlePurchaseStarted",        "NOTIFICATION_PURCHASE_STARTED", null);
        // Of the purchase handlers, only askuser, succeeded and failed do any work; the others
        // have empty bodies.
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_productinformation", "NOTIFICATION_PURCHASE_PRODUCTINFORMATION", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_askuser", "NOTIFICATION_PURCHASE_ASKUSER", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_succeeded", "NOTIFICATION_PURCHASE_SUCCEEDED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_failed", "NOTIFICATION_PURCHASE_FAILED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_restore_succeeded", "NOTIFICATION_RESTORE_SUCCEEDED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_restore_failed", "NOTIFICATION_RESTORE_FAILED", null);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle bundle)
    {
        Dialog dialog;
        // Ids 1 to 3 build the same two-button alert with different texts; id 4 reads the product
        // id from the bundle, so it must be shown with a non-null bundle holding
        // CONFIRM_PURCHASE_PRODUCT_ID.
        switch (id)
        {
            case DIALOG_CANNOT_CONNECT_ID:
                dialog = createDialog(R.string.cannot_connect_title,
                        R.string.cannot_connect_message);
                break;
            case DIALOG_BILLING_NOT_SUPPORTED_ID:
                dialog = createDialog(R.string.billing_not_supported_title,
                        R.string.billing_not_supported_message);
                break;
            case DIALOG_VALIDATION_FAILED:
                dialog = createDialog(R.string.billing_validation_failed_title,
                        R.string.billing_not_supported_message);
                break;
            case DIALOG_CONFIRM_PURCHASE_ID:
                String productid = bundle.getString(CONFIRM_PURCHASE_PRODUCT_ID);
                dialog = createPurchaseConfirmationDialog(productid);
                break;
            default:
                dialog = null;
        }
        return dialog;
    }

    /**
     * The productid argument appears only in the title; the OK button completes the purchase of
     * getProductID().
     */
    private Dialog createPurchaseConfirmationDialog(final String productid)
    {
        final String title = String.format("Purchase our debug product %s?", productid);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setIcon(android.R.drawable.stat_sys_warning)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        bfgPurchase.sharedInstance().completePurchase (getProductID());
                    }
                })
                .setNegativeButton(android.R.string.no, null);
        return builder.create();
    }

    /**
     * The help URL gets locale substitution first, and the "learn more" button opens it with
     * ACTION_VIEW; OK just closes the dialog.
     */
    private Dialog createDialog(final int titleId, final int messageId)
    {
        String helpUrl = replaceLanguageAndRegion(getString(R.string.help_url));
        final Uri helpUri = Uri.parse(helpUrl);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleId)
                .setIcon(android.R.drawable.stat_sys_warning)
                .setMessage(messageId)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.learn_more, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        final Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
                        startActivity(intent);
                    }
                });
        return builder.create();
    }

    /**
     * For the default locale en_US, "x/%lang%/%region%" becomes "x/en/us"; text without either
     * placeholder is returned unchanged.
     */
    private String replaceLanguageAndRegion(String text)
    {
        // Substitute language and or region if present in string
        if (text.contains("%lang%") || text.contains("%region%")) {
            Locale locale = Locale.getDefault();
            text = text.replace("%lang%", locale.getLanguage().toLowerCase());
            text = text.replace("%region%", locale.getCountry().toLowerCase());
        }
        return text;
    }

    /**
     * Null until this instance runs startGame; every use below checks it first.
     */
    private GGEGLSurfaceView view;

    @Override
    protected void onPause()
    {
        super.onPause();
        
        // Runs first, so the saveUserData check and pauseBfg below see whether the app actually
        // left the foreground.
        checkIsApplicationInBackground();

        if(IS_GAME_STARTED && view != null)
        {
            view.onPause();

            if(isApplicationInBackground)
            {
                // Saves only when another package's activity is on top, not when the screen locks
                // or an activity of this package covers this one.
                view.saveUserData();
            }
        }

        if (mBillingAvailable)
            bfgPurchase.sharedInstance().stopUsingService();

        // Paired with the registration done on each resume.
        unRegisterScreenBroadcastReceiver();

        pauseBfg();
    }

    /**
     * Resume path for isAmazon: the receiver for ACTION_USER_PRESENT is registered, and the view
     * and its music resume only if the screen is not locked.
     */
    private void onResumeAmazon()
    {
        registerScreenBroadcastReceiver();

        resumeBfg();

        if(IS_GAME_STARTED && view != null)
        {
            if(!isScreenLocked())
            {
                view.onResume();

                GGEMediaPlayer.getInstance().playMusicThatWasStartedInBackground();
            }

            if (mBillingAvailable)
            {
                bfgPurchase.sharedInstance().resumeUsingService();
            }
        }

        // The game start that _handleColdStart requested happens here; the product is then
        // restored if bfgPurchase does not already report it as purchased.
        if (NEED_TO_START_GAME)
        {
            startGame();
            boolean alreadyPurchased = bfgPurchase.sharedInstance().isPurchased(mProductId);
            if(!alreadyPurchased)
            {
                BFGWrapper.restorePurchase(mProductId);
            }
            NEED_TO_START_GAME = false;
        }
    }
    
    /**
     * Same as the isAmazon path, except that a forced close finishes the activity and an
     * unfinished extension download is reopened.
     */
    private void onResumeGoogle()
    {
        if(FORCED_CLOSE)
        {
            this.finish();
        }
        else
        {
            registerScreenBroadcastReceiver();

            resumeBfg();

            if(IS_GAME_STARTED && view != null)
            {
                if(!isScreenLocked())
                {
                    view.onResume();

                    GGEMediaPlayer.getInstance().playMusicThatWasStartedInBackground();
                }

                if (mBillingAvailable)
                {
                    bfgPurchase.sharedInstance().resumeUsingService();
                }
            }
        }

        // Checked even after finish() was called, because this block sits outside the FORCED_CLOSE
        // branch.
        if (NEED_TO_START_GAME)
        {
            startGame();
            boolean alreadyPurchased = bfgPurchase.sharedInstance().isPurchased(mProductId);
            if(!alreadyPurchased)
            {
                BFGWrapper.restorePurchase(mProductId);
            }
            NEED_TO_START_GAME = false;
        }

        // Brings the downloader back while a download started by branding completion has not
        // finished.
        if(STARTED_TO_DOWNLOAD_EXTENSION_FILES && !IS_EXTENSION_DOWNLOADED)
        {
            if(!FORCED_CLOSE)
                startActivity(intentExtDwnl);
        }
    }

    @Override
    protected void onResume()
    {
        // The store-specific work runs before super.onResume(), so the receiver and view are
        // resumed by the time the base class returns.
        if(isAmazon)
            onResumeAmazon();
        else
            onResumeGoogle();

        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg)
    {
        // IS_GAME_STARTED is static and outlives a recreated activity, whose view is only set
        // once its own startGame() runs, so view is checked too.
        if ((IS_GAME_STARTED) && (view != null) && (view.onKeyDown(keyCode, msg)))
        {
            return true;
        }
        else
        {
            return super.onKeyDown(keyCode, msg);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg)
    {
        // Falls back to the default key handling whenever the game or this instance's view is not
        // ready, or the view does not consume the key.
        if ((IS_GAME_STARTED) && (view != null) && (view.onKeyUp(keyCode, msg)))
        {
            return true;
        }
        else
        {
            return super.onKeyUp(keyCode, msg);
        }
    }

    /**
     * Calls onDestroy directly, so billing cleanup, bfgManager.destroy and observer removal run
     * without the activity being finished.
     */
    public void clearGameActivity()
    {
        onDestroy();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // The service is cleaned up only if startUsingService succeeded earlier.
        if (mBillingAvailable)
        {
            bfgPurchase.sharedInstance().cleanupService();
        }

        bfgManager.destroy();

        // Removing the observers stops the notification center from calling handlers on this
        // destroyed instance.
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        if (nc != null)
            nc.removeObserver(this);

    }

    // Branding
    public void _handleColdStart(NSNotification notification)
    {
        // On the isAmazon path the game start is deferred to onStart or onResume through
        // NEED_TO_START_GAME; the other path waits for _handleBrandingComplete.
        BFGWrapper.showBranding();

        if(isAmazon)
            NEED_TO_START_GAME = true;
    }

    public void _handleWarmStart(NSNotification notification)
    {
    }

    public void _handleBrandingComplete(NSNotification notification)
    {
        // Only the non-Amazon path reacts; with extension files in use and not yet downloaded it
        // opens the downloader as a new task and records that the download started, otherwise it
        // starts the game.
        if (!isAmazon)
        {
            if(USE_EXTENSION_FILES && !IS_EXTENSION_DOWNLOADED)
            {
                intentExtDwnl = new Intent(this,ExtensionDownloader.class);
                intentExtDwnl.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intentExtDwnl);

                STARTED_TO_DOWNLOAD_EXTENSION_FILES = true;
            }
            else
            {
                startGame();
            }
        }
    }

    // PromoDashboard
    public void _hadleMainMenuTapped(NSNotification notification)
    {
        // Without a GL thread there is nothing to pass to BFGWrapper, so the tap is ignored.
        if(g_GLThread != null)
            BFGWrapper.onMainMenuTapped(g_GLThread);
    }

    // Purchasing

    public void handlePurchaseStarted(NSNotification notification)
    {
    }


    public void notification_productinformation(NSNotification notification)
    {

    }

    // Completes the purchase without further confirmation
    public void notification_askuser(NSNotification notification)
    {
        // The purchase is completed through bfgManager.postRunnable instead of directly inside
        // this handler, and DIALOG_CONFIRM_PURCHASE_ID is never shown.
        bfgManager.postRunnable(new Runnable()
        {
            @SuppressLint("NewApi")
            public void run()
            {
                bfgPurchase.sharedInstance().completePurchase (getProductID());
            }
        });
    }

    public void notification_purchase_succeeded(NSNotification notification)
    {
        // The unlock action is tracked only when the subclass supplied a non-empty unlock id.
        if (!HASOFFERS_UNLOCK_EVENT_ID.equals(""))
        {
            int state = mobileAppTracker.trackAction(HASOFFERS_UNLOCK_EVENT_ID);
            logHasOffersTrackActionState(state, HASOFFERS_UNLOCK_EVENT_ID);
        }
        
        // The game is told the purchase ended only if bfgPurchase confirms the configured product
        // as purchased.
        if (bfgPurchase.sharedInstance().isPurchased(mProductId))
        {
            GGEGameLib.onBuyEnd(g_GLThread);
        }
    }

    public void notification_purchase_failed(NSNotification notification)
    {
        // The game is always told about the failure; only the non-Amazon path also shows the
        // billing dialog, posted through bfgManager.
        GGEGameLib.onBuyFailed(g_GLThread);

        if (!isAmazon)
        {
            bfgManager.postRunnable(new Runnable()
            {
                public void run()
                {
                    showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
                }
            });
        }
    }

    public void notification_restore_succeeded(NSNotification notification)
    {

    }

    public void notification_restore_failed(NSNotification notification)
    {

    }

    public static GameActivity getInstance()
    {
        return instance;
    }

    /**
     * Creates a fresh receiver on every call and overwrites the field, relying on onPause to
     * unregister the previous one.
     */
    private void registerScreenBroadcastReceiver()
    {
        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_USER_PRESENT);

        screenStateReceiver = new ScreenStateReceiver();

        this.registerReceiver(screenStateReceiver, screenStateFilter);
    }

    private void unRegisterScreenBroadcastReceiver()
    {
        if(screenStateReceiver != null)
        {
            try
            {
                // unregisterReceiver throws IllegalArgumentException when the receiver is not
                // registered, for example on a second pause without a resume in between; that case
                // is ignored.
                this.unregisterReceiver(screenStateReceiver);
            }
            catch(IllegalArgumentException ie)
            {
            }
        }
    }

    /**
     * Same resume steps as the lifecycle paths, but without the screen-lock check.
     */
    public void resumeMusic()
    {
        if(view != null)
        {
            view.onResume();

            GGEMediaPlayer.getInstance().playMusicThatWasStartedInBackground();
        }
    }

    public void saveUserData()
    {
        if(view != null)
            view.saveUserData();
    }

    public void onVideoEnd()
    {
        if(view != null)
            view.onVideoEnd();
    }

    public void resumeBfg()
    {
        // bfg is paused or resumed unless a video is playing while the app is still in the
        // foreground; for example, video playing and app in front skips the call, while leaving
        // the app pauses bfg anyway.
        if(isApplicationInBackground || !isVideoPlaying)
            bfgManager.resume(this.getClass());
    }

    public void pauseBfg()
    {
        if(isApplicationInBackground || !isVideoPlaying)
            bfgManager.pause(this.getClass());
    }
    
    public void setVideoPlaying(boolean value)
    {
        isVideoPlaying = value;
    }
    
    public boolean isScreenLocked()
    {
        // keyguardManager is set in onCreate, so this must not be called before it.
        return keyguardManager.inKeyguardRestrictedInputMode();
    }
    
    public boolean isVisible()
    {
        return this.isVisible;
    }

    /**
     * Looks only at the most recent task; returns true when its top activity belongs to another
     * package, and false when there is no instance or no task.
     */
    private static boolean isApplicationSentToBackground()
    {
        if(instance == null)
            return false;

        ActivityManager am = (ActivityManager) getInstance()
                .getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);

        if (!taskInfo.isEmpty())
        {
            ComponentName topActivity = taskInfo.get(0).topActivity;
            if (!topActivity.getPackageName().equals(getInstance().getPackageName()))
            {
                return true;
            }
        }

        return false;
    }

    public static void checkIsApplicationInBackground()
    {
        isApplicationInBackground = isApplicationSentToBackground();
    }

    public static boolean isApplicationInBackground()
    {
        return isApplicationInBackground;
    }

    public static boolean isAmazon()
    {
        return isAmazon;
    }

    public void setVideoBundle(Bundle bundle)
    {
        videoBundle = bundle;
    }

    public Bundle getVideoBundle()
    {
        return videoBundle;
    }

    public void saveLastViewedActivity(Class<?> activityClass)
    {
        // Passing null stores an empty string, which restoreLastViewedActivity matches to no
        // activity; commit writes the value synchronously.
        SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(this).edit();

        String activityName = (activityClass == null) ? "" : activityClass.getSimpleName();

        preferences.putString(LAST_VIEWED_ACTIVITY, activityName);
        preferences.commit();
    }

    public void restoreLastViewedActivity()
    {
        Intent intent = getIntent();

        // Skipped when the app is relaunched from recent tasks; otherwise the video player is
        // reopened only if it was saved last and its instance still exists.
        if((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0)
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            String activityName = preferences.getString(LAST_VIEWED_ACTIVITY, "");

            if(activityName.equalsIgnoreCase(FullScreenVideoPlayer.class.getSimpleName()))
            {
                if(FullScreenVideoPlayer.getInstance() != null)
                {
                    // The saved name is cleared before the player starts, so the next onStart does
                    // not open it again.
                    saveLastViewedActivity(null);

                    Intent videoPlayerIntent = new Intent(this, FullScreenVideoPlayer.class);
                    startActivity(videoPlayerIntent);
                }
            }
        }
    }
    
    /**
     * Initializes MobileAppTracker
     */
    private void initHasOffers()
    {
        // The tracker is created at most once per instance, and only with a non-empty advertiser
        // id and key; the install action is tracked only when its id is set.
        if (mobileAppTracker == null && !HASOFFERS_MOBILE_AD_ID.equals("") && !HASOFFERS_KEY.equals(""))
        {
            mobileAppTracker = new MobileAppTracker(this, HASOFFERS_MOBILE_AD_ID, HASOFFERS_KEY);
            
            if (HASOFFERS_INSTALL_EVENT_ID.equals(""))
            {
                Log.d(TAG, "HasOffers install event id is empty");
            }
            else
            {
                mobileAppTracker.setDebugMode(true);
                
                int state = mobileAppTracker.trackAction(HASOFFERS_INSTALL_EVENT_ID);
                logHasOffersTrackActionState(state, HASOFFERS_INSTALL_EVENT_ID);
            }
        }
    }
    
    private MobileAppTracker mobileAppTracker = null;
    
    private void logHasOffersTrackActionState(int state, String actionId)
    {
        // State 1 is logged as success and 2 as already installed; any other value is logged as a
        // failure.
        switch (state)
        {
            case 1:
            {
                Log.d(TAG, "App state: Success " + actionId);
                break;
            }
            case 2:
            {
                Log.d(TAG, "App state: Already installed " + actionId);
                break;
            }
            default:
            {
                Log.d(TAG, "App state: Failure " + actionId);
                break;
            }
        }
    }
    
}
