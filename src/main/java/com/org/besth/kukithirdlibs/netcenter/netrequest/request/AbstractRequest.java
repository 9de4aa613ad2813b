/*
 * Holds everything the library reads about one HTTP request while running it: URL, method,
 * parameters, parser, connection, callback, response, and the cache, cookie and active flags. Once
 * parameters are set, they own the cache and cookie flags, and the request's own fields serve only
 * as fallbacks. The parser is created lazily through createDataParser and bound back to this
 * request, which lets parsers reach the callback, response and target file. Setters return the
 * caller's chosen subtype for chaining, and equality treats URLs that prefix one another as the
 * same request.
 */
package com.org.besth.kukithirdlibs.netcenter.netrequest.request;

import com.org.besth.kukithirdlibs.netcenter.netrequest.KukiConfig;
import com.org.besth.kukithirdlibs.netcenter.netrequest.enums.RequestMethod;
import com.org.besth.kukithirdlibs.netcenter.netrequest.interfaces.HttpCallback;
import com.org.besth.kukithirdlibs.netcenter.netrequest.params.AbstractParams;
import com.org.besth.kukithirdlibs.netcenter.netrequest.parser.AbstractParser;
import com.org.besth.kukithirdlibs.netcenter.netrequest.response.Response;

import java.io.File;
import java.net.HttpURLConnection;

/**
 * @ClassName: Request
 * @Description: 用于不同形式的请求包装
 */
public abstract class AbstractRequest<T>
{

    /**
     * The base URL. For Get and Download, getURL extends it in place by appending the parameter
     * query.
     */
    protected String mURL;

    /**
     * 参数包装类
     */
    protected AbstractParams mParams;

    /**
     * 数据解析器
     */
    protected AbstractParser<T> mDataParser;

    /**
     * 网络请求方式
     */
    protected RequestMethod method;

    /**
     * 连接
     */
    protected HttpURLConnection mURLConnection;

    /**
     * HttpCallback回调
     */
    protected HttpCallback<T> mCallback;

    /**
     * 响应的参数包装类
     */
    protected Response<T> mResponse;

    /**
     * 是否需要缓存
     */
    protected boolean isCacheSupport;

    /**
     * 是否需要管理Cookie
     */
    protected boolean isCookieSupport;

    /**
     * 连接是否活跃 -- 用于异步的中断
     */
    protected boolean isConnActived;


    public AbstractRequest(String url, RequestMethod method)
    {
        mURL = url;
        this.method = method;

        // For other methods the cache flag keeps its default false until setIsCacheSupport or
        // setParams changes it.
        if (method == RequestMethod.Download) //下载不需要提供缓存策略
        {
            setIsCacheSupport(false);
        }
    }


    /**
     * 设置请求参数
     *
     * @param <S>
     * @param params
     * @return
     */
    public final <S extends AbstractRequest<T>> S setParams(AbstractParams params)
    {
        // params must be non-null. It is bound back to this request, and its flags are copied over
        // any set earlier, including the false that a Download constructor chose.
        mParams = params;
        mParams.setRequest(this);
        isCookieSupport = mParams.isCookieSupport();
        isCacheSupport = mParams.isCacheSupport();
        // The cast is unchecked, so S is whatever type the caller's assignment asks for.
        return (S) this;
    }

    /**
     * 返回请求参数对象
     *
     * @return
     */
    public final AbstractParams getParams()
    {
        return mParams;
    }

    public final String getHandledParams()
    {
        if (mParams != null)
        {
            return mParams.paramsText();
        }
        return null;
    }

    /**
     * 是否提供缓存策略
     *
     * @return
     */
    public final boolean isCacheSupport()
    {
        // Once params exist they decide, so the field is only read by requests that have no
        // params.
        if (mParams != null)
        {
            return mParams.isCacheSupport();
        }
        return isCacheSupport;
    }

    /**
     * 是否提供Cookie管理策略
     *
     * @return
     */
    public final boolean isCookieSupport()
    {
        if (mParams != null)
        {
            return mParams.isCookieSupport();
        }
        return isCookieSupport;
    }

    public final <S extends AbstractRequest<T>> S setIsCookieSupport(boolean value)
    {
        // Writes through to params as well, because isCookieSupport reads from params whenever
        // they exist.
        if (mParams != null)
        {
            mParams.setIsCookieSupport(value);
        }
        isCookieSupport = value;
        return (S) this;
    }

    public final <S extends AbstractRequest<T>> S setIsCacheSupport(boolean value)
    {
        if (mParams != null)
        {
            mParams.setIsCacheSupport(value);
        }
        isCacheSupport = value;
        return (S) this;
    }

    /**
     * 获取缓存有效时长
     *
     * @return
     */
    public final long cacheEffectiveTimes()
    {
        // Reads only from params, so setParams must be called first.
        return mParams.getCacheEffectiveTimes();
    }

    /**
     * 获取解析包装对象,未设置时由子类创建
     *
     * @return
     */
    public final <D extends AbstractParser<T>> D getDataParser()
    {
        // Created on first use and then reused, so a parser set earlier through setDataParser is
        // kept.
        if (mDataParser == null)
        {
            setDataParser(createDataParser());
        }

        return (D) mDataParser;
    }

    /**
     * 创建解析包装对象
     *
     * @return
     */
    public abstract <D extends AbstractParser<T>> D createDataParser();

    /**
     * 解析包装对象
     *
     * @param parser
     * @param <S>
     * @return
     */
    public final <S extends AbstractRequest<T>> S setDataParser(AbstractParser<T> parser)
    {
        this.mDataParser = parser;
        // Binding back is what lets the parser read this request's callback, response and target
        // file. parser must be non-null.
        this.mDataParser.setRequest(this);
        return (S) this;
    }

    /**
     * 设置请求方式
     *
     * @param method
     * @param <S>
     * @return
     */
    public final <S extends AbstractRequest<T>> S setRequestMethod(RequestMethod method)
    {
        this.method = method;
        return (S) this;
    }

    /**
     * 返回请求方式
     *
     * @return
     */
    public final RequestMethod getRequestMethod()
    {
        return method;
    }

    /**
     * 设置HttpURLConnection
     *
     * @param conn
     */
    public final void setURLConnection(HttpURLConnection conn)
    {
        mURLConnection = conn;
    }

    /**
     * 返回HttpURLConnection
     *
     * @return
     */
    public final HttpURLConnection getURLConnection()
    {
        return mURLConnection;
    }

    /**
     * 停止异步请求
     */
    public final void stopConnAsync()
    {
        // Only clears the flag. Each parser's read loop sees it after its next chunk, then
        // disconnects and stops.
        isConnActived = false;
    }

    /**
     * 获取url地址,Get和Download请求会把参数拼接到url上
     *
     * @return
     */
    public final String getURL()
    {
        // For example, base a with params text x=1 becomes a?x=1 on the first call. Later calls
        // find the ?x=1 suffix and leave the URL unchanged.
        if (method == RequestMethod.Get || method == RequestMethod.Download)
        {
            if (mParams != null)
            {
                String params = mParams.paramsText();
                // getURL is called more than once per request; append the query only once
                if (params != null && !mURL.endsWith("?" + params))
                {
                    mURL += "?" + params;
                }
            }
        }
        return mURL;
    }

    public final <S extends AbstractRequest<T>> S setURL(String url)
    {
        mURL = url;
        return (S) this;
    }

    public final boolean isConnActived()
    {
        return isConnActived;
    }

    public AbstractRequest<T> setIsConnActived(boolean value)
    {
        // This must be set true before parsing, because each parser's read loop breaks after its
        // first chunk while it is false.
        this.isConnActived = value;
        return this;
    }

    /**
     * 设置Response对象
     *
     * @param response
     * @param <S>
     * @return
     */
    public final <S extends AbstractRequest<T>> S setResponse(Response<T> response)
    {
        this.mResponse = response;
        return (S) this;
    }

    /**
     * 返回响应参数包装对象
     *
     * @return
     */
    public final Response<T> getResponse()
    {
        return mResponse;
    }

    /**
     * 将数据转存到指定文件
     *
     * @return
     */
    public File getSpecifyFile()
    {
        if (KukiConfig.cacheRootDirectory() != null)
        {
            // The default file name is the URL's hashCode under the cache root. KukiClient calls
            // getURL first, so for Get and Download mURL already carries its query, once.
            return new File(KukiConfig.cacheRootDirectory() + "/" + mURL.hashCode());
        }
        return null;
    }

    /**
     * 设置HttpCallback
     *
     * @param callback
     * @param <S>
     * @return
     */
    public final <S extends AbstractRequest<T>> S setHttpCallback(HttpCallback<T> callback)
    {
        this.mCallback = callback;
        return (S) this;
    }

    /**
     * 返回HttpCallback
     *
     * @return
     */
    public final HttpCallback<T> getHttpCallback()
    {
        return mCallback;
    }

    @Override
    public final boolean equals(Object o)
    {
        // For example, two Get requests for a and a?x=1 are equal because one URL starts with the
        // other, while a Get and a Post for the same URL are not.
        if (!(o instanceof AbstractRequest))
        {
            return false;
        }
        AbstractRequest<?> target = (AbstractRequest<?>) o;
        /**
         * 只要请求方法相同且一方的url以另一方的url开头即可,
         * 参数暂且忽略
         */
        if (target.method == this.method && (target.mURL.startsWith(this.mURL) || this.mURL.startsWith(target.mURL)))
        {
            return true;
        }
        return false;
    }

    /**
     * Requests whose URLs share a prefix are equal, so only the method can feed the hash.
     */
    @Override
    public final int hashCode()
    {
        return method == null ? 0 : method.hashCode();
    }
}
