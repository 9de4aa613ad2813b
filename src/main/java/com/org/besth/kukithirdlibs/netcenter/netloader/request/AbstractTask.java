/*
 * Holds what one image load needs: the view to fill, a parser for the loaded data, a ResourceType
 * and a mark naming the source. Subclasses set the parser and type in their constructors and
 * narrow getResourceMark to the mark type their source accepts.
 */
package com.org.besth.kukithirdlibs.netcenter.netloader.request;

import android.view.View;

import com.org.besth.kukithirdlibs.netcenter.netloader.exeception.LoaderException;
import com.org.besth.kukithirdlibs.netcenter.netloader.parser.AbstractParser;

public abstract class AbstractTask<T> {
    protected ResourceType mResType;
    protected AbstractParser<T> mDataParser;
    protected Object mMark;
    protected View mTargetView;

    public AbstractTask(View iv) {
        this.mTargetView = iv;
    }

    public final AbstractTask<T> setDataParser(AbstractParser<T> dataParser) {
        this.mDataParser = dataParser;
        return this;
    }

    public abstract <K extends AbstractParser<T>> K getDataParser();

    public final View getTargetView() {
        return this.mTargetView;
    }

    public final AbstractTask<T> setResType(ResourceType resType) {
        this.mResType = resType;
        return this;
    }

    public final ResourceType getResType() {
        return this.mResType;
    }

    /**
     * Stores the mark on the task and also as the target view's tag, so the view must be non-null;
     * a later call replaces both.
     */
    public <K> AbstractTask<T> setResourceMark(K target) {
        this.mTargetView.setTag(target);
        this.mMark = target;
        return this;
    }

    /**
     * Unchecked cast to whatever type the caller expects; subclasses override this to check the
     * mark's type first.
     */
    public <K> K getResourceMark() throws LoaderException{
        return (K)this.mMark;
    }

    /**
     * Two tasks are equal only when both marks are non-null and equal; views, parsers and types
     * are not compared.
     */
    public boolean equals(Object obj) {
        AbstractTask<T> target = (AbstractTask<T>)obj;
        if (target != null && this.mMark != null && target.mMark != null)
            return target.mMark.equals(this.mMark);
        return false;
    }

}
