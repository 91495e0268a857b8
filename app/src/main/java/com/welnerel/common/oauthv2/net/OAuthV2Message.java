/*
 * Pairs an integer kind code with an optional payload; the one-argument constructor leaves object
 * null.
 */
package com.welnerel.common.oauthv2.net;

public class OAuthV2Message {

	public int what;
	public Object object;

	public OAuthV2Message(int what, Object object) {
		this.what = what;
		this.object = object;
	}

	public OAuthV2Message(int what) {
		this.what = what;
	}
}
