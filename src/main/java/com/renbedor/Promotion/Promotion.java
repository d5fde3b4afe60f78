/*
 * Loads promotion rows from a local "Promotion" table, turns them into objects, records how they
 * were viewed and used, and opens them on screen. The static finders read through
 * LiPromoManagerInner's reader, and every cursor passes through BuildPromotionFromCursor, which
 * builds one object per row with initWithCursor. The instance methods write counters and the
 * waiting-to-be-viewed flag back through the writer, matching the row by PromotionID. show clears
 * that flag, then either hands the promotion to LiSinglePromoDialog or reports a cancelled result
 * through the caller's callback. dictionaryRepresentation and createDB list the same columns for
 * the JSON form and the table schema, so a column added in one place must be added in the others
 * and in initWithCursor.
 */
package com.renbedor.Promotion;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;

import renbedor.ZenlaNo.AnAction;
import renbedor.ZenlaNo.Renbedor;
import renbedor.ZenlaNo.LiConfigInner;
import renbedor.ZenlaNo.LiErrorHandler;
import renbedor.ZenlaNo.LiLogger;
import renbedor.ZenlaNo.communication.LiUtility;
import renbedor.ZenlaNo.promotion.sessions.LiEventManager;
import renbedor.ZenlaNo.promotion.sessions.LiPromotionCallback;
import renbedor.ZenlaNo.promotion.sessions.ProfileData;
import renbedor.ZenlaNo.sqlDB.database.ZenlaNoDBmanager;
import renbedor.ZenlaNo.sqlDB.database.LiDbObject;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import com.renbedor.RenbedorManager.LiSinglePromoDialog;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The Class Promotion.
 * <p/>
 * You never create promotion object, only through the promotion manager.
 * <p/>
 * This class includes the promotion itself and all the data in it.
 */
public class Promotion extends PromotionData {
    /**
     * Log tag used by show when a promotion cannot be displayed.
     */
    private final String TAG = "PROMOTION";

    /**
     * Gets the array of eligible promotion with query filter by the event and array of actions
     *
     * @param promoEvent the promo event
     * @param spendingProfile the spending profile
     * @param usageProfile    the usage profile
     * @return the array with query
     */
    protected static List<Promotion> getArrayWithQuery(LiEventManager.EventActions promoEvent, Renbedor.LiSpendingProfile spendingProfile, Renbedor.LiUsageProfile usageProfile) {
        // Current epoch milliseconds as text. It is bound to both the start and end placeholders,
        // so a row matches only when start <= now <= end. For example, start 1000, end 5000 and
        // now 3000 matches, while now 6000 does not.
        String timeStamp = String.valueOf(new GregorianCalendar().getTimeInMillis());
        // The event's numeric id, bound to the PromotionAppEvent placeholder, so only promotions
        // tied to this event are returned.
        String eventID = String.valueOf(promoEvent.getId());
        String query;
        query = PromotionData.LiFieldPromotion.PromotionStartTime.toString() + "<=?";
        query = query + " AND " + PromotionData.LiFieldPromotion.PromotionEndTime.toString() + ">=?";
        query = query + " AND " + PromotionData.LiFieldPromotion.PromotionAppEvent.toString() + "=?";
        // Compares two columns directly with no bound value: a row qualifies only while today's
        // views are below the daily maximum. With a max of 3, a row viewed 2 times today passes
        // and one viewed 3 times is dropped. A daily max of 0 never passes.
        query = query + " AND " + PromotionData.LiFieldPromotion.PromotionMaxPerDay.toString() + " > " + PromotionData.LiFieldPromotion.PromotionViewedToday;
        // The same rule for lifetime views against the per-user maximum. With a max of 5 and 5
        // views, the row is excluded.
        query = query + " AND " + PromotionData.LiFieldPromotion.PromotionMaxPerUser.toString() + " > " + PromotionData.LiFieldPromotion.PromotionViews;
        // The two ShowOnce placeholders are bound to "0" and "1". Rows that are not show-once
        // always pass this clause.
        query = query + " AND ( ( " + PromotionData.LiFieldPromotion.PromotionShowOnce.toString() + " =?) OR ";
        // Show-once rows pass only while their used count is still 0. The first recorded use
        // through updateViewUseCount therefore removes them from later results.
        query = query + "(" + PromotionData.LiFieldPromotion.PromotionShowOnce.toString() + " =? And " + PromotionData.LiFieldPromotion.PromotionUsed + "=0))";
        // The profile ordinal is written into the pattern, so this is a substring match on the
        // stored text of the profile array. For example, ordinal 2 against stored text "[1,2]"
        // matches, and against "[0,1]" it does not.
        query = query + " AND (" + PromotionData.LiFieldPromotion.PromotionUseProfile.toString() + " LIKE '%" + usageProfile.ordinal() + "%')";
        // Same substring match for the spending profile ordinal against PromotionSpendProfile.
        query = query + " AND (" + PromotionData.LiFieldPromotion.PromotionSpendProfile.toString() + " LIKE '%" + spendingProfile.ordinal() + "%')";
        // This column name is a literal, not one of the LiFieldPromotion constants, and only rows
        // where it equals 1 are returned.
        query = query + " AND (PromotionAC = 1)";
        // The argument order must follow the placeholder order above: start time, end time, event
        // id, then the two ShowOnce values "0" and "1".
        Cursor cursor = LiPromoManagerInner.getDataSourceReader().rawQuery("Promotion", query, new String[]{timeStamp, timeStamp, eventID, "0", "1"});
        return BuildPromotionFromCursor(cursor);
    }

    /**
     * Returns a new list, empty when the cursor is null or has no rows, so callers get a list
     * rather than null. The cursor is closed here, so callers must not read it afterwards.
     */
    private static List<Promotion> BuildPromotionFromCursor(Cursor cursor) {
        List<Promotion> returnList = new ArrayList<Promotion>();
        if (cursor != null && cursor.getCount() != 0) {
            // A freshly returned cursor sits before the first row, so it must be moved before any
            // column can be read.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Each row goes through the Promotion(Cursor) constructor, which reads every
                // column it finds with no name prefix.
                Promotion promo = new Promotion(cursor);
                returnList.add(promo);
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return returnList;
    }

    /**
     * Gets the array of eligible promotion with out event
     *
     * @return the available promotions
     */
    public static List<Promotion> getAvailablePromotions() {
        // Filtering by the current spend and use profiles, read from the ProfileData singleton,
        // happens inside the reader's getAvailablePromos. Unlike getArrayWithQuery, no event is
        // involved.
        Cursor cursor = LiPromoManagerInner.getDataSourceReader().getAvailablePromos(ProfileData.getInstance().ProfileDataSpendProfile, ProfileData.getInstance().ProfileDataUseProfile);
        return BuildPromotionFromCursor(cursor);
    }

    /**
     * Looks up a single promotion by id and returns the first built row, or null when nothing
     * matched.
     */
    public static Promotion getPromotionByID(String promotionID) {
        Cursor cursor = LiPromoManagerInner.getDataSourceReader().getPromotionByID(promotionID);
        List<Promotion> returnList = BuildPromotionFromCursor(cursor);
        if (returnList != null && returnList.size() > 0) {
            return returnList.get(0);
        }
        return null;
    }


    /**
     * The query string goes to the reader's getPromotions unchanged, so its expected form is
     * whatever that method accepts.
     */
    public static List<Promotion> getPromotions(String query) {
        Cursor cursor = LiPromoManagerInner.getDataSourceReader().getPromotions(query);
        return BuildPromotionFromCursor(cursor);
    }
    /**
     * Update and set the promotion status as waiting,and update the eligible DISPLEAY status
     *
     * @param whereQuery where query of the promotion ID
     */
    protected static void updateWaitingAndEligbleStatus(String whereQuery) {
        // whereQuery is appended as-is after the SET clause, so it must carry its own WHERE
        // keyword. Every matching row gets the waiting flag set to '1', and its eligible count is
        // raised inside SQL, for example from 4 to 5. In-memory Promotion objects are not
        // refreshed.
        String sqlStatement = "Update tbl_Promotion SET " + PromotionData.LiFieldPromotion.PromotionWaitingToBeViewed.toString() + " = '1', "
                + PromotionData.LiFieldPromotion.PromotionEligible.toString() + " = (" + PromotionData.LiFieldPromotion.PromotionEligible.toString() + "+1)  " + whereQuery;
        LiPromoManagerInner.getDataSourceWriter().execSQL(sqlStatement);
    }

    /**
     * Clears the stored waiting flag only for the row with this object's PromotionID. The
     * in-memory PromotionWaitingToBeViewed field is left as it was.
     */
    private void changeWaitingToBeViewedToFalse() {
        ContentValues cv = new ContentValues();
        cv.put(PromotionData.LiFieldPromotion.PromotionWaitingToBeViewed.toString(), false);
        String whereSentence = PromotionData.LiFieldPromotion.PromotionID.toString() + "=?";
        LiPromoManagerInner.getDataSourceWriter().update("Promotion", cv, whereSentence, new String[]{this.PromotionID});
    }

    /**
     * Update the promotion view use count and waiting status
     *
     * @param incView increase view by this value
     * @param incUse  increase use by this value
     */
    public void updateViewUseCount(int incView, int incUse) {
        // The increments are applied to the in-memory counters first, and the resulting totals are
        // then written. For example, 2 views plus an incView of 1 writes 3.
        this.PromotionViews = this.PromotionViews + incView;
        this.PromotionUsed = this.PromotionUsed + incUse;
        // Today's view count grows by the same incView as the lifetime views, which keeps the
        // daily and per-user limits checked by getArrayWithQuery moving together.
        this.PromotionViewedToday += incView;
        ContentValues cv = new ContentValues();
        cv.put(PromotionData.LiFieldPromotion.PromotionViews.toString(), this.PromotionViews);
        cv.put(PromotionData.LiFieldPromotion.PromotionUsed.toString(), this.PromotionUsed);
        cv.put(PromotionData.LiFieldPromotion.PromotionViewedToday.toString(), this.PromotionViewedToday);
        // Recording a view or use also clears the waiting flag in the same update.
        cv.put(PromotionData.LiFieldPromotion.PromotionWaitingToBeViewed.toString(), false);
        String whereSentence = PromotionData.LiFieldPromotion.PromotionID.toString() + "=?";
        // The row is matched by PromotionID and its stored counters are replaced with this
        // object's totals.
        LiPromoManagerInner.getDataSourceWriter().update("Promotion", cv, whereSentence, new String[]{this.PromotionID});
        try {
            // Analytics are queued only after the database write, with a zero as the third
            // argument. A JSON failure is only logged, and the counters already written stay in
            // place.
            AnAction.addAnalytics(this.PromotionID, this.PromotionIdentifier, 0, incView, incUse);
        } catch (LiJSONException e) {
            LiLogger.logError("Promotion", "Failed updating analytics Queue " + e.getMessage());
        }
    }

    /**
     * Update promotion view use count, activate it only if the promotion is not null
     *
     * @param promo   the promotion we'd like to update
     * @param incView the promotion views
     * @param incUse  the promotion used
     */
    public static void updateViewUseCount(final Promotion promo, final int incView, final int incUse) {
        // A null promotion is ignored without logging or error.
        if (promo == null)
            return;
        // Each call starts its own background thread and returns before the write finishes. Two
        // calls for the same promotion therefore run in no fixed order.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Delegates to the instance method, so both the table update and the analytics
                // call run off the calling thread.
                promo.updateViewUseCount(incView, incUse);
            }
        }).start();

    }

    /**
     * Dismiss the promotion by changed waiting to be viewed to false
     */
    public void dismiss() {
        // Dismissing only clears the stored flag. It records no view or use and sends no callback.
        changeWaitingToBeViewedToFalse();
    }

    /**
     * The promo has no longer in the waiting state
     */
    public static void dismissAllPromotion() {
        // The null where clause and arguments apply the update to every row in the table, so no
        // promotion stays marked as waiting.
        ContentValues cv = new ContentValues();
        cv.put(PromotionData.LiFieldPromotion.PromotionWaitingToBeViewed.toString(), false);
        // Uses the same table name and column as changeWaitingToBeViewedToFalse, without the
        // PromotionID filter.
        LiPromoManagerInner.getDataSourceWriter().update("Promotion", cv, null, null);
    }

    /**
     * Show the promo: updating UI and specific action
     *
     * @param activity                  the activity to show the promotion in
     * @param liPromotionResultCallback result callback
     */
    public void show(Activity activity, LiPromotionCallback.LiPromotionResultCallback liPromotionResultCallback) {
        // The flag is cleared before the action kind is checked. A promotion that is then
        // cancelled, for example while offline, is still no longer marked as waiting.
        changeWaitingToBeViewedToFalse();
        // The first group of kinds always opens the dialog. Each later kind first needs a
        // connection and then its enabled flag from LiConfigInner, and otherwise reports a
        // cancelled result. Any kind without a case here does nothing beyond the flag update.
        switch (this.PromotionActionKind) {
            case NULL:
            case NOTHING:
            case LINK:
            case STRING:
            case GIVE_VC:
            case GIVE_VG:
            case DEAL_VC:
            case DEAL_VG:
            case TRIAL_PAY:
                // Display is handed to LiSinglePromoDialog along with this promotion and the
                // caller's callback. loadPromotion starts the dialog's own loading.
                LiSinglePromoDialog promoDialog = new LiSinglePromoDialog(activity, this, liPromotionResultCallback);
                promoDialog.loadPromotion();
                break;
            // Connectivity is checked before the enabled flag, so an offline device reports the
            // connection message even when this kind is also disabled.
            case CHARTBOOST:
                if (!Renbedor.isOnline()) {
                    LiLogger.logError(TAG, "Cant display Chartboost Without Internet Connection");
                    // Reports Cancelled with this kind's result value, and does nothing more when
                    // the callback is null.
                    dismissAndNotify(liPromotionResultCallback, LiPromotionCallback.LiPromotionResult.PromotionResultChartboost, "Cant display Chartboost Without Internet Connection");
                } else if (!LiConfigInner.isChartboostEnabled()) {
                    LiLogger.logError(TAG, "Cant display Chartboost Without Chartboosts SDK");
                    dismissAndNotify(liPromotionResultCallback, LiPromotionCallback.LiPromotionResult.PromotionResultChartboost, "Cant display Chartboost Without Chartboost SDK");
                } else {
                    // Both checks passed, so this kind uses the same dialog class as the plain
                    // kinds.
                    LiSinglePromoDialog promoDialogChartboost = new LiSinglePromoDialog(activity, this, liPromotionResultCallback);
                    promoDialogChartboost.loadPromotion();
                }
                break;
            // Same two checks as the previous kind, reporting with its own result value and
            // messages.
            case MMEDIA:
                if (!Renbedor.isOnline()) {
                    LiLogger.logError(TAG, "Cant display MMedia Without Internet Connection");
                    dismissAndNotify(liPromotionResultCallback, LiPromotionCallback.LiPromotionResult.PromotionResultMMedia, "Cant display MMedia Without Internet Connection");
                } else if (!LiConfigInner.isMMediaEnabled()) {
                    LiLogger.logError(TAG, "Cant display MMedia Without MMedia SDK");
                    dismissAndNotify(liPromotionResultCallback, LiPromotionCallback.LiPromotionResult.PromotionResultMMedia, "Cant display MMedia Without MMedia SDK");
                } else {
                    LiSinglePromoDialog promoDialogMMedia = new LiSinglePromoDialog(activity, this, liPromotionResultCallback);
                    promoDialogMMedia.loadPromotion();
                }
                break;
            // Same order of checks: connection first, then this kind's enabled flag from
            // LiConfigInner, then the shared dialog.
            case SPONSORPAY:
                if (!Renbedor.isOnline()) {
                    LiLogger.logError(TAG, "Cant display SponsorPay Without Internet Connection");
                    dismissAndNotify(liPromotionResultCallback, LiPromotionCallback.LiPromotionResult.PromotionResultSponorPay, "Cant display SponsorPay Without Internet Connection");
                } else if (!LiConfigInner.isSponsorPayEnabled()) {
                    LiLogger.logError(TAG, "Cant display SponsorPay Without SponsorPay SDK");
                    dismissAndNotify(liPromotionResultCallback, LiPromotionCallback.LiPromotionResult.PromotionResultSponorPay, "Cant display SponsorPay Without SponsorPay SDK");
                } else {
                    LiSinglePromoDialog promoDialogSponsorPay = new LiSinglePromoDialog(activity, this, liPromotionResultCallback);
                    promoDialogSponsorPay.loadPromotion();
                }
                break;
            // Same pattern: an offline device or a disabled flag reports Cancelled with this
            // kind's result value.
            case SUPERSONICADS:
                if (!Renbedor.isOnline()) {
                    LiLogger.logError(TAG, "Cant display SupersonicAds Without Internet Connection");
                    dismissAndNotify(liPromotionResultCallback, LiPromotionCallback.LiPromotionResult.PromotionResultSuperSonic, "Cant display SupersonicAds Without Internet Connection");
                } else if (!LiConfigInner.isSupersonicAdsEnabled()) {
                    LiLogger.logError(TAG, "Cant display SupersonicAds Without SupersonicAds SDK");
                    dismissAndNotify(liPromotionResultCallback, LiPromotionCallback.LiPromotionResult.PromotionResultSuperSonic, "Cant display SupersonicAds Without SupersonicAds SDK");
                } else {
                    LiSinglePromoDialog promoDialogSupersonicAds = new LiSinglePromoDialog(activity, this, liPromotionResultCallback);
                    promoDialogSupersonicAds.loadPromotion();
                }
                break;
            // Same pattern, with a separate enabled flag and result value for this kind.
            case APPNEXT:
                if (!Renbedor.isOnline()) {
                    LiLogger.logError(TAG, "Cant display Appnext Without Internet Connection");
                    dismissAndNotify(liPromotionResultCallback, LiPromotionCallback.LiPromotionResult.PromotionResultAppnext, "Cant display Appnext Without Internet Connection");
                } else if (!LiConfigInner.isAppnextEnabled()) {
                    LiLogger.logError(TAG, "Cant display Appnext Without Appnext SDK");
                    dismissAndNotify(liPromotionResultCallback, LiPromotionCallback.LiPromotionResult.PromotionResultAppnext, "Cant display Appnext Without Appnext SDK");
                } else {
                    LiSinglePromoDialog promoDialogAppnext = new LiSinglePromoDialog(activity, this, liPromotionResultCallback);
                    promoDialogAppnext.loadPromotion();
                }
                break;
            // Same pattern as the other gated kinds: the connection check, then this kind's flag,
            // then the dialog.
            case AARKI:

                if (!Renbedor.isOnline()) {
                    LiLogger.logError(TAG, "Cant display AARKI Without Internet Connection");
                    dismissAndNotify(liPromotionResultCallback, LiPromotionCallback.LiPromotionResult.PromotionResultAarki, "Cant display AARKI Without Internet Connection");
                } else if (!LiConfigInner.isAarkiEnabled()) {
                    LiLogger.logError(TAG, "Cant display SupersonicAds Without AARKI SDK");
                    dismissAndNotify(liPromotionResultCallback, LiPromotionCallback.LiPromotionResult.PromotionResultAarki, "Cant display AARKI Without AARKI SDK");
                } else {
                    LiSinglePromoDialog promoDialogAarki = new LiSinglePromoDialog(activity, this, liPromotionResultCallback);
                    promoDialogAarki.loadPromotion();
                }
                break;
        }
    }

    /**
     * Package-private helper for the failure paths in show. The action is always Cancelled, with
     * the given result value and message passed through. A null callback means the failure is only
     * logged by the caller.
     */
    void dismissAndNotify(LiPromotionCallback.LiPromotionResultCallback liPromotionResultCallback, LiPromotionCallback.LiPromotionResult liPromotionResult, String msg) {
        if (liPromotionResultCallback != null) {
            liPromotionResultCallback.onPromotionResultCallback(LiPromotionCallback.LiPromotionAction.Cancelled, liPromotionResult, msg);
        }
    }

    /// INITS ------------------------------------------------------------------

    /**
     * Instantiates a new promotion.
     */
    protected Promotion() {
        // Defaults: id "0", all three dates at epoch 0, both show flags true, action kind NULL,
        // and the profile and filter JSON fields null, while the action data is an empty JSON
        // object.
        this.PromotionID = "0";
        this.PromotionIdentifier = "";
        this.PromotionLastUpdate = new GregorianCalendar();
        this.PromotionLastUpdate.setTimeInMillis(0);
        this.PromotionName = "";
        this.PromotionAppEvent = null;
        this.PromotionMaxPerUser = 0;
        this.PromotionMaxPerDay = 0;
        this.PromotionViewedToday = 0;
        this.PromotionPriority = 0;
        this.PromotionShowImmediately = true;
        this.PromotionShowOnce = true;
        this.PromotionGender = 0;
        this.PromotionSpendProfile = null;
        this.PromotionUseProfile = null;
        this.PromotionCountry = "";
        this.PromotionAge = "";
        this.PromotionStartTime = new GregorianCalendar();
        this.PromotionStartTime.setTimeInMillis(0);
        this.PromotionEndTime = new GregorianCalendar();
        this.PromotionEndTime.setTimeInMillis(0);
        this.PromotionFilterParameters = null;
        this.PromotionType = "";
        this.PromotionActionKind = LiEventManager.Actionkind.NULL;
        this.PromotionActionData = new LiJSONObject();
        this.PromotionImage = "";
        this.PromotionButton = "";
        this.PromotionEligible = 0;
        this.PromotionViews = 0;
        this.PromotionUsed = 0;
        this.PromotionContentIdentifier = "";
        this.PromotionWaitingToBeViewed = false;
        this.PromotionAndroidBundleMin = 0;
        this.PromotionAndroidBundleMax = 0;
    }


    /**
     * Instantiates a new promotion with a relation to a Cursor.
     */
    protected Promotion(Cursor cursor) {
        // Reads every column present in the cursor's current row, with no name prefix.
        this.initWithCursor(cursor);
    }

    /**
     * The prefix is put in front of every column name, so a row whose columns are named, for
     * example, "p_PromotionID" can be read by passing "p_".
     */
    protected Promotion(Cursor cursor, String prefix, int index) {
        this.initWithCursor(cursor, prefix, index);
    }

    /**
     * Instantiates a new promotion with the given ID.
     *
     * @param PromotionID the ID
     */
    protected Promotion(String PromotionID) {
        // Only the id is assigned here, and every other field is left untouched by this
        // constructor.
        this.PromotionID = PromotionID;
    }

    /**
     * Shallow copy an promotion item.
     *
     * @param item the item to copy
     */
    protected Promotion(Promotion item) {
        // Shallow copy: the calendars and the JSON objects and arrays are shared with the source,
        // so changing the start time's calendar on one object changes it on both.
        this.PromotionID = item.PromotionID;
        this.PromotionIdentifier = item.PromotionIdentifier;
        this.PromotionLastUpdate = item.PromotionLastUpdate;
        this.PromotionName = item.PromotionName;
        this.PromotionAppEvent = item.PromotionAppEvent;
        this.PromotionMaxPerUser = item.PromotionMaxPerUser;
        this.PromotionMaxPerDay = item.PromotionMaxPerDay;
        this.PromotionViewedToday = item.PromotionViewedToday;
        this.PromotionPriority = item.PromotionPriority;
        this.PromotionShowImmediately = item.PromotionShowImmediately;
        this.PromotionShowOnce = item.PromotionShowOnce;
        this.PromotionGender = item.PromotionGender;
        this.PromotionSpendProfile = item.PromotionSpendProfile;
        this.PromotionUseProfile = item.PromotionUseProfile;
        this.PromotionCountry = item.PromotionCountry;
        this.PromotionAge = item.PromotionAge;
        this.PromotionStartTime = item.PromotionStartTime;
        this.PromotionEndTime = item.PromotionEndTime;
        this.PromotionFilterParameters = item.PromotionFilterParameters;
        this.PromotionType = item.PromotionType;
        this.PromotionActionKind = item.PromotionActionKind;
        this.PromotionActionData = item.PromotionActionData;
        this.PromotionImage = item.PromotionImage;
        this.PromotionButton = item.PromotionButton;
        this.PromotionEligible = item.PromotionEligible;
        this.PromotionViews = item.PromotionViews;
        this.PromotionUsed = item.PromotionUsed;
        this.PromotionContentIdentifier = item.PromotionContentIdentifier;
        this.PromotionWaitingToBeViewed = item.PromotionWaitingToBeViewed;
        this.PromotionAndroidBundleMin = item.PromotionAndroidBundleMin;
        this.PromotionAndroidBundleMax = item.PromotionAndroidBundleMax;
    }

    protected Promotion initWithCursor(Cursor cursor) {
        // Same as reading with an empty prefix and index 0.
        return initWithCursor(cursor, "", 0);
    }

    protected Promotion initWithCursor(Cursor cursor, String prefix, int index) {
        long longTime;
        // Each column is looked up by prefix plus field name. An index of -1 means the column is
        // absent, and that field keeps its current value, so a query returning only some columns
        // fills only those fields.
        int columnIndex = cursor.getColumnIndex(prefix + PromotionData.LiFieldPromotion.PromotionID.toString());
        if (columnIndex != -1) {
            this.PromotionID = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex(prefix + PromotionData.LiFieldPromotion.PromotionIdentifier.toString());
        if (columnIndex != -1) {
            this.PromotionIdentifier = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex(prefix + PromotionData.LiFieldPromotion.PromotionLastUpdate.toString());
        if (columnIndex != -1) {
            // Dates are stored as epoch milliseconds and rebuilt into a new GregorianCalendar, so
            // nothing is shared with an earlier value.
            longTime = cursor.getLong(columnIndex);
            GregorianCalendar lastUpdate = new GregorianCalendar();
            lastUpdate.setTimeInMillis(longTime);
            this.PromotionLastUpdate = lastUpdate;
        }

        columnIndex = cursor.getColumnIndex(prefix + PromotionData.LiFieldPromotion.PromotionName.toString());
        if (columnIndex != -1) {
            this.PromotionName = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex(prefix + PromotionData.LiFieldPromotion.PromotionAppEvent.toString());
        if (columnIndex != -1) {
            // The stored integer event id is turned back into the enum by EventActions.getEnum,
            // the reverse of the getId used when writing.
            this.PromotionAppEvent = LiEventManager.EventActions.getEnum(cursor.getInt(columnIndex));
        }

        columnIndex = cursor.getColumnIndex(prefix + PromotionData.LiFieldPromotion.PromotionContentIdentifier.toString());
        if (columnIndex != -1) {
            this.PromotionContentIdentifier = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex(prefix + PromotionData.LiFieldPromotion.PromotionMaxPerUser.toString());
        if (columnIndex != -1) {
            this.PromotionMaxPerUser = cursor.getInt(columnIndex);
        }

        columnIndex = cursor.getColumnIndex(prefix + PromotionData.LiFieldPromotion.PromotionMaxPerDay.toString());
        if (columnIndex != -1) {
            this.PromotionMaxPerDay = cursor.getInt(columnIndex);
        }

        columnIndex = cursor.getColumnIndex(prefix + PromotionData.LiFieldPromotion.PromotionViewedToday.toString());
        if (columnIndex != -1) {
            this.PromotionViewedToday = cursor.getInt(columnIndex);
        }

        columnIndex = cursor.getColumnIndex(prefix + PromotionData.LiFieldPromotion.PromotionPriority.toString());
        if (columnIndex != -1) {
            this.PromotionPriority = cursor.getInt(columnIndex);
        }

        columnIndex = cursor.getColumnIndex(prefix + PromotionData.LiFieldPromotion.PromotionShowImmediately.toString());
        if (columnIndex != -1) {
            // Booleans are stored as integers, and only 1 counts as true. Both 0 and any other
            // value read as false.
            this.PromotionShowImmediately = cursor.getInt(columnIndex) == 1;
        }

        columnIndex = cursor.getColumnIndex(prefix + PromotionData.LiFieldPromotion.PromotionShowOnce.toString());
        if (columnIndex != -1) {
            this.PromotionShowOnce = cursor.getInt(columnIndex) == 1;
        }

        columnIndex = cursor.getColumnIndex(prefix + PromotionData.LiFieldPromotion.PromotionWaitingToBeViewed.toString());
        if (columnIndex != -1) {
            this.PromotionWaitingToBeViewed = cursor.getInt(columnIndex) == 1;
        }

        columnIndex = cursor.getColumnIndex(prefix + PromotionData.LiFieldPromotion.PromotionGender.toString());
        if (columnIndex != -1) {
            this.PromotionGender = cursor.getInt(columnIndex);
        }

        columnIndex = cursor.getColumnIndex(prefix + PromotionData.LiFieldPromotion.PromotionSpendProfile.toString());
        if (columnIndex != -1) {
            try {
                // Profiles are stored as JSON array text. On a parse failure the stack trace is
                // printed and the field keeps whatever value it had before.
                this.PromotionSpendProfile = new LiJSONArray(cursor.getString(columnIndex));
            } catch (LiJSONException e) {
                e.printStackTrace();
            }
        }

        columnIndex = cursor.getColumnIndex(prefix + PromotionData.LiFieldPromotion.PromotionUseProfile.toString());
        if (columnIndex != -1) {
            try {
                // Same as the spend profile: the text is parsed into an array, and a parse failure
                // leaves the previous value.
                this.PromotionUseProfile = new LiJSONArray(cursor.getString(columnIndex));
            } catch (LiJSONException e) {
                e.printStackTrace();
            }
        }

        columnIndex = cursor.getColumnIndex(prefix + PromotionData.LiFieldPromotion.PromotionCountry.toString());
        if (columnIndex != -1) {
            this.PromotionCountry = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex(prefix + PromotionData.LiFieldPromotion.PromotionAge.toString());
        if (columnIndex != -1) {
            this.PromotionAge = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex(prefix + PromotionData.LiFieldPromotion.PromotionStartTime.toString());
        if (columnIndex != -1) {
            // Start time, like the other dates, is read as a long of epoch milliseconds.
            longTime = cursor.getLong(columnIndex);
            GregorianCalendar startTime = new GregorianCalendar();
            startTime.setTimeInMillis(longTime);
            this.PromotionStartTime = startTime;
        }

        columnIndex = cursor.getColumnIndex(prefix + PromotionData.LiFieldPromotion.PromotionEndTime.toString());
        if (columnIndex != -1) {
            longTime = cursor.getLong(columnIndex);
            GregorianCalendar endTime = new GregorianCalendar();
            endTime.setTimeInMillis(longTime);
            this.PromotionEndTime = endTime;
        }

        columnIndex = cursor.getColumnIndex(prefix + PromotionData.LiFieldPromotion.PromotionFilterParameters.toString());
        if (columnIndex != -1) {
            try {
                // Unlike the profiles, a parse failure here replaces the field with an empty JSON
                // object, so it is never left at its previous value.
                this.PromotionFilterParameters = new LiJSONObject(cursor.getString(columnIndex));
            } catch (LiJSONException e) {
                this.PromotionFilterParameters = new LiJSONObject();
            }
        }

        columnIndex = cursor.getColumnIndex(prefix + PromotionData.LiFieldPromotion.PromotionType.toString());
        if (columnIndex != -1) {
            this.PromotionType = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex(prefix + PromotionData.LiFieldPromotion.PromotionActionKind.toString());
        if (columnIndex != -1) {
            // The action kind is stored as the enum's position. 0 maps to the first Actionkind
            // constant, so reordering those constants changes the meaning of rows already saved.
            this.PromotionActionKind = LiEventManager.Actionkind.values()[cursor.getInt(columnIndex)];
        }

        columnIndex = cursor.getColumnIndex(prefix + PromotionData.LiFieldPromotion.PromotionActionData.toString());
        if (columnIndex != -1) {
            try {
                // The action data also falls back to an empty JSON object when the stored text
                // does not parse.
                this.PromotionActionData = new LiJSONObject(cursor.getString(columnIndex));
            } catch (LiJSONException e) {
                this.PromotionActionData = new LiJSONObject();
            }
        }

        columnIndex = cursor.getColumnIndex(prefix + PromotionData.LiFieldPromotion.PromotionImage.toString());
        if (columnIndex != -1) {
            this.PromotionImage = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex(prefix + PromotionData.LiFieldPromotion.PromotionButton.toString());
        if (columnIndex != -1) {
            this.PromotionButton = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex(prefix + PromotionData.LiFieldPromotion.PromotionEligible.toString());
        if (columnIndex != -1) {
            this.PromotionEligible = cursor.getInt(columnIndex);
        }

        columnIndex = cursor.getColumnIndex(prefix + PromotionData.LiFieldPromotion.PromotionViews.toString());
        if (columnIndex != -1) {
            this.PromotionViews = cursor.getInt(columnIndex);
        }

        columnIndex = cursor.getColumnIndex(prefix + PromotionData.LiFieldPromotion.PromotionAndroidBundleMax.toString());
        if (columnIndex != -1) {
            // The bundle bounds are stored as REAL columns and read as floats.
            this.PromotionAndroidBundleMax = cursor.getFloat(columnIndex);
        }

        columnIndex = cursor.getColumnIndex(prefix + PromotionData.LiFieldPromotion.PromotionAndroidBundleMin.toString());
        if (columnIndex != -1) {
            this.PromotionAndroidBundleMin = cursor.getFloat(columnIndex);
        }

        columnIndex = cursor.getColumnIndex(prefix + PromotionData.LiFieldPromotion.PromotionUsed.toString());
        if (columnIndex != -1) {
            // Each column is read independently, so the order of these blocks has no effect on the
            // result.
            this.PromotionUsed = cursor.getInt(columnIndex);
        }

        // Returns this object, so a constructor or caller can chain the call.
        return this;
    }

    /// DATABASE METHODES ------------------------------------------------------

    public LiJSONObject dictionaryRepresentation(boolean withFK) throws LiErrorHandler {
        // Builds a JSON object keyed by the LiFieldPromotion constants from this object's fields.
        // Any LiJSONException is rethrown as LiErrorHandler with INPUT_VALUES_ERROR and the
        // original message.
        LiJSONObject dictionary;
        try {
            dictionary = new LiJSONObject();
            dictionary.put(PromotionData.LiFieldPromotion.PromotionID, this.PromotionID);
            dictionary.put(PromotionData.LiFieldPromotion.PromotionIdentifier, this.PromotionIdentifier);
            // The three dates go through LiUtility.convertDateToDictionaryRepresenataion instead
            // of being written as raw milliseconds.
            dictionary.put(PromotionData.LiFieldPromotion.PromotionLastUpdate, LiUtility.convertDateToDictionaryRepresenataion(this.PromotionLastUpdate));
            dictionary.put(PromotionData.LiFieldPromotion.PromotionName, this.PromotionName);
            // A null event leaves the key out entirely rather than writing a placeholder.
            if (this.PromotionAppEvent != null) {
                dictionary.put(PromotionData.LiFieldPromotion.PromotionAppEvent, this.PromotionAppEvent.getId());
            }
            dictionary.put(PromotionData.LiFieldPromotion.PromotionMaxPerUser, this.PromotionMaxPerUser);
            dictionary.put(PromotionData.LiFieldPromotion.PromotionMaxPerDay, this.PromotionMaxPerDay);
            dictionary.put(PromotionData.LiFieldPromotion.PromotionViewedToday, this.PromotionViewedToday);
            dictionary.put(PromotionData.LiFieldPromotion.PromotionPriority, this.PromotionPriority);
            dictionary.put(PromotionData.LiFieldPromotion.PromotionShowImmediately, this.PromotionShowImmediately);
            dictionary.put(PromotionData.LiFieldPromotion.PromotionShowOnce, this.PromotionShowOnce);
            dictionary.put(PromotionData.LiFieldPromotion.PromotionGender, this.PromotionGender);
            dictionary.put(PromotionData.LiFieldPromotion.PromotionContentIdentifier, this.PromotionContentIdentifier);
            // The spend profile is written as its JSON text, or as an empty string when null.
            if (this.PromotionSpendProfile != null) {
                dictionary.put(PromotionData.LiFieldPromotion.PromotionSpendProfile, this.PromotionSpendProfile.toString());
            } else {
                dictionary.put(PromotionData.LiFieldPromotion.PromotionSpendProfile, "");
            }
            if (this.PromotionUseProfile != null) {
                // The use profile is put as the array object itself, or as an empty string when
                // null.
                dictionary.put(PromotionData.LiFieldPromotion.PromotionUseProfile, this.PromotionUseProfile);
            } else {
                dictionary.put(PromotionData.LiFieldPromotion.PromotionUseProfile, "");
            }
            dictionary.put(PromotionData.LiFieldPromotion.PromotionCountry, this.PromotionCountry);
            dictionary.put(PromotionData.LiFieldPromotion.PromotionAge, this.PromotionAge);
            dictionary.put(PromotionData.LiFieldPromotion.PromotionStartTime, LiUtility.convertDateToDictionaryRepresenataion(this.PromotionStartTime));
            dictionary.put(PromotionData.LiFieldPromotion.PromotionEndTime, LiUtility.convertDateToDictionaryRepresenataion(this.PromotionEndTime));
            // The filter parameters are put as the object, or as an empty string when null.
            if (this.PromotionFilterParameters != null) {
                dictionary.put(PromotionData.LiFieldPromotion.PromotionFilterParameters, this.PromotionFilterParameters);
            } else {
                dictionary.put(PromotionData.LiFieldPromotion.PromotionFilterParameters, "");
            }
            dictionary.put(PromotionData.LiFieldPromotion.PromotionType, this.PromotionType);
            // The action kind is put as the enum value, while the table holds its position; see
            // initWithCursor.
            dictionary.put(PromotionData.LiFieldPromotion.PromotionActionKind, this.PromotionActionKind);
            dictionary.put(PromotionData.LiFieldPromotion.PromotionActionData, this.PromotionActionData);
            dictionary.put(PromotionData.LiFieldPromotion.PromotionImage, this.PromotionImage);
            dictionary.put(PromotionData.LiFieldPromotion.PromotionButton, this.PromotionButton);
            dictionary.put(PromotionData.LiFieldPromotion.PromotionEligible, this.PromotionEligible);
            dictionary.put(PromotionData.LiFieldPromotion.PromotionViews, this.PromotionViews);
            dictionary.put(PromotionData.LiFieldPromotion.PromotionUsed, this.PromotionUsed);
            dictionary.put(PromotionData.LiFieldPromotion.PromotionWaitingToBeViewed, this.PromotionWaitingToBeViewed);
            dictionary.put(PromotionData.LiFieldPromotion.PromotionAndroidBundleMax, this.PromotionAndroidBundleMax);
            dictionary.put(PromotionData.LiFieldPromotion.PromotionAndroidBundleMin, this.PromotionAndroidBundleMin);
            return dictionary;
        } catch (LiJSONException ex) {
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, ex.getMessage());
        }

    }

    /**
     * Promotion DB object with all the fields\columns
     *
     * @return the database object
     * @throws LiJSONException
     */
    public static LiDbObject createDB() throws LiJSONException {
        // Describes the table as one entry per column: name, column type constant and default
        // value. LiClassName carries the name "Promotion" used by the reader and writer calls
        // above.
        LiDbObject dbObject = new LiDbObject();
        dbObject.put("LiClassName", "Promotion");
        // PromotionID is the primary key with a default of -1, and it is the column every update
        // in this class matches on.
        dbObject.put(PromotionData.LiFieldPromotion.PromotionID, ZenlaNoDBmanager.PRIMARY_KEY, -1);
        // DATE columns default to 0, the same epoch-millisecond value the no-argument constructor
        // uses and that initWithCursor reads back with getLong.
        dbObject.put(PromotionData.LiFieldPromotion.PromotionLastUpdate, ZenlaNoDBmanager.DATE, 0);
        dbObject.put(PromotionData.LiFieldPromotion.PromotionName, ZenlaNoDBmanager.TEXT, "");
        dbObject.put(PromotionData.LiFieldPromotion.PromotionIdentifier, ZenlaNoDBmanager.TEXT, "");
        dbObject.put(PromotionData.LiFieldPromotion.PromotionAppEvent, ZenlaNoDBmanager.INTEGER, 0);
        dbObject.put(PromotionData.LiFieldPromotion.PromotionContentIdentifier, ZenlaNoDBmanager.TEXT, "");
        dbObject.put(PromotionData.LiFieldPromotion.PromotionMaxPerUser, ZenlaNoDBmanager.INTEGER, 0);
        dbObject.put(PromotionData.LiFieldPromotion.PromotionViewedToday, ZenlaNoDBmanager.INTEGER, 0);
        dbObject.put(PromotionData.LiFieldPromotion.PromotionMaxPerDay, ZenlaNoDBmanager.INTEGER, 0);
        dbObject.put(PromotionData.LiFieldPromotion.PromotionPriority, ZenlaNoDBmanager.INTEGER, 0);
        // The boolean defaults match the no-argument constructor: both show flags true and the
        // waiting flag false.
        dbObject.put(PromotionData.LiFieldPromotion.PromotionShowImmediately, ZenlaNoDBmanager.BOOL, true);
        dbObject.put(PromotionData.LiFieldPromotion.PromotionShowOnce, ZenlaNoDBmanager.BOOL, true);
        dbObject.put(PromotionData.LiFieldPromotion.PromotionWaitingToBeViewed, ZenlaNoDBmanager.BOOL, false);
        dbObject.put(PromotionData.LiFieldPromotion.PromotionGender, ZenlaNoDBmanager.INTEGER, 0);
        // Profiles are stored as TEXT holding JSON array text, which is what the LIKE filter in
        // getArrayWithQuery searches.
        dbObject.put(PromotionData.LiFieldPromotion.PromotionSpendProfile, ZenlaNoDBmanager.TEXT, "");
        dbObject.put(PromotionData.LiFieldPromotion.PromotionUseProfile, ZenlaNoDBmanager.TEXT, "");
        dbObject.put(PromotionData.LiFieldPromotion.PromotionCountry, ZenlaNoDBmanager.TEXT, "");
        dbObject.put(PromotionData.LiFieldPromotion.PromotionAge, ZenlaNoDBmanager.TEXT, "");
        dbObject.put(PromotionData.LiFieldPromotion.PromotionStartTime, ZenlaNoDBmanager.DATE, 0);
        dbObject.put(PromotionData.LiFieldPromotion.PromotionEndTime, ZenlaNoDBmanager.DATE, 0);
        dbObject.put(PromotionData.LiFieldPromotion.PromotionFilterParameters, ZenlaNoDBmanager.TEXT, "");
        dbObject.put(PromotionData.LiFieldPromotion.PromotionType, ZenlaNoDBmanager.TEXT, "");
        // The action kind is an INTEGER holding the enum's position, matching the values() lookup
        // in initWithCursor.
        dbObject.put(PromotionData.LiFieldPromotion.PromotionActionKind, ZenlaNoDBmanager.INTEGER, 0);
        dbObject.put(PromotionData.LiFieldPromotion.PromotionActionData, ZenlaNoDBmanager.TEXT, "");
        dbObject.put(PromotionData.LiFieldPromotion.PromotionImage, ZenlaNoDBmanager.TEXT, "");
        dbObject.put(PromotionData.LiFieldPromotion.PromotionButton, ZenlaNoDBmanager.TEXT, "");
        dbObject.put(PromotionData.LiFieldPromotion.PromotionEligible, ZenlaNoDBmanager.INTEGER, 0);
        dbObject.put(PromotionData.LiFieldPromotion.PromotionViews, ZenlaNoDBmanager.INTEGER, 0);
        dbObject.put(PromotionData.LiFieldPromotion.PromotionUsed, ZenlaNoDBmanager.INTEGER, 0);
        // REAL columns pair with the getFloat reads of the bundle bounds in initWithCursor.
        dbObject.put(PromotionData.LiFieldPromotion.PromotionAndroidBundleMin, ZenlaNoDBmanager.REAL, 0);
        dbObject.put(PromotionData.LiFieldPromotion.PromotionAndroidBundleMax, ZenlaNoDBmanager.REAL, 0);
        return dbObject;
    }

    public enum PROMO_TYPE {ALL,ANNOUNCMENT,REWARD,DEAL,CHARTBOOST,MMEDIA,SPONSORPAY,SUPERSONIC,APPNEXT}
}
