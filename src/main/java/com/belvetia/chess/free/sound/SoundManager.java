/*
 * A lazily created shared instance preloads a fixed set of sound clips into MediaPlayer objects
 * keyed by name, then plays them on request. loadSounds must run with a Context before playSound
 * has anything to play. Names never loaded, or whose clip failed to load, are ignored without
 * error.
 */
package com.belvetia.chess.free.sound;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.belratec.chess.R;

import java.util.Hashtable;

/**
 * 
 * Class SoundManager
 * 
 * Sound Manager class provides capability for playing sound during various stages of the game.
 * 
 * 
 */
public final class SoundManager {

    private static SoundManager instance = null;
    private Hashtable<String, MediaPlayer> sounds = null;

    private SoundManager() {
        super();
        sounds = new Hashtable<>();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }

        return instance;
    }

    public final void loadSounds(Context context) {
		loadSound(context, "button-pressed",    R.raw.sound_button_pressed);
		loadSound(context, "sound-captured",    R.raw.sound_piece_captured);
		loadSound(context, "sound-castle",      R.raw.sound_castle);
		loadSound(context, "sound-check",       R.raw.sound_check);
		loadSound(context, "sound-draw",        R.raw.sound_draw);
		loadSound(context, "sound-enpassent",   R.raw.sound_en_passant);
		loadSound(context, "sound-lost",        R.raw.sound_game_lost);
		loadSound(context, "sound-moved-1",     R.raw.sound_piece_moved_1);
		loadSound(context, "sound-moved-2",     R.raw.sound_piece_moved_2);
		loadSound(context, "sound-moved-3",     R.raw.sound_piece_moved_3);
		loadSound(context, "sound-option-changed",     R.raw.sound_option_value_changed);
		loadSound(context, "sound-promoted",    R.raw.sound_piece_promoted);
		loadSound(context, "sound-swapped",     R.raw.sound_pieces_swapped);
		loadSound(context, "sound-won",         R.raw.sound_game_won);
    }
    
    /**
     * MediaPlayer.create returns null when it cannot prepare the resource. Such clips, and any
     * exception thrown here, are skipped, so the remaining loads still run.
     */
    private void loadSound(Context context, String refKey, int mediaID) {
        try {
        	
        	MediaPlayer mp = MediaPlayer.create(context, mediaID);
        	
        	if ( mp != null )  {
        		sounds.put(refKey, mp);
        	}
        	
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void playSound(String soundName) {
    	
    	// soundName must not be null, because Hashtable.get throws on a null key and this call is
    	// outside the try.
    	MediaPlayer mp = sounds.get(soundName);

    	if ( mp != null ) {
    		try {
    			// Exceptions from start, such as a player in an illegal state, are logged and
    			// swallowed so that play continues.
    			mp.start();
    		} catch (Exception e) {
    			e.printStackTrace();
    			Log.e("Exception", getClass().getSimpleName() + ": Caught Exception in startPlayer: " + e);
    		}
    	}
    }

}
