package com.Belrario.dirchihaja;

/**
 * Listener for metadata fetched for one AudioItem; results go back to the outer activity.
 */
final class AudioplayerActivity$16 implements MetadataTask.MetadataListener
{
   final AudioItem item;
   final AudioplayerActivity outer;

   AudioplayerActivity$16(AudioplayerActivity activity, AudioItem audioitem)
   {
      outer = activity;
      item = audioitem;
   }

   @Override
   public void onError(String message, int code)
   {
      // Only codes -3 and -1 update the status message; other codes are ignored.
      if (code == -3 || code == -1)
      {
         outer.statusMessage = message;
      }
   }

   @Override
   public void onMetadataLoaded(TrackInfo mediametadata)
   {
      AudioplayerActivity.access$3300(outer, item, mediametadata);
   }
}
