package com.solsarix.bible.luther;

import android.widget.Toast;

final class Audio193192$19 implements Runnable {
    final Audio193192 owner;
    
    Audio193192$19(final Audio193192 owner){
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
