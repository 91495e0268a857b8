/*
 * An ordered list of name–value pairs used to build queries and bodies; names may repeat and
 * values may be null. Iteration hands out the list's own iterator.
 */
package com.welnerel.common.oauthv2.net;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Request parameters in the order they were added.
 */
public class Parameters implements Iterable<NameValuePair> {

    private final List<NameValuePair> list = new ArrayList<NameValuePair>();

    public void add(NameValuePair pair) {
        list.add(pair);
    }

    public void add(String name, String value) {
        list.add(new BasicNameValuePair(name, value));
    }

    /**
     * The first value under that name, or null when there is none.
     */
    public String getValue(String name) {
        // Linear search where the earliest pair wins: after add("a","1") and add("a","2") the
        // result is "1".
        for (NameValuePair pair : list) {
            if (pair.getName().equals(name)) {
                return pair.getValue();
            }
        }
        return null;
    }

    @Override
    public Iterator<NameValuePair> iterator() {
        return list.iterator();
    }
}
