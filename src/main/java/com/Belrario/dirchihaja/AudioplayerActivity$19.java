package com.Belrario.dirchihaja;

import android.widget.Toast;

/**
 * Used when track info cannot be fetched: it closes dialog 3 and tells the user.
 */
final class AudioplayerActivity$19
   implements Runnable
{
   final AudioplayerActivity outer;

   AudioplayerActivity$19(AudioplayerActivity activity)
   {
      outer = activity;
   }

   @Override
   public void run()
   {
      outer.removeDialog(3);
      // A duration of 1 is Toast.LENGTH_LONG.
      Toast.makeText(outer, com.Belrario.dirchihaja.R.string.unable_to_get_track_info, 1).show();
   }
}
