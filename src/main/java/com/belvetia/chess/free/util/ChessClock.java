/*
 * Tracks elapsed milliseconds as a stored total, seeded with a time bank, plus a live segment
 * measured from the last resume. Only updateRunningTime refreshes the live segment, so it must be
 * called before getElapsedSeconds to get current time. pause folds in the segment as last
 * refreshed.
 */
package com.belvetia.chess.free.util;

public final class ChessClock {

    private long startTime = 0;
    private boolean running = false;
    private long accumulated = 0;
    private long runningTime = 0;

    public ChessClock(long timebank) {
    	startTime = 0;
    	accumulated = timebank;
        running = false;
    }
    
    /**
     * Pause the clock.
     */
    public final void pause() {
    	if ( running ) {
    		running = false;
    		accumulated += runningTime;
    		runningTime = 0;
    	}
    }
    
    /**
     * Resume a paused clock.
     */
    public final void resume() {
    	if ( !running ) {
    		running = true;
    		runningTime = 0;
    		startTime = System.currentTimeMillis(); 
    	}
    }
    
    /**
     * Stops the clock and clears all accumulated time.
     */
    public final void reset() {
    	startTime = 0;
    	accumulated = 0;
    	runningTime = 0;
    	running = false;
    }
    
    /**
     * This can make the total negative, and formatTime then shows 0:00.
     */
    public final void subtractTime(long milliseconds) {
    	accumulated -= milliseconds;
    }
    
    /**
     * Returns the total elapsed time in seconds.
     * @return long
     */
    public final long getElapsedSeconds() {
    	if ( running ) {
    		long totalTime = accumulated + runningTime;
    		// Integer division truncates, so 61999 ms reports 61 seconds.
    		return ( totalTime / 1000 );
    	}
    	else {
    		return ( accumulated / 1000 );
    	}
    }
    
    public static String formatTime(long totalSeconds) {
		if (totalSeconds < 0) {
			totalSeconds = 0;
		}
		long minutes = totalSeconds / 60;
		long seconds = totalSeconds % 60;
		// Seconds are padded to two digits: 65 gives 1:05 and 600 gives 10:00.
		if (seconds < 10) {
			return minutes + ":0" + seconds;
		} else {
			return minutes + ":" + seconds;
		}
	}
    
    public final void updateRunningTime() {
    	if ( running ) {
    		runningTime = System.currentTimeMillis() - startTime;	
    	}
    }
}
