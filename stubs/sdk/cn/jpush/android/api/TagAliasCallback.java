/*
 * Stand-in for the JPush SDK's TagAliasCallback: push is a service that can't be had here, so
 * this is only the callback shape the app's LoginActivity implements (code 0 = set, 6002 = timeout).
 */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
	void gotResult(int code, String alias, Set<String> tags);
}
