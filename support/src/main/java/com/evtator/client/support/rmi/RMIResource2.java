/*
 * Holds a result object together with its header map, and answers the StreamInfo2 queries from the
 * Content-Type, Content-Length, Last-Modified and Cacheable-Duration entries.
 */
package com.evtator.client.support.rmi;

import com.evtator.support.io.StreamInfo2;
import com.evtator.support.util.TypeConversion;

import java.util.Collections;
import java.util.Map;

public class RMIResource2 implements StreamInfo2 {

    private final Map<String, String> headerFields;
    private final Object result;

    RMIResource2(Map<String, String> header, Object result) {
        this.headerFields = header;
        this.result = result;
    }

    /** !!! don't modify !!! */
    public Map<String, String> getHeaderFields() {
        // A null map is reported as an empty one, so the getters below need no null check.
        return headerFields != null ? headerFields : Collections.emptyMap();
    }

    @SuppressWarnings("unchecked")
    public <T> T getResult() {
        return (T) result;
    }

    @Override
    public String mimetype() {
        return getHeaderFields().get("Content-Type");
    }

    @Override
    public long length() {
        return TypeConversion.toLong(getHeaderFields().get("Content-Length"), -1);
    }

    @Override
    public long lastModified() {
        return TypeConversion.toLong(getHeaderFields().get("Last-Modified"), 0);
    }

    @Override
    public long cachableDurationMs() {
        return TypeConversion.toLong(getHeaderFields().get("Cacheable-Duration"), Long.MAX_VALUE);
    }

    @Override
    public Object getHeaderField(String name) {
        return getHeaderFields().get(name);
    }

}
