/*
 * Reads a response body into a String, reloads it from the cached file, and writes it back there.
 * The stream path gathers every byte in memory, stops early when the request is marked inactive,
 * and converts to text once at the end. The file path reads characters in 1 KB chunks. Stream
 * failures, cache-write failures and out-of-memory errors surface as KukiHttpException.
 */
package com.org.besth.kukithirdlibs.netcenter.netrequest.parser;

import com.org.besth.kukithirdlibs.netcenter.netrequest.exception.KukiHttpException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

public class StringParser extends AbstractParser<String>
{

    @Override
    protected String readDataFromStream(InputStream is) throws KukiHttpException
    {
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int len = 0;
        try
        {
            while ((len = is.read(buffer, 0, buffer.length)) != -1)
            {
                baos.write(buffer, 0, len);
                // This is checked after each 1 KB chunk so stopConnAsync can interrupt a long
                // body. Breaking keeps the bytes read so far, and they still become data.
                if (!this.getRequest().isConnActived())
                {
                    this.getRequest().getURLConnection().disconnect();
                    break;
                }
            }
            baos.flush();
            // Converting once after the loop, not per chunk, keeps a multibyte character that
            // spans two reads intact. toString uses the platform default charset, as do getBytes
            // in tryToKeepDiskCache and FileReader in readDataFromFile, so a cached body reads
            // back as the same text.
            this.data = baos.toString();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw new KukiHttpException(e);
        }
        catch (OutOfMemoryError e)
        {
            e.printStackTrace();
            throw new KukiHttpException(e);
        }
        finally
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
    protected String readDataFromFile(File file) throws KukiHttpException
    {
        BufferedReader bfr = null;
        try
        {
            FileReader fr = new FileReader(file);
            bfr = new BufferedReader(fr);
            StringBuffer sb = new StringBuffer();
            // Read in chunks, not lines, so the body's line breaks come back as they were cached
            char[] buffer = new char[1024];
            int len = 0;
            while ((len = bfr.read(buffer, 0, buffer.length)) != -1)
            {
                sb.append(buffer, 0, len);
            }
            this.data = sb.toString();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            throw new KukiHttpException(e);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw new KukiHttpException(e);
        }
        finally
        {
            // Closing the BufferedReader closes the FileReader under it
            try
            {
                if (bfr != null)
                {
                    bfr.close();
                }
            }
            catch (IOException e)
            {
                // A close failure here is only logged, so a read that already succeeded still
                // returns its text.
                e.printStackTrace();
            }
        }
        return data;
    }

    @Override
    protected void tryToKeepDiskCache(String data) throws KukiHttpException
    {
        File specifyFile = this.getRequest().getSpecifyFile();
        // Nothing is written without both a target file and text.
        if (specifyFile == null || data == null)
        {
            return;
        }
        FileOutputStream fos = null;
        try
        {
            if (!specifyFile.exists())
            {
                specifyFile.createNewFile();
            }
            // The stream opens without append, so each write replaces the previous cached body.
            fos = new FileOutputStream(specifyFile);
            fos.write(data.getBytes()); /** 这里应该是要使用特定的编码规则去编码转换 */
            fos.flush();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw new KukiHttpException(e);
        }
        finally
        {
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
