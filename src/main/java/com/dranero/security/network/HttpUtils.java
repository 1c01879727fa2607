package com.dranero.security.network;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.util.HashMap;
import java.util.Map;

/**
 * The two ways the app talks to the backend: Volley form posts and xUtils posts (used where a file
 * or xUtils' callbacks are wanted).
 */
public class HttpUtils {

	/**
	 * Posts params as a form to url on queue; a null value is sent as "".
	 */
	public static void postHttpRequest(RequestQueue queue, String url, final Map<String, String> params,
			Response.Listener<String> listener, Response.ErrorListener errorListener) {
		StringRequest request = new StringRequest(Request.Method.POST, url, listener, errorListener) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> form = new HashMap<String, String>();
				for (Map.Entry<String, String> entry : params.entrySet()) {
					form.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
				}
				return form;
			}
		};
		queue.add(request);
	}

	/**
	 * Posts params (fields and files) to url with xUtils; the answer comes to callBack.
	 */
	public static void uploadMethod(RequestParams params, String url, RequestCallBack<String> callBack) {
		new com.lidroid.xutils.HttpUtils().send(url, params, callBack);
	}
}
