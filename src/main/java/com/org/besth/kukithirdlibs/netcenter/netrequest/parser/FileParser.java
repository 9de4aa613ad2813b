package com.org.besth.kukithirdlibs.netcenter.netrequest.parser;

import com.org.besth.kukithirdlibs.netcenter.netrequest.exception.KukiHttpException;
import com.org.besth.kukithirdlibs.netcenter.netrequest.interfaces.HttpCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Writes straight into the target file. After a 206 it appends, so existing bytes are kept and
 * the rest follows them; any other answer carries the whole body, which replaces them.
 */
public class FileParser extends AbstractParser<File>
{

    @Override
    protected File readDataFromStream(InputStream is) throws KukiHttpException
    {
        File file = this.getRequest().getSpecifyFile();
        if (file == null)
        {
            return null;
        }

        FileOutputStream fos = null;
        try
        {
            //创建文件
            if (!file.exists())
            {
                file.createNewFile();
            }
            HttpCallback<File> callback = this.getRequest().getHttpCallback();
            boolean resumed = this.getRequest().getResponse().getHttpCode() == HttpURLConnection.HTTP_PARTIAL;
            // Expected final size is the bytes kept on disk plus the content length still to
            // come. For example, 3000 + 7000 gives 10000.
            int fileMaxSize = (int) ((resumed ? file.length() : 0) + this.getRequest().getResponse().getContentLength());
            fos = new FileOutputStream(file, resumed);
            byte[] buffer = new byte[1024];
            int length = 0;
            while ((length = is.read(buffer, 0, buffer.length)) != -1)
            {
                //把读取到的流 写入到 fos
                fos.write(buffer, 0, length);
                if (callback != null)
                {
                    // A non-positive total is treated as unknown, so the callback receives the
                    // byte count instead of a fraction.
                    if (fileMaxSize <= 0)
                    {
                        callback.onDownloadProgressUpdate(file.length()); //如果最大值不是正数，那么change参数将作为已经下载多少的参数返回
                    }
                    else
                    {
                        callback.onDownloadProgressUpdate((float) file.length() / fileMaxSize);
                    }
                }
                if (!this.getRequest().isConnActived())
                {
                    this.getRequest().getURLConnection().disconnect();
                    this.getRequest().setURLConnection(null);
                    break;
                }
            }
            fos.flush();
            fos.close();
            // A file shorter than expected, for example after stopConnAsync, gives null. The
            // partial bytes stay on disk.
            if (file.length() < fileMaxSize)
            {
                return null;
            }
            return file;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw new KukiHttpException(e);
        }
        finally
        {
            // Also closes the file when the read or a write fails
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
            }
        }
    }

    @Override
    protected File readDataFromFile(File file) throws KukiHttpException
    {
        data = file;
        return file;
    }

    /**
     * Nothing to do, because the download already lives in the target file.
     */
    @Override
    protected void tryToKeepDiskCache(File data) throws KukiHttpException
    {

    }
}
