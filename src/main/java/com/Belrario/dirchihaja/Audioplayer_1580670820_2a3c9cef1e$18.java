package com.Belrario.dirchihaja;

/**
 * Fallback that shows dialog 2 with only the item's title and location.
 */
final class Audioplayer_1580670820_2a3c9cef1e$18 implements Runnable {
    final Audioplayer_1580670820_2a3c9cef1e this$0;
    final AudioItem val$item;
    
    Audioplayer_1580670820_2a3c9cef1e$18(Audioplayer_1580670820_2a3c9cef1e this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        // Show the track info dialog without fetched details
        this$0.removeDialog(3);
        Audioplayer_1580670820_2a3c9cef1e.access$5300(this$0);
        Audioplayer_1580670820_2a3c9cef1e.access$5500(this$0);
        this$0.trackTitle = val$item.title;
        // These are cleared so that no details from a previous track are shown.
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackComment = "";
        this$0.trackLocation = val$item.location;
        Audioplayer_1580670820_2a3c9cef1e.access$5100(this$0);
        // Set before showDialog(2), so it is already true when that dialog is created or prepared.
        this$0.trackInfoRequested = true;
        this$0.showDialog(2);
    }
}
