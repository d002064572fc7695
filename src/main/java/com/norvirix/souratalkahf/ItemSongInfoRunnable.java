/*
 * Fills the activity's song info fields from the item's title and location alone, blanking artist,
 * album, genre and comment, then marks the info as shown and opens dialog 2 after removing dialog
 * 3.
 */
package com.norvirix.souratalkahf;

/**
* Shows the song information dialog with the item's own details only, leaving the extended fields empty.
*/
final class ItemSongInfoRunnable
implements Runnable {
    final Audioplayer_1605883570_247a4e28df activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.resetSongInfoDialog();
        // Runs before the new fields are filled, so it works on whatever the reset left in them.
        activity.refreshSongInfoState();
        activity.songInfoTitle = item.title;
        activity.songInfoArtist = "";
        activity.songInfoAlbum = "";
        activity.songInfoGenre = "";
        activity.songInfoComment = "";
        activity.songInfoLocation = item.location;
        activity.updateSongInfoDialog();
        activity.songInfoShown = true;
        activity.showDialog(2);
    }

    ItemSongInfoRunnable(Audioplayer_1605883570_247a4e28df activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
