package com.velmetec.apptronic.vast;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * Defines a tracking event and the tracking URI which
 * will be used to send data on that event to ad network servers
 *
 */
public class TrackingEvent {

    private Event event = null;
    private URI uri;

    /**
     * The name must match an Event name exactly, including case. Unknown or null names leave the
     * event null.
     */
    public TrackingEvent(String event, URI uri) {
        this.event = Event.getEvent(event);
        this.uri = uri;
    }


    /** Event trigger for reporting back to ad servers */
    public enum Event {
        CREATIVEVIEW("creativeView"),
        START("start"),
        FIRSTQUARTILE("firstQuartile"),
        MIDPOINT("midpoint"),
        THIRDQUARTILE("thirdQuartile"),
        COMPLETE("complete"),
        MUTE("mute"),
        UNMUTE("unmute"),
        PAUSE("pause"),
        RESUME("resume"),
        REWIND("rewind"),
        FULLSCREEN("fullscreen"),
        CLOSE("close"),
        EXPAND("expand"),
        COLLAPSE("collapse"),
        ACCEPTINVITATION("acceptInvitation");

        private String name;

        private Event(String name) {
            this.name = name;
        }

        public String getName() {
            return this.name;
        }

        /**
         * Maps each VAST event name, such as "firstQuartile", to its constant. It is filled once
         * in the static block below and only read afterwards.
         */
        private static Map<String, Event> lookup = new HashMap<String, TrackingEvent.Event>();
        static {
            for (Event e : Event.values()) {
                lookup.put(e.getName(), e);
            }
        }


        /**
         * Returns null for any name not listed, including null.
         */
        public static Event getEvent(String event) {
            return lookup.get(event);
        }

    }

    public Event getEvent() {
        return event;
    }

    public URI getURI() {
        return uri;
    }
}
