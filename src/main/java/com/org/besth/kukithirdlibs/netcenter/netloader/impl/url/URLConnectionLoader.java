/*
 * Fetches a task's resource over HTTP and hands the open response stream to the task's data
 * parser, turning every failure into a LoaderException. The parser reads inside the try, before
 * the finally block closes the stream and disconnects, so parsing has to finish within
 * tryToConnectNetwork and cannot keep the stream.
 */
package com.org.besth.kukithirdlibs.netcenter.netloader.impl.url;

import com.org.besth.kukithirdlibs.netcenter.netloader.LoaderClient;
import com.org.besth.kukithirdlibs.netcenter.netloader.exeception.LoaderException;
import com.org.besth.kukithirdlibs.netcenter.netloader.request.AbstractTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads a task's resource over HttpURLConnection; the task's mark is the URL string. Caching,
 * threads and views stay with LoaderClient, CacheCenter and KukiImgLoader.
 */
public class URLConnectionLoader extends LoaderClient {

    @Override
    public < T > void tryToConnectNetwork( AbstractTask< T > task ) throws LoaderException
    {
        HttpURLConnection conn = null ;
        InputStream is = null ;
        try {
            String netPath = task.getResourceMark() ;
            // A malformed URL raises MalformedURLException, which is an IOException, so it also
            // ends as a LoaderException below.
            conn = ( HttpURLConnection ) new URL( netPath ).openConnection() ;
            int httpCode = conn.getResponseCode() ;
            // Anything but 200 is a failure, so LoaderClient calls onFail.
            if( httpCode != HttpURLConnection.HTTP_OK )
                throw new LoaderException( "tryToConnectNetwork HTTP_CODE " + httpCode ) ;

            is = conn.getInputStream() ;
            task.getDataParser().readDataFromStream( is ) ;
        } catch ( IOException e ) {
            // Only the cause's message is kept; its stack trace is lost.
            throw new LoaderException( "tryToConnectNetwork IOException " + e.getMessage() ) ;
        }
        finally
        {
            // A failed close is only printed, so the disconnect below still runs.
            try {
                if( is != null )
                    is.close() ;
            } catch ( IOException e ) {
                e.printStackTrace() ;
            }
            if( conn != null )
                conn.disconnect() ;
        }
    }
}
