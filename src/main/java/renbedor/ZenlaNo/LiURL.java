/*
 * Holds a URL and an optional local path, and passes the URL to LiFileCacher to fetch a cached
 * bitmap or file, with the result delivered through the callback given.
 */
package renbedor.ZenlaNo;

import renbedor.ZenlaNo.communication.LiCallback;

public class LiURL {

    public String url;


	public String localPath ;

    public LiURL() {

    }

    public LiURL(String url) {
        this.url = url;
    }

    public void getBitmapFile(LiCallback.LiCallbackGetCachedFile liCallbackGetCachedFile) {

            LiFileCacher.getBitmapFromCache(url, liCallbackGetCachedFile);

    }

    public void getFile(LiCallback.LiCallbackGetCachedFile liCallbackGetCachedFile) {

            LiFileCacher.getFileFromCache(url, liCallbackGetCachedFile);
    }

}
