/*
 * Load task for an image fetched over the network, decoded into a BitmapDrawable by a
 * BitmapDrawableParser, with its type set to Network.
 */
package com.org.besth.kukithirdlibs.netcenter.netloader.request;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.org.besth.kukithirdlibs.netcenter.netloader.exeception.LoaderException;
import com.org.besth.kukithirdlibs.netcenter.netloader.parser.BitmapDrawableParser;

public class NetworkReqeust extends AbstractTask<BitmapDrawable> {

    public NetworkReqeust(View iv) {
        super(iv);
        setDataParser(new BitmapDrawableParser(this));
        setResType(ResourceType.Network);
    }

    public BitmapDrawableParser getDataParser() {
        return (BitmapDrawableParser)this.mDataParser;
    }

    @Override
    public String getResourceMark() throws LoaderException {
        // Only a String mark, the resource path, is accepted; a null or other mark throws
        // LoaderException.
        if (mMark instanceof String) {
            return (String)mMark;
        } else {
            throw new LoaderException("NetworkRequest But Mark Not String Resource Path");
        }
    }

}
