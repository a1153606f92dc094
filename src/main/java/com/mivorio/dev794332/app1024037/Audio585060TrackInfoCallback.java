/*
 * Receives the result of a tag lookup for one item and shows it in the owner's dialog 2. The title
 * and description always come from the item, while artist, album and year come from the loaded
 * info.
 */
package com.mivorio.dev794332.app1024037;

final class Audio585060TrackInfoCallback implements InfoCallback {
    Audio585060TrackInfoCallback(Audio585060 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo p_info) {
        // Dialog 3 is dismissed first, whether or not info came back.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result still shows dialog 2, with artist, album and year blank rather than null.
        if (p_info != null) {
            owner.trackInfoArtist = p_info.artist;
            owner.trackInfoAlbum = p_info.album;
            owner.trackInfoYear = p_info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast text is always cleared, because a tag lookup has no stream metadata.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        // The flag is set before showDialog(2) is called.
        owner.showingTrackInfo = true;
        // The dialog is prepared after the fields and the flag are set, then shown.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

    final Audio585060 owner;
    final AudioItem item;
}
