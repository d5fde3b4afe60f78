package renbedor.ZenlaNo;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import renbedor.ZenlaNo.communication.LiCallback;
import renbedor.ZenlaNo.communication.LiCallback.LiCallbackGetCachedFile;
import renbedor.ZenlaNo.communication.LiUtility;
import renbedor.ZenlaNo.communication.LiUtility.LiStringEscapeUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Caches remote files under the app's files directory in a folder named by the application id,
 * with read-only fallbacks in the assets folder of the same name. fileHash records which URLs are
 * believed to be cached, so lookups can skip the network.
 */
public final class LiFileCacher {

    private static final String TAG = LiFileCacher.class.getSimpleName();
    private static LiFileCacher mLiFileCacher = null;
    private static File fileWithinMyDir;
    /**
     * Holds unescaped URLs. Entries come from the files on disk and in assets at startup, and a
     * URL is added after each successful download. Nothing here synchronizes it, though it is read
     * and written from AsyncTask background threads.
     */
    static HashSet<String> fileHash = new HashSet();
    Cursor imageURLS;

    /**
     * Maps a per-request UUID to its callback until onPostExecute removes it. Each callback fires
     * at most once; a bitmap result with no bitmap is reported as a failure.
     */
    private static HashMap<String, LiCallback.LiCallbackGetCachedFile> callBackMap = new HashMap();

    /**
     * Result of one background load. At most one of bitmap, inputStream or error is set; none
     * means a file that did not decode. udid ties it back to the entry in callBackMap.
     */
    static class DownloadedObject {
        String udid;
        Bitmap bitmap;
        FileInputStream inputStream;
        LiErrorHandler error;
    }

    /**
     * Returns a LiFileCacher instance
     *
     * @return a LiFileCacher instance
     */
    protected static LiFileCacher getInstance() {
        // Lazy and not synchronized, so the first call is expected on one thread. Building the
        // instance scans the cache folder and assets through initList.
        if (mLiFileCacher == null)
            mLiFileCacher = new LiFileCacher();

        return mLiFileCacher;
    }

    private LiFileCacher() {
        initList();
    }

    protected static void cahceIAP(boolean SaveToLruCache) {
        Cursor cursor = ZenlaNoManager.getDatasource().getIAPImageUrls();
        DownloadFromCursor(cursor, SaveToLruCache);
    }

    protected static void cahcePromotion(boolean SaveToLruCache) {
        Cursor cursor = ZenlaNoManager.getDatasource().getPromotionUrls();
        DownloadFromCursor(cursor, SaveToLruCache);
        // The stale-promotion cleanup runs right after the downloads are queued, not after they
        // finish, because each download runs in its own AsyncTask.
        ZenlaNoManager.deleteOldPromotion();
    }

    /**
     * Goes over given Cursor. all strings(0 index column only) should represent url. and Downloads their BitMaps, Save them on the file system.
     * @param cursor
     * @param SaveToLruCache
     */
    protected static void DownloadFromCursor(final Cursor cursor, final boolean SaveToLruCache) {
        LiFileCacher.getInstance().downloadFromCursor(cursor, SaveToLruCache);
    }

    /**
     * Starts one AsyncTask per cursor row and then closes the cursor at once. Each URL is read out
     * of the cursor before the task starts, so closing early is fine. An empty cursor starts no
     * tasks.
     */
    private void downloadFromCursor(Cursor cursor, final boolean SaveToLruCache) {

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String url = cursor.getString(0);

            // call AsynchTask to perform network operation on separate thread
            new AsyncTask<String, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(String... params) {
                    String url = params[0];
                    // The callback does nothing, so this call only fills the cache. Because it
                    // runs inside doInBackground, getBitmap's own AsyncTask is started from a
                    // worker thread, and its onPostExecute still runs on the main thread.
                    LiFileCacher.getBitmapFromCache(url, SaveToLruCache, new LiCallback.LiCallbackGetCachedFile() {
                        @Override
                        public void onSuccessfullBitmap(Bitmap bm) {

                        }

                        @Override
                        public void onSuccessfull(InputStream is) {

                        }

                        @Override
                        public void onFailure(LiErrorHandler error) {

                        }
                    });
                    return true;
                }

                @Override
                protected void onProgressUpdate(Void... progress) {

                }
            }.execute(url);
            cursor.moveToNext();
        }
        cursor.close();
        cursor = null;
    }

    //Advanced Get functions

    /**
     * Get a bitmap object form a cacher in an async way with no scaling
     * @param liURL
     * @param liCallbackGetCachedFile
     */
    public static void getBitmapFromCache(LiURL liURL, LiCallbackGetCachedFile liCallbackGetCachedFile) {
        getInstance().getBitmap(liURL.url, false, liCallbackGetCachedFile);
    }

    /**
     * Get a bitmap object form a cacher in an async way with no scaling
     * @param url
     * @param liCallbackGetCachedFile
     */
    public static void getBitmapFromCache(String url, LiCallbackGetCachedFile liCallbackGetCachedFile) {
        getInstance().getBitmap(url, false, liCallbackGetCachedFile);
    }
    /**
     * Get a bitmap object form a cacher in an async way. The bitmap returned will be sampled
     * @param liURL
     * @param liCallbackGetCachedFile
     */
    public static void getBitmapFromCache(LiURL liURL, int inSampleSize ,LiCallbackGetCachedFile liCallbackGetCachedFile) {
        getInstance().getBitmap(liURL.url, false, inSampleSize, liCallbackGetCachedFile);
    }

    /**
     * Get a bitmap object form a cacher in an async way. The bitmap returned will be sampled
     * @param url
     * @param liCallbackGetCachedFile
     */
    public static void getBitmapFromCache(String url,int inSampleSize, LiCallbackGetCachedFile liCallbackGetCachedFile) {
        getInstance().getBitmap(url, false,inSampleSize , liCallbackGetCachedFile);
    }

    /**
     * Get a bitmap object form the cacher in a sync way, The bitmap returned will be sampled
     * @param liURL
     * @param inSampleSize
     * @return
     * @throws FileNotFoundException
     */
    public static Bitmap getBitmapFromCache(LiURL liURL, int inSampleSize) throws FileNotFoundException{
      return getBitmapFromCache(liURL.url, inSampleSize);
    }

    /**
     * Get a bitmap object form the cacher in a sync way, The bitmap returned will be sampled
     * @param url
     * @param inSampleSize
     * @return
     * @throws FileNotFoundException
     */
    public static Bitmap getBitmapFromCache(String url, int inSampleSize) throws FileNotFoundException {

        // Synchronous variant. It returns null when the URL is not in fileHash and never
        // downloads. A cached file that is gone throws FileNotFoundException from openFile.
        Bitmap bitmap = null;

        if (LiFileCacher.fileHash.contains(url)) {
            //load image from file system
            if (bitmap == null) {

                FileInputStream fin;

                fin = LiFileCacher.getInstance().openFile(url);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = inSampleSize;
                bitmap = BitmapFactory.decodeStream(fin, null, options);

                try {
                    fin.close();
                } catch (IOException e) {
                    LiLogger.logError("LiFileCacher getBitmap", "Failed closing inputSteam " + e.getMessage());
                }

            }
        }

        return bitmap;
    }

    public static void getBitmapFromCache(String url,
                                          boolean saveToLruCache, LiCallbackGetCachedFile liCallbackGetCachedFile) {
        LiFileCacher.getInstance().getBitmap(url, saveToLruCache, liCallbackGetCachedFile);
    }

    private void getBitmap(String url, boolean saveToLruCache, LiCallbackGetCachedFile liCallbackGetCachedFile) {
        getBitmap(url, saveToLruCache, 1, liCallbackGetCachedFile);
    }

    /**
     * A cache hit is decoded and delivered on the calling thread before this method returns. Only
     * a miss registers the callback and goes to the background. inSampleSize 1 decodes at full
     * size, and 4 decodes at a quarter of the width and height.
     */
    private void getBitmap(final String url, final boolean saveToLruCache, final int inSampleSize, LiCallbackGetCachedFile liCallbackGetCachedFile) {

        final String uuid = UUID.randomUUID().toString();
        Bitmap bitmap = null;

        if (LiFileCacher.fileHash.contains(url)) {
            try {
                FileInputStream fin = openFile(url);
                //load image from file system
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = inSampleSize;
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeStream(fin, null, options);

                if (bitmap == null) {
                    // FileInputStream does not support mark and reset, so the file is opened
                    // again for the second decode attempt.
                    fin.close();
                    fin = openFile(url);
                    bitmap = BitmapFactory.decodeStream(fin);
                }
                fin.close();
            } catch (FileNotFoundException e) {
                liCallbackGetCachedFile.onFailure(new LiErrorHandler(LiErrorHandler.RenbedorResponse.RESPONSE_ERROR, e.getMessage()));
                return;
            } catch (IOException e) {
                liCallbackGetCachedFile.onFailure(new LiErrorHandler(LiErrorHandler.RenbedorResponse.RESPONSE_ERROR, "LiFileCacher getBitmap, Failed closing inputSteam " + e.getMessage()));
                return;
            }

            if (bitmap == null) {
                liCallbackGetCachedFile.onFailure(new LiErrorHandler(LiErrorHandler.RenbedorResponse.RESPONSE_ERROR, "Failed decoding " + url));
                return;
            }
            liCallbackGetCachedFile.onSuccessfullBitmap(bitmap);
            return;
        }

        // Registered only on the asynchronous path, so the early returns above leave no stale
        // entry behind.
        callBackMap.put(uuid, liCallbackGetCachedFile);

        // call AsynchTask to perform network operation on separate thread
        new AsyncTask<String, Void, DownloadedObject>() {

            @Override
            protected DownloadedObject doInBackground(String... params) {
                String url = params[0];

                DownloadedObject result = new DownloadedObject();
                result.udid = uuid;

                if (url == null || url.equals("") || url.length() == 0) {
                    result.error = new LiErrorHandler(LiErrorHandler.RenbedorResponse.RESPONSE_ERROR, "Url is empty");
                    return result;
                }

                Bitmap bitmap = null;

                // The return value is dropped, so the cache lookup below uses the raw URL.
                // fileHash stores unescaped names, so the raw form is the one that matches.
                LiUtility.LiStringEscapeUtils.escapeBackslash(url);
                if (LiFileCacher.fileHash.contains(url)) {
                    //load image from file system
                    try {
                        FileInputStream fin = openFile(url);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = inSampleSize;
                        bitmap = BitmapFactory.decodeStream(fin, null, options);
                        fin.close();
                    } catch (FileNotFoundException e) {
                        result.error = new LiErrorHandler(LiErrorHandler.RenbedorResponse.RESPONSE_ERROR, e.getMessage());
                        return result;
                    } catch (IOException e) {
                        result.error = new LiErrorHandler(LiErrorHandler.RenbedorResponse.RESPONSE_ERROR, "LiFileCacher getBitmap, Failed closing inputSteam " + e.getMessage());
                        return result;
                    }

                    result.bitmap = bitmap;
                    return result;
                } else {
                    //download image
                    try {
                        // Checks that the URL parses. A MalformedURLException sends the string to
                        // the local-URI branch, where it is read as a file: URI and nothing is
                        // cached.
                        new URL(url);
                        downloadFromUrl(url);

                        if (fileHash.contains(url)) {
                            //load the downloaded image from file system
                            FileInputStream fin;
                            try {
                                fin = openFile(url);
                            } catch (FileNotFoundException e) {
                                result.error = new LiErrorHandler(LiErrorHandler.RenbedorResponse.RESPONSE_ERROR, e.getMessage());
                                return result;
                            }

                            bitmap = BitmapFactory.decodeStream(fin);

                            try {
                                fin.close();
                            } catch (IOException e) {
                                LiLogger.logError("LiFileCacher getBitmap", "Failed closing inputSteam " + e.getMessage());
                            }

                            result.bitmap = bitmap;
                            return result;
                        }
                        result.error = new LiErrorHandler(LiErrorHandler.RenbedorResponse.RESPONSE_ERROR, "Failed downloading " + url);
                    } catch (MalformedURLException e) {
                        try {
                            // new File(URI) throws IllegalArgumentException for a URI that is not
                            // absolute and hierarchical with the file scheme.
                            File f = new File(new URI(url));
                            FileInputStream fin = new FileInputStream(f);
                            bitmap = BitmapFactory.decodeStream(fin);
                            try {
                                fin.close();
                            } catch (IOException e1) {
                                LiLogger.logError("LiFileCacher getBitmap", "Failed closing inputSteam " + e1.getMessage());
                            }

                            result.bitmap = bitmap;
                            return result;
                        } catch (URISyntaxException e1) {
                            result.error = new LiErrorHandler(LiErrorHandler.RenbedorResponse.RESPONSE_ERROR, e1.getMessage());
                            LiLogger.logError(TAG, "Failed loading file with URL " + url + " Error: " + e1.getMessage());
                            return result;
                        } catch (FileNotFoundException e1) {
                            result.error = new LiErrorHandler(LiErrorHandler.RenbedorResponse.RESPONSE_ERROR, e1.getMessage());
                            LiLogger.logError(TAG, "Failed loading file with URL " + url + " Error: " + e1.getMessage());
                            return result;
                        } catch (IllegalArgumentException e1) {
                            result.error = new LiErrorHandler(LiErrorHandler.RenbedorResponse.RESPONSE_ERROR, e1.getMessage());
                            LiLogger.logError(TAG, "Failed loading file with URL " + url + " Error: " + e1.getMessage());
                            return result;
                        }
                    }

                }
                return result;
            }

            @Override
            protected void onPostExecute(DownloadedObject result) {
                super.onPostExecute(result);

                // Runs on the main thread. The order of checks means a bitmap takes precedence
                // over a stream, and a stream over an error; a file that does not decode leaves
                // neither and is reported as a failure.
                if (result.bitmap != null) {
                    if (callBackMap.containsKey(result.udid)) {
                        callBackMap.remove(result.udid).onSuccessfullBitmap(result.bitmap);
                    }
                } else if (result.inputStream != null) {
                    if (callBackMap.containsKey(result.udid)) {
                        callBackMap.remove(result.udid).onSuccessfull(result.inputStream);
                    }
                } else {
                    if (callBackMap.containsKey(result.udid)) {
                        callBackMap.remove(result.udid).onFailure(result.error != null ? result.error
                                : new LiErrorHandler(LiErrorHandler.RenbedorResponse.RESPONSE_ERROR, "Failed decoding " + url));
                    }
                }

            }
        }.execute(url);

    }

    /**
     * Get file from cacher in an async way
     * @param url
     * @param liCallbackGetCachedFile
     */
    public static void getFileFromCache(String url, LiCallback.LiCallbackGetCachedFile liCallbackGetCachedFile) {
        LiFileCacher.getInstance().getFile(url, liCallbackGetCachedFile);
    }

    /**
     * Returns an open stream and does not decode it. The callback receiver owns the stream and
     * must close it. Unlike getBitmap, even a cache hit is handled in the background.
     */
    private void getFile(final String url, final LiCallbackGetCachedFile liCallbackGetCachedFile) {

        final String uuid = UUID.randomUUID().toString();

        callBackMap.put(uuid, liCallbackGetCachedFile);
        // call AsynchTask to perform network operation on separate thread
        new AsyncTask<String, Void, DownloadedObject>() {

            @Override
            protected DownloadedObject doInBackground(String... params) {
                String url = params[0];
                FileInputStream fin;

                DownloadedObject result = new DownloadedObject();
                result.udid = uuid;

                // A null url throws NullPointerException on the worker thread before any result is
                // built.
                if (url.isEmpty() || url.equals("")) {
                    result.error = new LiErrorHandler(LiErrorHandler.RenbedorResponse.RESPONSE_ERROR, "Url is empty");
                    return result;
                }

                LiUtility.LiStringEscapeUtils.escapeBackslash(url);
                if (LiFileCacher.fileHash.contains(url)) {
                    //load file from file system
                    try {
                        fin = openFile(url);
                        result.inputStream = fin;
                        return result;
                    } catch (FileNotFoundException e) {
                        result.error = new LiErrorHandler(LiErrorHandler.RenbedorResponse.RESPONSE_ERROR, e.getMessage());
                        return result;
                    } catch (IOException e) {
                        result.error = new LiErrorHandler(LiErrorHandler.RenbedorResponse.RESPONSE_ERROR, "LiFileCacher getBitmap, Failed closing inputSteam " + e.getMessage());
                        return result;
                    }
                } else {
                    //download file
                    try {
                        new URL(url);
                        downloadFromUrl(url);

                        if (fileHash.contains(url)) {
                            //open the downloaded file from file system
                            FileInputStream _fin;
                            try {
                                _fin = openFile(url);
                                result.inputStream = _fin;
                            } catch (FileNotFoundException e) {
                                result.error = new LiErrorHandler(LiErrorHandler.RenbedorResponse.RESPONSE_ERROR, e.getMessage());
                                return result;
                            }
                            result.inputStream = _fin;
                            return result;
                        }
                        result.error = new LiErrorHandler(LiErrorHandler.RenbedorResponse.RESPONSE_ERROR, "Failed downloading " + url);
                    } catch (MalformedURLException e) {
                        try {
                            File f = new File(new URI(url));
                            FileInputStream _fin = new FileInputStream(f);
                            result.inputStream = _fin;
                            return result;
                        } catch (URISyntaxException e1) {
                            result.error = new LiErrorHandler(LiErrorHandler.RenbedorResponse.RESPONSE_ERROR, e1.getMessage());
                            LiLogger.logError(TAG, "Failed loading file with URL " + url + " Error: " + e1.getMessage());
                            return result;
                        } catch (FileNotFoundException e1) {
                            result.error = new LiErrorHandler(LiErrorHandler.RenbedorResponse.RESPONSE_ERROR, e1.getMessage());
                            LiLogger.logError(TAG, "Failed loading file with URL " + url + " Error: " + e1.getMessage());
                            return result;
                        } catch (IllegalArgumentException e1) {
                            result.error = new LiErrorHandler(LiErrorHandler.RenbedorResponse.RESPONSE_ERROR, e1.getMessage());
                            LiLogger.logError(TAG, "Failed loading file with URL " + url + " Error: " + e1.getMessage());
                            return result;
                        }
                    }

                }
                return result;
            }

            @Override
            protected void onPostExecute(DownloadedObject result) {
                super.onPostExecute(result);

                if (result.bitmap != null) {
                    if (callBackMap.containsKey(result.udid)) {
                        callBackMap.remove(result.udid).onSuccessfullBitmap(result.bitmap);
                    }
                } else if (result.inputStream != null) {
                    if (callBackMap.containsKey(result.udid)) {
                        callBackMap.remove(result.udid).onSuccessfull(result.inputStream);
                    }
                } else if (result.error != null) {
                    if (callBackMap.containsKey(result.udid)) {
                        callBackMap.remove(result.udid).onFailure(result.error);
                    }
                }

            }
        }.execute(url);


    }

    /**
     * Looks in the private cache folder first, then in assets under the application id. A file
     * found in neither throws FileNotFoundException. Also sets fileWithinMyDir, which
     * downloadFromUrl relies on.
     */
    private FileInputStream openFile(String fileName) throws FileNotFoundException {
        String escapedfileName = LiUtility.LiStringEscapeUtils.escapeBackslash(fileName);

        fileWithinMyDir = ZenlaNo.mContext.getApplicationContext().getFilesDir();
        File folder = new File(fileWithinMyDir.getAbsolutePath() + "/"
                + LiConfigInner.getApplicationId());

        File f = new File(folder, escapedfileName);

        if (f.exists()) {
            return new FileInputStream(f);
        }

        // search in assets
        Resources res = ZenlaNo.mContext.getResources();
        AssetManager am = res.getAssets();
        try {
            // AssetManager.openFd only works for assets stored uncompressed in the APK. Compressed
            // assets throw here and end up as FileNotFoundException.
            return am.openFd(LiConfigInner.getApplicationId() + "/" + escapedfileName).createInputStream();
        } catch (IOException e) {
            throw new FileNotFoundException(fileName + " " + e.getMessage());
        }

    }

    /**
     * Deletes all files from the File system that is used by local cacher
     *
     * @deprecated
     */
    @Deprecated
    public static void DeleteAllFiles() {
        deleteAllFiles();
    }

    /**
     * Deletes all files from the File system that is used by local cacher
     */
    public static void deleteAllFiles() {
        fileWithinMyDir = ZenlaNo.mContext.getApplicationContext()
                .getFilesDir();
        File folder = new File(fileWithinMyDir.getAbsolutePath() + "/"
                + LiConfigInner.getApplicationId());
        File[] listOfFiles = folder.listFiles();
        boolean deleted;
        int i = 0;
        if (listOfFiles != null)
            for (i = 0; listOfFiles.length > i; i++) {
                deleted = listOfFiles[i].delete();
                if (deleted)
                    fileHash.remove(LiStringEscapeUtils.unEscapeBackslash(listOfFiles[i].getName()));

            }
        LiLogger.logDebug(TAG, "DeleteAllFiles- Deleted " + String.valueOf(i)
                + " files");
    }

    /**
     * Fills fileHash only once per process, while it is empty. Disk names are unescaped so they
     * match the URLs callers pass in. Assets are added too, so a URL can count as cached with no
     * file on disk.
     */
    protected void initList() {
        AssetManager am;
        String[] fileList = null;

        fileWithinMyDir = ZenlaNo.mContext.getApplicationContext()
                .getFilesDir();
        File folder = new File(fileWithinMyDir.getAbsolutePath() + "/"
                + LiConfigInner.getApplicationId());

        File[] listOfFiles = folder.listFiles();
        // This value is overwritten by the asset listing before it is used.
        fileList =  ZenlaNo.mContext.getApplicationContext().fileList();
        if (fileHash.isEmpty()) {
            if (listOfFiles != null)
                for (int i = 0; i < listOfFiles.length; i++) {
                    fileHash.add(LiStringEscapeUtils
                            .unEscapeBackslash(listOfFiles[i].getName()));
                }

            Resources res = ZenlaNo.mContext.getResources();
            am = res.getAssets();
            try {
                fileList = am.list(LiConfigInner.getApplicationId());
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (fileList != null)
                for (int i = 0; i < fileList.length; i++) {
                    fileHash.add(LiStringEscapeUtils
                            .unEscapeBackslash(fileList[i]));
                }
        }
    }

    /**
     * Reads the whole response into memory before writing it, so a failed download leaves no file.
     * fileWithinMyDir must already be set by openFile or initList.
     */
    private void downloadFromUrl(String urlStr) {
        try {
            new URL(urlStr);
        } catch (MalformedURLException e1) {
            LiLogger.logInfo(LiFileCacher.class.getSimpleName(), "MalformedURLException " + urlStr);
            return;
        }

        try {
            File dir = new File(fileWithinMyDir.getAbsolutePath() + "/"
                    + LiConfigInner.getApplicationId());
            dir.mkdirs();
            String EscapedfileName = LiStringEscapeUtils.escapeBackslash(urlStr);
            File file = new File(dir, EscapedfileName);

            URL url = new URL(urlStr);

            URLConnection ucon = url.openConnection();
            InputStream is = ucon.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);

            ByteArrayBuffer baf = new ByteArrayBuffer(512);
            int current = 0;
            while ((current = bis.read()) != -1) {
                baf.append((byte) current);
            }

            FileOutputStream fos = new FileOutputStream(file);
            fos.write(baf.toByteArray());
            // Marked as cached before the stream is closed. If close throws, the URL stays in
            // fileHash even though the catch logs a failure.
            fileHash.add(urlStr);
            fos.close();
        } catch (IOException e) {
            Log.e(getClass().getSimpleName(), "Failed Downloading: "
                    + e.getMessage());
        }
    }

    /**
     * Deletes a file in the file system with fileName/ the same name as in the cloud as a string. i.e  : "/mnt/sdcard/abc.jpg", "line1" (for file inside data set)
     *
     * @param fileName - the nane of the file in the file system
     * @return true if successfully deleted, false on failure
     * @deprecated
     */
    @Deprecated
    public static boolean DeleteFile(String fileName) {
        return deleteFile(fileName);
    }

    /**
     * Deletes a file in the file system with fileName/ the same name as in the cloud as a string. i.e  : "/mnt/sdcard/abc.jpg", "line1" (for file inside data set)
     *
     * @param fileName - the nane of the file in the file system
     * @return true if successfully deleted, false on failure
     */
    public static boolean deleteFile(String fileName) {
        String file = LiUtility.LiStringEscapeUtils.escapeBackslash(fileName);

        fileWithinMyDir = ZenlaNo.mContext.getApplicationContext()
                .getFilesDir();
        File folder = new File(fileWithinMyDir.getAbsolutePath() + "/"
                + LiConfigInner.getApplicationId());
        File f = new File(folder, file);

        if (f.exists())
            if (f.delete()) {
                LiLogger.logDebug(TAG, "DeleteFile " + fileName + " successfully");
                fileHash.remove(fileName);
                return true;
            }

        return false;
    }

    /**
     * Force memory GC
     *
     * @deprecated
     */
    @Deprecated
    public static void ClearMemory() {
        clearMemory();
    }

    /**
     * Force memory GC
     */
    public static void clearMemory() {
        // Only asks the VM to collect garbage. Cached files and fileHash are left untouched.
        System.gc();
    }

}
