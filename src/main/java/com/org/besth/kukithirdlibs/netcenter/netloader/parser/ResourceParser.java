/*
 * Decodes an app resource into a BitmapDrawable capped at 600 pixels per side. The InputStream
 * argument is ignored: the resource id comes from the task's mark and the Resources from the
 * target view's Context. Bounds are decoded first to choose a power-of-two sample size, then the
 * scaled bitmap is decoded and stored in mData.
 */
package com.org.besth.kukithirdlibs.netcenter.netloader.parser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.org.besth.kukithirdlibs.netcenter.netloader.exeception.LoaderException;
import com.org.besth.kukithirdlibs.netcenter.netloader.request.AbstractTask;

import java.io.InputStream;

/**
 * ResourceParser
 */
public class ResourceParser extends AbstractParser<BitmapDrawable> {

    public ResourceParser(AbstractTask<BitmapDrawable> request) {
        super(request);
    }

    @Override
    public BitmapDrawable readDataFromStream(InputStream is) throws LoaderException{
        try {
            // The task must have a target view, since its Context supplies the Resources.
            Context context = mRequest.getTargetView().getContext();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The mark must be an Integer, as set by ResourceRequest; any other type throws
            // ClassCastException here.
            int resId = (Integer) getRequest().getResourceMark();
//            InSampleSize
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
            // are loaded.
            BitmapFactory.decodeResource(context.getResources(), resId, options);
            int t = 0;
            // E.g. 1920x1080 needs two halvings to 480x270, so t=2 and inSampleSize is 4.
            while ((options.outHeight >> t) > 600 || (options.outWidth >> t) > 600) {
                t++;
            }
            options.inSampleSize = (int) Math.pow(2, t);
            options.inJustDecodeBounds = false;

            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
            BitmapDrawable bd = new BitmapDrawable(bitmap);
            mData = bd;
            return bd;
        } catch (OutOfMemoryError e) {
            // As in the other parsers, the load fails and mData keeps its previous value.
            throw new LoaderException("readDataFromStream OutOfMemoryError");
        }
    }

    @Override
    public <K extends AbstractTask<BitmapDrawable>> K getRequest() {
        return (K) mRequest;
    }
}
