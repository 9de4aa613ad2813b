package com.org.besth.kukithirdlibs.netcenter.netrequest.params;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;

public class JsonParams extends AbstractParams {

	protected JSONObject mParams;

	@Override
	public byte[] paramsBytes() {
		// mParams stays null until the first put; with nothing put there is no body, as with
		// NormalParams. The text is encoded in the CharSet header's charset, UTF-8 by default.
		if (mParams == null) {
			return null;
		}
		return mParams.toString().getBytes(Charset.forName(getCharSet()));
	}

	@Override
	public JsonParams put(String key, Object value) {
		if (mParams == null) {
			mParams = new JSONObject();
		}
		try {
			mParams.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}
}
