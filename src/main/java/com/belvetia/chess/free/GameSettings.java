/*
 * Keeps one in-memory copy of the game's preferences, loaded from the "MyPrefsFile" shared
 * preferences when an instance is built and written back one key per setter call. getInstance
 * hands out a shared instance, rebuilding it from storage whenever the caller passes a different
 * Context. Getters only return cached fields, and each setter updates its field and then commits
 * that single key synchronously. Player two's color is never stored: it is derived from player
 * one's, 1 when player one is 0 and 0 otherwise.
 */
package com.belvetia.chess.free;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Maintains user preferences from one session to the next
 */
public final class GameSettings 
{
	/**
	 * Replaced, not updated, whenever getInstance sees a Context other than the one it was built
	 * with.
	 */
	private static GameSettings instance = null;
	
	private Context context;
	private SharedPreferences prefs;
	private boolean soundEnabled;
	private boolean rotateBoard;
	private boolean moveClock;
	private long initialTime;
	private long timeAddition;
	private long thinkTime;
	private String playerOneName;
	private String playerTwoName; 
	private int targetScreen;
	private int gameMode;
	private int playerOneColor;
	private int playerTwoColor;
	private float difficultyLevel;
	private long playerOneTime;
	private long playerTwoTime;
	private int playerOneWinCount;
	private int playerTwoWinCount;
	private boolean gameSaved;
	
	/**
	 * Constructor (attempt to create/load game settings from previous sessions if possible )
	 * @param context The application context for accessing resources.
	 */
	private GameSettings( Context context )
	{
		// When nothing is stored, sound and board rotation default to on, and difficulty defaults
		// to 0.5.
		this.context = context;
		// Every key below is read from and written to this one file; key names are case-sensitive,
		// so the lowercase "thinktime", "gamesaved" and win-count keys must match the setters'
		// spellings exactly.
		prefs = this.context.getSharedPreferences("MyPrefsFile", Context.MODE_MULTI_PROCESS);
		
		soundEnabled = prefs.getBoolean("soundEnabled", true);
		rotateBoard = prefs.getBoolean("rotateBoard", true);
		moveClock = prefs.getBoolean("moveClock", false);
		initialTime = prefs.getLong("initialTime", 5);
		// ComputerMoveTask multiplies think time by 60 and passes it on as seconds, so the default
		// of 5 gives 300.
		thinkTime = prefs.getLong("thinktime", 5);
		timeAddition = prefs.getLong("timeAddition", 0);
		playerOneName = prefs.getString("playerOneName", "");
		playerTwoName= prefs.getString("playerTwoName", "");
		targetScreen = prefs.getInt("targetScreen", 0);
		gameMode = prefs.getInt("gameMode", 0);
		playerOneColor = prefs.getInt("playerOneColor", 1);
		
		// Stored 0 gives player two 1, stored 1 (the default) gives 0, and any other stored value
		// also gives 0.
		if( playerOneColor == 0 )
		{
			playerTwoColor = 1;
		}
		else
		{
			playerTwoColor = 0;
		}
		
		difficultyLevel = prefs.getFloat("difficultyLevel", 0.5f);
		playerOneTime = prefs.getLong("playerOneTime", 0);
		playerTwoTime = prefs.getLong("playerTwoTime", 0);
		gameSaved = prefs.getBoolean("gamesaved", false);
		playerOneWinCount = prefs.getInt("playeronewincount", 0);
		playerTwoWinCount = prefs.getInt("playertwowincount", 0);
	}
	
	/**
	* Returns an instance to an already created GameSettings object.
	* @return A GameSettings object.
	*/
	public static synchronized GameSettings getInstance(Context c) 
	{
        // A first call builds the instance; a call with a different Context, compared by
        // reference, discards the old object and rereads every value from storage. Being
        // synchronized, two threads cannot build separate instances at once.
        if( instance == null )
        {
            instance = new GameSettings(c);
        }
        else if( instance.context != c ) // new context for new view
        {
        	instance = new GameSettings(c);
        }

        return instance;
    }
	
	/**
	 * @return True if the sound is enabled or not.
	 */
	public final boolean getSoundEnabled() { 
		return soundEnabled; 
	}
	
	public final boolean getRotateBoard() {
		return rotateBoard;
	}
	
	public final boolean getMoveClock() {
		return moveClock;
	}
	
	public final long getInitialTime() {
		return initialTime;
	}
	
	public final long getThinkTime() {
		return thinkTime;
	}
	
	public final long getTimeAddition() {
		return timeAddition;
	}
	
	public final String getPlayerOneName(boolean forFile) {
		// With forFile true, a null, empty or whitespace-only name becomes "Player 1"; with
		// forFile false the stored name is returned as is, possibly empty.
		if( forFile && (playerOneName==null || playerOneName.trim().equals("")) ) {
			return "Player 1";
		}
		else {
			return playerOneName;
		}
	}
	public final String getPlayerTwoName(boolean forFile) {
		if( forFile && (playerTwoName==null || playerTwoName.trim().equals("")) ) {
			// The fallback follows the current game mode: mode 0 gives "Computer", any other mode
			// "Player 2".
			return gameMode == 0 ? "Computer" : "Player 2";
		}
		else {
			return playerTwoName;
		}
	}
	
	public final int getTargetScreen() {
		return targetScreen;
	}
	
	public final int getGameMode() {
		return gameMode;
	}
	
	public final int getPlayerOneColor() {
		return playerOneColor;
	}
	
	/**
	 * Derived, never persisted; it only changes through the constructor or setPlayerOneColor.
	 */
	public final int getPlayerTwoColor() {
		return playerTwoColor;
	}
		
	public final float getDifficultyLevel() {
		return difficultyLevel;
	}
	
	public final long getPlayerOneTime() {
		return playerOneTime;
	}
	
	public final long getPlayerTwoTime() {
		return playerTwoTime;
	}
	
	public final boolean getGameSaved() {
		return gameSaved;
	}
	
	public final int getPlayerOneWinCount() {
		return playerOneWinCount;
	}
	
	public final int getPlayerTwoWinCount() {
		return playerTwoWinCount;
	}
	
	/**
	 * Set whether or not the sound should play in the game.
	 * @param enabled true for sound, false for silence.
	 */
	public final void setSoundEnabled( boolean enabled ) 
	{
		this.soundEnabled = enabled;
		
		// commit writes synchronously and returns whether the write succeeded; that result is
		// ignored here and in every other setter.
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("soundEnabled", soundEnabled);
		edit.commit();
	}
	
	public final void setRotateBoard(boolean setting) {
		this.rotateBoard = setting;
		
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("rotateBoard", this.rotateBoard);
		edit.commit();
	}
	
	public final void setMoveClock(boolean setting) {
		this.moveClock = setting;
		
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("moveClock", this.moveClock);
		edit.commit();
	}
	
	public final void setInitialTime(long setting) {
		this.initialTime = setting;
		
		SharedPreferences.Editor edit = prefs.edit();
		edit.putLong("initialTime", this.initialTime);
		edit.commit();
	}
	
	public final void setThinkTime(long setting) {
		this.thinkTime = setting;
		
		SharedPreferences.Editor edit = prefs.edit();
		// Saved under the lowercase key "thinktime", which the constructor reads back under the
		// same spelling.
		edit.putLong("thinktime", this.thinkTime);
		edit.commit();
	}
	
	public final void setTimeAddition(long setting) {
		this.timeAddition = setting;
		
		SharedPreferences.Editor edit = prefs.edit();
		edit.putLong("timeAddition", this.timeAddition);
		edit.commit();
	}
	
	public final void setPlayerOneName(String setting) {
		this.playerOneName = setting;
		
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("playerOneName", this.playerOneName);
		edit.commit();
	}
	
	public final void setPlayerTwoName(String setting) {
		this.playerTwoName = setting;
		
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("playerTwoName", this.playerTwoName);
		edit.commit();
	}
	
	public final void setTargetScreen(int setting) {
		this.targetScreen = setting;
		
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("targetScreen", this.targetScreen);
		edit.commit();
	}
	
	public final void setGameMode(int setting) {
		this.gameMode = setting;
		
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("gameMode", this.gameMode);
		edit.commit();
	}
		
	public final void setDifficultyLevel(float setting) 
	{
		this.difficultyLevel = setting;
		
		// save the difficulty in the preferences file
		SharedPreferences.Editor edit = prefs.edit();
		edit.putFloat("difficultyLevel", this.difficultyLevel);
		edit.commit();
	}
	
	public final void setPlayerOneColor(int newColor)
	{
		// Only 0 and 1 change the colors, always keeping the two players opposite; any other value
		// leaves both fields as they were but still commits the current player one color.
		if(newColor==1)
		{
			playerOneColor = 1;
			playerTwoColor = 0;
		}
		else if(newColor==0)
		{
			playerOneColor = 0;
			playerTwoColor = 1;
		}
		
		// save the color in the preferences file
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("playerOneColor", playerOneColor);
		edit.commit();
	}
	
	public final void setPlayerOneTime(long setting) 
	{
		this.playerOneTime = setting;
		
		// save the time in the preferences file
		SharedPreferences.Editor edit = prefs.edit();
		edit.putLong("playerOneTime", this.playerOneTime);
		edit.commit();
	}
	
	public final void setPlayerTwoTime(long setting) 
	{
		this.playerTwoTime = setting;
		
		// save the time in the preferences file
		SharedPreferences.Editor edit = prefs.edit();
		edit.putLong("playerTwoTime", this.playerTwoTime);
		edit.commit();
	}
	
	public final void setGameSaved(boolean state) 
	{
		this.gameSaved = state;
		
		// save the flag in the preferences file
		SharedPreferences.Editor edit = prefs.edit();
		// Lowercase key "gamesaved" matches the constructor's read, which defaults to false when
		// absent.
		edit.putBoolean("gamesaved", this.gameSaved);
		edit.commit();
	}
	
	public final void setPlayerOneWinCount(int setting)
	{
		playerOneWinCount = setting;
		
		SharedPreferences.Editor edit = prefs.edit();
		// Win counts use lowercase keys; any int is accepted, including negatives, with no bounds
		// check.
		edit.putInt("playeronewincount", this.playerOneWinCount);
		edit.commit();
	}
	
	public final void setPlayerTwoWinCount(int setting)
	{
		playerTwoWinCount = setting;
		
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("playertwowincount", this.playerTwoWinCount);
		edit.commit();
	}
}
