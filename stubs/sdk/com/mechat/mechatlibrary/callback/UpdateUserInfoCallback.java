/*
 * Stand-in for the MeChat SDK's UpdateUserInfoCallback: customer chat is a service that can't be had
 * here; this is only the callback shape MainMyPageFragment implements.
 */
package com.mechat.mechatlibrary.callback;

public interface UpdateUserInfoCallback {
	void onSuccess();

	void onFailure(String message);
}
