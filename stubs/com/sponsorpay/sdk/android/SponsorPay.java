// Stand-in for the SponsorPay SDK's SponsorPay class: only the members this SDK calls.
package com.sponsorpay.sdk.android;

import android.content.Context;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class SponsorPay {

	private static final Map<String, String> credentials = new LinkedHashMap<String, String>();

	// Registers the app and user with no server call; the token names the pair.
	public static String start(String appId, String userId, String securityToken, Context c) {
		String credentialsToken = appId + "-" + userId;
		credentials.put(credentialsToken, securityToken);
		return credentialsToken;
	}

	public static Collection<String> getAllCredentials() {
		return credentials.keySet();
	}
}
