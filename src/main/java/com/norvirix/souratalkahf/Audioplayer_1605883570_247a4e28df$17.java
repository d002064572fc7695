package com.norvirix.souratalkahf;

/**
* An anonymous update callback to perform when the extended track info is available. Update the song information dialog with
* the track's details and then invoke it to view them. The info is null if extended information could not be retrieved.
*/
final class Audioplayer_1605883570_247a4e28df$17
implements TrackInfoCallback {
    final Audioplayer_1605883570_247a4e28df this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown, so both are not on screen together.
        this$0.removeDialog(3);
        this$0.resetSongInfoDialog();
        this$0.songInfoTitle = val$item.title;
        // With null info the extended fields are set to empty strings, so the dialog never shows
        // details left over from an earlier track.
        if (info != null) {
            this$0.songInfoArtist = info.artist;
            this$0.songInfoAlbum = info.album;
            this$0.songInfoGenre = info.genre;
        } else
        {
            this$0.songInfoArtist = "";
            this$0.songInfoAlbum = "";
            this$0.songInfoGenre = "";
        }
        this$0.songInfoComment = "";
        this$0.songInfoLocation = val$item.location;
        this$0.updateSongInfoDialog();
        this$0.songInfoShown = true;
        // This runs after songInfoShown is set, unlike the Runnable variant, which refreshes
        // before filling the fields.
        this$0.refreshSongInfoState();
        this$0.showDialog(2);
    }

    Audioplayer_1605883570_247a4e28df$17(Audioplayer_1605883570_247a4e28df this$0,
               final AudioItem paramItem)
    {
        this.this$0 = this$0;
        val$item = paramItem;
    }
}
