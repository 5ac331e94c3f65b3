package com.Belrario.dirchihaja;

import android.widget.Toast;

final class Audioplayer_1580670820_2a3c9cef1e$19 implements Runnable {
    final Audioplayer_1580670820_2a3c9cef1e this$0;
    
    Audioplayer_1580670820_2a3c9cef1e$19(Audioplayer_1580670820_2a3c9cef1e this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        // removeDialog, not dismissDialog, so dialog 3 is built anew the next time it is shown.
        this$0.removeDialog(3);
        // This path shows only the toast and no track info dialog.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
