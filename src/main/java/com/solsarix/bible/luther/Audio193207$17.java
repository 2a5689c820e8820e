/*
 * When track metadata loads, dismisses the wait dialog (3) and takes the Wi-Fi lock. It then
 * copies the item's title and description, and the metadata's artist, album and year, into the
 * outer activity, using empty strings when the metadata is null. Finally it formats and shows the
 * info dialog (2) and logs an analytics event.
 */
package com.solsarix.bible.luther;

// Display the track info.
final class Audio193207$17 implements MetadataCallback {
        	    
	final Audio193207 outer;
	final AudioItem item;
	
	Audio193207$17(Audio193207 outer, AudioItem item) {
	    this.outer = outer;
	    this.item = item;
	}
	            	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
	            		
	    // Dismiss the wait dialog.
	    outer.removeDialog(3);
	    outer.acquireWifiLock();
	            		
    	outer.infoTitle = item.title;
    	if (metadata != null) {
    		outer.infoArtist = metadata.artist;
    		outer.infoAlbum = metadata.album;
    		outer.infoYear = metadata.year;
    	} else {
    		outer.infoArtist = "";
    		outer.infoAlbum = "";
    		outer.infoYear = "";
    	}
    	outer.infoShoutcast = "";
    	outer.infoDescription = item.description;
    	outer.formatTrackInfo();
            		
    	// Show the main dialog box.
    	outer.showingTrackInfo = true;
    	outer.setControlVisibility();
    	outer.showDialog(2);
            		
    	Analytics.logEvent("Audio", "Show Track Info", 
                    		"MediaMetadata");
            	}

        	}
