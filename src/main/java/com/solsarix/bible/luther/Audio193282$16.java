/*
 * Forwards media callbacks for one AudioItem to its Audio193282 owner. Metadata goes to
 * showTrackInfo together with that item, and error codes -3 and -1 store the invalid response in
 * lastInvalidHtml. Any other error code is ignored.
 */
package com.solsarix.bible.luther;

		final class Audio193282$16 implements MediaCallbacks.Listener
		{
			Audio193282$16(Audio193282 owner, AudioItem item)
			{
				this.owner = owner;
				this.item = item;
			}

			final Audio193282 owner;
			final AudioItem item;

			@Override
			public final void onMetadata(TrackMetadata2 mediaMetadata)
			{
				owner.showTrackInfo(item, mediaMetadata);
			}

			@Override
			public final void onError(String invalidResponse, int errorCode)
			{
				if (errorCode == -3)
					owner.lastInvalidHtml = invalidResponse;
				else if (errorCode == -1)
					owner.lastInvalidHtml = invalidResponse;
			}
		}
