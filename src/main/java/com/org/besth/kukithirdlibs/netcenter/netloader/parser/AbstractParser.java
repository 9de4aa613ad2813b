/*
 * Base for parsers that turn a task's input into a value of type T and keep the latest result in
 * mData for getData; readDataFromMemory stores an existing value without decoding.
 */
package com.org.besth.kukithirdlibs.netcenter.netloader.parser;

import com.org.besth.kukithirdlibs.netcenter.netloader.exeception.LoaderException;
import com.org.besth.kukithirdlibs.netcenter.netloader.request.AbstractTask;

import java.io.InputStream;

/**
 * BaseParser
 */
public abstract class AbstractParser<T> {

    protected T mData;
    protected AbstractTask<T> mRequest;

    public AbstractParser(AbstractTask<T> request) {
        this.mRequest = request;
    }

    public void setRequest(AbstractTask<T> task) {
        this.mRequest = task;
    }

    public T getData() {
        return mData;
    }

    public void readDataFromMemory(T t) {
        this.mData = t;
    }

    public abstract T readDataFromStream(InputStream is) throws LoaderException;

    /**
     * Generic return type lets callers receive the task as its own subclass; implementations
     * return it through an unchecked cast.
     */
    public abstract <K extends AbstractTask<T>> K getRequest();
}
