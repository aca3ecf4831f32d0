package com.mivorio.didikempotdoryambyar.ilyasmusik;

import android.widget.Toast;

final class Audio602586$19 implements Runnable
{
	final Audio602586 outer;

	Audio602586$19(final Audio602586 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
