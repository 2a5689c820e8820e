/*
 * Removes dialog 3 and shows a long toast saying track info is unavailable, with the owner serving
 * as the toast's Context.
 */
package com.solsarix.bible.luther;

import android.widget.Toast;

final class TrackInfoUnavailableToast implements Runnable
{
  final Audio193213 owner;
  
  TrackInfoUnavailableToast(Audio193213 o) {
    owner = o;
  }
  
  @Override
  public final void run()
  { 
    owner.removeDialog(3);
    
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
