/*
 * Starts supported third-party ad and offer SDKs once, and checks whether a given promotion can
 * run on this device. The first call to initializeAll builds the lazily created singleton, whose
 * init starts each network only when both the inner config flag is on and the SDK classes load by
 * reflection. The static is...Enabled probes can also be called alone. validatePermissions checks
 * the runtime permissions and manifest activities each promotion kind needs, using isCallable to
 * resolve activity intents.
 */
package com.renbedor.ThirdParty;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import renbedor.ZenlaNo.LiConfigInner;
import renbedor.ZenlaNo.LiLogger;

import com.aarki.AarkiActivity;
import com.renbedor.Aarki.LiAarkiManager;
import com.renbedor.Appnext.LiAppnextActivity;
import com.renbedor.Appnext.LiAppnextManager;
import com.renbedor.Chartboost.LiChartboostManager;
import com.renbedor.MMedia.LiMMediaActivity;
import com.renbedor.MMedia.LiMMediaManager;
import com.renbedor.Promotion.Promotion;
import com.renbedor.SponsorPay.LiSponsorPayActivity;
import com.renbedor.SponsorPay.LiSponsorPayManager;
import com.renbedor.SupersonicAds.LiSupersonicAdsManager;
import com.renbedor.TrialPay.TrialPayManager;
import com.millennialmedia.android.MMActivity;
import com.sponsorpay.sdk.android.publisher.OfferWallActivity;
import com.sponsorpay.sdk.android.publisher.mbe.SPBrandEngageActivity;
import com.supersonicads.sdk.android.WebViewActivity;

import java.lang.reflect.Method;
import java.util.List;

public class ThirdPartyManager {

	/**
	 * Holds the single instance; it stays null until getInstance first runs, and init runs only at
	 * that point.
	 */
	private static ThirdPartyManager instance;
	private static final String TAG = "ThirdPartManager";

	/**
	 * Builds and initializes the instance on first call, then returns the cached one, so a second
	 * call never re-runs init.
	 */
	private static ThirdPartyManager getInstance() {
		if (instance == null) {
			instance = new ThirdPartyManager();
			instance.init();
		}

		return instance;
	}

	/**
	 * Passes the callback on to LiObjThirdPartyAction, without touching the singleton or its init.
	 */
	public static void getTPAction(TrialPayManager.LiTPActionResultCallback callback) {
		LiObjThirdPartyAction.getTPAction(callback);
	}

	/**
	 * The returned instance is discarded; the call exists only to trigger init on first use.
	 */
	public static void initializeAll() {
		getInstance(); // init the ThirdParty
	}

	/**
	 * Each network is handled the same way: the config flag is checked first, so a disabled
	 * network is never probed. When the flag is on but the probe fails, only an info message is
	 * logged and the network's manager is not initialized.
	 */
	private void init() {

		if (LiConfigInner.isSponsorPayEnabled()) {
			if (isSponsorPayEnabled()) {
				LiSponsorPayManager.init();
			} else {
				LiLogger.logInfo(
						TAG,
						"To Use SponsorPay, Please enable in LiConfig.EnableSponsorPay and add SponsorPay library");
			}
		}

		if (LiConfigInner.isSupersonicAdsEnabled()) {
			if (isSuperSonicAdsEnabled()) {
				LiSupersonicAdsManager.init();
			} else {
				LiLogger.logInfo(
						TAG,
						"To Use SuperSonic, Please enable in LiConfig.EnableSuperSonic and add SuperSonic library");
			}
		}

		if (LiConfigInner.isMMediaEnabled()) {
			if (isMMediaEnabled()) {
				LiMMediaManager.init();
			} else {
				LiLogger.logInfo(
						TAG,
						"To Use MMedia, Please enable in LiConfig.EnableMMedia and add MMedia library");
			}
		}

		if (LiConfigInner.isAppnextEnabled()) {
			if (isAppNextEnabled()) {
				LiAppnextManager.init();
			} else {
				LiLogger.logInfo(
						TAG,
						"To Use AppNext, Please enable in LiConfig.EnableAppNext and add AppNext library");
			}
		}
		
		if (LiConfigInner.isChartboostEnabled()) {
			if (isChartboostEnabled()) {
				LiChartboostManager.init();
			} else {
				LiLogger.logInfo(
						TAG,
						"To Use Chartboost, Please enable in LiConfig.EnableChartboost and add Chartboost library");
			}
		}
		
		if (LiConfigInner.isAarkiEnabled()) {
			if (isAarkiEnabled()) {
				LiAarkiManager.init();
			} else {
				LiLogger.logInfo(
						TAG,
						"To Use Chartboost, Please enable in LiConfig.EnableChartboost and add Chartboost library");
			}
		}

	}

	/**
	 * if Chartboost is include in the project
	 * 
	 * @return if Chartboost is include in the project
	 */
	public static boolean isChartboostEnabled() {

		try {
		
			Class[] params = {};
			// Class.forName throws ClassNotFoundException when the SDK is not packaged, which
			// makes this method return false.
			Class<?> c = Class.forName("com.chartboost.sdk.Chartboost");
			// The probe passes only if the expected method also exists; a class without it throws
			// NoSuchMethodException and likewise gives false.
			Method method = c.getDeclaredMethod("sharedChartboost", params);
			// The method is never invoked; reaching this line without an exception is what marks
			// the SDK as present.
			method.setAccessible(true);
			LiLogger.log("Chartboost", " Chartboost enable");
			return true;

		} catch (ClassNotFoundException e) {
			LiLogger.log(TAG,
					" Chartboost sdk not Include, if you wish to use Chartboost please add SDK");
			return false;
		} catch (IllegalArgumentException e) {
			LiLogger.log(TAG,
					" Chartboost sdk not Include, if you wish to use Chartboost please add SDK");
			return false;
		} catch (SecurityException e) {
			LiLogger.log(TAG,
					" Chartboost sdk not Include, if you wish to use Chartboost please add SDK");
			return false;
		} catch (NoSuchMethodException e) {
			LiLogger.log(TAG,
					" Chartboost sdk not Include, if you wish to use Chartboost please add SDK");
			return false;
		}
	}

	/**
	 * return true if MMedia library included and ready to use
	 */
	public static boolean isMMediaEnabled() {

		try {
			// Unlike the Chartboost probe, this one catches every Exception, so any reflection
			// failure reports the SDK as absent.
			Class[] params = { Context.class };
			Class<?> c = Class.forName("com.millennialmedia.android.MMSDK");
			Method method = c.getDeclaredMethod("initialize", params);
			method.setAccessible(true);
			return true;
		} catch (Exception e) {
			LiLogger.log(TAG,
					" MMedia sdk not Include, if you wish to use MMedia please add SDK");
			return false;
		}
		
	}

	/**
	 * return true if AppNext library included and ready to use
	 */
	public static boolean isAppNextEnabled() {

		try {
			Class[] params = { Context.class };
			Class<?> c = Class.forName("com.appnext.appnextsdk.AppnextNotify");
			Method method = c.getDeclaredMethod("post", params);
			method.setAccessible(true);
			return true;
		} catch (Exception e) {
			LiLogger.log(TAG,
					" AppNext sdk not Include, if you wish to use AppNext please add SDK");
			return false;
		}
	}

	/**
	 * return true if SponsorPay library included and ready to use
	 */
	public static boolean isSponsorPayEnabled() {

		try {

			Class[] params = {};
			Class<?> c = Class
					.forName("com.sponsorpay.sdk.android.SponsorPay");
			Method method = c.getDeclaredMethod("getAllCredentials", params);
			method.setAccessible(true);
			LiLogger.log(TAG, " SponsorPay enable");
			return true;

		} catch (Exception e) {
			LiLogger.log(TAG,
					" SponsorPay sdk not Include, if you wish to use SponsorPay please add SDK");
			return false;

		}
	}

	/**
	 * return true if SuperSonicAds library included and ready to use
	 */
	public static boolean isSuperSonicAdsEnabled() {

		try {

			Class[] params = {};
			Class<?> c = Class
					.forName("com.supersonicads.sdk.android.SupersonicAdsPublisherAgent");
			Method method = c.getDeclaredMethod("getInstance", params);
			method.setAccessible(true);
			LiLogger.log(TAG, " SuperSonicAds enable");
			return true;

		}

		catch (Exception e) {
			LiLogger.log(TAG,
					" SuperSonicAds sdk not Include, if you wish to use SuperSonicAds please add SDK");
			return false;
		}
	}

	/**
	 * return true if Aarki library included and ready to use
	 */
	public static boolean isAarkiEnabled() {

		try {

			Class[] params = {};
			Class<?> c = Class.forName("com.aarki.Aarki");
			Method method = c.getDeclaredMethod("version", params);
			method.setAccessible(true);
			return true;

		} catch (Exception e) {
			LiLogger.log(TAG,
					" Aarki sdk not Include, if you wish to use Aarki please add SDK");
			return false;

		}
	}

	/**
	 * Returns false as soon as a required permission is missing or a required activity does not
	 * resolve. It returns true for kinds with no listed needs.
	 */
	public static boolean validatePermissions(Promotion promo, Context context) {

		switch (promo.PromotionActionKind) {
		case TRIAL_PAY:
			// checkCallingOrSelfPermission grants if either the calling process or this app holds
			// the permission. Both Wi-Fi state and phone state are needed here.
			if (context.checkCallingOrSelfPermission(
					Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED
					|| context.checkCallingOrSelfPermission(
							Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
			break;
		case MMEDIA:
			
			if (context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED 
					|| context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
				return false;
			}
			//check Millennial manifest activities
			try {
				// These are explicit intents, so they resolve only when the activity is declared
				// in this app's manifest.
				Intent i1 =  new Intent (context,  MMActivity.class);
				Intent i2 =  new Intent (context,  LiMMediaActivity.class);
				if(!isCallable(context, i1) ||!isCallable(context, i2)){
					
					return false;
				}
			
			} catch (Exception e) {
				
				return false;
			}
			
			break;
			
		case SPONSORPAY:		
				try {
					Intent i1 =  new Intent (context,  OfferWallActivity.class);
					Intent i2 =  new Intent (context,  SPBrandEngageActivity.class);
					Intent i3 =  new Intent (context,  LiSponsorPayActivity.class);
					// All three activities must resolve. With two declared and one missing, the
					// third isCallable returns false, and so does the whole check.
					if(!isCallable(context, i1) ||!isCallable(context, i2) || !isCallable(context, i3)){
						
						return false;
					}
				} catch (Exception e) {
					return false;
				}
				break;
		case SUPERSONICADS:
			
			try {
				Intent i1 =  new Intent (context,  WebViewActivity.class);
				
				if(!isCallable(context, i1)){
					
					return false;
				}
			} catch (Exception e) {
				return false;
			}
			break;
		case APPNEXT:
			
			// Under Unity, the AppNext activity check is skipped entirely and the promotion is
			// accepted.
			if(LiConfigInner.isUnity){
				return true;
			}
			
			try {
				Intent i1 =  new Intent (context,  LiAppnextActivity.class);
				
				if(!isCallable(context, i1)){
					return false;
				}
			} catch (Exception e) {
				return false;
			}
			break;	
		case AARKI:
			
			// Aarki needs only phone-state permission plus its own activity.
			if (context.checkCallingOrSelfPermission(
					Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
			
			try {
				Intent i1 =  new Intent (context,  AarkiActivity.class);
				
				if(!isCallable(context, i1)){
					
					return false;
				}
			} catch (Exception e) {
				return false;
			}
			
		
			// The AARKI case has no break and falls into this default, which only breaks, so it
			// ends the same way.
			default:
				break;
			
			
		}
		return true;
	}
	
	
	/**
	 * Reports whether at least one activity matches the intent under MATCH_DEFAULT_ONLY, which
	 * limits results to activities that accept the default category.
	 */
	private static boolean isCallable(Context context ,Intent intent) {
	    List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent,
	            PackageManager.MATCH_DEFAULT_ONLY);
	   // An empty list, such as for an activity missing from the manifest, yields false.
	   if(list.size() > 0){
		   return true;
	   }
	   return false;
	  
	}

}
