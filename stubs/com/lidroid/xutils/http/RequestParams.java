// Stand-in for xUtils 2's RequestParams: the body fields of a POST, text or file.
package com.lidroid.xutils.http;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {

	private final Map<String, Object> bodyParams = new LinkedHashMap<String, Object>();

	public void addBodyParameter(String name, String value) {
		bodyParams.put(name, value);
	}

	public void addBodyParameter(String name, File file) {
		bodyParams.put(name, file);
	}

	/** The fields in the order added; each value is a String (may be null) or a File. Read by HttpUtils. */
	public Map<String, Object> getBodyParams() {
		return bodyParams;
	}
}
