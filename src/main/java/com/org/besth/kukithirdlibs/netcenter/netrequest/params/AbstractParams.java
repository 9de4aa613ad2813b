/*
 * Holds the headers, cookie and cache flags, cache lifetime and owning request that every
 * parameter kind shares, and turns a subclass's encoded body into text or a byte count. paramsText
 * and contentLength both fill mCachedContentBytes from paramsBytes on their first call and reuse
 * it afterwards, so whichever runs first fixes the bytes seen by later calls. The charset for both
 * encoding and decoding comes from the "CharSet" header, falling back to UTF-8. NormalParams
 * produces no bytes until setRequest has linked a request, because it picks its format from that
 * request's method.
 */
package com.org.besth.kukithirdlibs.netcenter.netrequest.params;

import com.org.besth.kukithirdlibs.netcenter.netrequest.enums.RequestMethod;
import com.org.besth.kukithirdlibs.netcenter.netrequest.request.AbstractRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public abstract class AbstractParams {

	protected HashMap<String, String> mHeaders;
	/**
	 * NormalParams reads this only when it first creates its maps: true gives a TreeMap with keys
	 * in sorted order, false a HashMap. Changing it after the first put leaves existing maps as
	 * they are.
	 */
	protected boolean mParamsOrder = true;

	protected boolean isCookieSupport;
	protected boolean isCacheSupport;

	public final void addHeader(String key, String value) {
		if (mHeaders == null) {
			mHeaders = new HashMap<String, String>();
		}

		// Any spelling of charset, such as "charset" or "CHARSET", is stored under "CharSet", the
		// only key getCharSet reads. The key must not be null, since toLowerCase is called on it.
		if (key.toLowerCase().equals("charset")) {
			key = "CharSet";
		}
		mHeaders.put(key, value);
	}

	public final HashMap<String, String> getHeaders() {
		if (mHeaders == null) {
			mHeaders = new HashMap<String, String>();
		}
		return mHeaders;
	}

	protected long mCacheEffectiveTimes;

	public final void setCacheEffectiveTimes(long effectiveTimes) {
		this.mCacheEffectiveTimes = effectiveTimes;
	}

	public final long getCacheEffectiveTimes() {
		return mCacheEffectiveTimes;
	}

	public final void setIsCookieSupport(boolean value) {
		this.isCookieSupport = value;
	}

	public final boolean isCookieSupport() {
		return this.isCookieSupport;
	}

	public final void setIsCacheSupport(boolean value) {
		this.isCacheSupport = value;
	}

	public final boolean isCacheSupport() {
		return this.isCacheSupport;
	}

	protected AbstractRequest<?> request;

	public final void setRequest(AbstractRequest<?> request) {
		this.request = request;
	}

	/**
	 * The cast is unchecked, so the type comes from the caller's assignment, and a mismatch
	 * surfaces there as a ClassCastException.
	 */
	public final <D extends AbstractRequest<?>> D getRequest() {
		return (D) this.request;
	}

	public final RequestMethod getRequestMethod() {
		if (request != null) {
			return request.getRequestMethod();
		}
		return null;
	}

	/**
	 * 参数进行输出
	 */
	public abstract byte[] paramsBytes();

	protected byte[] mCachedContentBytes;

	public final String paramsText() {
		// Once filled, the cache is reused, so parameters added after the first call here or in
		// contentLength do not change the result.
		if (mCachedContentBytes == null) {
			mCachedContentBytes = paramsBytes();
		}

		try {
			// paramsBytes may return null, for example when nothing has been put, and the text is
			// then null as well.
			if (mCachedContentBytes == null) {
				return null;
			} else {
				String charSet = getCharSet();
				return new String(mCachedContentBytes, charSet);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 系统请求封装到key-value的时候是否按照给定的参数存进去, 传递参数一个是HashMap, 一个是TreeMap
	 * 
	 * @param order
	 *            - 是否进行按照Key排序传递参数,默认进行排序传递 &TreeMap
	 */
	public final void setSysOrderParams(boolean order) {
		mParamsOrder = order;
	}

	/**
	 * 系统封装参数时候是否按系统默认进行排序,否则是无序的
	 */
	public final boolean isSysOrderParams() {
		return mParamsOrder;
	}

	public abstract <D extends AbstractParams> D put(String key, Object value);

	/**
	 * 获取参数编码
	 */
	public final String getCharSet() {
		String charSet = getHeaders().get("CharSet");
		charSet = (charSet == null) ? "UTF-8" : charSet;
		return charSet;
	}

	/**
	 * 获取参数的长度 - 字节
	 */
	public final int contentLength() {
		// Shares the cache with paramsText, and a null body counts as length 0.
		if (mCachedContentBytes == null) {
			mCachedContentBytes = paramsBytes();
		}

		if (mCachedContentBytes != null) {
			return mCachedContentBytes.length;
		}
		return 0;
	}
}
