// Stand-in for xUtils 2's RequestParams (com.lidroid.xutils), which no registry serves: the body
// parameters HttpUtils hands on to xUtils 3.
package com.lidroid.xutils.http;

import java.util.ArrayList;
import java.util.List;

public class RequestParams {
	public final List<String[]> bodyParams = new ArrayList<String[]>();

	public void addBodyParameter(String name, String value) {
		bodyParams.add(new String[] { name, value });
	}
}
