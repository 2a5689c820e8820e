package com.solsarix.bible.luther;

import android.widget.Toast;

final class Audio193332$19 implements Runnable {
	
	final Audio193332 owner;
	
	Audio193332$19(Audio193332 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		// No track info dialog is shown on this path.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
