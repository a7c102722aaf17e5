package com.lanvatia.plugin.unity.light;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.ironsource.mobilcore.CallbackResponse;
import com.ironsource.mobilcore.MobileCore;
import com.ironsource.mobilcore.OnReadyListener;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Plugin for Unity. This plugin initiates the IronSource's lanvaTia SDK.
 * 
 */
public class LanvatiaLight implements CallbackResponse, OnReadyListener {
	private static final String LOG_TAG = "LanvatiaLight";
	private static final boolean DEBUG = true;
	private static final String SHARED_PREFS = "com.lanvatia.plugin.unity";
    private static final String SHARED_PREFS_KEY_NEED_TO_COPY_FALLBACK_FILES = SHARED_PREFS + ".SHARED_PREFS_KEY_NEED_TO_COPY_FALLBACK_FILES"; 
    
	private static final int LOG_TYPE_DEBUG = 0;
	/**
	 * These strings are the enum constant names, so Unity callers must pass exactly these to init
	 * to select a unit.
	 */
	public static final String ALL_UNITS = MobileCore.AD_UNITS.ALL_UNITS.toString();
	public static final String OFFERWALL = MobileCore.AD_UNITS.OFFERWALL.toString();
	public static final String STICKEEZ = MobileCore.AD_UNITS.STICKEEZ.toString();
	public static final String DIRECT_TO_MARKET = MobileCore.AD_UNITS.DIRECT_TO_MARKET.toString();

    public boolean isDirectToMarketReady;
    public boolean isOfferwallReady;
    public boolean isStickeeReady;
    public boolean isStickeeShowing;
    public boolean isStickeeShowingOffers;
	
	private Activity mActivity;
	private String mDevHash;
    private MobileCore.LOG_TYPE mLogType;
    private MobileCore.AD_UNITS[] mCAdUnits;
    
    private String mGameObjectName;
	
	public LanvatiaLight() {}

	/**
	 * Initiates the LanvaTia SDK
	 * 
	 * @param devHash
	 *            your LanvaTia developer hash
	 * @param logType
	 *            Set whether you want to receive LanvaTia logs. Set it to
	 *            0 (debug) to receive logs and avoid potential problems
	 *            setting up LanvaTia. When your integration is Completed and
	 *            you are ready for production, set the log type to anything
	 *            other than 0.
	 * @param adUnits Names of the ad units to initialize. Unknown or empty names are skipped; all units are used if none are given.
	 */
	public void init(final String devHash, final int logType, final String... adUnits) {
		// mActivity is set here and used by every other method, so init must be called before any
		// of them or they fail with a null activity.
		mActivity = UnityPlayer.currentActivity;
		mActivity.runOnUiThread(new Runnable() {
			@SuppressLint("NewApi")
			@Override
			public void run() {
                if(DEBUG){
                	Log.d(LOG_TAG, "devHash=" + devHash + " | logType=" + logType + " | adUnits=" + adUnits);
                }
                mDevHash = devHash;
                // Only 0 selects debug logging; every other value, negative ones included, selects
                // production.
                mLogType = (logType == LOG_TYPE_DEBUG) ? MobileCore.LOG_TYPE.DEBUG : MobileCore.LOG_TYPE.PRODUCTION;
                
                // A null or empty varargs array falls back to ALL_UNITS; names that are empty or
                // match no constant are dropped silently, and duplicates are kept.
                if((adUnits != null) && (adUnits.length > 0)){
                	
                	List<MobileCore.AD_UNITS> unitList = new ArrayList<MobileCore.AD_UNITS>();
                	
                	for (int i=0; i<adUnits.length; i++) {
                		String adUnit = adUnits[i];
                		if(!TextUtils.isEmpty(adUnit)){
                    		if(ALL_UNITS.equals(adUnit)){
                    			unitList.add(MobileCore.AD_UNITS.ALL_UNITS);
                    		} else if(OFFERWALL.equals(adUnit)){
                    			unitList.add(MobileCore.AD_UNITS.OFFERWALL);
                    		} else if(STICKEEZ.equals(adUnit)){
                    			unitList.add(MobileCore.AD_UNITS.STICKEEZ);
                    		} else if(DIRECT_TO_MARKET.equals(adUnit)){
                    			unitList.add(MobileCore.AD_UNITS.DIRECT_TO_MARKET);
                    		}
                		}
                    }
                	
                	mCAdUnits = new MobileCore.AD_UNITS[unitList.size()];
                	mCAdUnits = unitList.toArray(mCAdUnits);
                	
                } else {
                	mCAdUnits = new MobileCore.AD_UNITS[]{MobileCore.AD_UNITS.ALL_UNITS};
                }
                
                SharedPreferences preferences = mActivity.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
                // The flag defaults to true, so the preloader is copied on every start until one
                // copy and extraction succeed; a failed run leaves it set and the next init
                // retries.
                boolean needToCopyFallbackFiles = preferences.getBoolean(SHARED_PREFS_KEY_NEED_TO_COPY_FALLBACK_FILES, true);
                if(needToCopyFallbackFiles){
                	// Copy and extract the preloader asset into internal storage until it succeeds once
                		new Thread(new Runnable() {
                		@Override
                		public void run() {
                			boolean isSuccessful = loadAndStorePreloaderZip("preloader.zip");
                    		Log.d(LOG_TAG, "preloader copy isSuccessful=" + isSuccessful);
                    		if(isSuccessful){
                    			// The flag is cleared only from the background thread after
                    			// success, so MobileCore.init below may run before the files exist
                    			// on the first launch.
                    			mActivity.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).edit().putBoolean(SHARED_PREFS_KEY_NEED_TO_COPY_FALLBACK_FILES, false).commit();
                    		}
                		}
                	}).start();
                }
                
				// init must come after mCAdUnits is built; an array left empty because every name
				// was unknown is still passed as is, not replaced by ALL_UNITS.
				MobileCore.init(mActivity, mDevHash, mLogType, mCAdUnits);
			}
		});
	}
	
	/**
	 * Opens a redirect to the URL specified.
	 * @param url Url that you want to open.
	 * @param internal How to open the URL. True to load it in LanvaTia. False to load URL in phone's browser. (e.g. Chrome)
	 */
	public void openUrl(final String url, final boolean internal){
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
                if(DEBUG){
                	Log.d(LOG_TAG, "openUrl(), url=" + url + " | internal=" + internal);
                }
                
                MobileCore.openUrl(mActivity, url, internal); 
			}
		});
	}
	
	/**
	 * Shows the offerwall to the user.
	 */
	public void showOfferwall(){
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
                if(DEBUG){
                	Log.d(LOG_TAG, "showOfferwall()");
                } 
                
                // Passing this instance makes onConfirmation receive the SDK's responses for this
                // show request.
                MobileCore.showOfferWall(mActivity, LanvatiaLight.this);
			}
		});
	}
	
	/**
	 * Shows the offerwall to the user, with the option to force showing it.
	 * @param forceShow force flag passed on to the SDK. 
	 */
	public void showOfferwall(final boolean forceShow){
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
                if(DEBUG){
                	Log.d(LOG_TAG, "showOfferwall(), forceShow=" + forceShow);
                } 
                
                MobileCore.showOfferWall(mActivity, LanvatiaLight.this, forceShow);
			}
		});
	}
	
	/**
	 * Shows the Direct to Market unit.
	 */
	public void directToMarket(){
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
                if(DEBUG){
                	Log.d(LOG_TAG, "directToMarket()");
                } 
                
                MobileCore.directToMarket(mActivity);
			}
		});
	}
	
	/** 
	 * Checks if the Direct to Market video is ready to be shown. 
	 * @return If an ad is ready to be shown or not.
	 */
	public boolean isDirectToMarketReady(){
    	// The result is written to a public field on the UI thread and read back after the wait,
    	// so the SDK query always runs on the UI thread while this method stays synchronous for
    	// Unity.
    	BlockingOnUIRunnable actionRunnable = new BlockingOnUIRunnable(mActivity, new BlockingOnUIRunnableListener() {
			@Override
			public void onRunOnUIThread() {
				isDirectToMarketReady = MobileCore.isDirectToMarketReady(); 
			}
		});
    	actionRunnable.startOnUiAndWait();
		return isDirectToMarketReady;
	}
	
	/** 
	 * Checks if the offerwall is ready to be shown. 
	 * @return If an ad is ready to be shown or not.
	 */
	public boolean isOfferwallReady(){
    	BlockingOnUIRunnable actionRunnable = new BlockingOnUIRunnable(mActivity, new BlockingOnUIRunnableListener() {
			@Override
			public void onRunOnUIThread() {
				isOfferwallReady = MobileCore.isOfferwallReady(); 
			}
		});
    	actionRunnable.startOnUiAndWait();
		return isOfferwallReady;
	}
	
	/**
	 * Allows a class to receive a callback when the offerwall is ready to be shown.
	 */
	public void setOfferwallReadyListener(){
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
                if(DEBUG){
                	Log.d(LOG_TAG, "setOfferwallReadyListener()");
                } 
                
				// Ready events reach onReady, which forwards them to Unity only after a game
				// object name has been set.
				MobileCore.setOfferwallReadyListener(LanvatiaLight.this);
			}
		});
	}
	
	
	/**
	 * Allows a class to receive a callback when a sticky ad is ready to be shown.
	 */
	public void setStickeezReadyListener(){
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
                if(DEBUG){
                	Log.d(LOG_TAG, "setStickeezReadyListener()");
                } 
                
				MobileCore.setStickeezReadyListener(LanvatiaLight.this);
			}
		});
	}
	
	/**
	 * Allows a class to receive a callback when the D2M video is ready to be shown.
	 */
	public void setDirectToMarketReadyListener(){
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
                if(DEBUG){
                	Log.d(LOG_TAG, "setDirectToMarketReadyListener()");
                }
                
				MobileCore.setDirectToMarketReadyListener(LanvatiaLight.this);
			}
		});
	}
	
	/**
	 * Message is sent to the game object when an offerwall is ready to be shown.
	 */
	public void onOfferwallReady(){
		// Callbacks that arrive before setGameObjectForCallback are dropped, not queued.
		if(mGameObjectName != null){
			if(DEBUG){
            	Log.d(LOG_TAG, "onOfferwallReady()");
            } 
			
			UnityPlayer.UnitySendMessage(mGameObjectName, "OnOfferwallReady", "");
		}
	}
	
	/**
	 * Message called when a D2M video is ready to be shown.
	 */
	public void onDirectToMarketReady(){
		if(mGameObjectName != null){
			if(DEBUG){
            	Log.d(LOG_TAG, "onDirectToMarketReady()");
            } 
			
			UnityPlayer.UnitySendMessage(mGameObjectName, "OnDirectToMarketReady", "");
		}
	}
	
	/**
	 * Called when the offerwall, stickeez or D2M is ready to be shown
	 */
	@Override
	public void onReady(MobileCore.AD_UNITS adUnit) {
		// ALL_UNITS or any other value forwards nothing.
		if(adUnit == MobileCore.AD_UNITS.OFFERWALL){
			onOfferwallReady();
		} else if(adUnit == MobileCore.AD_UNITS.STICKEEZ){
			onStickeezReady();
		} else if(adUnit == MobileCore.AD_UNITS.DIRECT_TO_MARKET){
			onDirectToMarketReady();
		}
	}
	
	/**
	 * Sets the game object that will receive all the callbacks in Unity.
	 * @param gameObjectName Name of the game object.
	 */
	public void setGameObjectForCallback(String gameObjectName){
		mGameObjectName = gameObjectName;
	}

	/**
	 * Forwards offerwall confirmation responses to the Unity game object as
	 * an "OnConfirmation" message carrying the response name.
	 */
	@Override
	public void onConfirmation(final TYPE responseType) {
		if (DEBUG) {
			Log.d(LOG_TAG, "onConfirmation | responseType=" + responseType);
		}

		// Each known response is sent as its constant name; unknown types fall to default and send
		// nothing.
		if (mGameObjectName != null) {
			switch (responseType) {
				case OFFERWALL_NOT_READY:
					if (DEBUG) {
						Log.d(LOG_TAG, "onConfirmation, OFFERWALL_NOT_READY");
					}
					UnityPlayer.UnitySendMessage(mGameObjectName, "OnConfirmation", "OFFERWALL_NOT_READY");
					break;
				case OFFERWALL_ALREADY_SHOWING:
					if (DEBUG) {
						Log.d(LOG_TAG, "onConfirmation, OFFERWALL_ALREADY_SHOWING");
					}
					UnityPlayer.UnitySendMessage(mGameObjectName, "OnConfirmation", "OFFERWALL_ALREADY_SHOWING");
					break;
				case OFFERWALL_BACK:
					if (DEBUG) {
						Log.d(LOG_TAG, "onConfirmation, OFFERWALL_BACK");
					}
					UnityPlayer.UnitySendMessage(mGameObjectName, "OnConfirmation", "OFFERWALL_BACK");
					break;
				case OFFERWALL_QUIT:
					if (DEBUG) {
						Log.d(LOG_TAG, "onConfirmation, OFFERWALL_QUIT");
					}
					UnityPlayer.UnitySendMessage(mGameObjectName, "OnConfirmation", "OFFERWALL_QUIT");
					break;
				case OFFERWALL_NO_CONNECTION:
					if (DEBUG) {
						Log.d(LOG_TAG, "onConfirmation, OFFERWALL_NO_CONNECTION");
					}
					UnityPlayer.UnitySendMessage(mGameObjectName, "OnConfirmation", "OFFERWALL_NO_CONNECTION");
					break;
				case OFFERWALL_SHOW_ERROR:
					if (DEBUG) {
						Log.d(LOG_TAG, "onConfirmation, OFFERWALL_SHOW_ERROR");
					}
					UnityPlayer.UnitySendMessage(mGameObjectName, "OnConfirmation", "OFFERWALL_SHOW_ERROR");
					break;
				default:
					break;
			}
		}
	}
	
    /** Copies the 'fileName' zip asset into the files directory and extracts it there */
	private boolean loadAndStorePreloaderZip(String fileName) {
		try {
		    // Destination file in the files directory
		    File outFile = new File(mActivity.getFilesDir().getPath() + "/" , fileName);
		    // Open the asset as the input stream. An existing file of the same name is
		    // overwritten; both streams are closed however the copy ends.
		    try (InputStream ims = mActivity.getAssets().open(fileName);
		         FileOutputStream fos = new FileOutputStream(outFile)) {
		  
		        // Transfer bytes from the inputfile to the outputfile
		        byte[] buffer = new byte[1024];
		        int length;
		        while ((length = ims.read(buffer)) != -1) {
		            fos.write(buffer, 0, length);
		        }
		 
		        fos.flush();
		    }
		    
		    // The zip is extracted next to its copy; extraction failure returns false, which keeps
		    // the retry flag set.
		    return zipFileToInternalMemory(mActivity.getFilesDir().getPath() + "/", outFile);
		 
		} catch (Exception e) {
		    e.printStackTrace();
		}
		
		return false;
	}
	
	/** Extracts 'zipFile' into a directory under 'path' named after the zip file without its extension */
	public static boolean zipFileToInternalMemory(String path, File zipFile) {
		boolean isSuccessful = true;
	    try (InputStream initialStream = new FileInputStream(zipFile);
	         ZipInputStream zin = new ZipInputStream(new BufferedInputStream(initialStream))) {
	        ZipEntry ze;
	        int count;
	        byte[] buffer = new byte[1024];
	        
		    // Drops the last four characters, e.g. "preloader.zip" becomes "preloader", used as
		    // the extraction directory name; a name shorter than four characters throws.
		    String zipName = zipFile.getName().substring(0, zipFile.getName().length()-4);
	        
	        //create directory if directory doesn't exist 
	        File directory = new File(path+"/"+zipName);
	        if (!directory.exists()) {
	        	directory.mkdirs();
	        }

	        while ((ze = zin.getNextEntry()) != null) {
	            // Directory entries are skipped; their directories appear only when a file inside
	            // them is written.
	            if (!ze.isDirectory()) {
	                String name = ze.getName();
	                // Entry names are joined under the extraction directory as given, so nested
	                // paths in the archive create matching subdirectories.
	                File file = new File(path+"/"+zipName, name);
	                //if entry is file, create corresponding parent directory
	                file.getParentFile().mkdirs();
	                try (FileOutputStream fout = new FileOutputStream(file)) {
	                    while ((count = zin.read(buffer)) != -1) {
	                        fout.write(buffer, 0, count);
	                    }
	                }
	                zin.closeEntry();
	            }
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	        isSuccessful =  false;
	    }
		return isSuccessful;
	 
	}
	
    /** Show stickee */
    public void showStickee() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
                if(DEBUG){
                	Log.d(LOG_TAG, "showStickee()");
                }
                MobileCore.showStickee(mActivity);
			}
		});
    }
    
    /** Hide stickee */
    public void hideStickee() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MobileCore.hideStickee(); 
			}
		});
    }
    
	/** Check if stickee ready to be shown */
    public boolean isStickeeReady() {
    	BlockingOnUIRunnable actionRunnable = new BlockingOnUIRunnable(mActivity, new BlockingOnUIRunnableListener() {
			@Override
			public void onRunOnUIThread() {
				isStickeeReady = MobileCore.isStickeeReady(); 
			}
		});
    	actionRunnable.startOnUiAndWait();
		return isStickeeReady;
    }
    
    /** Check if stickee is showing */
    public boolean isStickeeShowing() {
    	BlockingOnUIRunnable actionRunnable = new BlockingOnUIRunnable(mActivity, new BlockingOnUIRunnableListener() {
			@Override
			public void onRunOnUIThread() {
				isStickeeShowing = MobileCore.isStickeeShowing(); 
			}
		});
    	actionRunnable.startOnUiAndWait();
		return isStickeeShowing;
    }
    
    /** Check if stickee showing offers */
    public boolean isStickeeShowingOffers() {
    	BlockingOnUIRunnable actionRunnable = new BlockingOnUIRunnable(mActivity, new BlockingOnUIRunnableListener() {
			@Override
			public void onRunOnUIThread() {
				isStickeeShowingOffers = MobileCore.isStickeeShowingOffers(); 
			}
		});
    	actionRunnable.startOnUiAndWait();
		return isStickeeShowingOffers;
    }
    
	public void onStickeezReady() {
        if(mGameObjectName != null){
            if(DEBUG) Log.d(LOG_TAG, "onStickeezReady()");
            // This message name starts lowercase, unlike OnOfferwallReady and
            // OnDirectToMarketReady, so the Unity receiving method must match that case.
            UnityPlayer.UnitySendMessage(mGameObjectName, "onStickeezReady", "");
        }
	}
	
    /** Helper class for blocking the calling thread and executing a runnable on UI thread. */
    public class BlockingOnUIRunnable {
    	private Activity activity;
        private BlockingOnUIRunnableListener listener;
    	private Runnable uiRunnable;
    	
    	public BlockingOnUIRunnable(Activity activity, BlockingOnUIRunnableListener listener) {
    		this.activity = activity;
    		this.listener = listener;
        	this.uiRunnable = new Runnable() {
    			@Override
    			public void run() {
    				if(BlockingOnUIRunnable.this.listener != null){
    					BlockingOnUIRunnable.this.listener.onRunOnUIThread();
    				}
    				// Inside the anonymous Runnable, 'this' is uiRunnable itself, the same object
    				// startOnUiAndWait waits on; changing either lock target breaks the handshake.
    				synchronized (this) {
    					notify();
    				}
    			}
    		};
    	}
    	
    	public void startOnUiAndWait() {
			// Holding the runnable's monitor while posting means the UI thread's notify cannot run
			// until wait() releases it, so the signal is never lost. Calling this from the UI
			// thread itself blocks forever, because the posted runnable can never run.
			synchronized (uiRunnable) {
				activity.runOnUiThread(uiRunnable);
				try {
					// An interrupt ends the wait early, and the caller then reads the field before
					// the UI thread has written it, getting the previous value.
					uiRunnable.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
    	}
    }
    
    /** Interface to be implemented by the action run through {@link BlockingOnUIRunnable} */
    public interface BlockingOnUIRunnableListener {
    	public void onRunOnUIThread();
    }
	
	class CopyFileTask extends AsyncTask<Void, Void, Void> {
		boolean isSuccessful = false;
		@Override
		protected Void doInBackground(Void... params) {
			// Does the same work as the thread started in init, using the same asset name and
			// preference key.
			isSuccessful = loadAndStorePreloaderZip("preloader.zip");
    		Log.d(LOG_TAG, "preloader copy isSuccessful=" + isSuccessful); 
    		return null; 
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if(isSuccessful){
    			// This runs on the UI thread after doInBackground, so the flag is cleared only
    			// once the copy has finished successfully.
    			mActivity.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).edit().putBoolean(SHARED_PREFS_KEY_NEED_TO_COPY_FALLBACK_FILES, false).commit();
    		}
			super.onPostExecute(result);
		}
	}
}
