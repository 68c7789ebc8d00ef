package com.velmetec.apptronic.vast;

import android.util.Log;

import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.net.URI;
import java.net.URL;

/**
 * Reads a TrackingEvent from its element: the text is the tracking URL and the "event" attribute
 * names the trigger.
 */
public class TrackingConverter implements Converter {

    @Override
    public boolean canConvert(@SuppressWarnings("rawtypes") Class clazz) {
        return clazz.equals(TrackingEvent.class);
    }

    /**
     * Writes nothing, so tracking events are dropped when a Vast is serialized.
     */
    @Override
    public void marshal(Object value,
                        HierarchicalStreamWriter writer,
                        MarshallingContext context) {

        //Marshalling of tracking events is not implemented
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader,
                            UnmarshallingContext context) {
        TrackingEvent trackingEvent;
        try {
            String uriString = reader.getValue();
            if (uriString != null && uriString.trim().length() != 0) {
                URL url = new URL(uriString);
                // Rebuilding through the multi-argument URI constructor quotes characters that are
                // illegal in a URI, such as spaces in the path or query. It also drops user info
                // and fragment. A missing port comes back from URL as -1, which URI treats as
                // undefined. It quotes every percent sign too, so the escapes that the URL already
                // had are put back.
                URI uri = new URI(url.getProtocol(), null, url.getHost(), url.getPort(), url.getPath(), url.getQuery(), null);
                uri = new URI(uri.toString().replaceAll("%25([0-9A-Fa-f]{2})", "%$1"));
                String event = reader.getAttribute("event");
                trackingEvent = new TrackingEvent(event, uri);
                // An unknown or missing event name gives a placeholder with both fields null
                // rather than a failure.
                if (trackingEvent.getEvent() == null) {
                    Log.w("LiquidAd", "Unknown Tracking event " + event);
                    trackingEvent = new TrackingEvent(null, null);
                }
            } else {
                String event = reader.getAttribute("event");
                Log.w("LiquidAd", "Empty URI for Tracking event " + event);
                trackingEvent = new TrackingEvent(null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as a malformed URL, is wrapped so XStream reports it as a
            // conversion error.
            throw new ConversionException(e);
        }
        return trackingEvent;
    }


}
