/*
 * Requests an image and decides where its bytes are kept on disk. The target may be a full path, a
 * bare name, a File, or nothing. getSpecifyFile resolves it, putting Download results under the
 * download root and other methods under the cache root. BitmapParser does the reading and writing.
 */
package com.org.besth.kukithirdlibs.netcenter.netrequest.request;

import android.graphics.Bitmap;

import com.org.besth.kukithirdlibs.netcenter.netrequest.KukiConfig;
import com.org.besth.kukithirdlibs.netcenter.netrequest.enums.RequestMethod;
import com.org.besth.kukithirdlibs.netcenter.netrequest.parser.BitmapParser;

import java.io.File;

public class BitmapRequest extends AbstractRequest<Bitmap>
{
    /**
     * A full target path. When set, it takes precedence over fileName and over the configured
     * roots.
     */
    private File downLoadFile;

    private String fileName;

    /**
     * Bitmap
     *
     * @param url
     * @param method
     */
    public BitmapRequest(String url, RequestMethod method)
    {
        super(url, method);
    }

    public BitmapRequest(String url, String fileName, RequestMethod method)
    {
        super(url, method);
        // Any slash makes the argument a path, so a/b.png is a path relative to the working
        // directory rather than a name under a root.
        if (fileName.contains("/"))
        {
            downLoadFile = new File(fileName);
        }
        else
        {
            this.fileName = fileName;
        }
    }

    public BitmapRequest(String url, File saveFile, RequestMethod method)
    {
        super(url, method);
        this.downLoadFile = saveFile;
    }

    /**
     * Bitmap
     *
     * @param url
     */
    public BitmapRequest(String url)
    {
        super(url, RequestMethod.Download);
    }

    @Override
    public BitmapParser createDataParser()
    {
        return new BitmapParser();
    }

    @Override
    public File getSpecifyFile()
    {
        if (downLoadFile != null)
        {
            //如果指定的文件不存在就创建其父目录
            if (!downLoadFile.exists())
            {
                // Creates missing parent directories so the file can be opened for writing.
                // A bare file name has no parent directory to create.
                File parentFile = downLoadFile.getParentFile();
                if (parentFile != null)
                {
                    parentFile.mkdirs();
                }
            }
            return downLoadFile;
        }
        else
        {
            // The URL hash is stored on the first call, so later calls keep that name even after
            // setURL.
            fileName = fileName == null ? mURL.hashCode() + "" : fileName;
        }
        if (KukiConfig.cacheRootDirectory() != null)
        {
            String specifyPath = null;
            // Both roots are joined with a slash, so the name 12345 under root /d gives /d/12345.
            if (method == RequestMethod.Download)
            {
                specifyPath = KukiConfig.downloadRootDirectory() + "/" + fileName;
            }
            else
            {
                specifyPath = KukiConfig.cacheRootDirectory() + "/" + fileName;
            }
            return new File(specifyPath);
        }
        return null;
    }
}
