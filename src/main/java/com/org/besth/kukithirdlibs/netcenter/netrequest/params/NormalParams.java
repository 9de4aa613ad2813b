/*
 * Builds a request's body or query from string key-value pairs and attached files, choosing the
 * format by the linked request's method. Post yields URL-encoded "k=v&k=v" bytes, Get and Download
 * yield the same text for the query string, and Upload writes a multipart form straight to the
 * request's connection and returns no bytes. The maps are created on the first put and are sorted
 * or unsorted according to isSysOrderParams. During an upload, currentSize and maxSize carry
 * running and total byte counts across all attached files, so the callback can report both
 * per-file and overall progress.
 */
package com.org.besth.kukithirdlibs.netcenter.netrequest.params;

import android.util.Log;

import com.org.besth.kukithirdlibs.netcenter.netrequest.KukiConfig;
import com.org.besth.kukithirdlibs.netcenter.netrequest.enums.RequestMethod;
import com.org.besth.kukithirdlibs.netcenter.netrequest.interfaces.HttpCallback;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class NormalParams extends AbstractParams {
	/** 保存 - */
	protected Map<String, String> mParams;
	/** 保存携带的附件 - */
	protected Map<String, File> mAttachFiles;

	/**
	 * maxSize is the summed length of the attached files, computed on first use, with 0 meaning
	 * not yet computed. currentSize counts bytes written across every file. Neither is reset in
	 * this class.
	 */
	protected int maxSize;
	protected int currentSize;

	public NormalParams() {
	}

	@Override
	public byte[] paramsBytes() {
		// With no request linked there is no method to choose a format by, so the result is null.
		if (getRequestMethod() == null) {
			Log.i("Params", "Havn't Been Set To The Request");
			return null;
		}
		RequestMethod method = getRequestMethod();

		switch (method) {
		case Post:
			return encodePostParams();
		case Get:
		case Download:
			return combinationGetURL();
		case Upload:
			// Upload sends its body directly to the connection here, so paramsBytes still returns
			// null for it.
			multiFormText();
			break;
		default:
			break;
		}
		return null;
	}

	/**
	 * 参数设置
	 * 
	 * @param key
	 *            - key
	 * @param value
	 *            - value
	 */
	@Override
	public NormalParams put(String key, Object value) {
		// Null values are dropped. Other values are stored through String.valueOf, so 5 becomes
		// "5", and a repeated key replaces its earlier value.
		if (value == null) {
			return this;
		}
		if (mParams == null) {
			if (isSysOrderParams()) {
				mParams = new TreeMap<String, String>();
			} else {
				mParams = new HashMap<String, String>();
			}
		}

		mParams.put(key, String.valueOf(value));
		return this;
	}

	/**
	 * 添加携带文件的附件 - 根据key 替换 multipart/form-data;的name属性中
	 * 
	 * @param key
	 *            - 文件的表单key
	 * @param file
	 *            - 附件文件
	 */
	public NormalParams putAttachFile(String key, File file) {
		if (file == null) {
			return this;
		}

		if (mAttachFiles == null) {
			if (isSysOrderParams()) {
				mAttachFiles = new TreeMap<String, File>();
			} else {
				mAttachFiles = new HashMap<String, File>();
			}
		}

		// A missing file is logged and skipped, although the map has already been created.
		if (!file.exists()) {
			Log.i("Params", file.getPath() + " Is Invalide");
			return this;
		}
		mAttachFiles.put(key, file);
		return this;
	}

	public NormalParams putAttachFile(String key, String path) {
		if (path == null) {
			return this;
		}

		if (mAttachFiles == null) {
			if (isSysOrderParams()) {
				mAttachFiles = new TreeMap<String, File>();
			} else {
				mAttachFiles = new HashMap<String, File>();
			}
		}

		// Unlike the File overload, a path that does not exist is skipped without a log entry.
		File file = new File(path);
		if (!file.exists()) {
			return this;
		}
		mAttachFiles.put(key, file);
		return this;
	}

	protected byte[] combinationGetURL() {
		if (mParams == null || mParams.size() == 0) {
			return null;
		}

		try {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> entry : mParams.entrySet()) {
				String key = entry.getKey();
				String value = URLEncoder.encode(entry.getValue(), getCharSet());

				sb.append(key).append("=").append(value).append("&");
			}

			// Drops the trailing '&'. For example, a=1 and b="x y" give "a=1&b=x+y&" and then
			// "a=1&b=x+y", because URLEncoder turns a space into '+'. Keys are appended without
			// encoding.
			String sparams = sb.substring(0, sb.length() - 1);
			return sparams.getBytes(getCharSet());

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	protected byte[] encodePostParams() {
		if (mParams == null || mParams.size() == 0) {
			return null;
		}

		try {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> entry : mParams.entrySet()) {
				String key = entry.getKey();
				String value = URLEncoder.encode(entry.getValue(), getCharSet());
				sb.append(key).append("=").append(value).append("&");
			}
			// Builds the same text as combinationGetURL; the caller decides whether it goes in the
			// body or the URL.
			String sparams = sb.substring(0, sb.length() - 1);
			return sparams.getBytes(getCharSet());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	protected void multiFormText() {
		OutputStream os = null;
		DataOutputStream ds = null;
		try {
			// The request must already have an open connection, since every write below goes out
			// on its output stream.
			os = getRequest().getURLConnection().getOutputStream();
			ds = new DataOutputStream(os);
			String charSet = getCharSet();
			// mParams and mAttachFiles exist only once put or putAttachFile has run, so either may
			// be null. Keys and file names go out in charSet, as writeBytes keeps only each char's
			// low byte.
			if (mParams != null)
				for (Map.Entry<String, String> entry : mParams.entrySet()) {
					String key = entry.getKey();
					String value = entry.getValue();

					// Each text part is a boundary line, a disposition header, a blank line, and
					// then the URL-encoded value.
					ds.writeBytes("--" + KukiConfig.boundryText() + "\r\n");
					ds.write(("Content-Disposition: form-data; name=\"" + key + "\"\r\n")
							.getBytes(charSet));
					ds.writeBytes("\r\n");
					ds.writeBytes(URLEncoder.encode(value, charSet) + "\r\n");
					ds.flush();
					os.flush();
				}
			if (mAttachFiles != null)
				for (Map.Entry<String, File> entry : mAttachFiles.entrySet()) {
					String key = entry.getKey();
					File file = entry.getValue();
					ds.writeBytes("--" + KukiConfig.boundryText() + "\r\n");

					ds.write(("Content-Disposition: form-data;name=\"" + key + "\";filename=\""
							+ file.getName() + "\"\r\n").getBytes(charSet));
					// Every file is labelled application/octet-stream, whatever its actual type.
					ds.writeBytes("Content-Type:application/octet-stream\r\n\r\n");
					writeBytes(file, ds);
					ds.writeBytes("\r\n");

					ds.flush();
					os.flush();
				}
			// The closing boundary ends with "--", which marks the end of the form.
			ds.writeBytes("\r\n--" + KukiConfig.boundryText() + "--\r\n");
			os.flush();
		} catch (IOException e) {
			// A form not written in full fails the request instead of going out cut short
			throw new RuntimeException(e);
		} finally {
			try {
				// ds only wraps os, so closing either one releases the connection stream.
				if (os != null)
					os.close();

				if (ds != null)
					ds.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the whole file into memory in 1024-byte chunks, and the finally block closes the
	 * stream even when a read fails.
	 */
	protected byte[] getBytes(File f) throws FileNotFoundException, IOException {
		FileInputStream in = new FileInputStream(f);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int n;
			while ((n = in.read(b)) != -1) {
				out.write(b, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	protected void writeBytes(File f, DataOutputStream ds) throws FileNotFoundException,
			IOException {
		FileInputStream in = new FileInputStream(f);
		byte[] b = new byte[1024];
		int n;
		HttpCallback<?> callback = getRequest().getHttpCallback();
		// The file length is cast to int, and fileCurrentSize is divided by it below to give
		// per-file progress.
		int fileSize = (int) f.length();
		int fileCurrentSize = 0;
		int maxAttachFilesSize = getAttacheFilesMaxsize();
		try {
			while ((n = in.read(b)) != -1) {
				ds.write(b, 0, n);
				fileCurrentSize += n;
				currentSize += n;
			
				if (callback != null) {
					// Example: with two files of 2048 bytes each, maxAttachFilesSize is 4096.
					// After the first 1024-byte chunk of the second file, fileProgress is
					// 1024/2048 = 0.5 and totalProgress is 3072/4096 = 0.75.
					float fileProgress = (float) fileCurrentSize / fileSize;
					callback.onUploadProgressUpdate(fileProgress, f);
					float totalProgress = (float) currentSize / maxAttachFilesSize;
					callback.onUploadProgressUpdate(totalProgress);
				}
			}
		} finally {
			in.close();
		}
	}

	protected int getAttacheFilesMaxsize() {
		// The cached total is returned as is. A total of 0, for instance when all files are empty,
		// is recomputed on each call. The += on a long narrows the sum to int implicitly.
		if (maxSize != 0) {
			return maxSize;
		}
		for (Map.Entry<String, File> fileEntry : mAttachFiles.entrySet()) {
			maxSize += fileEntry.getValue().length();
		}
		return maxSize;
	}
}
