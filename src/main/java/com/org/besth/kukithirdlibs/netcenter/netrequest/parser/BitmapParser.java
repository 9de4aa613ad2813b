/*
 * Turns an HTTP body into a Bitmap, reloads one from a cached file, and writes a decoded Bitmap
 * back to the request's target file as JPEG. readDataFromStream buffers every byte in memory and
 * reports progress through the request's callback. It stops early once the request is marked
 * inactive, then decodes the whole buffer at once. I/O failures and out-of-memory errors are
 * rethrown as KukiHttpException.
 */
package com.org.besth.kukithirdlibs.netcenter.netrequest.parser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.org.besth.kukithirdlibs.netcenter.netrequest.exception.KukiHttpException;
import com.org.besth.kukithirdlibs.netcenter.netrequest.interfaces.HttpCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapParser extends AbstractParser<Bitmap>
{

    @Override
    protected Bitmap readDataFromStream(InputStream is) throws KukiHttpException
    {
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int len = 0;
        try
        {
            //从网络上接受数据
            HttpCallback<Bitmap> callback = this.getRequest().getHttpCallback();
            // This is read once before the loop, so the request must already hold its Response,
            // set through setResponse, before parsing starts.
            int maxSize = getRequest().getResponse().getContentLength();
            while ((len = is.read(buffer, 0, buffer.length)) != -1)
            {
                /** 这样先接收，最后再封装的方式如果Bitmap接收比较大的话还是存在内存不足 */
                baos.write(buffer, 0, len);
                if (callback != null)
                {
                    // As in FileParser, an unknown length (-1, as with chunked bodies) reports
                    // the byte count instead of a fraction.
                    if (maxSize <= 0)
                    {
                        callback.onDownloadProgressUpdate(baos.size());
                    }
                    else
                    {
                        // For example, 2048 bytes received of an 8192-byte body reports 0.25.
                        callback.onDownloadProgressUpdate((float) baos.size() / maxSize);
                    }
                }
                // This is checked after each 1 KB chunk, so stopConnAsync from another thread
                // takes effect within one read. The loop disconnects and breaks, and the bytes
                // gathered so far still go to the decoder.
                if (!this.getRequest().isConnActived())
                {
                    this.getRequest().getURLConnection().disconnect();
                    break;
                }
            }
            baos.flush();
            //从流中读取数据
            byte[] bytes = baos.toByteArray();
            //将数据包装为Bitmap
            this.data = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw new KukiHttpException(e);
        }
        catch (OutOfMemoryError e)
        {
            // Out-of-memory is caught because the whole body and then the decoded pixels are held
            // in memory together.
            e.printStackTrace();
            throw new KukiHttpException(e);
        } finally
        {
            //关闭输出流
            try
            {
                if (baos != null)
                {
                    baos.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                throw new KukiHttpException(e);
            }
        }

        return data;
    }

    @Override
    protected Bitmap readDataFromFile(File file) throws KukiHttpException
    {
        //读取file
        try
        {
            // decodeFile returns null instead of throwing when the file is missing or is not an
            // image, so that null reaches the caller unchanged.
            this.data = BitmapFactory.decodeFile(file.getPath());
        }
        catch (OutOfMemoryError e)
        {
            e.printStackTrace();
            throw new KukiHttpException(e);
        }
        return data;
    }

    @Override
    protected void tryToKeepDiskCache(Bitmap data) throws KukiHttpException
    {
        File specifyFile = this.getRequest().getSpecifyFile();
        // There is nothing to cache without a target file, and the base getSpecifyFile gives one
        // only when a cache root is configured.
        if (specifyFile == null || data == null)
        {
            return;
        }
        FileOutputStream fos = null;
        try
        {
            //创建文件
            if (!specifyFile.exists())
            {
                specifyFile.createNewFile();
            }
            //将Bitmap写入到文件中
            fos = new FileOutputStream(specifyFile);
            // Quality 100 is the highest JPEG setting. The cached file is a fresh encoding of the
            // pixels, not the bytes that were downloaded.
            data.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw new KukiHttpException(e);
        }
        finally
        {
            //关闭输出流
            try
            {
                if (fos != null)
                {
                    fos.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                throw new KukiHttpException(e);
            }
        }
    }
}
