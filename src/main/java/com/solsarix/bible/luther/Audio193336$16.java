package com.solsarix.bible.luther;

 final class Audio193336$16 implements com.solsarix.bible.luther.MediaCallbacks.Listener {
     final com.solsarix.bible.luther.Audio193336 owner;
     final com.solsarix.bible.luther.AudioItem item;
     
     Audio193336$16(com.solsarix.bible.luther.Audio193336 audio193336, com.solsarix.bible.luther.AudioItem audioitem) {
    	 owner = audio193336;
    	 item = audioitem;
     }

     @Override
     public final void onMetadataReceived(com.solsarix.bible.luther.TrackMetadata2 trackmetadata2)
     {
    	 // Passes on the metadata together with the item this listener was created for.
    	 com.solsarix.bible.luther.Audio193336.access$3100(owner, item, trackmetadata2);
     }

     @Override
     public final void onError(String s, int i)
     {
         // Only error codes -3 and -1 record s; every other code is ignored.
         if(i == -3 || i == -1) {
        	 owner.lastBadHtml = s;
         }
     }
 }
