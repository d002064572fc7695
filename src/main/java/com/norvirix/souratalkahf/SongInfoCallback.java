package com.norvirix.souratalkahf;

/**
* The update callback to perform when the extended track info is available. Update the song information dialog with
* the track's details and then invoke it to view them. The info is null if extended information could not be retrieved.
*/
final class SongInfoCallback
implements TrackInfoCallback {
    final Audioplayer_1605883570_247a4e28df activity;
    final AudioItem item;

    /**
     * info is null when the file has no tags. A read error never reaches this method, because
     * retrieve runs its error runnable instead.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown, so both are not on screen together.
        activity.removeDialog(3);
        activity.resetSongInfoDialog();
        activity.songInfoTitle = item.title;
        // With null info the extended fields are set to empty strings, so the dialog never shows
        // details left over from an earlier track.
        if (info != null) {
            // TrackInfo.retrieve turns each missing tag into an empty string, so these are never
            // null.
            activity.songInfoArtist = info.artist;
            activity.songInfoAlbum = info.album;
            activity.songInfoGenre = info.genre;
        } else
        {
            activity.songInfoArtist = "";
            activity.songInfoAlbum = "";
            activity.songInfoGenre = "";
        }
        // The comment is emptied in both branches, because TrackInfo carries no comment tag.
        activity.songInfoComment = "";
        activity.songInfoLocation = item.location;
        activity.updateSongInfoDialog();
        activity.songInfoShown = true;
        // This runs after songInfoShown is set, unlike ItemSongInfoRunnable, which refreshes
        // before filling the fields.
        activity.refreshSongInfoState();
        activity.showDialog(2);
    }

    SongInfoCallback(Audioplayer_1605883570_247a4e28df activity,
               final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
