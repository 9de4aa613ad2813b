/*
 * Decodes an InputStream into a BitmapDrawable scaled down so neither side exceeds 600 pixels. It
 * buffers the whole stream, decodes the bounds only to choose a power-of-two sample size, then
 * decodes the pixels and stores the drawable in mData.
 */
package com.org.besth.kukithirdlibs.netcenter.netloader.parser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.org.besth.kukithirdlibs.netcenter.netloader.exeception.LoaderException;
import com.org.besth.kukithirdlibs.netcenter.netloader.request.AbstractTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * BitmapDrawableParser
 */
public class BitmapDrawableParser extends AbstractParser<BitmapDrawable> {

    public BitmapDrawableParser(AbstractTask<BitmapDrawable> request) {
        super(request);
    }

    @Override
    public BitmapDrawable readDataFromStream(InputStream is) throws LoaderException {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            //InSampleSize
            options.inJustDecodeBounds = true;
            // The bytes are decoded twice, bounds first and then pixels, and a stream cannot be
            // read again, so it is buffered in full first.
            ByteArrayOutputStream baos = readIs(is);
            BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.toByteArray().length, options);
            int t = 0;
            // Halves the size until both sides are at most 600; e.g. 2000x1500 gives t=2 (1000x750
            // is still too big, 500x375 is not), so inSampleSize is 4.
            while ((options.outHeight >> t) > 600 || (options.outWidth >> t) > 600) {
                t++;
            }
            options.inSampleSize = (int) Math.pow(2, t);
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.toByteArray().length, options);
            BitmapDrawable bd = new BitmapDrawable(bitmap);
            mData = bd;
            return bd;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            throw new LoaderException("readDataFromStream OutofMemoryError");
        } catch (IOException e) {
            e.printStackTrace();
            throw new LoaderException("readDataFrom InputStream Error");
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; the stream is left open for the caller.
     */
    protected ByteArrayOutputStream readIs(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int end = 0;
        byte[] buffer = new byte[1024];
        while ((end = is.read(buffer)) != -1) {
            baos.write(buffer, 0, end);
        }
        baos.flush();
        return baos;
    }

    @Override
    public <T extends AbstractTask<BitmapDrawable>> T getRequest() {
        return (T) mRequest;
    }
}
