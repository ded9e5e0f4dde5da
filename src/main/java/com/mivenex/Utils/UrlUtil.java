/*
 * Takes the text after the first '?', cuts it at any '#', splits it on '&' and decodes each key
 * and value with Uri.decode; empty pairs are skipped, and a repeated key keeps its last value.
 */
package com.mivenex.Utils;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Splits a URL such as "androidamap://route?slat=..&slon=.." into its query parameters.
 */
public class UrlUtil
{
    public static class UrlEntity
    {
        /**
         * Decoded query parameters; null when the URL has no query.
         */
        public Map<String, String> params;
    }

    public static UrlEntity parse(String url)
    {
        UrlEntity entity = new UrlEntity();
        if (url == null)
        {
            return entity;
        }
        int pos = url.indexOf('?');
        // A URL ending in '?' is treated as having no query, so params stays null.
        if (pos < 0 || pos == url.length() - 1)
        {
            return entity;
        }
        String query = url.substring(pos + 1);
        int hash = query.indexOf('#');
        if (hash >= 0)
        {
            query = query.substring(0, hash);
        }
        entity.params = new HashMap<String, String>();
        for (String pair : query.split("&"))
        {
            if (pair.isEmpty())
            {
                continue;
            }
            // Only the first '=' splits, so "a=b=c" gives key "a" and value "b=c"; a pair with no
            // '=' maps to "".
            int eq = pair.indexOf('=');
            if (eq < 0)
            {
                entity.params.put(Uri.decode(pair), "");
            }
            else
            {
                entity.params.put(Uri.decode(pair.substring(0, eq)), Uri.decode(pair.substring(eq + 1)));
            }
        }
        return entity;
    }
}
