// Stand-in for xUtils 2's HttpUtils: real HTTP over HttpURLConnection on a background thread,
// callbacks posted to the main looper.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtils {

	private final Handler handler = new Handler(Looper.getMainLooper());

	/** GETs url into the file at target, then onSuccess with that file. */
	public void download(final String url, final String target, final RequestCallBack<File> callBack) {
		// Nothing is returned to cancel the download with, whereas xUtils 2's download returns an
		// HttpHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					try {
						if (conn.getResponseCode() >= 400) {
							fail(callBack, conn.getResponseCode() + " " + conn.getResponseMessage());
							return;
						}
						File file = new File(target);
						if (file.getParentFile() != null) {
							file.getParentFile().mkdirs();
						}
						InputStream in = conn.getInputStream();
						OutputStream out = new FileOutputStream(file);
						try {
							copy(in, out);
						} finally {
							out.close();
							in.close();
						}
						succeed(callBack, file);
					} finally {
						conn.disconnect();
					}
				} catch (IOException e) {
					fail(callBack, e.getMessage() != null ? e.getMessage() : e.toString());
				}
			}
		}).start();
	}

	/**
	 * POSTs params to url: form-urlencoded (UTF-8), or multipart/form-data when a File is among
	 * them. onSuccess gets the response body.
	 */
	public void send(final String url, final RequestParams params, final RequestCallBack<String> callBack) {
		// Always a POST: xUtils 2's send takes an HttpMethod as its first argument and returns an
		// HttpHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					try {
						conn.setRequestMethod("POST");
						conn.setDoOutput(true);
						writeBody(conn, params.getBodyParams());
						if (conn.getResponseCode() >= 400) {
							fail(callBack, conn.getResponseCode() + " " + conn.getResponseMessage());
							return;
						}
						ByteArrayOutputStream body = new ByteArrayOutputStream();
						InputStream in = conn.getInputStream();
						try {
							copy(in, body);
						} finally {
							in.close();
						}
						succeed(callBack, body.toString("UTF-8"));
					} finally {
						conn.disconnect();
					}
				} catch (IOException e) {
					fail(callBack, e.getMessage() != null ? e.getMessage() : e.toString());
				}
			}
		}).start();
	}

	private void writeBody(HttpURLConnection conn, Map<String, Object> fields) throws IOException {
		boolean multipart = false;
		for (Object value : fields.values()) {
			if (value instanceof File) {
				multipart = true;
			}
		}
		if (!multipart) {
			StringBuilder form = new StringBuilder();
			for (Map.Entry<String, Object> field : fields.entrySet()) {
				if (form.length() > 0) {
					form.append('&');
				}
				String value = field.getValue() == null ? "" : (String) field.getValue();
				form.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(value, "UTF-8"));
			}
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			return;
		}
		String boundary = "----xUtilsBoundary" + System.currentTimeMillis();
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = conn.getOutputStream();
		try {
			for (Map.Entry<String, Object> field : fields.entrySet()) {
				String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"";
				if (field.getValue() instanceof File) {
					File file = (File) field.getValue();
					out.write((head + "; filename=\"" + file.getName()
							+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
					InputStream in = new FileInputStream(file);
					try {
						copy(in, out);
					} finally {
						in.close();
					}
				} else {
					String value = field.getValue() == null ? "" : (String) field.getValue();
					out.write((head + "\r\n\r\n" + value).getBytes("UTF-8"));
				}
				out.write("\r\n".getBytes("UTF-8"));
			}
			out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}

	private <T> void succeed(final RequestCallBack<T> callBack, final T result) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				callBack.onSuccess(new ResponseInfo<T>(result));
			}
		});
	}

	private void fail(final RequestCallBack<?> callBack, final String msg) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				callBack.onFailure(new HttpException(msg), msg);
			}
		});
	}
}
