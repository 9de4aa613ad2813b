/*
 * Base for parsers that turn a request's body into a T, either from the network stream or from a
 * cached file, and keep the last result in data. setRequest must be called first, because reading
 * from the network checks the request's cache flag.
 */
package com.org.besth.kukithirdlibs.netcenter.netrequest.parser;

import com.org.besth.kukithirdlibs.netcenter.netrequest.exception.KukiHttpException;
import com.org.besth.kukithirdlibs.netcenter.netrequest.request.AbstractRequest;

import java.io.File;
import java.io.InputStream;

public abstract class AbstractParser<T>
{
    protected T data;
    protected AbstractRequest<T> request;


    public final T getData()
    {
        return data;
    }

    public final T readDataFromNetwork(final InputStream is) throws KukiHttpException
    {
        try
        {
            this.data = readDataFromStream(is);
        }
        finally
        {
            // This runs in finally, so caching is also tried after a failed read whenever data is
            // still non-null. An exception from tryToKeepDiskCache replaces the read's exception.
            if (data != null && this.getRequest().isCacheSupport())
            {
                tryToKeepDiskCache(data);
            }
        }

        return data;
    }

    protected abstract T readDataFromStream(final InputStream is) throws KukiHttpException;

    public final T readDataFromDisk(final File file) throws KukiHttpException
    {
        this.data = readDataFromFile(file);

        return data;
    }

    public final void setRequest(AbstractRequest<T> request)
    {
        this.request = request;
    }

    public final AbstractRequest<T> getRequest()
    {
        return request;
    }

    protected abstract T readDataFromFile(File file) throws KukiHttpException;

    public T readDataFromMemory(T data)
    {
        this.data = data; //如果不改变data的值，就直接回调data了
        return this.data;
    }

    protected abstract void tryToKeepDiskCache(T data) throws KukiHttpException;
}
