/*
 * Load task for an image on local storage, decoded into a BitmapDrawable by a
 * BitmapDrawableParser, with its type set to File.
 */
package com.org.besth.kukithirdlibs.netcenter.netloader.request;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.org.besth.kukithirdlibs.netcenter.netloader.exeception.LoaderException;
import com.org.besth.kukithirdlibs.netcenter.netloader.parser.BitmapDrawableParser;

import java.io.File;

public class FileRequest extends AbstractTask<BitmapDrawable> {

    public FileRequest(View iv) {
        super(iv);
        setDataParser(new BitmapDrawableParser(this));
        setResType(ResourceType.File);
    }

    public BitmapDrawableParser getDataParser() {
        return (BitmapDrawableParser)this.mDataParser;
    }

    @Override
    public String getResourceMark() throws LoaderException {
        // A File mark yields its path and a String mark is taken as the path as is; a null or any
        // other mark throws LoaderException.
        if (this.mMark instanceof File) {
            return ((File)this.mMark).getPath();
        } else if(this.mMark instanceof String){
            return (String)this.mMark;
        } else {
            throw new LoaderException("FileRequest But Mark Not The File Path");
        }
    }
}
