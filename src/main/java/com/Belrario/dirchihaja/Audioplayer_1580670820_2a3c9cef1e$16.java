package com.Belrario.dirchihaja;

/**
 * Metadata callback for one AudioItem; both callbacks forward to the outer instance.
 */
final class Audioplayer_1580670820_2a3c9cef1e$16 implements MetadataTask.MetadataListener {
    final Audioplayer_1580670820_2a3c9cef1e this$0;
    final AudioItem val$item;
    
    Audioplayer_1580670820_2a3c9cef1e$16(Audioplayer_1580670820_2a3c9cef1e this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onMetadataLoaded(TrackInfo pMetadata) {
        // Passes the item captured when the listener was made, so the metadata is paired with that
        // item.
        Audioplayer_1580670820_2a3c9cef1e.access$3300(this$0, val$item, pMetadata);
    }
    
    @Override
    public final void onError(String pAPIKey, int pEBNEMResultCode) {
        // Only these result codes keep the returned key
        if (pEBNEMResultCode == -3 || pEBNEMResultCode == -1) {
            // Any other result code leaves the earlier key in place.
            this$0.apiKey = pAPIKey;
        }
    }
}
