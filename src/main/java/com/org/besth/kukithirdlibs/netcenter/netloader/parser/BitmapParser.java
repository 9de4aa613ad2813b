/*
 * Decodes an InputStream into a Bitmap no larger than 600 pixels on either side, in the same way
 * as the BitmapDrawable parser but keeping the raw Bitmap. The stream is buffered, its bounds
 * decoded to pick a power-of-two inSampleSize, then the pixels decoded and stored in mData.
 */
package com.org.besth.kukithirdlibs.netcenter.netloader.parser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.org.besth.kukithirdlibs.netcenter.netloader.exeception.LoaderException;
import com.org.besth.kukithirdlibs.netcenter.netloader.request.AbstractTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * BitmapParser
 */
public class BitmapParser extends AbstractParser<Bitmap> {

    public BitmapParser(AbstractTask<Bitmap> request) {
        super(request);
    }

    @Override
    public Bitmap readDataFromStream(InputStream is) throws LoaderException {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            //InSampleSize
            options.inJustDecodeBounds = true;
            // Buffering is needed because the data is decoded twice and the stream cannot be
            // rewound.
            ByteArrayOutputStream baos = readIs(is);
            BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.toByteArray().length, options);
            int t = 0;
            // A side exactly 600 stops the loop; e.g. 1200x800 gives t=1, so inSampleSize is 2 and
            // the result is about 600x400.
            while ((options.outHeight >> t) > 600 || (options.outWidth >> t) > 600) {
                t++;
            }
            options.inSampleSize = (int) Math.pow(2, t);
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.toByteArray().length, options);
            // Only reached when decoding threw nothing; otherwise mData keeps its previous value.
            mData = bitmap;
            return bitmap;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            throw new LoaderException("readDataFromStream OutofMemoryError");
        } catch (IOException e) {
            e.printStackTrace();
            throw new LoaderException("readDataFrom InputStream Error");
        }
    }

    /**
     * Reads until read returns -1 and does not close the stream.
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
    public <T extends AbstractTask<Bitmap>> T getRequest() {
        return (T) mRequest;
    }
}
