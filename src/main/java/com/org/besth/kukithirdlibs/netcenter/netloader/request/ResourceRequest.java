/*
 * Load task for an image given by an integer resource id, read through a ResourceParser, with its
 * type set to Resource.
 */
package com.org.besth.kukithirdlibs.netcenter.netloader.request;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.org.besth.kukithirdlibs.netcenter.netloader.exeception.LoaderException;
import com.org.besth.kukithirdlibs.netcenter.netloader.parser.ResourceParser;

public class ResourceRequest extends AbstractTask<BitmapDrawable> {
    public ResourceRequest(View iv) {
        super(iv);
        setDataParser(new ResourceParser(this));
        setResType(ResourceType.Resource);
    }

    public ResourceParser getDataParser() {
        return (ResourceParser)this.mDataParser;
    }

    @Override
    public Integer getResourceMark() throws LoaderException {
        // A boxed Integer mark passes; any other type throws LoaderException, while a null mark
        // fails earlier with NullPointerException from getClass.
        if (this.mMark.getClass().equals(Integer.TYPE) || this.mMark.getClass().equals(Integer.class)) {
            return (Integer)this.mMark;
        } else {
            throw new LoaderException("ResourceRequest But Mark Not Int Id");
        }
    }
}
