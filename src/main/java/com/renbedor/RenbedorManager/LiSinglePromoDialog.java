/*
 * Branches on the promotion's kind: network kinds go to that network's manager singleton with a
 * wrapping callback, and every other kind gets its result enum computed first and then a dialog
 * built on the UI thread. The dialog's action button dismisses it and runs doAction, which ends in
 * notifyResult either at once or, for a currency deal, from the billing callback. Cancelling
 * reports Cancelled instead. mResult and mNotified are shared by these paths: mResult must be set
 * before any report, and mNotified lets only the first report through.
 */
package com.renbedor.RenbedorManager;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import renbedor.ZenlaNo.LiErrorHandler;
import renbedor.ZenlaNo.LiFileCacher;
import renbedor.ZenlaNo.LiLogger;
import renbedor.ZenlaNo.communication.LiCallback.LiCallbackGetCachedFile;
import renbedor.ZenlaNo.promotion.sessions.LiPromotionCallback.LiPromotionAction;
import renbedor.ZenlaNo.promotion.sessions.LiPromotionCallback.LiPromotionResult;
import renbedor.ZenlaNo.promotion.sessions.LiPromotionCallback.LiPromotionResultCallback;
import renbedor.LiJson.LiJSONException;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPPurchase;
import renbedor.kit.IAP.Data.VirtualItem;
import renbedor.kit.IAP.IAP;
import renbedor.kit.IAP.managers.LiIAPmanagerInterface;

import com.renbedor.Aarki.LiAarkiManager;
import com.renbedor.Appnext.LiAppnextManager;
import com.renbedor.Chartboost.LiChartboostManager;
import com.renbedor.MMedia.LiMMediaManager;
import com.renbedor.Promotion.Promotion;
import com.renbedor.SponsorPay.LiSponsorPayManager;
import com.renbedor.SupersonicAds.LiSupersonicAdsManager;
import com.renbedor.ThirdParty.ThirdPartyManager;
import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows one promotion. In-house kinds open a dialog built in code (image and button art from
 * LiFileCacher, else the promotion's text and plain words) and carry out the kind's action on the
 * action button; network kinds are handed to that network's manager, which reports by itself.
 * <p/>
 * PromotionActionData keys read here: "_id" (currency, good or deal id), "amount" (goods given),
 * "url" (link or TrialPay offer), "text" (the text shown).
 */
public class LiSinglePromoDialog {

	private static final String TAG = "LiSinglePromoDialog";

	/** Tags of the dialog's views, so a caller can find them with findViewWithTag. */
	public static final String TAG_ACTION = "LiPromoAction";
	public static final String TAG_CLOSE = "LiPromoClose";
	public static final String TAG_TEXT = "LiPromoText";

	/**
	 * Dialog background, and the grey shown in the image view until a bitmap arrives, or for good
	 * when there is neither image nor text.
	 */
	private static final int COLOR_BACKGROUND = Color.rgb(34, 34, 34);
	private static final int COLOR_PLACEHOLDER = Color.rgb(85, 85, 85);

	private final Activity mActivity;
	private final Promotion mPromotion;
	private final LiPromotionResultCallback mCallback;
	/**
	 * Created in showDialog and used by the click listeners to close it, so it is only valid once
	 * the dialog has been built.
	 */
	private Dialog mDialog;
	/**
	 * Set only on the dialog path, in loadPromotion before the dialog exists, so every
	 * notifyResult sees it; network kinds leave it null.
	 */
	private LiPromotionResult mResult;
	/**
	 * Turned on by the first notifyResult so later reports for this instance are dropped.
	 */
	private boolean mNotified = false;

	/**
	 * Only stores its arguments; callback may be null, which networkCallback and notifyResult both
	 * allow for.
	 */
	public LiSinglePromoDialog(Activity activity, Promotion promotion, LiPromotionResultCallback callback) {
		mActivity = activity;
		mPromotion = promotion;
		mCallback = callback;
	}

	/**
	 * May be called off the UI thread, since only the dialog branch touches views, and it posts
	 * that work with runOnUiThread.
	 */
	public void loadPromotion() {
		switch (mPromotion.PromotionActionKind) {
			case CHARTBOOST:
				LiChartboostManager.getInstance().show(mActivity, mPromotion, networkCallback());
				break;
			case MMEDIA:
				LiMMediaManager.getInstance().show(mActivity, mPromotion, networkCallback());
				break;
			case SPONSORPAY:
				LiSponsorPayManager.getInstance().show(mActivity, mPromotion, networkCallback());
				break;
			case SUPERSONICADS:
				LiSupersonicAdsManager.getInstance().show(mActivity, mPromotion, networkCallback());
				break;
			case APPNEXT:
				LiAppnextManager.getInstance().show(mActivity, mPromotion, networkCallback());
				break;
			case AARKI:
				LiAarkiManager.getInstance().show(mActivity, mPromotion, networkCallback());
				break;
			default:
				// Computed here, before the dialog shows, so it is ready when any report is sent;
				// for GIVE_VC and DEAL_VC this looks the currency up by "_id".
				mResult = resultOfKind();
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showDialog();
					}
				});
				break;
		}
	}

	/**
	 * The managers call their callback without a null check, so they get this one, which passes
	 * the result on only when the caller gave a callback.
	 */
	private LiPromotionResultCallback networkCallback() {
		return new LiPromotionResultCallback() {
			@Override
			public void onPromotionResultCallback(LiPromotionAction action, LiPromotionResult result, Object data) {
				if (mCallback != null) {
					mCallback.onPromotionResultCallback(action, result, data);
				}
			}
		};
	}

	/// DIALOG -----------------------------------------------------------------

	private void showDialog() {
		// Runs on the UI thread; views are stacked as close button (right-aligned), then image or
		// text, then the full-width action button.
		mDialog = new Dialog(mActivity);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout layout = new LinearLayout(mActivity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(COLOR_BACKGROUND);
		// dp truncates the scaled value, e.g. 12 at density 1.5 gives 18 px of padding.
		int pad = dp(12);
		layout.setPadding(pad, pad, pad, pad);

		Button close = newButton("Close", TAG_CLOSE);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cancel, not dismiss, so the cancel listener fires and reports Cancelled with no
				// use counted.
				mDialog.cancel();
			}
		});
		LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		closeParams.gravity = Gravity.END;
		layout.addView(close, closeParams);

		// The image when the promotion has one, else its text; with neither a plain placeholder.
		String text = promotionText();
		// E.g. no image but text "Sale" gives a TextView; an image URL gives the ImageView
		// whatever the text; neither gives the grey ImageView with nothing loaded into it.
		if (!TextUtils.isEmpty(mPromotion.PromotionImage) || TextUtils.isEmpty(text)) {
			ImageView image = new ImageView(mActivity);
			image.setImageDrawable(new ColorDrawable(COLOR_PLACEHOLDER));
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			image.setAdjustViewBounds(true);
			// Keeps the placeholder visible at a usable size before, or without, a loaded bitmap.
			image.setMinimumHeight(dp(160));
			layout.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			if (!TextUtils.isEmpty(mPromotion.PromotionImage)) {
				loadImage(mPromotion.PromotionImage, image);
			}
		} else {
			TextView textView = new TextView(mActivity);
			textView.setTag(TAG_TEXT);
			textView.setText(text);
			textView.setTextColor(Color.WHITE);
			textView.setTextSize(18);
			textView.setPadding(0, pad, 0, pad);
			layout.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		Button action = newButton("OK", TAG_ACTION);
		action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// dismiss does not fire the cancel listener, so the only report is the one
				// doAction makes.
				mDialog.dismiss();
				doAction();
			}
		});
		layout.addView(action, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// When button art loads, setBitmap makes it the button's background and clears the "OK"
		// word; if it fails, the word stays.
		if (!TextUtils.isEmpty(mPromotion.PromotionButton)) {
			loadImage(mPromotion.PromotionButton, action);
		}

		// Back, touch outside and the close button all cancel; dismiss() after an action does not.
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				notifyResult(LiPromotionAction.Cancelled, "User Cancelled", 0);
			}
		});
		mDialog.setContentView(layout);
		mDialog.show();
	}

	private Button newButton(String word, String tag) {
		Button button = new Button(mActivity);
		button.setText(word);
		button.setTag(tag);
		return button;
	}

	/**
	 * A cached file is delivered at once, a download later on the main thread; a failed download
	 * leaves the placeholder or the word.
	 */
	private void loadImage(String url, final View target) {
		// The callbacks may arrive off the UI thread, so each ends in setBitmap, which posts the
		// view change to the UI thread.
		LiFileCacher.getBitmapFromCache(url, new LiCallbackGetCachedFile() {
			@Override
			public void onSuccessfull(InputStream is) {
				// decodeStream gives null for data it cannot decode, and setBitmap then leaves the
				// view unchanged.
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				try {
					is.close();
				} catch (IOException e) {
					LiLogger.logError(TAG, "Failed closing inputSteam " + e.getMessage());
				}
				setBitmap(target, bitmap);
			}

			@Override
			public void onSuccessfullBitmap(Bitmap bitmap) {
				setBitmap(target, bitmap);
			}

			@Override
			public void onFailure(LiErrorHandler appException) {
				LiLogger.logError(TAG, "Failed loading promotion image " + appException.getMessage());
			}
		});
	}

	private void setBitmap(final View target, final Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only two targets are passed in: the ImageView for the promotion image, or the
				// action Button, which the else branch casts to.
				if (target instanceof ImageView) {
					((ImageView) target).setImageBitmap(bitmap);
				} else {
					target.setBackground(new BitmapDrawable(mActivity.getResources(), bitmap));
					((Button) target).setText("");
				}
			}
		});
	}

	/// ACTIONS ----------------------------------------------------------------

	private void doAction() {
		// Every branch that can report has exactly one report per outcome: openLink reports its
		// own failures, so LINK and TRIAL_PAY only report success when the link opened.
		switch (mPromotion.PromotionActionKind) {
			case LINK:
				String link = getData("url");
				if (openLink(link)) {
					notifyResult(LiPromotionAction.Succeded, link, 1);
				}
				break;
			case STRING:
				notifyResult(LiPromotionAction.Succeded, promotionText(), 1);
				break;
			case GIVE_VC:
				// The credit and kind come from the stored pack, not from the promotion data; on
				// success the credit amount itself is passed as the callback data.
				VirtualCurrency gift = LiIAPmanagerInterface.getVirtualCurrencyById(getData("_id"));
				if (gift != null && LiIAPmanagerInterface.giveVirtualCurrency(gift.VirtualCurrencyCredit, gift.VirtualCurrencyKind, null)) {
					notifyResult(LiPromotionAction.Succeded, gift.VirtualCurrencyCredit, 1);
				} else {
					notifyResult(LiPromotionAction.Failed, "Failed giving virtual currency", 0);
				}
				break;
			case GIVE_VG:
				VirtualGood good = LiIAPmanagerInterface.getVirtualGoodById(getData("_id"));
				// "amount" defaults to 1, so data without it gives one good and "amount": 3 gives
				// three.
				if (good != null && LiIAPmanagerInterface.giveVirtualGoods(good, getInt("amount", 1), null)) {
					notifyResult(LiPromotionAction.Succeded, good, 1);
				} else {
					notifyResult(LiPromotionAction.Failed, "Failed giving virtual good", 0);
				}
				break;
			case DEAL_VC:
				VirtualCurrency currency = LiIAPmanagerInterface.getVirtualCurrencyDealById(getData("_id"));
				if (currency == null) {
					notifyResult(LiPromotionAction.Failed, "Virtual currency deal not found", 0);
					break;
				}
				// A real-money purchase: the result arrives through the billing flow.
				LiIAPmanagerInterface.buyVirtualCurrency(mActivity, currency, new LiCallbackIAPPurchase() {
					@Override
					public void onActionFinisedSuccessfully(IAP.LiIapAction action, VirtualItem item) {
						notifyResult(LiPromotionAction.Succeded, item, 1);
					}

					@Override
					public void onActionFailed(IAP.LiIapAction action, VirtualItem item, LiErrorHandler errors) {
						notifyResult(LiPromotionAction.Failed, errors.getMessage(), 0);
					}
				});
				break;
			case DEAL_VG:
				VirtualGood deal = LiIAPmanagerInterface.getVirtualGoodDealById(getData("_id"));
				// Priced in secondary currency when the main price is 0, as the deal's balance check reads it.
				if (deal != null && LiIAPmanagerInterface.buyVirtualGoods(deal, 1,
						deal.VirtualGoodMainCurrency == 0 ? IAP.LiCurrency.SencondaryCurrency : IAP.LiCurrency.MainCurrency, null)) {
					notifyResult(LiPromotionAction.Succeded, deal, 1);
				} else {
					notifyResult(LiPromotionAction.Failed, "Failed buying virtual good deal", 0);
				}
				break;
			case TRIAL_PAY:
				// The offer opens in the browser; its use is counted when the reward arrives
				// through ThirdPartyManager.getTPAction.
				if (!ThirdPartyManager.validatePermissions(mPromotion, mActivity)) {
					notifyResult(LiPromotionAction.Failed, "Missing permission declartion in manifest file", 0);
				} else {
					String offer = getData("url");
					if (openLink(offer)) {
						// Use is 0 here: only the view is counted when the offer opens.
						notifyResult(LiPromotionAction.Succeded, offer, 0);
					}
				}
				break;
			default:
				// Kinds with no action of their own still count as a successful click with a use.
				notifyResult(LiPromotionAction.Succeded, "User Clicked", 1);
				break;
		}
	}

	/**
	 * Null or empty links and a missing handler activity are reported as Failed here, and false
	 * tells the caller not to report success as well.
	 */
	private boolean openLink(String link) {
		if (TextUtils.isEmpty(link)) {
			notifyResult(LiPromotionAction.Failed, "No link in promotion", 0);
			return false;
		}
		try {
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
			return true;
		} catch (ActivityNotFoundException e) {
			LiLogger.logError(TAG, "Failed opening link " + link, e);
			notifyResult(LiPromotionAction.Failed, e.getMessage(), 0);
			return false;
		}
	}

	/**
	 * Reports once per dialog, counting the view and, on success, the use.
	 */
	private void notifyResult(LiPromotionAction action, Object data, int use) {
		// Guards against a second report, e.g. a billing callback arriving after another result
		// was already sent.
		if (mNotified) {
			return;
		}
		mNotified = true;
		// The view is always counted as 1; use is 1 only where the caller passes it, so failures
		// and cancels count as views alone.
		Promotion.updateViewUseCount(mPromotion, 1, use);
		if (mCallback != null) {
			mCallback.onPromotionResultCallback(action, mResult, data);
		}
	}

	/**
	 * Picks the result enum reported with every dialog outcome.
	 */
	private LiPromotionResult resultOfKind() {
		switch (mPromotion.PromotionActionKind) {
			case LINK:
				return LiPromotionResult.PromotionResultLinkOpened;
			case STRING:
				return LiPromotionResult.PromotionResultStringInfo;
			case GIVE_VC:
				VirtualCurrency gift = LiIAPmanagerInterface.getVirtualCurrencyById(getData("_id"));
				// A missing currency, or any kind other than secondary, falls back to the
				// main-currency result.
				return gift != null && gift.VirtualCurrencyKind == IAP.LiCurrency.SencondaryCurrency ? LiPromotionResult.PromotionResultGiveSeconedaryCurrencyVirtualCurrency
						: LiPromotionResult.PromotionResultGiveMainCurrencyVirtualCurrency;
			case GIVE_VG:
				return LiPromotionResult.PromotionResultGiveVirtualGood;
			case DEAL_VC:
				VirtualCurrency deal = LiIAPmanagerInterface.getVirtualCurrencyDealById(getData("_id"));
				return deal != null && deal.VirtualCurrencyKind == IAP.LiCurrency.SencondaryCurrency ? LiPromotionResult.PromotionResultDealSeconedaryVirtualCurrency
						: LiPromotionResult.PromotionResultDealMainVirtualCurrency;
			case DEAL_VG:
				return LiPromotionResult.PromotionResultDealVirtualGood;
			case TRIAL_PAY:
				return LiPromotionResult.PromotionResultTrialPay;
			default:
				return LiPromotionResult.PromotionResultNothing;
		}
	}

	/// HELPERS ----------------------------------------------------------------

	private String promotionText() {
		// E.g. name "Sale" and text "50% off" give "Sale\n50% off"; no text gives the name alone,
		// which may itself be empty or null; no name gives the text alone.
		String text = getData("text");
		if (TextUtils.isEmpty(text)) {
			return mPromotion.PromotionName;
		}
		return TextUtils.isEmpty(mPromotion.PromotionName) ? text : mPromotion.PromotionName + "\n" + text;
	}

	/**
	 * Returns null for missing data, a missing key, or a value that cannot be read as a string;
	 * the error is only logged.
	 */
	private String getData(String key) {
		try {
			if (mPromotion.PromotionActionData != null && mPromotion.PromotionActionData.has(key)) {
				return mPromotion.PromotionActionData.getString(key);
			}
		} catch (LiJSONException e) {
			LiLogger.logError(TAG, "Failed reading " + key + " " + e.getMessage());
		}
		return null;
	}

	/**
	 * Same lookup as getData, but falls back to defaultValue when the key is missing or not an
	 * integer.
	 */
	private int getInt(String key, int defaultValue) {
		try {
			if (mPromotion.PromotionActionData != null && mPromotion.PromotionActionData.has(key)) {
				return mPromotion.PromotionActionData.getInt(key);
			}
		} catch (LiJSONException e) {
			LiLogger.logError(TAG, "Failed reading " + key + " " + e.getMessage());
		}
		return defaultValue;
	}

	/**
	 * Scales by display density and truncates, e.g. 160 at density 2.0 gives 320 px.
	 */
	private int dp(int value) {
		return (int) (value * mActivity.getResources().getDisplayMetrics().density);
	}
}
