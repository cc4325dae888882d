// Stand-in for xUtils 2's HttpUtils (com.lidroid.xutils), which no registry serves: the member
// LoginActivity calls, handing the request on to xUtils 3 (org.xutils.x.http()).
package com.lidroid.xutils;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.xutils.common.Callback;
import org.xutils.x;

public class HttpUtils {

	/**
	 * Returns nothing here, whereas xUtils 2's send returns an HttpHandler for the request.
	 */
	public <T> void send(HttpRequest.HttpMethod method, String url, RequestParams params, final RequestCallBack<T> callBack) {
		org.xutils.http.RequestParams request = new org.xutils.http.RequestParams(url);
		for (String[] pair : params.bodyParams) {
			request.addBodyParameter(pair[0], pair[1]);
		}
		callBack.onStart();
		x.http().request(org.xutils.http.HttpMethod.valueOf(method.name()), request, new Callback.ProgressCallback<String>() {
			@Override
			public void onWaiting() {
			}

			@Override
			public void onStarted() {
			}

			@Override
			public void onLoading(long total, long current, boolean isDownloading) {
				callBack.onLoading(total, current, !isDownloading);
			}

			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(String result) {
				callBack.onSuccess(new ResponseInfo<T>((T) result));
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				callBack.onFailure(new HttpException(ex), ex.getMessage());
			}

			@Override
			public void onCancelled(CancelledException cex) {
			}

			@Override
			public void onFinished() {
			}
		});
	}
}
