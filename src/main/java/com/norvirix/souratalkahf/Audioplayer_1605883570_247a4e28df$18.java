package com.norvirix.souratalkahf;

/**
* Shows the song information dialog with the item's own details only, leaving the extended fields empty.
*/
final class Audioplayer_1605883570_247a4e28df$18
implements Runnable {
    final Audioplayer_1605883570_247a4e28df this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.resetSongInfoDialog();
        this$0.refreshSongInfoState();
        this$0.songInfoTitle = val$item.title;
        // Only the item's own title and location are known here, so every extended field is
        // emptied.
        this$0.songInfoArtist = "";
        this$0.songInfoAlbum = "";
        this$0.songInfoGenre = "";
        this$0.songInfoComment = "";
        this$0.songInfoLocation = val$item.location;
        this$0.updateSongInfoDialog();
        this$0.songInfoShown = true;
        this$0.showDialog(2);
    }

    Audioplayer_1605883570_247a4e28df$18(Audioplayer_1605883570_247a4e28df this$0, final AudioItem paramItem)
    {
        this.this$0 = this$0;
        val$item = paramItem;
    }
}
