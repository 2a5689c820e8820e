package com.solsarix.bible.luther;

		final class Audio193282$16 implements MediaCallbacks.Listener
		{
			Audio193282$16(Audio193282 l$p, AudioItem l$a)
			{
				this.l$p = l$p;
				this.l$a = l$a;
			}

			final Audio193282 l$p;
			final AudioItem l$a;

			@Override
			public final void onMetadataReceived(TrackMetadata2 mediaMetadata)
			{
				Audio193282.showTrackInfo(l$p, l$a, mediaMetadata);
			}

			@Override
			public final void onError(String invalidResponse, int errorCode)
			{
				if (errorCode == -3)
					l$p.lastInvalidHtml = invalidResponse;
				else if (errorCode == -1)
					l$p.lastInvalidHtml = invalidResponse;
			}
		}
