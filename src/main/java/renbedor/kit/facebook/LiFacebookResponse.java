/*
 * Declares callback interfaces for Facebook login, which delivers a User, and friend lists, which
 * deliver the response with LiObjFacebookFriends entries; each also has an error method.
 */
package renbedor.kit.facebook;

import renbedor.ZenlaNo.LiErrorHandler;
import renbedor.ZenlaNo.communication.LiRequestConst;

import com.renbedor.User.User;

import java.util.List;

public class LiFacebookResponse {
	public interface LiFacebookResponseLogin {
		void onFBLoginResponse(User user);

		void onFBError(LiErrorHandler error);
	}

	public interface LiFacebookResponseGetFriends {
		void onGetFriendsResponse(LiRequestConst.LiObjResponse response, List<LiObjFacebookFriends> list);

		void onFBError(LiErrorHandler error);
	}
}
