/*
 * Requests a file download and resolves the file that FileParser writes into. A full path, a bare
 * name, a File, or nothing may be given. getSpecifyFile turns a bare or missing name into a file
 * under the download root for Download and under the cache root otherwise, creating parent
 * directories for an explicit path.
 */
package com.org.besth.kukithirdlibs.netcenter.netrequest.request;

import com.org.besth.kukithirdlibs.netcenter.netrequest.KukiConfig;
import com.org.besth.kukithirdlibs.netcenter.netrequest.enums.RequestMethod;
import com.org.besth.kukithirdlibs.netcenter.netrequest.parser.FileParser;

import java.io.File;

public class FileRequest extends AbstractRequest<File>
{
    /**
     * 指定下载的文件路径(这个路径一定是包括了文件名,完整的)
     */
    private File downLoadFile;

    /**
     * 下载文件的名字,这里的名字是存放到指定目录下的名字
     */
    private String fileName;

    /**
     * 文件
     *
     * @param url
     * @param method
     */
    public FileRequest(String url, RequestMethod method)
    {
        super(url, method);
    }

    /**
     * 文件名包含"/"时视为完整路径,否则视为指定目录下的文件名
     *
     * @param url
     * @param fileName
     * @param method
     */
    public FileRequest(String url, String fileName, RequestMethod method)
    {
        super(url, method);
        // A slash means a path, so docs/a.pdf is taken relative to the working directory, not
        // placed under a root.
        if (fileName.contains("/"))
        {
            downLoadFile = new File(fileName);
        }
        else
        {
            this.fileName = fileName;
        }
    }

    public FileRequest(String url, File saveFile, RequestMethod method)
    {
        super(url, method);
        // saveFile is kept as given. If it is null, getSpecifyFile falls through to the root-based
        // name.
        this.downLoadFile = saveFile;
    }

    /**
     * 文件
     *
     * @param url
     */
    public FileRequest(String url)
    {
        super(url, RequestMethod.Download);
    }

    @Override
    public FileParser createDataParser()
    {
        return new FileParser();
    }

    @Override
    public File getSpecifyFile()
    {
        if (downLoadFile != null)
        {
            //如果指定的文件不存在就创建其父目录
            if (!downLoadFile.exists())
            {
                // Creates missing parent directories so FileParser can open the file for
                // appending.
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
            // The URL hash is taken on the first call and stored, so the name stays fixed for the
            // request's life even after setURL.
            fileName = fileName == null ? mURL.hashCode() + "" : fileName;
        }
        if (KukiConfig.cacheRootDirectory() != null)
        {
            String specifyPath = null;
            if (method == RequestMethod.Download)
            {
                specifyPath = KukiConfig.downloadRootDirectory();
            }
            else
            {
                specifyPath = KukiConfig.cacheRootDirectory();
            }
            // File(parent, child) adds the separator itself, so root /d and name 12345 give
            // /d/12345.
            return new File(specifyPath, fileName);
        }
        return null;
    }
}
