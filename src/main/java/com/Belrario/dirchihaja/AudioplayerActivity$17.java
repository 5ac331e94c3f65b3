package com.Belrario.dirchihaja;

final class AudioplayerActivity$17 implements TrackInfoCallback
{
   final AudioItem item;
   final AudioplayerActivity outer;

   AudioplayerActivity$17(AudioplayerActivity activity, AudioItem audioitem)
   {
      outer = activity;
      item = audioitem;
   }

   @Override
   public void onTrackInfo(TrackInfo albumInfo)
   {
      // Dialog 3 is dismissed before track info is filled in and dialog 2 is shown.
      outer.removeDialog(3);
      AudioplayerActivity.access$5300(outer);
      outer.infoTitle = item.title;
      // A null result clears artist, album and genre so that values from an earlier track are not
      // shown.
      if (null != albumInfo)
      {
         outer.infoArtist = albumInfo.artist;
         outer.infoAlbum = albumInfo.album;
         outer.infoGenre = albumInfo.genre;
      }
      else
      {
         outer.infoArtist = "";
         outer.infoAlbum = "";
         outer.infoGenre = "";
      }
      outer.infoComment = "";
      outer.infoFile = item.location;
      AudioplayerActivity.access$5100(outer);
      // The flag is set before dialog 2 opens.
      outer.showingTrackInfo = true;
      AudioplayerActivity.access$5500(outer);
      outer.showDialog(2);
   }
}
