/*
 * Holds a parsed VAST ad response as a tree of plain objects: a list of ads, each with an InLine
 * or a Wrapper element, where inline ads carry creatives, linear media files, tracking events,
 * video clicks and extensions. Next to that tree it keeps fields for the app's own use, which are
 * changed only through setters: media and click URIs, MIME type, whether the ad can be closed, a
 * per-event URI map and preroll data. Getters hand back the stored collections themselves rather
 * than copies, so changes made through them change this object.
 */
package com.velmetec.apptronic.vast;

import com.velmetec.apptronic.ui.LiquidAd;

import java.net.URI;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * POJO which encapsulates the VAST ad response; each ad holds either
 * an InLine or a Wrapper element.
 *
 */
public class Vast {

    /**
     * Maps an event type name to its URI list. Calling setEvents again with the same key replaces
     * the earlier list instead of merging the two.
     */
    private Map<String, List<URI>> adEventMap = new HashMap<String, List<URI>>();

    /**
     * This list has no setter, so the only way to change it from outside is through the list that
     * getAds returns.
     */
    private List<Ad> ads = new LinkedList<Ad>();

    //app attributes
    private URI mediaURI;
    private URI clickURI;
    /**
     * Defaults to false until setClosable is called.
     */
    private boolean closable;
    private String mediaMimetype;
    /**
     * Stays null until setPrerollURI is called. VastComparator reads the weight from this value,
     * so each Vast it sorts needs it set first.
     */
    private LiquidAd.PrerollURI prerollURI = null;

    public Map<String, List<URI>> getEvents() {
        return adEventMap;
    }

    public void setEvents(String eventType, List<URI> eventURI) {
        adEventMap.put(eventType, eventURI);
    }

    public List<Ad> getAds() {
        return ads;
    }

    public URI getMediaURI() {
        return mediaURI;
    }

    public void setMediaURI(URI mediaURI) {
        this.mediaURI = mediaURI;
    }

    public void setClickURI(URI clickURI) {
        this.clickURI = clickURI;
    }

    public URI getClickURI() {
        return clickURI;
    }

    public void setClosable(boolean closable) {
        this.closable = closable;
    }

    public boolean isClosable() {
        return closable;
    }

    public String getMediaMimetype() {
        return mediaMimetype;
    }

    public void setMediaMimetype(String mediaMimetype) {
        this.mediaMimetype = mediaMimetype;
    }

    /** Get the PrerollURI object representing all the additional data passed to library for preroll display */
    public LiquidAd.PrerollURI getPrerollURI(){
        return prerollURI;
    }

    /** Set all the additional data passed for preroll display */
    public void setPrerollURI(LiquidAd.PrerollURI prerollURI){
        this.prerollURI = prerollURI;
    }

    /**
     * Simple printing method that prints the ad tag URI of Wrapper ads,
     * or the system and first media file URI of InLine ads.
     * This is a preliminary print method to give quick understanding
     * of what was received as a response.
     */
    public String toString(){
        // Entries are appended with no separator, so an empty ad list gives "VAST ", and two
        // wrapper ads with tags a and b give "VAST Wrapper:aWrapper:b".
        StringBuffer buf = new StringBuffer();
        buf.append("VAST ");
        for(Ad ad : this.getAds()){
            // The wrapper branch is checked first, so an ad that holds both a wrapper and an
            // inline element is printed as a wrapper. An ad that holds neither adds nothing to the
            // text.
            if(ad.getWrapper() != null){
                buf.append("Wrapper:");
                buf.append(ad.getWrapper().getVastAdTagURI().toASCIIString());
            } else if(ad.getInLine() != null){
                buf.append("System:");
                buf.append(ad.getInLine().getSystem());
                // Only the first creative is inspected, and its URI is printed only when that
                // creative has a linear part with at least one media file.
                if(ad.getInLine().getCreatives().size() > 0){
                    Ad.InLine.Creative creative = ad.getInLine().getCreatives().get(0);
                    if(creative.getLinear() != null && creative.getLinear().getMediaFiles().size() > 0){
                        buf.append(" URI:");
                        buf.append(creative.getLinear().getMediaFiles().get(0).getUri().toASCIIString());
                    }
                }
            }
        }
        return buf.toString();
    }

    /** POJO structure of a VAST Ad. */
    public static class Ad {
        /**
         * Defaults to an empty string rather than null. InLine and Wrapper both start as null, so
         * callers test each one before use, as toString does.
         */
        private String id = "";
        private InLine inLine = null;
        private Wrapper wrapper = null;

        public InLine getInLine() {
            return inLine;
        }

        public Wrapper getWrapper() {
            return wrapper;
        }

        public String getId(){
            return id;
        }

        /** POJO structure of VAST InLine. */
        public static class InLine {
            /**
             * InLine's string fields start as null, while Wrapper.system starts as an empty
             * string.
             */
            private String system = null;
            private String title = null;
            private String description = null;
            private URI errorURI = null;
            private List<URI> impressionURI = new LinkedList<URI>();
            private List<Creative> creatives = new LinkedList<Creative>();
            private Extensions extensions = null;

            public String getSystem() {
                return system;
            }

            public String getTitle() {
                return title;
            }

            public String getDescription() {
                return description;
            }

            public URI getErrorURI() {
                return errorURI;
            }

            public List<URI> getImpressionURIs() {
                return impressionURI;
            }

            public List<Creative> getCreatives() {
                return creatives;
            }

            public Extensions getExtensions() {
                return extensions;
            }

            /** POJO structure of VAST Creative. */
            public static class Creative {
                private Linear linear = null;

                public Linear getLinear() {
                    return linear;
                }

                /** POJO structure of VAST Linear ad. */
                public static class Linear {
                    int duration = 0;
                    /**
                     * Entries may hold a null event and a null URI. TrackingConverter creates them
                     * that way when the event name is unknown or the URI text is blank.
                     */
                    List<TrackingEvent> trackingEvents = new LinkedList<TrackingEvent>();
                    private VideoClicks videoClicks = null;
                    List<MediaFile> mediaFiles = new LinkedList<MediaFile>();

                    public int getDuration() {
                        return duration;
                    }

                    public VideoClicks getVideoClicks() {
                        return videoClicks;
                    }

                    public List<MediaFile> getMediaFiles() {
                        return mediaFiles;
                    }

                    public List<TrackingEvent> getTrackingEvents() {
                        return trackingEvents;
                    }

                    public static class MediaFile {
                        URI uri = null;
                        String type = null;

                        /**
                         * Both fields are set only here, and the class has no setters.
                         */
                        public MediaFile(URI uri, String type) {
                            this.uri = uri;
                            this.type = type;
                        }

                        public URI getUri() {
                            return uri;
                        }

                        public String getType() {
                            return type;
                        }
                    }

                    public static class VideoClicks {
                        private URI clickThrough = null;
                        private URI clickTracking = null;
                        private URI customClick = null;

                        public URI getClickThrough() {
                            return clickThrough;
                        }

                        public URI getClickTracking() {
                            return clickTracking;
                        }

                        public URI getCustomClick() {
                            return customClick;
                        }
                    }
                }
            }

            /** POJO structure of VAST extensions. */
            public static class Extensions {
                /**
                 * Keyed by extension id. Adding an id that is already present replaces its
                 * content, and getExtension returns null for an id that was never added.
                 */
                private Map<String, String> extensionMap = new HashMap<String, String>();

                public void addExtension(String id, String content) {
                    extensionMap.put(id, content);
                }

                public String getExtension(String id) {
                    return extensionMap.get(id);
                }
            }
        }

        /** POJO structure of VAST Wrapper response. */
        public static class Wrapper {
            private String system = "";
            private URI vastAdTagURI = null;
            private URI errorURI = null;
            private List<URI> impressionURI = new LinkedList<URI>();
            /**
             * Reuses InLine's Creative type, so a creative under a wrapper has the same shape as
             * one under an inline ad.
             */
            private List<InLine.Creative> creatives = new LinkedList<InLine.Creative>();

            public String getSystem() {
                return system;
            }

            public URI getVastAdTagURI() {
                return vastAdTagURI;
            }

            public URI getErrorURI() {
                return errorURI;
            }

            public List<URI> getImpressionURIs() {
                return impressionURI;
            }

            public List<InLine.Creative> getCreatives() {
                return creatives;
            }
        }
    }

}
