/*
 * Stores typed values in Android SharedPreferences files and guards the default file, named by
 * LiRequestConst.getPrefsName(), with a signature. Each typed put commits its value and then calls
 * signSharedPref, which hashes six account fields of the default file and writes the result under
 * HASH and MD5. Each typed getter first calls verifySignSharedPref, which recomputes that hash
 * and, on mismatch, wipes the file and makes the getter return its fallback value. Overloads
 * without a file name use the default file, and those without a Context use ZenlaNo.mContext,
 * which must be set before any call. Other files are written and read with no signature check.
 */
package renbedor.ZenlaNo;

import android.content.Context;
import android.content.SharedPreferences;

import renbedor.ZenlaNo.communication.LiRequestConst;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class  LiSharedPrefrences {

    // region ------------ Put Values In Shared Preferences ------------

    public final  void putStringValueToSharedPref(String key, String value){
        putStringValueToSharedPref(key, value, LiRequestConst.getPrefsName());
    }

    public final void putStringValueToSharedPref(String key, String value, String prefSharedFile){

        putStringValueToSharedPref(key, value,prefSharedFile, ZenlaNo.mContext);
    }

    /**
     * Synchronized on this instance, so concurrent puts through the same object cannot interleave
     * one put's commit with another's signing.
     */
    public final synchronized void putStringValueToSharedPref(String key, String value, String prefSharedFile,Context mContext){
        // Mode 0 is Context.MODE_PRIVATE; the same mode is used for every file this class opens.
        SharedPreferences settings = mContext.getSharedPreferences(prefSharedFile,0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        // The commit must finish before signing, because signSharedPref reads the stored values
        // back through getAll; the hash only changes when key is one of the six signed fields.
        editor.commit();
        signSharedPref(prefSharedFile,mContext);
    }

    public final  void putIntValueToSharedPref(String key, int value){
        putIntValueToSharedPref(key, value, LiRequestConst.getPrefsName());
    }

    public final synchronized  void putIntValueToSharedPref(String key, int value, String prefSharedFile){
        SharedPreferences settings = ZenlaNo.mContext.getSharedPreferences(prefSharedFile,0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.commit();
        // Unlike the string variant, this signs through ZenlaNo.mContext.
        signSharedPref(prefSharedFile);
    }

    public final  void putBoolValueToSharedPref(String key, Boolean value){
        putBoolValueToSharedPref(key, value, LiRequestConst.getPrefsName());
    }

    public final synchronized  void putBoolValueToSharedPref(String key, Boolean value, String prefSharedFile){
        SharedPreferences settings = ZenlaNo.mContext.getSharedPreferences(prefSharedFile,0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        editor.commit();
        signSharedPref(prefSharedFile);
    }

    public final  void putDoubleValueToSharedPref(String key, double value){
        putDoubleValueToSharedPref(key, value, LiRequestConst.getPrefsName());
    }

    public final synchronized  void putDoubleValueToSharedPref(String key, double value, String prefSharedFile){
        SharedPreferences settings = ZenlaNo.mContext.getSharedPreferences(prefSharedFile,0);
        SharedPreferences.Editor editor = settings.edit();
        // Doubles are kept as their decimal string, e.g. 2.5 is stored as "2.5", which
        // getDoubleValueFromSharedPref parses back with Double.valueOf.
        editor.putString(key,String.valueOf(value));
        editor.commit();
        signSharedPref(prefSharedFile);
    }

    public final  void putFloatValueToSharedPref(String key, float value){
        putFloatValueToSharedPref(key, value, LiRequestConst.getPrefsName());
    }

    public final  void putFloatValueToSharedPref(String key, float value, String prefSharedFile){
        putFloatValueToSharedPref(key, value, prefSharedFile, ZenlaNo.mContext);
    }

    public final synchronized  void putFloatValueToSharedPref(String key, float value, String prefSharedFile, Context mContext){

        SharedPreferences settings = mContext.getSharedPreferences(prefSharedFile,0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat(key, value);
        editor.commit();
        // Signs through ZenlaNo.mContext rather than the mContext passed in.
        signSharedPref(prefSharedFile);
    }

    public final  void putLongValueToSharedPref(String key, long value){
        putLongValueToSharedPref(key, value, LiRequestConst.getPrefsName());
    }

    public final  void putLongValueToSharedPref(String key, long value, String prefSharedFile){
        putLongValueToSharedPref( key,  value,  prefSharedFile,  ZenlaNo.mContext);
    }

    public final synchronized  void putLongValueToSharedPref(String key, long value, String prefSharedFile,Context mContext){

        SharedPreferences settings = mContext.getSharedPreferences(prefSharedFile,0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, value);
        editor.commit();
        signSharedPref(prefSharedFile);
    }

    // endregion ----------------------------------------------------

    // region ---------- Get Values From Shared Preferences ------------

    public final Float getFloatValueFromSharedPref(String key){
        return getFloatValueFromSharedPref(key, LiRequestConst.getPrefsName());
    }

    public final Float getFloatValueFromSharedPref(String key, String prefSharedFile){
        SharedPreferences settings = ZenlaNo.mContext.getSharedPreferences(prefSharedFile, 0);

        // A failed check has already wiped the default file, and null is returned; a missing key
        // in a valid file gives 0.
        if (verifySignSharedPref(prefSharedFile))
            return settings.getFloat(key,0);
        else
            return null;
    }

    public final String getStringValueFromSharedPref(String key){
        return getStringValueFromSharedPref(key, LiRequestConst.getPrefsName());
    }

    public final String getStringValueFromSharedPref(String key, String prefSharedFile) {

        return getStringValueFromSharedPref(key,prefSharedFile,ZenlaNo.mContext);


    }

    public final String getStringValueFromSharedPref(String key, String prefSharedFile,Context mContext){
        SharedPreferences settings = mContext.getSharedPreferences(prefSharedFile,0);

            // Verification always runs through ZenlaNo.mContext, whatever mContext is passed; a
            // missing key and a failed check both yield null.
            if(verifySignSharedPref(prefSharedFile))

                    return settings.getString(key, null);

                else
                    return null;


    }

    public final double getDoubleValueFromSharedPref(String key){
        return getDoubleValueFromSharedPref(key, LiRequestConst.getPrefsName());
    }

    public final double getDoubleValueFromSharedPref(String key, String prefSharedFile){

        return getDoubleValueFromSharedPref( key,prefSharedFile,ZenlaNo.mContext);
    }

    public final double getDoubleValueFromSharedPref(String key, String prefSharedFile,Context mContext){
        SharedPreferences settings = mContext.getSharedPreferences(prefSharedFile,0);
        // Starting at "-1" makes a failed check return -1.0, and a missing key also gives -1.0; a
        // stored string that is not a number makes Double.valueOf throw NumberFormatException.
        String value ="-1";

        if(verifySignSharedPref(prefSharedFile)) {
            value = settings.getString(key, "-1");

        }

            return Double.valueOf(value);

    }

    public final int getIntValueFromSharedPref(String key){
        return getIntValueFromSharedPref(key, LiRequestConst.getPrefsName());
    }

    public final  int getIntValueFromSharedPref(String key, String prefSharedFile){
        SharedPreferences settings = ZenlaNo.mContext.getSharedPreferences(prefSharedFile,0);

        // -1 stands for both a missing key and a failed check, so the result alone does not tell
        // them apart.
        if (verifySignSharedPref(prefSharedFile))
            return settings.getInt(key, -1);
        else
            return -1;
    }

    public final  boolean getBoolValueFromSharedPref(String key){
        return getBoolValueFromSharedPref(key, LiRequestConst.getPrefsName());
    }

    public final  boolean getBoolValueFromSharedPref(String key, String prefSharedFile){
        SharedPreferences settings = ZenlaNo.mContext.getSharedPreferences(prefSharedFile,0);

        // Both a missing key and a failed check give false.
        if (verifySignSharedPref(prefSharedFile))
            return settings.getBoolean(key, false);
        else
            return false;
    }

    public final  Long getLongValueFromSharedPref(String key){
        return getLongValueFromSharedPref(key, LiRequestConst.getPrefsName());
    }

    public final  Long getLongValueFromSharedPref(String key, String prefSharedFile){

        return getLongValueFromSharedPref( key,prefSharedFile,ZenlaNo.mContext);
    }

    public final  Long getLongValueFromSharedPref(String key, String prefSharedFile,Context mContext){


        SharedPreferences settings = mContext.getSharedPreferences(prefSharedFile,0);

            // Both a missing key and a failed check give 0.
            if (verifySignSharedPref(prefSharedFile))
                return settings.getLong(key, 0);
            else
                return 0l;
    }

    public final Map<String,?> getMapValueFromSharedPref(String prefSharedFile){




        // Returns every entry, HASH and MD5 included, without verifying the signature; null comes
        // back only when ZenlaNo.mContext is unset.
        Map<String,?> dictionary = null;
        if (ZenlaNo.mContext == null)
        {
            return null;
        }else
        {
                SharedPreferences settings = ZenlaNo.mContext.getSharedPreferences(prefSharedFile,0);
                dictionary = settings.getAll();

                return dictionary;
        }

    }

    //endregion

    public final void clearValueToSharedPref(String prefSharedFile){

            // Wipes the file without re-signing, so for the default file the next verified read
            // finds no HASH, treats that as a mismatch, writes the reset signature and returns the
            // fallback.
            SharedPreferences settings = ZenlaNo.mContext.getSharedPreferences(prefSharedFile, 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.clear();
            editor.commit();


    }

    // region ----------------- Map to Shared Preferences--------------------------

    public final void putMapValueToSharedPref(LiJSONObject jObject)
    {
        putMapValueToSharedPref(jObject, LiRequestConst.getPrefsName());
    }

    public final synchronized void putMapValueToSharedPref(LiJSONObject jObject, String prefSharedFile)
    {


            SharedPreferences settings = ZenlaNo.mContext.getSharedPreferences(prefSharedFile,0);

            SharedPreferences.Editor editor = settings.edit();

            // Each value is stored by its runtime type: Boolean, String, Integer, Float and Long
            // keep their type, a Double is narrowed to float through its string (3.14159265358979
            // becomes 3.1415927f), and a nested LiJSONObject is stored as its JSON text; values of
            // any other type are skipped.
            Iterator<String> iter = jObject.keys();

        while (iter.hasNext())
        {
            String key = iter.next();

            try {

                Object value = jObject.get(key);

                if (value instanceof Boolean)
                {

                    editor.putBoolean(key, (Boolean) value);

                }else if (value instanceof String)
                {

                    editor.putString(key, (String) value);

                }else if (value instanceof Integer)
                {

                    editor.putInt(key, (Integer) value);

                }else if (value instanceof Float)
                {

                    editor.putFloat(key, (Float) value);

                }else if(value instanceof Double)
                {

                    editor.putFloat(key, Float.parseFloat(String.valueOf((Double)value)));

                }else if (value instanceof Long)
                {

                    editor.putLong(key, (Long) value);

                }else if(value instanceof LiJSONObject){

                    editor.putString(key,value.toString());
                }
            } catch (LiJSONException e) {
                // A key whose value cannot be read is logged and skipped, and the remaining keys
                // are still written.
                e.printStackTrace();
            }

        }
            // All keys go out in one commit, and the file is then signed once rather than once per
            // key.
            editor.commit();

        if (LiRequestConst.getPrefsName().equalsIgnoreCase(prefSharedFile))
            signSharedPref(prefSharedFile);

    }

    // endregion -------------------------------------------------------------------

    // region ----------------- Sign and verify Shared Preferences--------------------------

    private final void signSharedPref(String prefFile) {
        signSharedPref(prefFile,ZenlaNo.mContext);
    }

    private final void signSharedPref(String prefFile,Context mContext){

        SharedPreferences settings = mContext.getSharedPreferences(prefFile,0);
        SharedPreferences.Editor editor = settings.edit();

        // Only the default file carries a signature; for any other file nothing is written.
        if (LiRequestConst.getPrefsName().equalsIgnoreCase(prefFile))
        {
            try {


            Map<String,?> all = settings.getAll();


            all.remove("HASH");
            all.remove("MD5");

            LiSharedPrefrences.ValueComparer bvc =  new LiSharedPrefrences.ValueComparer(all);

            // The casts expect the registered flag as Boolean, both balances as Integer, and the
            // device id, user id and user name as String; a missing field becomes an empty string.
            Boolean bDidRegisted = (Boolean)all.get(LiRequestConst.getSpDeviceDidRegistered());
            String deviceUDID =  (all.get(LiRequestConst.getSpUniqueDeviceId()) == null)?"" : (String)all.get(LiRequestConst.getSpUniqueDeviceId());
            String sDidRegister = (bDidRegisted == null)?"" : String.valueOf(bDidRegisted);
            Integer balanceMain = (Integer)all.get(LiRequestConst.getSpUserMainCurrency());
            String creditBalanceMain = (balanceMain == null)? "" : String.valueOf(balanceMain);
            Integer balanceSecondry = (Integer)all.get(LiRequestConst.getSpUserSecondryCurrency());
            String creditBalanceSecondry = (balanceSecondry == null)? "" : String.valueOf(balanceSecondry);
            String userID = (all.get(LiRequestConst.getSpRenbedorUserId()) == null)?"" : (String)all.get(LiRequestConst.getSpRenbedorUserId());
            String userName =  (all.get(LiRequestConst.getSpRenbedorUserName()) == null)?"" : (String)all.get(LiRequestConst.getSpRenbedorUserName());

            // The fields are joined without separators, in an order that verifySignSharedPref
            // repeats exactly. Example: id "abc", registered true, balances 10 and 5, user "u1",
            // name "bob" give "abctrue105u1bob". Only these six keys feed the signature, so other
            // keys can change without failing the check.
            String s = deviceUDID+sDidRegister+creditBalanceMain+creditBalanceSecondry+userID+userName;

            String md5 = LiCryptography.MD5(s);

            // HASH holds LiCryptography.HashSHA1 applied to the md5 text, and MD5 holds the digest
            // itself, so verification can compare both.
            String hash = LiCryptography.HashSHA1(md5);

            editor.putString("HASH",hash);
            editor.putString("MD5",md5);

            editor.commit();
            }catch (NoSuchAlgorithmException e)

            {
                // On any hashing error the trace is printed and nothing is committed, so the
                // previous HASH and MD5 stay in place.
                e.printStackTrace();
            }catch (InvalidKeyException e) {

                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {

                e.printStackTrace();
            } catch (LiErrorHandler e) {

                e.printStackTrace();
            }

            }

    }

    protected final synchronized boolean verifySignSharedPref(String prefFile) {

        SharedPreferences settings = ZenlaNo.mContext.getSharedPreferences(prefFile, 0);
        SharedPreferences.Editor editor = settings.edit();

        if (LiRequestConst.getPrefsName().equalsIgnoreCase(prefFile)) {
            try {
                Map<String,?> all = settings.getAll();

            // The stored pair is taken out before the six fields are read, using the same keys and
            // order as signSharedPref.
            String Storedhash = (String) all.remove("HASH");
            String Storedmd5 = (String) all.remove("MD5");



            Boolean bDidRegisted = (Boolean)all.get(LiRequestConst.getSpDeviceDidRegistered());
            String deviceUDID =  (all.get(LiRequestConst.getSpUniqueDeviceId()) == null)?"" : (String)all.get(LiRequestConst.getSpUniqueDeviceId());
            String sDidRegister = (bDidRegisted == null)?"" : String.valueOf(bDidRegisted);
            Integer balanceMain = (Integer)all.get(LiRequestConst.getSpUserMainCurrency());
            String creditBalanceMain = (balanceMain == null)? "" : String.valueOf(balanceMain);
            Integer balanceSecondry = (Integer)all.get(LiRequestConst.getSpUserSecondryCurrency());
            String creditBalanceSecondry = (balanceSecondry == null)? "" : String.valueOf(balanceSecondry);
            String userID = (all.get(LiRequestConst.getSpRenbedorUserId()) == null)?"" : (String)all.get(LiRequestConst.getSpRenbedorUserId());
            String userName =  (all.get(LiRequestConst.getSpRenbedorUserName()) == null)?"" : (String)all.get(LiRequestConst.getSpRenbedorUserName());

            String s = deviceUDID + sDidRegister + creditBalanceMain + creditBalanceSecondry + userID + userName;

            String md5 = LiCryptography.MD5(s);

            String hash = LiCryptography.HashSHA1(md5);

            // Both stored values must exist and match the recomputed ones, so a file that was
            // never signed fails.
            if (Storedhash != null && Storedmd5 != null && Storedhash.compareTo(hash) == 0 && Storedmd5.compareTo(md5) == 0)
                return true;
            else{

                // Signature mismatch: wipe the file and sign it as empty
                editor.clear();

                // Android applies clear before the puts in the same commit, so the file ends up
                // holding only the HASH and MD5 computed from the literal "{}".
                s = "{}";
                md5 = LiCryptography.MD5(s);

                hash = LiCryptography.HashSHA1(md5);

                editor.putString("HASH",hash);
                editor.putString("MD5",md5);

                editor.commit();


                // false makes the calling getter return its fallback value.
                return false;
            }

            }catch (NoSuchAlgorithmException e)

            {
                e.printStackTrace();

            }catch (InvalidKeyException e) {

                e.printStackTrace();

            } catch (UnsupportedEncodingException e) {

                e.printStackTrace();

            } catch (LiErrorHandler e) {

                e.printStackTrace();

            }

        }else {

            // Files other than the default one always pass.
            return true;

        }
        // Reached only when hashing threw. The check then fails, but nothing was committed, so the
        // file is left as it was.
        return false;
    }

    /**
     * Orders map keys by the String values they map to, e.g. keys a -> "x" and b -> "y" compare as
     * negative; a key whose value is missing or not a String makes compare throw.
     */
    private static class ValueComparer implements Comparator
    {
        private Map _data = null;

        public ValueComparer(Map data)
        {
            _data = data;
        }


        public int compare(Object o1, Object o2)
        {
            String e1 = (String)_data.get(o1);
            String e2 = (String)_data.get(o2);

            return e1.compareTo(e2);
        }
    }



    // endregion -------------------------------------------------------------------



    public synchronized void removeFromSharedPref(List<String> Keys)
    {
        // Works on the default file.
        removeFromSharedPref(Keys,LiRequestConst.getPrefsName());
    }

    private void removeFromSharedPref(List<String> Keys, String prefSharedFile)
    {


        SharedPreferences settings = ZenlaNo.mContext.getSharedPreferences(prefSharedFile,0);
        SharedPreferences.Editor editor = settings.edit();
        // All removals share one commit, after which the file is re-signed so the signature covers
        // what remains; names absent from the file are ignored.
        for (String s : Keys)
        {
            editor.remove(s);
        }
        editor.commit();
        signSharedPref(prefSharedFile);

    }





}
