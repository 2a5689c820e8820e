package com.solsarix.bible.luther;

/**
 * Receives the track metadata for the track info dialog.
 *
 */
final class TrackInfoListener implements MediaCallbacks.Listener
{
  final Audio193213 owner;
  final AudioItem item;

  TrackInfoListener(Audio193213 a, AudioItem i) {owner = a; item = i;}
  
  @Override
  public final void onMetadata(TrackMetadata2 mediaMetadata) {
    // Passes the metadata along with the item this listener was created for.
    owner.showTrackInfo(item, mediaMetadata);
  }
  
  // Keeps the text only for the codes -3 and -1
  @Override
  public final void onError(String streamUrl, int errCode) {
    // Any other error code leaves owner.lastBadHtml unchanged; no dialog is shown from here.
    if (errCode == -3 
        || errCode == -1) {
      owner.lastBadHtml = streamUrl;
    }
  }
}
