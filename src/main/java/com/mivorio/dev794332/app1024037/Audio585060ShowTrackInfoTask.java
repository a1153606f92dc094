/*
 * Fills the owner's track info fields from the item alone and shows dialog 2, with the item's
 * title and description and every tag field set to an empty string.
 */
package com.mivorio.dev794332.app1024037;

final class Audio585060ShowTrackInfoTask implements Runnable {
    Audio585060ShowTrackInfoTask(Audio585060 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Used when no track info can be fetched. The same dialog 2 is shown with only the item's
        // title and description, and every other field blank.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // Here the dialog is prepared before the fields are filled, while the callback prepares it
        // after.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The views are refreshed only once every field has been assigned.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio585060 owner;
    final AudioItem item;
}
