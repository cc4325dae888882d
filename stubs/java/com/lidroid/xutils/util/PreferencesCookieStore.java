// Stand-in for xUtils 2's com.lidroid.xutils.util.PreferencesCookieStore (xUtils 2 is served by no
// registry): the app only declares a field of this type and calls none of its members.
package com.lidroid.xutils.util;

public class PreferencesCookieStore {
}
