package com.Belrario.dirchihaja;

/**
 * Fallback for the track info dialog: only the item's title and file are known, and every other
 * field is cleared.
 */
final class AudioplayerActivity$18
   implements Runnable
{
   final AudioItem item;
   final AudioplayerActivity outer;

   AudioplayerActivity$18(AudioplayerActivity activity, AudioItem audioitem)
   {
      outer = activity;
      item = audioitem;
   }

   @Override
   public void run()
   {
      // Same order as the track-info listener: dismiss dialog 3, fill the fields, then show dialog
      // 2.
      outer.removeDialog(3);
      AudioplayerActivity.access$5300(outer);
      AudioplayerActivity.access$5500(outer);
      outer.infoTitle = item.title;
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoGenre = "";
      outer.infoComment = "";
      outer.infoFile = item.location;
      AudioplayerActivity.access$5100(outer);
      outer.showingTrackInfo = true;
      outer.showDialog(2);
   }
}
