package renbedor.kit.facebook;

import com.renbedor.User.User;

/**
 * Holds one Facebook friend. mHasRenbedorUser and user are set only when the friend also has an
 * account in the app.
 */
public class LiObjFacebookFriends {

	public String mFacebookID;
	public String mFacebookName;
	public String mFacebookImage;
	public boolean mHasRenbedorUser;
	public User user;

	/**
	 * Note the argument order: name, then ID, then image. The fields are declared in a different
	 * order.
	 */
	public LiObjFacebookFriends(String Fbname, String FbId, String FbImage) {
		this.mFacebookID = FbId;
		this.mFacebookName = Fbname;
		this.mFacebookImage = FbImage;

	}

}
