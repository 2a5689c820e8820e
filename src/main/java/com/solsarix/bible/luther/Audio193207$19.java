package com.solsarix.bible.luther;

import android.widget.Toast;

// Toast the "unable to get track info" message.
        	    
final class Audio193207$19 implements Runnable {
	final Audio193207 outer;
            	
	Audio193207$19(Audio193207 outer) {
	    this.outer = outer;
	}
	
	@Override
	public final void run() {
	    outer.removeDialog(3);
	    // Toast a message:
	    Toast.makeText(outer,
	    R.string.unable_to_get_track_info,
	            				Toast.LENGTH_LONG).show();
	}
}
