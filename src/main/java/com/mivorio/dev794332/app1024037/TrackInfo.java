/*
 * A plain holder that TagInfoTask fills and the info dialog reads.
 */
package com.mivorio.dev794332.app1024037;

/** Tags of an asset or remote track for the info dialog; a tag the file lacks is null. */
final class TrackInfo {
    String title, artist, album, year, description;
}
