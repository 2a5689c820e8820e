package com.solsarix.bible.luther;

import android.widget.Toast;

final class Audio193333$19
	implements Runnable
{
	Audio193333$19(Audio193333 audio193333)
	{
		super();
		this$0 = audio193333;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio193333 this$0;
	
}
