/*
 * Requests a text body and turns it into a String with StringParser. It keeps the inherited cache
 * file, which is named by the URL's hash.
 */
package com.org.besth.kukithirdlibs.netcenter.netrequest.request;

import com.org.besth.kukithirdlibs.netcenter.netrequest.enums.RequestMethod;
import com.org.besth.kukithirdlibs.netcenter.netrequest.parser.StringParser;

public class StringRequest extends AbstractRequest<String>
{
    /**
     * 文本
     *
     * @param url
     * @param method
     */
    public StringRequest(String url, RequestMethod method)
    {
        super(url, method);
    }

    @Override
    public StringParser createDataParser()
    {
        return new StringParser();
    }
}
