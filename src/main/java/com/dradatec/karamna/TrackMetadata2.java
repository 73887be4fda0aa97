package com.dradatec.karamna;

/**
 * A Shoutcast server's status, as its 7.html page gives it: "current listeners, stream status,
 * peak listeners, max listeners, unique listeners, bitrate, song title" in the page's body.
 */
public class TrackMetadata2 {
    private static final TrackMetadata2 EMPTY = new TrackMetadata2();

    public int currentListeners;
    /** 1 when the stream is up. */
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /** No metadata; compared by reference. */
    public static TrackMetadata2 empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /** The metadata in a 7.html page, or null when the page does not hold seven fields of it. */
    public static TrackMetadata2 parse(String html) {
        if (html == null) {
            return null;
        }
        String body = html.replaceAll("(?is)<head>.*?</head>", "").replaceAll("<[^>]*>", "").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        TrackMetadata2 metadata = new TrackMetadata2();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.songTitle = fields[6].trim();
        return metadata;
    }
}
