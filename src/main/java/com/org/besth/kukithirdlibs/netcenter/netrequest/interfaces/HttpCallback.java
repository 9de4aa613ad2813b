package com.org.besth.kukithirdlibs.netcenter.netrequest.interfaces;

import com.org.besth.kukithirdlibs.netcenter.netrequest.enums.RequestMethod;
import com.org.besth.kukithirdlibs.netcenter.netrequest.response.Response;

import java.io.File;
import java.util.HashMap;

/**
 * Callback for one request. The final getters below read through the response, so setResponse must
 * run before any of them is called.
 */
public abstract class HttpCallback<T> {
	/**
	 * 在请求开始前调用
	 */
	public abstract void preStart();

	/**
	 * 请求成功的时候调用该方法
	 * 
	 * @param t - 请求成功的返回值
	 */
	public abstract void onSuccess(T t);

	/**
	 * 当获取数据失败时回调此方法
	 * 
	 * @param strMsg - 失败原因
	 */
	public abstract void onFailure(String strMsg);

	/**
	 * 不论是成功获取数据还是失败都会回调该方法
	 */
	public abstract void onFinish();

	/**
	 * 返回当前现在的下载进度
	 * 
	 * @param fProgress - 当前文件的下载进度 [0.0 ->1.0]
	 */
	public void onDownloadProgressUpdate(float fProgress) {

	}

	/**
	 * 文件上传进度回调方法(total - current)
	 * 
	 * @param fProgress 当前上传进度 [0.0->1.0]
	 */
	public void onUploadProgressUpdate(float fProgress, File currentFile) {
	}

	/**
	 * 文件上传中的文件大小百分比(total-current)
	 * 
	 * @param fProgress - 文件上传进度 [0.0->1.0]
	 */
	public void onUploadProgressUpdate(float fProgress) {

	}

	/**
	 * 当前请求的响应
	 */
	protected Response<T> response;

	/**
	 * The response stays null until this is called. Every final accessor below dereferences it.
	 */
	public void setResponse(Response<T> response) {
		this.response = response;
	}

	/**
	 * 获取请求的参数文本
	 * 
	 * @return 请求的参数
	 */
	public final String getRequestParams() {
		// Upload requests report a fixed placeholder and never read their params text here.
		if (response.getRequest().getRequestMethod() == RequestMethod.Upload) {
			return "Upload Form Not Visible";
		}
		if (response.getRequest().getParams() != null) {
			return response.getRequest().getParams().paramsText();
		}
		// Null when the request has no params set.
		return null;
	}

	/**
	 * 获取当前请求的请求方式
	 * 
	 * @return 返回参数是请求方式
	 */
	public final String getMethod() {
		return response.getRequest().getRequestMethod().value();
	}

	/**
	 * 获取当前请求的请求地址
	 * 
	 * @return 返回请求的地址
	 */
	public final String getRequestURL() {
		return response.getRequest().getURL();
	}

	/**
	 * 获得当前链接请求返回的HttpCode值
	 * 
	 * @return HttpCode
	 */
	public final int getHttpCode() {
		return response.getHttpCode();
	}

	/**
	 * 获取由请求或者响应得来的数据的长度
	 */
	public final int getContentLength() {
		return response.getContentLength();
	}

	/**
	 * 获得指定Key的Http响应头
	 * 
	 * @param headerKey
	 *            - 头 key
	 * @return 响应头的值
	 */
	public final String getHeader(String headerKey) {
		return response.getHeader(headerKey);
	}

	/**
	 * 返回Http返回的全部响应头
	 * 
	 * @return 响应头
	 */
	public final HashMap<String, String> getHeaders() {
		return response.getHeaders();
	}
}
