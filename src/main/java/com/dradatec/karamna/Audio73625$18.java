/*
 * Opens the track info dialog for one item with only its title and description, all other fields
 * blank, after removing dialog 3 and cancelling the owner's loader.
 */
package com.dradatec.karamna;

final class Audio73625$18 implements Runnable {
        final Audio73625 owner;

        Audio73625$18(Audio73625 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public void run() {
        	owner.removeDialog(3);
        	owner.cancelLoader();
    		owner.trackInfoTitle = item.title;
    		owner.trackInfoArtist = "";
    		owner.trackInfoAlbum = "";
    		owner.trackInfoYear = "";
    		owner.trackInfoShoutcast = "";
        	owner.trackInfoDescription = item.description;
        	
        	owner.removeExistingDialog();
        	owner.showingTrackInfo = true;
        	owner.createLayout();
        	owner.showDialog(2);

            // Analytics
        	Analytics.trackEvent("Audio", "Show Track Info", 
        				 "Error (AssetFileDescriptor)");
        }
        
        private final AudioItem item;
    }
