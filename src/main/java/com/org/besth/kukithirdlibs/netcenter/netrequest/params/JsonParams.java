package com.org.besth.kukithirdlibs.netcenter.netrequest.params;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParams extends AbstractParams {

	protected JSONObject mParams;

	@Override
	public byte[] paramsBytes() {
		// mParams stays null until the first put, so put must be called before this.
		return mParams.toString().getBytes();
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
