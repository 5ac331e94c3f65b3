package com.Belrario.dirchihaja;

/**
 * Callback for a track info lookup on one AudioItem.
 */
final class Audioplayer_1580670820_2a3c9cef1e$17 implements TrackInfoCallback {
    final Audioplayer_1580670820_2a3c9cef1e this$0;
    final AudioItem val$item;
    
    Audioplayer_1580670820_2a3c9cef1e$17(Audioplayer_1580670820_2a3c9cef1e this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo pTrackInfo) {
        // Replace the waiting dialog with the track info dialog
        this$0.removeDialog(3);
        Audioplayer_1580670820_2a3c9cef1e.access$5300(this$0);
        // Title and location always come from the item; only artist, album and year come from the
        // lookup.
        this$0.trackTitle = val$item.title;
        if (pTrackInfo != null) {
            this$0.trackArtist = pTrackInfo.artist;
            this$0.trackAlbum = pTrackInfo.album;
            this$0.trackYear = pTrackInfo.year;
        } else {
            // A null result clears these fields to empty strings instead of keeping values from
            // the previous track.
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackComment = "";
        this$0.trackLocation = val$item.location;
        Audioplayer_1580670820_2a3c9cef1e.access$5100(this$0);
        // Set before showDialog(2), so it is already true when that dialog is created or prepared.
        this$0.trackInfoRequested = true;
        Audioplayer_1580670820_2a3c9cef1e.access$5500(this$0);
        this$0.showDialog(2);
    }
}
