/*
 * Builds a complete multipart/form-data body in memory from text parts and file parts, using the
 * boundary from KukiConfig.boundryText. formContentBytes writes all text parts first, then each
 * file part, then the closing boundary, encoding all header text as UTF-8. A file part is a header
 * carrying the form name, the file name and a MIME type guessed from that name, followed by the
 * raw file bytes and a CRLF. put adds a text part, and paramsBytes returns this built body. Both
 * maps are HashMaps, so parts appear in hash order rather than the order they were added.
 */
package com.org.besth.kukithirdlibs.netcenter.netrequest.params;

import com.org.besth.kukithirdlibs.netcenter.netrequest.KukiConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class UploadMultiParams extends AbstractParams {
	/**
	 * The constructor replaces this initial value with KukiConfig.boundryText().
	 */
	protected String BoundaryText = "------assdfe1452";

	public UploadMultiParams() {
		this.BoundaryText = KukiConfig.boundryText();
	}

	public static class MultiFileBody {
		public MultiFileBody(File file) {
			this.content_file = file;
		}

		private File content_file;
		private String form_new_name;

		/**
		 * Only the filename attribute in the part header changes; the bytes are still read from
		 * content_file.
		 */
		public MultiFileBody setFileNewFormname(String new_name) {
			form_new_name = new_name;
			return this;
		}
	}

	/** 文本的键值对 */
	protected Map<String, String> valuepairs = new HashMap<String, String>();

	/** 文本文件 */
	protected Map<String, MultiFileBody> multiFiles = new HashMap<String, MultiFileBody>();

	protected byte[] formTextInfo(Map.Entry<String, String> entry) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		String key = entry.getKey();
		String value = entry.getValue();
		sb.append("--" + BoundaryText + "\r\n");
		sb.append("Content-Disposition: form-data; name=\"").append(key).append("\"")
				.append("\r\n");
		sb.append("\r\n");
		// The value is written unencoded, unlike the URL-encoded values in NormalParams' multipart
		// form.
		sb.append(value + "\r\n");
		return (sb.toString().getBytes("UTF-8"));
	}

	protected byte[] formFileHeadinfo(Map.Entry<String, MultiFileBody> entry)
			throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		String form_name = entry.getKey();

		String file_name = entry.getValue().content_file.getName();
		// A name set through setFileNewFormname takes precedence over the file's own name.
		if (entry.getValue().form_new_name != null) {
			file_name = entry.getValue().form_new_name;
		}

		sb.append("--" + BoundaryText + "\r\n");
		sb.append("Content-Disposition: form-data; name=\"").append(form_name).append("\"")
				.append("; filename=\"").append(file_name).append("\"").append("\r\n");
		sb.append("Content-Type: " + getFileMimetype(entry.getValue().content_file)).append("\r\n");
		sb.append("\r\n");
		return sb.toString().getBytes("UTF-8");
	}

	/**
	 * Loads the whole file into memory so that it can be appended to the body buffer.
	 */
	protected byte[] formFileContent(File file) throws IOException {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			byte[] buffer = new byte[1024];
			int length = -1;
			while ((length = fis.read(buffer)) != -1) {
				baos.write(buffer, 0, length);
			}
			return baos.toByteArray();
		} finally {
			baos.close();
			if (fis != null)
				fis.close();
		}
	}

	public UploadMultiParams addTextPart(String key, String value) {
		valuepairs.put(key, value);
		return this;
	}

	public UploadMultiParams addFilePart(String formKey, MultiFileBody multiFileBody) {
		multiFiles.put(formKey, multiFileBody);
		return this;
	}

	protected byte[] formContentBytes() {
		// Only a non-empty cached array is reused here; null or an empty array leads to a fresh
		// build.
		if (mCachedContentBytes != null && mCachedContentBytes.length != 0) {
			return mCachedContentBytes;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			if (valuepairs != null)
				for (Map.Entry<String, String> entry : valuepairs.entrySet()) {
					byte[] bytes = formTextInfo(entry);
					baos.write(bytes);
				}

			if (multiFiles != null) {
				for (Map.Entry<String, MultiFileBody> entry : multiFiles.entrySet()) {
					byte[] head_bytes = formFileHeadinfo(entry);
					baos.write(head_bytes);

					byte[] content_bytes = formFileContent(entry.getValue().content_file);
					baos.write(content_bytes);

					baos.flush();
					baos.write("\r\n".getBytes("UTF-8"));
				}
			}
			byte[] end_bytes = formEndinfo();
			baos.write(end_bytes);
			return baos.toByteArray();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			// A part that can't be read, such as a missing file, fails the request rather than
			// sending the body without its parts.
			throw new RuntimeException(e);
		} finally {
			try {
				baos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// On an encoding failure the result is an empty array. Since its length is 0, the next
		// call rebuilds the body.
		mCachedContentBytes = new byte[0];
		return mCachedContentBytes;
	}

	protected byte[] formEndinfo() throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		sb.append("--" + BoundaryText + "--\r\n");
		return sb.toString().getBytes("UTF-8");
	}

	protected String getFileMimetype(File file) {
		FileNameMap map = URLConnection.getFileNameMap();
		String resultType = map.getContentTypeFor(file.getName());
		// Names whose type can't be guessed from the file name, such as an unknown extension, fall
		// back to application/octet-stream.
		resultType = (resultType == null) ? "application/octet-stream" : resultType;
		return resultType;
	}

	@Override
	public byte[] paramsBytes() {
		return formContentBytes();
	}

	@Override
	public UploadMultiParams put(String key, Object value) {
		// String.valueOf turns a null value into the text "null", so a null value still adds a
		// text part.
		addTextPart(key, String.valueOf(value));
		return this;
	}
}
