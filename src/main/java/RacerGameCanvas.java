/*
 * Runs a pseudo-3D racing game on a MIDP canvas: runGameLoop steps a state machine through menus,
 * countdown, racing and results once per frame, and paint draws the current state into an
 * off-screen buffer and copies it to the screen. keyPressed and keyReleased only switch states or
 * set held-key flags. updatePhysics turns those flags into speed, steering and sliding, and the
 * drawing methods project the road, scenery and opponent cars from the shared position, curve and
 * slope fields. Race times are counted in frames and turned into clock text by formatTime and
 * formatLapTime. Ten best times per table are kept in arrays and written through
 * DeviceUtil.saveRecord. initialize must run before the loop, because it sizes the buffer and
 * loads the sprite images that the drawing code indexes by position.
 */
import com.siemens.mp.game.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class RacerGameCanvas extends Canvas
{
	private static final boolean debug = false;
	/**
	 * Record name under which all four score tables are stored together as one byte block.
	 */
	private static final String recordStoreName = "RacerHS";
	/**
	 * Record name holding the player name as a single UTF string.
	 */
	private static final String playerNameKey = "PN";
	private static final int opponentCount = 4; // number of enemy cars on the track
	private static final int anchorTopLeft = Graphics.TOP | Graphics.LEFT;
	/**
	 * Number of score tables: table 0 holds competition totals and tables 1 to 3 hold the best
	 * times of tracks 1 to 3, so only those tracks are ranked (see the currentTrack < tableCount
	 * checks).
	 */
	private static final int tableCount = 4;
	/**
	 * Used with a 16-bit shift and a factor of 1000 to turn frame counts into milliseconds: one
	 * frame is 65536000 / 2227 >> 8 = 114 ms, which also paces the game loop.
	 */
	private static final int timeScale = 2227; // conversion factor for milliseconds
	// states
	private static final int STATE_IDLE = 0, STATE_TITLE = 1, STATE_LOGO_SLIDE = 2,
		STATE_INTRO_SLIDE = 3, STATE_START_MENU = 4, STATE_START_SLIDE_OUT = 5, STATE_NAME_DRAW = 10,
		STATE_NAME_SLIDE_IN = 11, STATE_NAME_MENU = 12, STATE_NAME_SLIDE_OUT = 13, STATE_MODE_MENU = 15,
		STATE_MODE_SLIDE_IN = 16, STATE_TRACK_MENU = 20, STATE_NAME_ENTRY = 50, STATE_LOADING = 60,
		STATE_READY = 61, STATE_COUNTDOWN = 29, STATE_RACING = 30, STATE_FINISHED = 40,
		STATE_FINAL = 90;
	// texts
	private static final String MENU_TEXTS[] = { /*0=*/"Start", "Anleitung", /*2=*/"Ok", "Namen ändern",
		/*4=*/"Spielername:", "Spielername", /*6=*/"Spieler", "Name", /*8=*/"Wettkampf",
		/*9=*/"Zeitfahren", /*10=*/"Kurs wählen", /*11=*/"Kurs laden...", /*12=*/"KURS",
		/*13=*/"Gewonnen!", "Verloren!", /*15=*/"Bestzeit:", /*16=*/"Spielende!",
		/*17=*/"Gesamtzeit:", /*18=*/"Geschafft!", "Super gefahren!", /*20=*/"Prima!",
		/*21=*/"Fantastisch!", /*22=*/"Gratulation!", /*23=*/"Gesamt:"
	};
	/**
	 * Indexed by track number minus one; competition mode runs through all six, while the track
	 * menu offers only the first three.
	 */
	private static final String TRACK_NAMES[] = { "Finnland", "Japan", "Spanien", "Kanada", "Deutschland", "USA"};
	/**
	 * Eight opponent sizes from far (row 0) to near (row 7); drawOpponents picks a row from the
	 * distance and cuts the sprite from column 34 of the car image at the listed y offset.
	 */
	private static final int[][] CAR_SPRITE_TABLE = {
		{ 7, 5, 0},  // 0	// width, height, y offset in the car sprite image
		{ 11, 8, 5},  // 1
		{ 16, 12, 13},  // 2
		{ 20, 15, 25},  // 3
		{ 24, 18, 40},  // 4
		{ 28, 21, 58},  // 5
		{ 32, 24, 79},  // 6
		{ 36, 27, 103}  // 7
	};
	// ground colours per track kind and distance band
	private static int[][] SHADE_COLORS = new int[3][10];
	static {
		// Shade runs from 100 down to 20 in steps of 10 (the test shade > 11 stops before 10),
		// writing indices 9 down to 1; drawRoad reads only indices 2, 4, 6 and 8.
		for (int shadeKind = 0; shadeKind < 3; ++shadeKind) {
			for (int shade = 100; shade > 11; shade -= 10) {
				switch (shadeKind) {
				case 0:
					// Kinds 0 and 1 use the same formula: as shade falls, red drops from 15, green
					// rises from 127 and blue drops from 127, so shade 100 gives 0xff0f7f7f and
					// shade 20 gives red 3, green 229, blue 26.
					SHADE_COLORS[0][shade / 10 - 1] = 0xff000000 + ((15 - ((15 * (100 - shade)) / 100)) << 16)
						+ ((127 + ((128 * (100 - shade)) / 100)) << 8)
						+ (127 - ((127 * (100 - shade)) / 100));
					break;
				case 1:
					SHADE_COLORS[1][shade / 10 - 1] = 0xff000000 + ((15 - ((15 * (100 - shade)) / 100)) << 16)
						+ ((127 + ((128 * (100 - shade)) / 100)) << 8)
						+ (127 - ((127 * (100 - shade)) / 100));
					break;
				case 2:
					// Kind 2 starts at red 191, green 63, blue 0 for shade 100 and reaches red
					// 242, green 191, blue 50 at shade 20.
					SHADE_COLORS[2][shade / 10 - 1] = 0xff000000 + ((191 + ((64 * (100 - shade)) / 100)) << 16)
						+ ((63 + ((160 * (100 - shade)) / 100)) << 8)
						+ (63 * (100 - shade)) / 100;
					break;
				}
			}
		}
	}
	/**
	 * Five square sizes for track side objects, from far to near; the rows are stacked in the
	 * object image at the listed y offsets.
	 */
	private static final int[][] OBJECT_SIZES = {
		// width, height, y offset
		{ 4, 4, 0},
		{ 6, 6, 4},
		{ 8, 8, 10},
		{ 10, 10, 18},
		{ 12, 12, 28}
	};
	// x offsets in the track side object image per track kind
	private static final int[] OBJECT_X_OFFSETS = { 0, 12, 22};
	// x and y offsets of the skid sprite for each steering frame
	private static final int[] SKID_OFFSETS = { 7, 13, 10, 12, 15, 10, 20, 12, 23, 13};
	private static final Font fontNormal = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static final Font fontBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	/**
	 * Returns 0 to value - 1: the unsigned shift clears the sign bit, so the remainder is never
	 * negative; value 0 throws ArithmeticException.
	 */
	public static int nextRandom(int value) {
		return (random.nextInt() >>> 1) % value;
	}
	/**
	 * screenHeight is the 65-pixel track area, not the canvas height; paint widens it to the full
	 * canvas only while drawing the bottom bar and speedometer.
	 */
	private int screenWidth, screenHeight;
	private int centerX, centerY;
	/**
	 * Every state is drawn into this full-canvas image first; paint then copies it to the screen
	 * at slideX, slideY.
	 */
	private Image backBuffer;
	private Graphics backGraphics;
	private int slideX = 0, slideY = 0; // transition animation
	/**
	 * Ten entries per table, best first; times are frame counts, and table 0 entries also carry
	 * the number of finished tracks in their 100000s.
	 */
	private String[][] scoreNames = new String[tableCount][10]; 
	private int[][] scoreTimes = new int[tableCount][10]; 
	private Image[] resultImages = new Image[tableCount]; // score table images
	/**
	 * Entries 3, 4 and 5 are released and reloaded between menus and races to save memory.
	 */
	private Image[] spriteImages; // images array for the imported sprites
	private String[] spriteNames = {"", "bg", "curve", "c", "intro", "menu", "puu", "gm", "booty", "num",
			// interface
			"alapalkki" }; // 10
	private RaceCanvas raceCanvas;
	/**
	 * Loop condition of runGameLoop; clearing it ends the loop, which sets it back to true on
	 * exit.
	 */
	public boolean running = true;
	/**
	 * Set while the canvas is off screen; runGameLoop sleeps in 100 ms steps until showNotify
	 * clears it.
	 */
	private boolean hidden = false;
	/**
	 * Set before this class shows another screen itself, so the hideNotify that follows does not
	 * open the menu again; showNotify clears it.
	 */
	private boolean pausedFlag = false;
	private int frameCounter; // counts frames and also uses to transition menu and countdown
	/**
	 * Race time in frames is finishFrame minus this value.
	 */
	private int raceStartFrame; // when race started
	private int finishFrame;
	private int animTick; // for background color
	private Track track;
	private int currentTrack;
	private int trackCurve; // curve of the track
	/**
	 * Forward speed in 1/256 units per frame, added to position each physics step; accelerate
	 * levels it off at 4736 and brake lowers it by 128 per frame.
	 */
	private int throttle;
	/**
	 * Acts as the player's sideways offset: the drawing code shifts the road, objects and cars by
	 * it, and updatePhysics clamps it to plus or minus 5600.
	 */
	private int lateralVelocity;
	/**
	 * Read from Track.slope at the player's position each step; the drawing code moves the road
	 * and sprites vertically by it.
	 */
	private int trackSlope;
	private int position; // player position on the track in 1/256 units
	private int horizonOffset; // depth of the first visible road band
	private int scrollOffset; // background position
	private int horizonLine; // the y value where the drawn track starts
	private boolean steerLeftHeld, steerRightHeld, accelHeld, brakeHeld; // held key states
	private String playerName = MENU_TEXTS[6];
	/**
	 * 4 is straight ahead; steerIndex >> 1 picks one of five 26-pixel rows of the player sprite.
	 */
	private int steerIndex = 4; // steering frame, 0-9
	/**
	 * Frames of collision shake left; while positive, accelerate adds nothing and paint jitters
	 * the player sprite.
	 */
	private int bumpTimer = 0;
	/**
	 * Zero-based place of the last race in its track table, or -1 if it did not get in; it picks
	 * the comparison time after a time trial and decides whether scores are saved.
	 */
	private int rankIndex = -1;
	private boolean racingMode; // competition mode or time mode
	private int totalTime; // summed race time of all tracks
	private int previousBestTime; // best time of the current track before this race
	/**
	 * Opponent Car objects, kept sorted by descending progress; created only in competition mode
	 * and set to null when leaving it.
	 */
	private Vector opponents;
	/**
	 * Highlighted entries of the start, name, mode and track menus; the first three toggle between
	 * 0 and 1, trackSel wraps over 0 to 2.
	 */
	private int menuSel = 0;
	private int optionSel = 0;
	private int modeSel = 0;
	private int trackSel = 0;
	/**
	 * Set by a key press in the finished state and consumed by runGameLoop once the player's car
	 * has stopped.
	 */
	private boolean continuePressed = false;
	/**
	 * Makes the result sound run once per race; reset when a countdown starts.
	 */
	private boolean highscoreSoundPlayed = false;
	private int state = STATE_IDLE;
	/**
	 * Start of the countdown, then of the race; finishCheck equals it until the finish line is
	 * crossed, which is how an unfinished race is detected.
	 */
	private long stateStartTime;
	private long finishCheck;
	/**
	 * -1 until the player's car has stopped after the finish, then the time of that moment, which
	 * drives the result message cycle and allows continuing.
	 */
	private long finishTime;
	/**
	 * Countdown beeps already played, so each second beeps once.
	 */
	private  int beepCount;
	public static Random random;
	/**
	 * Player place from computePlayerRank, 1 to 5 with four opponents.
	 */
	private int playerRank = 0;
	private boolean skidFlag = false; // should be drawn on next drawtrack

	static {
		// random generator for all classes
		random = new Random(System.currentTimeMillis());
	}
	/**
	 * Keeps the owning canvas, which supplies dialogs, menus, the progress display and the shared
	 * logo and press-a-key images.
	 */
	public RacerGameCanvas(RaceCanvas raceCanvas)
	{
		this.raceCanvas = raceCanvas;
	}
	/**
	 * Returns the array field itself, so images built later by buildResultImage appear in it.
	 */
	public Image[] getResultImages()
	{
		return resultImages;
	}
	/**
	 * Opens the pause menu when the canvas leaves the screen, unless this class caused the switch,
	 * then marks it hidden so the game loop waits.
	 */
	public void hideNotify()
	{
		if (!pausedFlag) {
			this.raceCanvas.showMenu(this); 
		}
		this.hidden = true;
	}
	/**
	 * Lets the game loop run again and re-enables the pause menu for the next hide.
	 */
	public void showNotify()
	{
		this.hidden = false;
		this.pausedFlag = false;
	}
	/**
	 * Returns to the press-a-key screen before a race with all race values zeroed;
	 * requestTrackIntro does the same.
	 */
	public void resetToLoad()
	{
		this.state = STATE_READY;
		resetRaceState();
	}
	/**
	 * Fills every table with default entries and saves them; used when no readable record exists.
	 */
	public void initScores()
	{
		for (int table = 0; table < this.scoreNames.length; ++table) {
			for (int slot = 0; slot < this.scoreNames[table].length; ++slot) {
				this.scoreNames[table][slot] = "Ace"; // initial content
				if (table == 0) { // total times of the competition
					// Competition defaults: the 100000s count finished tracks (6 for slots 0 and
					// 1, down to 2 for slots 8 and 9) and the rest is summed frames, e.g. slot 0
					// is 6 * 100000 + 1140 * 6 = 606840.
					this.scoreTimes[table][slot] =
					(6 - (slot >> 1)) * 100000 + (1140 + slot * 24) * (6 - (slot >> 1)); 
				} else {
					if (table == 3)
					{
						// Track 3 defaults run from 1032 frames in slot 0 to 1896 in slot 9.
						this.scoreTimes[table][slot] = 2088 - ((11 - slot) * 96);
					} else {
						// Tracks 1 and 2 defaults run from 838 frames in slot 0 to 1288 in slot 9.
						this.scoreTimes[table][slot] =  2088 - ((25 - slot) * 50);
					}
				}
			}
		}
		saveScores();
	}
	/**
	 * Goes back to the name menu and, if a race was loaded, drops the race data and car image and
	 * reloads the two menu images that startRace released.
	 */
	public void reloadMenuImages()
	{
		// release image cache if it's no longer used
		this.state = STATE_NAME_MENU;
		if (this.track != null) { // a track was loaded
			if (this.racingMode) { // release game vectors
				this.opponents = null; // will be collected by gc
			}
			this.track = null;
			this.spriteImages[3] = null;
			this.spriteImages[4] = DeviceUtil.loadImage(this.spriteNames[4]);
			this.spriteImages[5] = DeviceUtil.loadImage(this.spriteNames[5]);
		}
	}
	public void requestTrackIntro()
	{
		this.state = STATE_READY;
		resetRaceState();
	}
	/**
	 * Ends the loop; track number 9999 together with running being false makes paint return
	 * without drawing.
	 */
	public void stopGame()
	{
		this.running = false;
		this.currentTrack = 9999; // stops drawing
	}
	/**
	 * Sets the screen geometry, creates the back buffer and loads the player name, sprites and
	 * scores, reporting exactly spriteNames.length + 4 progress steps to match the maximum set
	 * first.
	 */
	public void initialize()
	{
		this.raceCanvas.setMaxProgress(spriteNames.length+4);
		this.screenWidth = getWidth();
		// Only the top 65 pixels show the track; the rest of the canvas holds the bottom bar.
		this.screenHeight = 65;
		this.centerX = screenWidth >> 1;
		this.centerY = screenHeight >> 1;
		// the image is used as backbuffer, so create a new image object for full screen size
		this.backBuffer = Image.createImage(this.getWidth(), this.getHeight());
		backGraphics = backBuffer.getGraphics();
		this.raceCanvas.incrementProgress();
		this.playerName = loadString(playerNameKey);
		this.raceCanvas.incrementProgress();
		this.spriteImages = new Image[spriteNames.length];
		for (int index = 0; index < spriteNames.length; ++index)
		{
			if (index != 3) { // the cars sprite image will be imported at start of the first track
				this.spriteImages[index] = DeviceUtil.loadImage(spriteNames[index]);
			}
			this.raceCanvas.incrementProgress();
		}
		loadScores();
		this.raceCanvas.incrementProgress(); 
		this.raceCanvas.incrementProgress();
		System.gc();
		this.state = STATE_TITLE;
		this.running = true; // after stopGame, running is false
	}
	/**
	 * Prepares a race on trackIndex (track number minus one): frees the old track and table
	 * images, loads the car image on first use, builds the track and, in competition, four
	 * opponents, then zeroes the player's motion.
	 */
	private void startRace(int trackIndex, boolean racingMode)
	{
		this.track = null;
		for (int i=0; i<this.resultImages.length; ++i) {
			this.resultImages[i] = null; // gc collects
		}
		System.gc();
		// The two menu images are dropped only when the car image has to be loaded, to make room
		// for it; reloadMenuImages and the end of runGameLoop restore them.
		if (this.spriteImages[3] == null) { // first load
			this.spriteImages[4] = null;
			this.spriteImages[5] = null; // collect other images
			System.gc();
			this.spriteImages[3] = DeviceUtil.loadImage(this.spriteNames[3]);
		}
		this.track = new Track(trackIndex);
		this.trackCurve = 0;
		if (racingMode) {
			this.opponents = new Vector();
			for (int i = 0; i < opponentCount; ++i) {
				// Cars start 20, 30, 40 and 50 units ahead (shifted by 8 into 1/256 units),
				// alternating 2000 left and right of the centre.
				this.opponents.addElement(new Car(i % 2 == 0 ? -2000 : 2000, 20 + i * 10 << 8, trackIndex + nextRandom(2)));
			}
			// The second index adds 0 to 2 to pick and wraps over four cars, so it can be the same
			// car, which then keeps trackIndex + 2.
			int pick = nextRandom(opponentCount); // one car gets a weaker engine, another a stronger one
			((Car) this.opponents.elementAt(pick)).engine = trackIndex - 2;
			((Car) this.opponents.elementAt((pick + nextRandom(opponentCount - 1)) % this.opponents.size())).engine = trackIndex + 2;
			// Orders the cars by progress so index 0 leads before the first frame is drawn.
			sortOpponents();
		}
		this.frameCounter = 0;
		this.throttle = 0;
		this.lateralVelocity = 0;
		this.trackSlope = 0;
		this.position = 0;
		this.scrollOffset = 0;
		this.rankIndex = -1;
		System.gc();
	}
	/**
	 * Zeroes the player's motion, frame count and table place, and resets the static
	 * Track.scanStart to 0 before a track is shown again.
	 */
	private void resetRaceState()
	{
		this.trackCurve = 0;
		this.scrollOffset = 0;
		this.position = 0;
		this.trackSlope = 0;
		this.lateralVelocity = 0;
		this.throttle = 0;
		this.frameCounter = 0;
		this.rankIndex = -1;
		Track.scanStart = 0;
	}
	/**
	 * Renders the current state into backBuffer and copies it to the screen at the slide offset;
	 * runGameLoop also forces it each frame through serviceRepaints.
	 */
	public synchronized void paint(Graphics g)
	{  // called by midp thread
		// Nothing is drawn during text entry, nor after stopGame.
		if (this.state == STATE_NAME_ENTRY || (this.currentTrack == 9999 && !this.running)) {
			return;
		}
		// Slide, race and result states skip the animated background, so the buffer keeps its last
		// picture for the slides to move and the race to draw over.
		if (this.state != STATE_START_SLIDE_OUT &&
			this.state != STATE_NAME_SLIDE_IN &&
			this.state != STATE_NAME_SLIDE_OUT &&
			this.state != STATE_MODE_SLIDE_IN &&
			this.state != STATE_RACING &&
			this.state != STATE_COUNTDOWN &&
			this.state != STATE_FINISHED) { // clearing screen
			this.animTick++; 
			this.backGraphics.setClip(0, 0, this.getWidth(), this.getHeight());
			// Forty stripes whose blue follows triangleWave down the rows and shifts with
			// animTick; green is derived from blue, e.g. blue 200 gives 200 - 128 + 100 = 172, and
			// both have a floor of 64.
			for (int row = 0; row < 40; ++row) {
				int shade = triangleWave(this.animTick * 8 + row * 16);
				if (shade < 64) {
					shade = 64;
				}
				int tint = shade - 128 + (shade >> 1);
				if (tint < 64) {
					tint = 64;
				}
				this.backGraphics.setColor(0xff000000 + (tint << 8) + shade);
				this.backGraphics.fillRect(0, (this.getHeight() / 40) * row, this.screenWidth, this.getHeight() / 40 + 1);
			}
		}
		if (this.state == STATE_FINAL) {
			// draw twinkling sprite
			for (int tileX = -5; tileX < this.screenWidth; tileX += 13 + (tileX * tileX) % 5) {
				this.drawClipped(this.spriteImages[8], 14 * (((frameCounter + tileX) / 3 + tileX) % 2), 0, 14, 30,
							this.backGraphics, tileX, this.screenHeight - 34);
			}
			this.backGraphics.setClip(0, 0, screenWidth, screenHeight);
			// at last congratulate
			backGraphics.setColor(0);
			backGraphics.setFont(fontBold);
			String title = MENU_TEXTS[22]; // congratulations
			drawShadowText(backGraphics, title, this.centerX, 2, Graphics.TOP|Graphics.HCENTER);
			backGraphics.setFont(fontNormal);
			// totalTime % 100000 drops the count of finished tracks and leaves the summed frames.
			String scoreLine = MENU_TEXTS[17] + formatTime(totalTime % 100000, 0);
			drawShadowText(backGraphics, scoreLine, this.centerX, 12, Graphics.TOP|Graphics.HCENTER);
			// The press-a-key image blinks: shown for 8 frames out of every 16.
			if (frameCounter % 16 < 8) {
				this.backGraphics.drawImage(this.raceCanvas.anyKeyImage, this.centerX - (this.raceCanvas.anyKeyImage.getWidth() >> 1),
						this.screenHeight - this.raceCanvas.anyKeyImage.getHeight(), 
						anchorTopLeft);
			}
		} else if (this.state == STATE_TITLE) {
			// background only
		} else if (this.state == STATE_LOGO_SLIDE ||
				   this.state == STATE_INTRO_SLIDE ||
				   this.state == STATE_START_MENU ||
				   this.state == STATE_START_SLIDE_OUT) {
			if (this.state == STATE_LOGO_SLIDE) { // animate the logo image
				Image logoImage = this.raceCanvas.logoImage;
				// sumTriangle grows quadratically, so the logo speeds up as it falls: after 10
				// frames it has moved 45 pixels.
				int logoY = this.centerY - (logoImage.getHeight() >> 1) + sumTriangle(this.frameCounter);
				// animation stops when the logo has left the screen
				if (logoY > this.screenHeight) {
					this.state = STATE_INTRO_SLIDE;
					// Stores the frame count negated so that STATE_INTRO_SLIDE can slide the intro
					// back using Math.abs(frameCounter). frameCounter climbs toward zero, so
					// sumTriangle shrinks until the image rests at y = 0.
					frameCounter = -frameCounter - 2;
				}
				backGraphics.drawImage(logoImage, this.centerX - (logoImage.getWidth() >> 1), logoY,
									anchorTopLeft);
			} else if (this.state == STATE_INTRO_SLIDE) {// slide down intro image
				// With frameCounter negative, its absolute value shrinks each frame, e.g. -12
				// gives 66 pixels; at 1 or 0 the image rests at 0 and the start menu takes over.
				int introY = sumTriangle(Math.abs(this.frameCounter));
				if (introY <= 0) {
					introY = 0;
					this.state = STATE_START_MENU;
					this.frameCounter = 0;
				}
				backGraphics.drawImage(this.spriteImages[4], this.centerX - (this.spriteImages[4].getWidth() >> 1), introY, anchorTopLeft);
			} else if (this.state == STATE_START_MENU) {// fully displayed intro image
				backGraphics.drawImage(this.spriteImages[4], this.centerX - (this.spriteImages[4].getWidth() >> 1), 0, anchorTopLeft);
				// draw menu and button
				drawMenuButtons(backGraphics, new String[]{ MENU_TEXTS[0], MENU_TEXTS[1]}, fontNormal, this.screenHeight - 28, this.menuSel);
			}
		} else if (this.state == STATE_NAME_DRAW || this.state == STATE_NAME_SLIDE_IN ||
				   this.state == STATE_NAME_MENU || this.state == STATE_NAME_SLIDE_OUT) {
			// The name screen is drawn only in these two states; during the slides the buffer
			// keeps the picture from the single NAME_DRAW repaint in runGameLoop.
			if (this.state == STATE_NAME_DRAW || this.state == STATE_NAME_MENU) {
				backGraphics.setColor(0);
				backGraphics.setClip(0, 0, screenWidth, screenHeight);
				backGraphics.setFont(fontBold);
				drawShadowText(backGraphics, MENU_TEXTS[4], this.centerX, 2, Graphics.TOP|Graphics.HCENTER);
				backGraphics.setFont(fontNormal);
				drawShadowText(backGraphics, this.playerName, this.centerX, 2 + fontBold.getHeight() + 2,
								Graphics.TOP|Graphics.HCENTER);
				drawMenuButtons(backGraphics, new String[]{ MENU_TEXTS[2], MENU_TEXTS[3]}, fontNormal, this.screenHeight - 28,
								this.optionSel);
			}
		} else if (this.state == STATE_MODE_MENU || this.state == STATE_MODE_SLIDE_IN) {
			if (this.state == STATE_MODE_MENU) {
				backGraphics.drawImage(this.spriteImages[7], this.centerX - 35, 4, anchorTopLeft);
				drawMenuButtons(backGraphics, new String[]{ MENU_TEXTS[8], MENU_TEXTS[9]}, fontNormal, this.screenHeight - 28, this.modeSel);
			}
		} else if (this.state == STATE_TRACK_MENU) {
			backGraphics.setColor(0);
			backGraphics.setFont(fontBold);
			drawShadowText(backGraphics, MENU_TEXTS[10], this.centerX, fontBold.getHeight(), Graphics.TOP|Graphics.HCENTER);
			drawMenuButtons(backGraphics, new String[] { TRACK_NAMES[0],
											   TRACK_NAMES[1],
											   TRACK_NAMES[2] },
					fontNormal, this.screenHeight - 40, this.trackSel);
		} else if (this.state == STATE_LOADING || this.state == STATE_READY) {
			backGraphics.setColor(0);
			backGraphics.setClip(0, 0, screenWidth, screenHeight);
			backGraphics.setFont(fontBold);
			String midText = MENU_TEXTS[8];
			if (!this.racingMode) {
				midText = MENU_TEXTS[9];
			}
			backGraphics.drawString(midText, this.centerX - (fontBold.stringWidth(midText) >> 1), 
								this.centerY - 22, anchorTopLeft);
			// Track numbers start at 1, hence the minus one; the best time line shows only for
			// tracks 1 to 3, which have tables.
			midText = this.currentTrack + ". " + TRACK_NAMES[this.currentTrack - 1];
			backGraphics.drawString(midText, this.centerX - (fontBold.stringWidth(midText) >> 1),
							this.centerY - 10, anchorTopLeft);
			if (this.currentTrack < tableCount) {
				backGraphics.setFont(fontNormal);
				midText = MENU_TEXTS[15] + " " + formatTime(this.scoreTimes[this.currentTrack][0], 0);
				drawShadowText(backGraphics, midText, this.centerX, this.screenHeight - (backGraphics.getFont().getHeight() << 1) - 1, Graphics.TOP|Graphics.HCENTER); 
			}
			if (this.state == STATE_LOADING) {
				backGraphics.setFont(fontNormal);
				drawShadowText(backGraphics, MENU_TEXTS[11], this.centerX, this.screenHeight - backGraphics.getFont().getHeight() - 1, Graphics.TOP|Graphics.HCENTER); 
			} else {
				if (frameCounter % 16 < 8) {
					this.backGraphics.drawImage(this.raceCanvas.anyKeyImage, this.centerX - (this.raceCanvas.anyKeyImage.getWidth() >> 1),
					this.screenHeight - this.raceCanvas.anyKeyImage.getHeight(),
					anchorTopLeft);
				}
			}
		} else {
			// normal display mode (curves, speedometer, ...) in the game
			try {
				// Order matters: drawRoad sets horizonLine and horizonOffset, which drawBackground
				// uses to place the scenery and the object and car drawers use to cut sprites at
				// the horizon.
				drawRoad(backGraphics);
				drawBackground(backGraphics); 
				drawTrackSideObjects(backGraphics);
				if (this.racingMode) {
					drawOpponents(backGraphics);
				}
				drawCurveWarning(backGraphics);
				// While bumpTimer runs, the sprite shifts by -1 to 1 pixel in x and y and may show
				// a neighbouring steering row, kept within rows 0 to 4.
				int jitterX = 0, jitterY = 0, jitterRow = 0;
				if (this.bumpTimer > 0) { // small earthquake on collision
					jitterX += jitterX - 1 + nextRandom(3);
					jitterY += jitterY - 1 + nextRandom(3);
					jitterRow = nextRandom(3) - 1;
					if (jitterRow + (this.steerIndex >> 1) < 0) {
						jitterRow = 0;
					} else if (jitterRow + (this.steerIndex >> 1) > 4 && jitterRow > 0) {
						jitterRow = 0;
					}
				}
				// Each steering row of the player sprite is 34 by 26 pixels at the left edge of
				// the car image.
				int spriteRow = ((this.steerIndex >> 1) + jitterRow) * 26; // offset in the carsprites // up to 5 frames
				// draw "my car" sprite at bottom center
				drawClipped(this.spriteImages[3], 0, spriteRow, 34, 26, 
							this.backGraphics,
							this.centerX - 17 + jitterX, this.screenHeight - 26 + jitterY - 1);
				// brake sets skidFlag and the skid mark clears it after one drawing, so it shows
				// only on braking frames; SKID_OFFSETS holds an x, y pair per sprite row.
				if (this.skidFlag) {
					drawClipped(this.spriteImages[3], 64, 0, 4, 4, this.backGraphics,
								this.centerX - 17 + jitterX + SKID_OFFSETS[(this.steerIndex >> 1) << 1],
								this.screenHeight - 26 + jitterY - 1 + SKID_OFFSETS[((this.steerIndex >> 1) << 1) + 1]);
					this.skidFlag = false;
				}
				// The height is temporarily set to the full canvas so the bottom bar and
				// speedometer draw below the 65 px track area. It is restored to 65 after the speedometer.
				screenHeight = this.getHeight();
				backGraphics.setClip(0, 0, screenWidth, screenHeight);
				this.backGraphics.drawImage(this.spriteImages[10], // bottom bar image
							 0, this.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
				backGraphics.setClip(0, 0, screenWidth, screenHeight);
				// draw speedometer
				DeviceUtil.drawClipped(this.spriteImages[9], 66, 11, 19, 19, this.backGraphics,
								this.screenWidth - 19, this.screenHeight - 19);
				// Maps throttle to 0 to 90 degrees: top speed 4736 gives (4736 << 8) / 296 = 4096,
				// times 90, shifted right by 12 = 90.
				int needleAngle = (((throttle << 8) / 296) * 90) >> 12;
				// Table values times the 15-pixel needle length, shifted right by 16, give the
				// tip's offsets from the dial's lower right corner.
				int needleY = (Trig.sineTable[needleAngle % 360] * 15) >> 16;
				int needleX = (Trig.cosineTable[needleAngle % 360] * 15) >> 16;
				// draw needle
				backGraphics.setColor(0xffffff);
				backGraphics.drawLine(screenWidth - 4, screenHeight - 3,
									  screenWidth - 1 - needleX, screenHeight - 1 - needleY);
				backGraphics.drawLine(screenWidth - 3, screenHeight - 3,
									  screenWidth - 1 - needleX, screenHeight - 1 - needleY);
				backGraphics.drawLine(screenWidth - 3, screenHeight - 4,
									  screenWidth - 1 - needleX, screenHeight - 1 - needleY);
				backGraphics.setColor(0xffffff);
				for (int speedIndex = 0; speedIndex < 3; ++speedIndex)
				{
					// A speed label shows while throttle >> 4 is within 5 of 90, 190 or 290, e.g.
					// throttle 1440 gives 90 and shows the first label.
					if (Math.abs((throttle >> 4) - (((speedIndex + 1) * 100) - 10)) < 6)
					{
						DeviceUtil.drawClipped(this.spriteImages[9], 25 * speedIndex, 30, 25, 7, this.backGraphics,
									this.screenWidth - 25, this.screenHeight - 11);
					}
				}
				// Restores the 65-pixel track height that the other drawing code relies on.
				screenHeight = 65;
				if (this.state == STATE_COUNTDOWN) {
					// draw countdown lamp
					drawClipped(this.spriteImages[9], ((2 - (int)((System.currentTimeMillis() - stateStartTime) / 1000l)) * 17), 0, 17, 11,
									this.backGraphics,
									this.centerX - 9, this.centerY - 10);
					backGraphics.setFont(fontNormal);
				} else if (this.state != STATE_FINISHED || throttle != 0) {
					int elapsed = this.frameCounter - this.raceStartFrame; // show ready text and lamp only at race start
					// After the finish the shown time freezes at the finishing frame.
					if (this.finishCheck != this.stateStartTime) {
						elapsed = this.finishFrame - this.raceStartFrame;
					}
					// The start text shows for the first 14 frames, about 1.6 seconds at 114 ms
					// per frame.
					if (elapsed < 14) {
						// draw start text
						DeviceUtil.drawClipped(this.spriteImages[9], 0, 18, 42, 11,
								this.backGraphics,
								this.centerX - 21, this.centerY - 10);
					}
					backGraphics.setClip(0, 0, this.getWidth(), this.getHeight());
					backGraphics.drawString(formatLapTime(elapsed), 1, this.getHeight() - 2, 
								Graphics.BOTTOM | Graphics.LEFT);
				}
				backGraphics.setClip(0, 0, this.getWidth(), this.getHeight());
				// draw race path
				// draw player position
				if (this.position >> 8 < this.track.length - 500 || 
						(frameCounter % 2 == 0 && this.state != STATE_FINISHED)) {
					// position / track.length is progress times 256, so half way gives 128 * 78 >>
					// 8 = 39 pixels along the 78-pixel bar; in the last 500 units the dot blinks
					// on even frames, and after the finish it is hidden there.
					int markX = ((this.position / this.track.length) * 78) >> 8;
					backGraphics.setColor(0xffffff);
					backGraphics.fillRect(2 + markX, 78, 1, 1);
				}
				if (this.racingMode) { // draw enemy positions if raceflag is set
					if (this.state != STATE_FINISHED) {
						backGraphics.setColor(0xffff00); // yellow
						for (int index = 0; index < this.opponents.size(); ++index) {
							// Opponent dots use the same scale, one pixel above the player's dot.
							int dotX = (((( Car ) this.opponents.elementAt(index)).progress / track.length) * 78) >> 8;
							backGraphics.fillRect(2 + dotX, 77, 1, 1);
						}
					}
					// draw player place
					int rankFrame = this.playerRank - 1;
					drawClipped(this.spriteImages[9], rankFrame * 17, 0, 17, 11, 
								this.backGraphics,
								this.screenWidth - 32,
								1);
					drawClipped(this.spriteImages[9], 0, 11, 17, 7, 
								this.backGraphics,
								this.screenWidth - 17,
								5);
				}
				// The result box appears only after the finish, once the player's car has stopped.
				if (this.state == STATE_FINISHED && throttle == 0) {
					int trophyFrame = (this.frameCounter / 3) % 2;
					this.drawClipped(this.spriteImages[8], 14 * trophyFrame, 0, 14, 30,
									this.backGraphics,
									this.centerX - 34, this.centerY - 6);
					trophyFrame = ((this.frameCounter + 1) / 3) % 2;
					this.drawClipped(this.spriteImages[8], 14 * trophyFrame, 0, 14, 30, 
									this.backGraphics,
									this.centerX + 20, this.centerY - 6);
					int boxY = this.centerY - 30;
					backGraphics.setClip(0, 0, screenWidth, screenHeight);
					backGraphics.setColor(0xffffff);
					backGraphics.fillRoundRect(this.centerX - 38, boxY, 76, 25, 6, 6); // white round rect
					backGraphics.setColor(0);
					backGraphics.drawRoundRect(this.centerX - 38, boxY, 76, 25, 6, 6); // black frame
					String timeText = formatTime(this.finishFrame - this.raceStartFrame, 0);
					backGraphics.setFont(fontNormal);
					backGraphics.drawString(timeText, this.centerX - (backGraphics.getFont().stringWidth(timeText) >> 1),
									boxY + 3, anchorTopLeft);
					// Messages cycle every 6 seconds from the moment the car stopped: no message
					// for 0 to 2 s, won or lost for 2 to 4 s, then a closing line; a winner's
					// closing line is one of texts 19 to 21, chosen by finishTime % 3.
					int phaseMs = (int) ((System.currentTimeMillis() - this.finishTime) % 6000l);
					int msgIndex = -1;
					timeText = null;
					if (this.racingMode) {
						if (phaseMs > 4000) {
							if (this.playerRank == 1) { // victory
								msgIndex = 19 + (int) (this.finishTime % 3);
							} else {
								msgIndex = 16;
							}
						} else if (phaseMs > 2000) {
							if (this.playerRank == 1) { // victory
								msgIndex = 13;
							} else {
								msgIndex = 14; // lost
							}
						}
					} else if (phaseMs > 2000) { // difference to the next score
						int compareTime;
						// A new best is compared with the old best, now in second place; a run
						// outside the table with the 10th entry; otherwise with the entry just
						// above, whose 1-based place equals rankIndex.
						if (this.rankIndex == 0) {
							compareTime = this.previousBestTime;
						} else if (this.rankIndex == -1) { // not in the table
							compareTime = this.scoreTimes[this.currentTrack][9]; // 10th place
						} else {
							compareTime = this.scoreTimes[this.currentTrack][this.rankIndex - 1];
						}
						timeText = formatTime(compareTime, this.finishFrame - this.raceStartFrame);
						if (this.rankIndex == -1) {
							timeText += " to 10.";
						} else if (this.rankIndex == 0) {
							timeText += " to 2.";
						} else {
							timeText += " to " + this.rankIndex + ".";
						}
					}
					// Runs once per race, on the first painted frame past 2 seconds; the call
					// chosen depends on the message index and on whether the time entered the
					// table.
					if (phaseMs > 2000 && !this.highscoreSoundPlayed) {
						this.highscoreSoundPlayed = true;
						if (msgIndex == 16 || this.rankIndex == -1) {
							ResourceLoader.ignore(2, 1);
						} else {
							ResourceLoader.ignore(1, 1);
						}
					}
					// A message replaces the time gap; in competition, frames without a message
					// show the running total instead.
					if (msgIndex != -1 && timeText == null) {
						timeText = MENU_TEXTS[msgIndex];
					} else if (this.racingMode) {
						timeText = MENU_TEXTS[23] + " " + formatTime(totalTime % 100000, 0);
					}
					if (timeText != null) {
						backGraphics.drawString(timeText, this.centerX - (backGraphics.getFont().stringWidth(timeText) >> 1),
							boxY + 13, anchorTopLeft);
					}
					if (frameCounter % 16 < 8) {
						this.backGraphics.drawImage(this.raceCanvas.anyKeyImage, this.centerX - (this.raceCanvas.anyKeyImage.getWidth() >> 1),
							this.screenHeight - this.raceCanvas.anyKeyImage.getHeight(),
							anchorTopLeft);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// A shifted buffer leaves part of the screen uncovered, so the screen is blacked first.
		if (this.slideX != 0 || this.slideY != 0) { // transition animation
			g.setColor(0);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
		}
		g.drawImage(this.backBuffer, this.slideX, this.slideY, anchorTopLeft);
	}
	/**
	 * Draws a column of 12-pixel buttons from image 5: a 3-pixel cap above the first, one below
	 * the last, a highlighted or plain body per entry, right-side end pieces, and each label
	 * centred; e.g. two options at topY 37 put the bodies at 52 and 64.
	 */
	private void drawMenuButtons(Graphics g, String[] options, Font font, int topY,
			int activeButtonIndex)
	{
		topY += 12;
		g.setClip(0, 0, this.getWidth(), this.getHeight());
		g.setColor(0);
		g.setFont(font);
		for (int option = 0; option < options.length; ++option)
		{
			if (option == 0)
			{
				drawClipped(this.spriteImages[5], 0, 0, 92, 3,
							g, this.centerX - 46, topY);
			} else if (option == options.length - 1)
			{
				drawClipped(this.spriteImages[5], 0, 27, 92, 3,
							g, this.centerX - 46, topY + 3 + option * 12 + 12);
			}
			if (option == activeButtonIndex)
			{
				drawClipped(this.spriteImages[5], 0, 3, 92, 12,
							g, this.centerX - 46, topY + 3 + option * 12);
			} else
			{
				drawClipped(this.spriteImages[5], 0, 15, 92, 12,
							g, this.centerX - 46, topY + 3 + option * 12);
			}
			if (option == 0) // 11px wide and at right side of the button (offset by 11)
			{
				drawClipped(this.spriteImages[5], 92, 0, 11, 14,
							g, this.centerX + 46 - 11, topY + 1);
			} else if (option == options.length - 1)
			{
				drawClipped(this.spriteImages[5], 92, 14, 11, 12,
							g, this.centerX + 46 - 11, topY + 2 + option * 12 + 2);
			}
			g.setClip(0, 0, this.getWidth(), this.getHeight());
			g.drawString(options[option], this.centerX - (font.stringWidth(options[option]) >> 1),
						topY + 2 + option * 12 + 3, anchorTopLeft);
		}
	}
	/**
	 * draws background at the given offset
	 */
	private void drawBackground(Graphics g)
	{
		// Tiles 48 by 42 strips across the screen with their bottom on horizonLine; the strip row
		// follows the track kind, the x start moves with scrollOffset >> 8, and the extra tile at
		// -1 covers the gap left by that shift.
		for (int layer = -1; layer < (this.screenWidth / (this.spriteImages[1].getWidth()) + 1); ++layer) {
			drawClipped(this.spriteImages[1], 0, 42 * ((currentTrack - 1) % 3), 48, 42, g, -(scrollOffset >> 8) % 48 + layer * 48, this.horizonLine - 42 );
		}
	}
	/**
	 * draws track from horizon to the bottom
	 */
	private void drawRoad(Graphics g)
	{
		// Sentinel for no band drawn yet this frame.
		this.horizonLine = -3141592;
		// Bands move toward the viewer as position grows and wrap every 20 units.
		int phase = (this.position >> 8) % 20; // shift in height according to phase to simulate movement
		g.setClip(0, 0, screenWidth, screenHeight);
		// Four bands whose far ends lie at depths 90, 70, 50 and 30 minus phase, drawn from far to
		// near.
		for (int band = 90; band > 11; band -= 20) {
			// translate height to depth
			int depthA = band - phase;
			int depthB = (band - 20) - phase;
			if (depthA <= 0) {
				depthA = 1;
			}
			if (depthB <= 0) {
				depthB = 1;
			}
			// Perspective: sideways shifts, half widths and screen heights shrink with depth; with
			// phase 0, band 90 spans depth 90 to 70, heights 15 to 17 and half widths 11 to 14.
			int offsetA = (this.lateralVelocity >> 2) / depthA;
			int offsetB = (this.lateralVelocity >> 2) / depthB;
			int slopeA = (this.trackSlope >> 2) / depthA;
			int slopeB = (this.trackSlope >> 2) / depthB;
			int widthA = 1000 / depthA;
			int widthB = 1000 / depthB;
			int heightA = (500 / depthA) + 10;
			int heightB = (500 / depthB) + 10;
			int curveA = (5 * this.trackCurve) / heightA + offsetA;
			int curveB = (5 * this.trackCurve) / heightB + offsetB;
			int edgeA = (5 * (this.trackSlope >> 2)) / widthA + slopeA;
			int edgeB = (5 * (this.trackSlope >> 2)) / widthB + slopeB;
			int topA = heightA + edgeA;
			int topB = heightB + edgeB;
			// A band is drawn only when its near end is not above its far end, so a rise can hide
			// the bands behind it.
			if (topA <= topB) {
				// The first drawn band sets the horizon: scenery sits on it, and sprites at or
				// beyond horizonOffset are cut at it.
				if (this.horizonLine == -3141592) { // first visible band
					this.horizonLine = heightA + edgeA + 1;
					this.horizonOffset = band + phase; // used to cut objects behind the horizon
				}
				if (band == 20 && topB < 65) {
					topB = 65;
				}
				int leftA = this.centerX - widthA + curveA;
				int leftB = this.centerX - widthB + curveB;
				int rightA = this.centerX + widthA + curveA;
				int rightB = this.centerX + widthB + curveB;
				int stripeColor, bandColor;
				// Tracks whose number is a multiple of 3 use ground kind 2 and their own road
				// shade; the others use kind 0 and a grey road whose shade swings between 80 and
				// 144 over 512 units of position.
				if (this.currentTrack % 3 != 0) {
					int shade = (80 + (Math.abs((((this.position >> 8) + band - phase) & 511) - 256) >> 2));
					stripeColor = 0xff000000 + (shade << 16) + (shade << 8) + shade;
					bandColor = SHADE_COLORS[0][band / 10 - 1];
				} else if (this.currentTrack % 3 == 2) {
					int shade = (80 + (Math.abs((((this.position >> 8) + band - phase) & 511) - 256) >> 2));
					stripeColor = 0xff000000 + (shade << 16) + (shade << 8) + shade;
					bandColor = SHADE_COLORS[1][band / 10 - 1];
				} else {
					int shade = (100 + (Math.abs((((this.position >> 8) + band - phase) & 511) - 256) >> 2));
					stripeColor = 0xff000000 + ((shade << 16) + 24) + ((shade << 8) - 24) + (shade - 40);
					bandColor = SHADE_COLORS[2][band / 10 - 1];
				}
				g.setColor(bandColor);
				g.fillRect(0, topA, screenWidth, topB - topA);
				g.setColor(stripeColor);
				int bandHeight = topB - topA;
				int stepA, stepB;
				// Left and right edges are stepped per row in 8.8 fixed point from the far end to
				// the near end; a zero-height band gets no step.
				if (bandHeight != 0) {
					stepA = ((leftB - leftA) << 8) / bandHeight;
					stepB = ((rightB - rightA) << 8) / bandHeight;
				} else {
					stepA = stepB = 0;
				}
				int lineIndex = (band >> 2) - 1;
				int xA = leftA << 8;
				int xB = rightA << 8;
				int yLine = topA;
				for (int row = 0; row < bandHeight + 1; ++row) {
					xA += stepA;
					xB += stepB;
					g.drawLine(xA >> 8, yLine, xB >> 8, yLine);
					++yLine;
					// Leaves the whole method once a row passes the bottom of the track area.
					if (yLine > this.screenHeight) {
						return;
					}
				}
				// draw track marker
				int glow = 255 - (band << 1) + 32; // shade depends on the band distance
				g.setColor(0xff000000 + (glow << 16) + (glow << 8) + glow);
				// Centre dashes alternate by band through (band + 10) % 40, and the set drawn
				// flips every 20 units of position, so the dashes seem to move.
				if (((band + 10) % 40 < 20 && (this.position >> 8) % 40 < 20)) {
					g.drawLine(this.centerX + curveA, heightA + edgeA,
							   this.centerX + curveB, heightB + edgeB);
				} else if ((band + 10) % 40 >= 20 && ((this.position >> 8) % 40 >= 20)) {
					g.drawLine(this.centerX + curveA, heightA + edgeA,
							   this.centerX + curveB, heightB + edgeB);
				}
			}
		}
	}
	/**
	 * Projects each object 1 to 100 units ahead with the road's formulas, picks one of five sizes
	 * by distance and trims its height at the horizon when it lies at or beyond horizonOffset; any
	 * exception only prints a line and ends this frame's objects.
	 */
	private void drawTrackSideObjects(Graphics g)
	{
		try {
			// from biggest to smallest (overlay)
			Vector objects = this.track.objectsInRange(this.position >> 8, 100);
			for (int index = objects.size() - 1; index >= 0; --index) {
				TrackObject obj = (TrackObject) objects.elementAt(index);
				int dist = obj.position - (this.position >> 8);
				if (dist > 0 && dist <= 100) {
					int sideX = ((this.lateralVelocity << 8) / 4 / dist) >> 8;
					int sideY = ((this.trackSlope  << 8) / 4 / dist) >> 8;
					int lateralPos = obj.offset / dist;
					// 128000 / dist >> 8 is about 500 / dist, matching the road height: at 50
					// units both give 20.
					int baseY = (128000 / dist >> 8) + 10;
					int curveShift = (5 * this.trackCurve) / ((500 / dist) + 10);
					int slopeShift = ((5 * (this.trackSlope >> 2)) << 8)
					/ (1000 / dist) >> 8;
					int screenX = this.centerX + lateralPos + sideX + curveShift;
					int screenY = baseY + sideY + slopeShift;
					int kind = 4;
					if (dist > 70) {
						kind = 0;
					} else if (dist > 60) {
						kind = 1;
					} else if (dist > 40) {
						kind = 2;
					} else if (dist > 20) {
						kind = 3;
					} else {
						kind = 4;
					}
					int drawY = screenY - (OBJECT_SIZES[kind][1] >> 1) - 1; 
					int drawH = OBJECT_SIZES[kind][1];
					if (dist >= this.horizonOffset) {
						if (drawY + drawH > this.horizonLine) {
							drawH -= drawY + drawH - this.horizonLine;
						}
					}
					// A negative height means the object lies wholly behind the rise and is
					// skipped.
					if (drawH >= 0) {
						// For track kinds 1 and 2 the drawn width is cut by 2 and 1 pixels; the
						// image column comes from OBJECT_X_OFFSETS.
						int flip = 0;
						if ((this.currentTrack - 1) % 3 == 1) {
							flip = 2;
						} else if ((this.currentTrack - 1) % 3 == 2) {
							flip = 1;
						}
						drawClipped(this.spriteImages[6], OBJECT_X_OFFSETS[(this.currentTrack - 1) % 3],
									OBJECT_SIZES[kind][2], OBJECT_SIZES[kind][0] - flip, drawH,
									this.backGraphics, screenX - (OBJECT_SIZES[kind][0] >> 1), drawY);
					}
				}
			}
		} catch (Exception e)
		{ System.out.println("drawtracksideobjects()");
		}
	}
	/**
	 * Uses the same projection for each car from its progress and lateral values, with eight sizes
	 * by distance, e.g. 30 units gives row 3, a 20 by 15 sprite; cars behind the player or over
	 * 100 units ahead are skipped.
	 */
	private void drawOpponents(Graphics g)
	{
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		g.setColor(0);
		for (int index = 0; index < this.opponents.size(); ++index)
		{
			Car car = (Car) this.opponents.elementAt(index);
			int dist = (car.progress - this.position) >> 8;
			if (dist > 0 && dist <= 100) {
				int sideX = ((this.lateralVelocity << 8) / 4 / dist >> 8);
				int sideY = ((this.trackSlope << 8) / 4 / dist >> 8);
				int lateralPos = car.lateral / 4 / dist;
				int baseY = (128000 / dist >> 8) + 10;
				int curveShift = (5 * this.trackCurve) / ((500 / dist) + 10);
				int slopeShift = ((5 * (this.trackSlope >> 2)) << 8)
				/ (1000 / dist) >> 8;
				int screenX = this.centerX + lateralPos + sideX + curveShift;
				int screenY = baseY + sideY + slopeShift;
				int kind = 7;
				if (dist > 70) {
					kind = 0;
				} else if (dist > 48) {
					kind = 1;
				} else if (dist > 32) {
					kind = 2;
				} else if (dist > 23) {
					kind = 3;
				} else if (dist > 17) {
					kind = 4;
				} else if (dist > 12) {
					kind = 5;
				} else if (dist > 8) {
					kind = 6;
				} else {
					kind = 7;
				}
				int drawY =  screenY - CAR_SPRITE_TABLE[kind][1];
				int drawH = CAR_SPRITE_TABLE[kind][1];
				if (dist >= this.horizonOffset) {
					if (drawY + drawH > this.horizonLine) {
						drawH -= drawY + drawH - this.horizonLine;
					} 
				}
				// The sprite's bottom edge is placed 2 pixels below screenY.
				drawClipped(this.spriteImages[3], 34, CAR_SPRITE_TABLE[kind][2], CAR_SPRITE_TABLE[kind][0], drawH,
							this.backGraphics,
							screenX - (CAR_SPRITE_TABLE[kind][0] >> 1), 
							screenY - CAR_SPRITE_TABLE[kind][1] + 2);
			}
		}
	}
	/**
	 * Looks ahead by throttle >> 3 units, so the warning comes earlier at speed (592 units at top
	 * speed), and picks one of three signs for curve strength above 50, from 100 and from 150;
	 * negative curves use the second row.
	 */
	private void drawCurveWarning(Graphics g)
	{
		int curve = this.track.curve((this.position >> 8) + (this.throttle >> 3));
		int offsetY = 0;
		if (curve < 0) {
			offsetY = 18;
		}
		int frameX = -1;
		int absCurve = Math.abs(curve);
		if (absCurve > 50 && absCurve < 100) {
			frameX = 0;
		} else if (absCurve >= 100 && absCurve < 150) {
			frameX = 18;
		} else if (absCurve >= 150) {
			frameX = 36;
		}
		if (frameX != -1) {
			DeviceUtil.drawClipped(this.spriteImages[2], frameX, offsetY, 18, 18, g, 5, 1);
		}
	}
	/**
	 * Runs frames until running is cleared: by state it handles slides, name entry, countdown or
	 * race physics, repaints at once, then sleeps out the rest of 114 ms. On exit it frees the
	 * race data, reloads the menu images and returns the track number after a time trial on tracks
	 * 1 to 3, otherwise 0.
	 */
	public int runGameLoop()
	{
		this.state = STATE_START_MENU;
		this.frameCounter = 0;
		while (this.frameCounter > -Integer.MAX_VALUE && this.running)
		{
			long frameStart = System.currentTimeMillis();
			while (this.hidden && this.running)
			{
				try { // suspends the game loop until showNotify() is called
					Thread.sleep(100);
				} catch (Exception ex) { }
			}
			if (!this.running) {
				break;
			}
			if (this.state == STATE_START_SLIDE_OUT) {
				// Slide-out transition: frameCounter grows each frame, so slideY accelerates. Once
				// it is off-screen, the target state is painted once and the slide runs back with
				// a negated counter.
				this.slideY += this.frameCounter;
				if (this.slideY > this.getHeight()) {
					this.state = STATE_NAME_DRAW;
					// Paints the target screen once into the buffer so the slide-in moves a
					// finished picture.
					this.repaint();
					this.serviceRepaints();
					this.state = STATE_NAME_SLIDE_IN;
					// The negated counter makes slideY shrink by decreasing steps: leaving at
					// counter 12, the next frames move by -12, -11 and so on.
					this.frameCounter = -this.frameCounter - 1;
				}
			} else if (this.state == STATE_NAME_SLIDE_IN) {
				this.slideY += this.frameCounter;
				if (this.slideY <= 0) {
					this.slideY = 0;
					this.state = STATE_NAME_MENU;
					this.frameCounter = 0;
				}
			} else if (this.state == STATE_NAME_SLIDE_OUT) {
				this.slideY += this.frameCounter;
				if (this.slideY > this.getHeight()) {
					this.state = STATE_MODE_MENU;
					this.repaint();
					this.serviceRepaints(); // force repaint
					this.state = STATE_MODE_SLIDE_IN;
					this.frameCounter = -this.frameCounter - 1;
				}
			} else if (this.state == STATE_MODE_SLIDE_IN) {
				this.slideY += this.frameCounter;
				if (this.slideY <= 0) {
					this.slideY = 0;
					this.state = STATE_MODE_MENU;
					this.frameCounter = 0;
					this.totalTime = 0;
				}
			} else if (this.state != STATE_RACING && this.state != STATE_FINISHED) {
				// askText blocks until the name is entered; pausedFlag keeps the hide it causes
				// from opening the menu.
				if (this.state == STATE_NAME_ENTRY) {
					this.pausedFlag = true;
					this.playerName = this.raceCanvas.askText(MENU_TEXTS[5], MENU_TEXTS[7]);
					saveString(this.playerName, playerNameKey);
					this.state = STATE_NAME_MENU;
				} else if (this.state == STATE_COUNTDOWN) {
					long elapsed = System.currentTimeMillis() - stateStartTime;
					// Beeps once per started second, with beepCount tracking them, and from 3000
					// ms starts the race; the state check keeps the later passes of this loop from
					// starting RaceCanvas.player again.
					for (int beat = 3; beat >= 0; --beat) {
						if (elapsed > beat * 1000) { // countdown beeps
							if (elapsed >= 3000L) { // game start
								try {
									if ((state != STATE_RACING) && RaceCanvas.soundOn) {
										RaceCanvas.player.start();
									}
								} catch (Exception ex) { }
								this.state = STATE_RACING;
								this.stateStartTime = System.currentTimeMillis();
								// Setting finishCheck equal to stateStartTime marks the race as
								// not yet finished. The finish check in the race tests this equality.
								this.finishCheck = this.stateStartTime;
								this.raceStartFrame = this.frameCounter;
								DeviceUtil.flash(2000, 300);
							} else if (elapsed > this.beepCount * 1000) {
								Sound.playTone(1000, 150);
								++beepCount;
							}
						}
					}
				}
			} else {
				updatePhysics();
				// The equality test makes this run once, on the first frame past the track end.
				if (this.position >> 8 > this.track.length && this.finishCheck == this.stateStartTime) {
					this.finishCheck = System.currentTimeMillis();
					this.finishFrame = this.frameCounter;
					this.state = STATE_FINISHED;
					if (this.racingMode) {
						this.playerRank = computePlayerRank();
					}
					// Only tracks 1 to 3 have tables; the old best is kept first because
					// insertScore may push it down.
					if (this.currentTrack < tableCount) { // previous best time
						this.previousBestTime = this.scoreTimes[this.currentTrack][0];
						this.rankIndex = insertScore(this.playerName, this.finishFrame - this.raceStartFrame, this.currentTrack);
					}
					// Each finished track adds 100000 plus its frames, e.g. 900 and 1000 frames
					// give 201900, so the 100000s count the tracks.
					this.totalTime += (this.finishFrame - this.raceStartFrame) + 100000;
				}
				if (this.state == STATE_FINISHED) { // update enemy vehicles only to stop
					if (this.racingMode) {
						for (int index = 0; index < this.opponents.size(); ++index) {
							Car car = (Car) this.opponents.elementAt(index);
							car.brake();
							car.progress += car.speed;
						}
					}
					if (this.finishTime != -1L) { // wait until the player's car has stopped
						if (this.continuePressed) {
							this.continuePressed = false;
							// Scores are saved and the table image rebuilt only when the time
							// entered the table.
							if (this.rankIndex != -1) {
								saveScores();
								buildResultImage(this.currentTrack);
							}
							keyReleased(0); // releases all held keys
							// The run ends after a time trial, after track 6, or when the player
							// is not first; otherwise the next track loads. A competition total
							// goes into table 0 at the end, and winning track 6 leads to the final
							// screen.
							if (!this.racingMode || this.currentTrack >= 6 || this.playerRank != 1) {
								if (this.racingMode) {
									int rank = insertScore(this.playerName, this.totalTime, 0);
									if (rank != -1) {
										saveScores();
									}
									if (this.currentTrack == 6 && this.playerRank == 1) {
										this.state = STATE_FINAL;
									} else {
										this.running = false;
									}
								} else {
									this.running = false;
								}
							} else {
								// LOADING is painted before the slow startRace so its text shows;
								// currentTrack is already advanced, hence the minus one.
								this.state = STATE_LOADING;
								this.currentTrack++;
								this.repaint();
								this.serviceRepaints();
								startRace(this.currentTrack - 1, this.racingMode);
								this.state = STATE_READY;
							}
						}
					}
				} else {
					if (this.racingMode) {
						for (int index = 0; index < this.opponents.size(); ++index) {
							((Car) this.opponents.elementAt(index)).update(this.track);
						}
						for (int index = 0; index < this.opponents.size(); ++index) {
							Car car = (Car) this.opponents.elementAt(index);
							// Contact needs the offsets within 350, with the player's offset
							// negated to share the cars' axis, and lengthwise either the car 9.5
							// to 10.5 units ahead (2432 to 2688) or the two having passed each
							// other this frame, judged through prevProgress.
							int left = -this.lateralVelocity + 4000;
							int right = car.lateral + 4000;
							if (((this.position - car.progress < -2432 && this.position - car.progress > -2688) ||
								(this.position - car.prevProgress > 0 && this.position - car.progress < 0) ||
								(this.position - car.prevProgress < 0 && this.position - car.progress > 0)) &&
								left > right - 350 && left < right + 350) {
								// If the car is ahead, the player drops to three quarters of its
								// speed (4000 gives 3000) and shakes for 10 frames; if the player
								// is ahead, the car drops to three quarters of the player's
								// throttle.
								if (this.position - car.progress < 0) {
									this.throttle = car.speed - (car.speed >> 2);
									this.bumpTimer = 10; // earthquake
									DeviceUtil.vibrate(200);
									ResourceLoader.ignore(3, 1);
								} else { // player is ahead
									car.speed = this.throttle - (this.throttle >> 2);
								}
							}
							// Tests each pair of opponents once.
							for (int other = opponents.size() - 1; other > index; --other) {
								car.collide(((Car) this.opponents.elementAt(other)));
							}
						}
						// Re-sorts after moves and collisions, then recounts the player's place.
						sortOpponents();
						this.playerRank = this.computePlayerRank();
					}
				}
			}
			this.repaint();
			this.serviceRepaints(); // paint() in own thread
			Thread.yield();
			// Each frame lasts one tick of the timer (formatTime), about 115 ms, as on the phone.
			long frameLeft = frameStart + (65536000L / timeScale >> 8) - System.currentTimeMillis();
			if (frameLeft > 0) {
				try {
					Thread.sleep(frameLeft);
				} catch (Exception ex) { }
			}
			if (this.bumpTimer > 0) {
				--this.bumpTimer;
			}
			++this.frameCounter;
		}
		this.running = true; // for the next thread start
		this.pausedFlag = true; // to make showNotify() work
		if (this.racingMode) {
			this.opponents = null;
		}
		this.track = null;
		this.spriteImages[3] = null;
		System.gc();
		this.spriteImages[4] = DeviceUtil.loadImage(this.spriteNames[4]);
		this.spriteImages[5] = DeviceUtil.loadImage(this.spriteNames[5]);
		if (this.currentTrack >= tableCount || this.racingMode) {
			return 0;
		} else {
			return this.currentTrack;
		}
	}
	/**
	 * Once per race frame: applies throttle input, moves the car, reads curve and slope at the new
	 * position, lets the curve push the car sideways in proportion to speed, updates steering and
	 * its sprite frame, and brakes with a time penalty when the car is off the road.
	 */
	private void updatePhysics()
	{
		// After the finish the car only brakes; the first frame at zero speed sets finishTime,
		// which lets runGameLoop accept the continue key.
		if (this.state == STATE_FINISHED) {
			brake();
			if (throttle <= 0 && finishTime == -1L) {
				finishTime = System.currentTimeMillis();
			}
		} else
		{
		if (this.accelHeld) {
			accelerate();
		} else if (this.brakeHeld) {
			brake();
		}
		}
		this.position += this.throttle;
		this.trackCurve = this.track.curve(this.position >> 8);
		// Drift: curve 100 at top speed 4736 adds 100 * 1184 >> 8 = 462 per frame, more than the
		// 256 a steering key takes back.
		this.lateralVelocity += this.trackCurve * (this.throttle >> 2) >> 8;
		this.trackSlope = this.track.slope(this.position >> 8);
		if (this.throttle > 0) {
			// The background scrolls with curve and speed only while moving.
			this.scrollOffset += this.trackCurve * ((this.throttle >> 4) + 1) / 32;
		}
		// steering is faster at low speed
		int steerRate = 256;
		// Below throttle 1408 (1408 >> 4 = 88) steering moves 320 per frame instead of 256.
		if (this.throttle >> 4 < 88) {
			steerRate = 320;
		}
		if (steerLeftHeld && state != STATE_FINISHED) {
			// Left lowers steerIndex and right raises it by 2 while beyond the middle frames or in
			// a curve over 10; the result is clamped to 0 to 9 below, and with no key it steps
			// back toward 4 by one per frame.
			if ((steerIndex > 0 && Math.abs(this.trackCurve) > 10) || this.steerIndex > 3) {
				this.steerIndex -= 2;
			} else if (Math.abs(this.trackCurve) < 10 && this.steerIndex < 3) {
				this.steerIndex++;
			}
			if (this.lateralVelocity < 5600) {
				this.lateralVelocity += steerRate;
			} else if (this.steerIndex < 4) {
				this.steerIndex++; // additional display offset
			}
		} else if (steerRightHeld && this.state != STATE_FINISHED) {
			if ((this.steerIndex < 9 && Math.abs(this.trackCurve) > 10) || this.steerIndex < 6) {
				this.steerIndex += 2;
			} else if (Math.abs(this.trackCurve) < 10 && this.steerIndex > 6) {
				this.steerIndex--;
			}
			if (this.lateralVelocity > -5600) {
				this.lateralVelocity -= steerRate;
			} else if (this.steerIndex > 4) {
				this.steerIndex--; // offsets sprite row
			}
		} else if (this.steerIndex > 4) {
			this.steerIndex--;
		} else if (this.steerIndex < 4) {
			this.steerIndex++;
		}
		if (this.steerIndex < 0) {
			this.steerIndex = 0;
		} else if (this.steerIndex > 9) {
			this.steerIndex = 9;
		}
		// sliding off track
		if ((this.trackCurve < 0 && (this.lateralVelocity < -3700 || this.lateralVelocity > 3700 + (4 * Math.abs(this.trackCurve)))) ||
			(this.trackCurve > 0 && (this.lateralVelocity > 3700 || this.lateralVelocity < -3700 - (4 * Math.abs(this.trackCurve)))) ||
			(this.trackCurve == 0 && (this.lateralVelocity < -3800 || this.lateralVelocity > 3800))) {
			// Off road beyond 3700 (3800 on straights), with the limit widened by 4 times the
			// curve strength on one side: the positive side for negative curves, e.g. 4100 at
			// curve -100. Each such frame adds a frame to the race time while moving, shakes,
			// vibrates and brakes.
			if (this.throttle > 0) { // vibrate only if we are moving
				++this.frameCounter; // time penalty
				this.bumpTimer = 3;
				DeviceUtil.vibrate(100);
			}
			brake();
		}
		if (this.lateralVelocity < -5600) {
			this.lateralVelocity = -5600;
		} else if (this.lateralVelocity > 5600) {
			this.lateralVelocity = 5600;
		}
	} 
	/**
	 * Adds less as speed grows: 56 from standstill, then ((150 - throttle / 32) * 6) >> 4, which
	 * falls to 0 at throttle 4736, the top speed; it adds nothing while bumpTimer runs.
	 */
	private void accelerate()
	{
		if (this.bumpTimer <= 0) {
			this.throttle += ((150 - (this.throttle >> 5)) * 6) >> 4;
		}
	}
	/**
	 * Removes 128 per frame, so top speed stops in 37 frames, and flags a skid mark for the next
	 * paint.
	 */
	private void brake()
	{
		this.skidFlag = true;
		this.throttle -= 1 << 7;
		if (this.throttle < 0) {
			this.throttle = 0;
		}
	}
	/**
	 * Bubble sort by descending progress, so index 0 is furthest along; four cars need at most six
	 * swaps.
	 */
	private void sortOpponents()
	{
		for (int pass = 1; pass < this.opponents.size(); ++pass) {
			for (int index = 0; index < this.opponents.size() - pass; ++index) {
				Car car = (Car) this.opponents.elementAt(index);
				Car next = (Car) (this.opponents.elementAt(index + 1));
				if (next.progress > car.progress) {
					this.opponents.setElementAt(next, index);
					this.opponents.setElementAt(car, index + 1);
				}
			}
		}
	}
	/**
	 * Place is 1 plus the cars more than 10 units (2560 in 1/256 units) ahead; a car level with
	 * the player or inside that margin does not count.
	 */
	private int computePlayerRank()
	{
		int rank = 1;
		for (int index = 0; index < this.opponents.size(); ++index) {
			if (( (Car) this.opponents.elementAt(index)).progress > this.position + 2560) {
				++rank;
			}
		}
		return rank;
	}
	/**
	 * Dispatches by state: menus move a selection or confirm, READY starts the countdown, the
	 * finished and final states take any key, and during the race keys only set held flags for
	 * updatePhysics.
	 */
	protected void keyPressed(int keyCode)
	{
		// The left soft key interrupts to the menu and sets pausedFlag so hideNotify does not open
		// the menu a second time.
		if (DeviceUtil.isLeftSoftKey(keyCode)) {
			this.pausedFlag = true;
			this.raceCanvas.showMenu(this);
		} else if (this.state == STATE_FINAL) {
			this.running = false;
			keyReleased(0);
		} else if (this.state == STATE_FINISHED) {
			this.continuePressed = true;
		} else if (this.state == STATE_START_MENU) {
			if (isSelectKey(keyCode)) {
				RaceCanvas.stubSecond();
				this.menuSel = 1 - this.menuSel;
			} else if (isConfirmKey(keyCode)) {
				RaceCanvas.stubFirst();
				if (this.menuSel == 0) {
					// Start goes straight to the name menu; help hands the screen to the owner
					// with pausedFlag set first.
					this.state = STATE_NAME_MENU;
					this.frameCounter = 0;
				} else {
					this.pausedFlag = true;
					this.raceCanvas.showHelp(this);
				}
			}
		} else if (this.state == STATE_NAME_MENU) {
			if (isSelectKey(keyCode)) {
				RaceCanvas.stubSecond();
				this.optionSel = 1 - this.optionSel;
			} else if (isConfirmKey(keyCode)) {
				RaceCanvas.stubFirst();
				if (this.optionSel == 0) {
					this.state = STATE_MODE_MENU;
					this.frameCounter = 0;
				} else {
					// The name dialog opens on the next frame of runGameLoop, not here.
					this.state = STATE_NAME_ENTRY;
				}
			}
		} else if (this.state == STATE_MODE_MENU) {
			if (isSelectKey(keyCode)) {
				RaceCanvas.stubSecond();
				this.modeSel = 1 - this.modeSel;
			} else if (isConfirmKey(keyCode)) {
				RaceCanvas.stubFirst();
				// Competition always begins at track 1 with a zero total; the loading screen is
				// painted before the slow startRace.
				if (this.modeSel == 0) {
					this.racingMode = true;
					this.currentTrack = 1;
					this.totalTime = 0;
					this.state = STATE_LOADING;
					this.repaint();
					this.serviceRepaints();
					startRace(this.currentTrack - 1, this.racingMode);
					this.state = STATE_READY;
				} else {
					this.state = STATE_TRACK_MENU;
				}
			}
		// cities
		} else if (this.state == STATE_TRACK_MENU) {
			// Track selection wraps over three entries.
			if (keyCode == Canvas.KEY_NUM4 || getGameAction(keyCode) == LEFT || getGameAction(keyCode) == UP) {
				if (--this.trackSel < 0) {
					this.trackSel = 2;
				}
				RaceCanvas.stubSecond();
			} else if (keyCode == Canvas.KEY_NUM6 || getGameAction(keyCode) == RIGHT ||
				getGameAction(keyCode) == DOWN) {
				if (++this.trackSel > 2) {
					this.trackSel = 0;
				}
				RaceCanvas.stubSecond();
			} else if (isConfirmKey(keyCode)) {
				RaceCanvas.stubFirst();
				this.racingMode = false;
				this.currentTrack = this.trackSel + 1;
				this.state = STATE_LOADING;
				this.repaint();
				this.serviceRepaints();
				startRace(this.trackSel, this.racingMode);
				this.state = STATE_READY;
			} 
		} else if (this.state == STATE_READY) {
			// Any key here starts the countdown, resets finish data and stops RaceCanvas.player;
			// time trials get a restart item in the game menu.
			this.raceCanvas.useGameMenu();
			if (!this.racingMode) {
				this.raceCanvas.addRestartItem();
			} else {
				this.raceCanvas.removeRestartItem();
			}
			this.state = STATE_COUNTDOWN;
			this.stateStartTime = System.currentTimeMillis();
			this.finishTime = -1;
			this.highscoreSoundPlayed = false;
			this.beepCount = 0;
			try {
				RaceCanvas.player.stop();
			} catch (Exception ex) { }
		} else {
			switch (keyCode) {
			// Diagonal keypad keys combine steering with accelerating (1, 3) or braking (7, 9);
			// each press clears the opposite steering flag.
			case Canvas.KEY_NUM1:
				this.steerLeftHeld = true;
				accelHeld = true;
				this.steerRightHeld = false;
				break;
			case Canvas.KEY_NUM3:
				accelHeld = true;
				this.steerRightHeld = true;
				this.steerLeftHeld = false;
				break;
			case Canvas.KEY_NUM7:
				brakeHeld = true;
				this.steerLeftHeld = true;
				this.steerRightHeld = false;
				break;
			case Canvas.KEY_NUM9:
				brakeHeld = true;
				this.steerRightHeld = true;
				this.steerLeftHeld = false;
				break;
			default:
				switch (getGameAction(keyCode)) {
				case UP:
					accelHeld = true;
					this.steerRightHeld = false;
					this.steerLeftHeld = false;
					break;
				case LEFT:
					this.steerLeftHeld = true;
					this.steerRightHeld = false;
					break;
				case RIGHT:
					this.steerRightHeld = true;
					this.steerLeftHeld = false;
					break;
				case DOWN:
					brakeHeld = true;
					this.steerRightHeld = false;
					this.steerLeftHeld = false;
					break;
				}
			}
		}
	}
	private boolean isSelectKey(int keyCode)
	{
		return (keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM8 ||
					getGameAction(keyCode) == UP || getGameAction(keyCode) == DOWN);
	}
	private boolean isConfirmKey(int keyCode)
	{
		return (keyCode == Canvas.KEY_NUM5 || getGameAction(keyCode) == FIRE);
	}
	/**
	 * Clears every held flag whatever key was released; calling it with 0 releases all of them.
	 */
	protected void keyReleased(int keyCode)
	{
		brakeHeld = false;
		accelHeld = false;
		this.steerRightHeld = false;
		this.steerLeftHeld = false;
	}
	/**
	 * Reads 40 entries table by table, each a UTF name then an int time, in the order saveScores
	 * writes; a missing record or any read error resets all tables through initScores, which also
	 * saves them.
	 */
	private void loadScores()
	{
		try {
			byte[] data = DeviceUtil.readRecord(recordStoreName);
			ByteArrayInputStream input = new ByteArrayInputStream(data);
			DataInputStream reader = new DataInputStream(input);
			for (int table = 0; table< this.scoreNames.length; ++table) {
				for (int slot = 0; slot < this.scoreNames[table].length; ++slot) {
					this.scoreNames[table][slot] = reader.readUTF();
					this.scoreTimes[table][slot] = reader.readInt();
				}
			}
		} catch (Exception ex) {
			initScores();
		}
	}
	/**
	 * Finds the first slot the new time beats, shifts the lower entries down, dropping the 10th,
	 * and returns the slot or -1. A time must have a smaller frame part and at least as many
	 * finished tracks, so 201900 against 606840 fails (1900 < 6840 but 2 < 6), and an equal time
	 * goes below.
	 */
	private int insertScore(String name, int newScoreTime, int trackIndex)
	{
		// check which place we get
		for (int slot = 0; slot < 10; ++slot) {
			if ((newScoreTime % 100000 < this.scoreTimes[trackIndex][slot] % 100000) &&
						(newScoreTime / 100000 >= this.scoreTimes[trackIndex][slot] / 100000)) {
				// make place for insertion
				for (int shift = 9; shift > slot; --shift) {
					this.scoreNames[trackIndex][shift] = this.scoreNames[trackIndex][shift - 1];
					this.scoreTimes[trackIndex][shift] = this.scoreTimes[trackIndex][shift - 1];
				}
				this.scoreNames[trackIndex][slot] = name;
				this.scoreTimes[trackIndex][slot] = newScoreTime;
				return slot;
			}
		}
		return -1; // no score
	}
	/**
	 * Writes all tables in the layout loadScores reads; errors are ignored.
	 */
	private void saveScores()
	{
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			DataOutputStream writer = new DataOutputStream(output);
			for (int table = 0; table< this.scoreNames.length; ++table) {
				for (int slot = 0; slot < this.scoreNames[table].length; ++slot) {
					writer.writeUTF(this.scoreNames[table][slot]);
					writer.writeInt(this.scoreTimes[table][slot]);
				}
			}
			DeviceUtil.saveRecord(recordStoreName, output.toByteArray());
		} catch (Exception ex) {
		}
	}
	/**
	 * Releases every cached table image before creating the one for page, so only one exists at a
	 * time; page 0 gets a taller image and MENU_TEXTS[8] as heading, other pages MENU_TEXTS[12]
	 * with the page number.
	 */
	public void buildResultImage(int page)
	{ 
		for (int index = 0; index < this.resultImages.length; ++index) {
			this.resultImages[index] = null;
		}
		System.gc();
		int rows = 10;
		if (page == 0) { // table 0 holds the total times of the competition
			resultImages[page] = Image.createImage(this.screenWidth, 50 + fontNormal.getHeight() * rows - 1);
		} else {
			resultImages[page] = Image.createImage(this.screenWidth, 22 + fontNormal.getHeight() * rows - 1);
		}
		String heading = MENU_TEXTS[12] + " " + page;
		if (page == 0)
		{
			heading = MENU_TEXTS[8];
		}
		drawScoreTable(this.resultImages[page], heading, page);
	}
	/**
	 * Draws a black image with the heading, the track name for track tables, and ten rows of
	 * place, name and time whose colours fade down the list.
	 */
	private void drawScoreTable(Image scoreImage, String heading, int trackIndex)
	{
		Graphics g = scoreImage.getGraphics();
		g.setFont(fontBold);
		int red = 170, green = 119, blue = 255;
		g.setColor(0);
		g.fillRect(0, 0, scoreImage.getWidth(), scoreImage.getHeight());
		g.setColor(0xffffff);
		g.drawString(heading, (scoreImage.getWidth() >> 1) // centered at image width
					- (fontBold.stringWidth(heading) >> 1), 1, anchorTopLeft);
		g.setFont(fontNormal);
		if (trackIndex != 0) // cities
			{
				g.drawString(TRACK_NAMES[trackIndex - 1], (scoreImage.getWidth() >> 1) - (fontNormal.stringWidth(TRACK_NAMES[trackIndex - 1]) >> 1),
								10, anchorTopLeft);
			}
			g.setColor(rgb(red, green, blue));
		int numberX = fontNormal.stringWidth("10.") + 2;
		int rightX = scoreImage.getWidth() - 1;
		// The first baseline sits below the heading and track name lines.
		int rowY = 2 + (18 + g.getFont().getBaselinePosition());
			for (int slot = 0; slot < 10; ++slot) {
				g.drawString(Integer.toString(slot + 1) + ".", numberX, rowY, Graphics.BASELINE | Graphics.RIGHT);
				g.drawString(this.scoreNames[trackIndex][slot], numberX + 1, rowY, Graphics.BASELINE | Graphics.LEFT);
				// Competition rows take two lines: the track count on the name line, the total
				// time below it, and a dotted separator.
				if (trackIndex == 0) {
					int timeHigh = (this.scoreTimes[trackIndex][slot] / 100000);
					// Time colour runs from yellow at slot 0 to 0xffff7800 at slot 9.
					g.setColor(0xffff0000 + ((255 - slot * 15) << 8));
					g.drawString(timeHigh + ".", rightX - fontNormal.stringWidth("22.22.2"), rowY, Graphics.BASELINE | Graphics.RIGHT);
					g.setColor(rgb(red, green, blue));
					g.drawString(formatTime(this.scoreTimes[trackIndex][slot], 0), rightX, rowY + g.getFont().getHeight(), Graphics.BASELINE | Graphics.RIGHT);
					g.setStrokeStyle(Graphics.DOTTED);
					g.drawLine(0, rowY - g.getFont().getHeight(), screenWidth, rowY - g.getFont().getHeight());
					g.setStrokeStyle(Graphics.SOLID);
					rowY += g.getFont().getHeight();
					rowY += g.getFont().getHeight() + 2;
					red -= 10;
					green -= 10;
				} else {
					g.setColor(0xffff0000 + ((255 - slot * 15) << 8));
					g.drawString(formatLapTime(this.scoreTimes[trackIndex][slot]), rightX, rowY, Graphics.BASELINE | Graphics.RIGHT);
					int cutX = rightX - fontNormal.stringWidth(formatLapTime(this.scoreTimes[trackIndex][slot])) - 2;
					g.setColor(rgb(red, green, blue)); // draw dots until limit is reached
					// Leader dots start at the name's end rounded down to a multiple of 5 and
					// repeat every 5 pixels until 2 pixels before the time.
					int nameEnd = (5 * ((numberX + (1 + 2 + 4) + fontNormal.stringWidth(this.scoreNames[trackIndex][slot])) / 5));
					if (nameEnd < cutX) { 
						for (; nameEnd < cutX; nameEnd += 5) {
							g.drawLine(nameEnd, rowY, nameEnd, rowY);
						}
					}
					rowY += g.getFont().getHeight();
					red -= 13;
					green -= 13;
				}
			}
	}
	/**
	 * Formats rawTimeA minus rawTimeB (frames, 100000s dropped) as m:ss.hh, with a minus sign when
	 * negative; frames become (frames << 16) / 2227 * 1000 >> 8 ms, e.g. 100 frames give 2942 *
	 * 1000 >> 8 = 11492 ms, shown as 0:11.49.
	 */
	private String formatTime(int rawTimeA, int rawTimeB)
	{
		long diff = ((((rawTimeA % 100000) << 16) / 2227) * 1000) - ((((rawTimeB % 100000) << 16) / 2227) * 1000);
		diff >>= 8;
		String sign = "";
		if (diff < 0) {
			sign = "-";
		}
		long absMs = Math.abs(diff);
		int minutes = (int) (absMs / 60000l);
		int seconds = (int) (absMs % 60000l) / 1000;
		int hundredths = (int) (absMs / 10) % 100;
		String secStr;
		if (seconds < 10) {
			secStr = "0" + seconds;
		} else {
			secStr = "" + seconds;
		}
		String hundStr;
		if (hundredths < 10) {
			hundStr = "0" + hundredths;
		} else {
			hundStr = "" + hundredths;
		}
		return sign + minutes + ":" + secStr + "." + hundStr;
	}
	/**
	 * Same conversion for a single time, shown with tenths: 100 frames give 0:11.4.
	 */
	private String formatLapTime(int lapTime)
	{
		long ms = (((lapTime % 100000) << 16) / 2227) * 1000;
		ms >>= 8;
		String sign = "";
		long absMs = Math.abs(ms);
		int minutes = (int) (absMs / 60000l);
		int seconds = (int) (absMs % 60000l) / 1000;
		int tenths = (int) (absMs / 100) % 10;
		String secStr;
		if (seconds < 10) {
			secStr = "0" + seconds;
		} else {
			secStr = "" + seconds;
		}
		return sign + minutes + ":" + secStr + "." + tenths;
	}
	/**
	 * Stores one UTF string as the whole record saveName; errors are ignored.
	 */
	private void saveString(String str, String saveName)
	{
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			DataOutputStream writer = new DataOutputStream(output);
			writer.writeUTF(str);
			DeviceUtil.saveRecord(saveName, output.toByteArray());
		} catch (Exception ex) {
		}
	}
	/**
	 * Returns the stored string, or on any error saves and returns MENU_TEXTS[6] as the default
	 * name.
	 */
	private String loadString(String saveName)
	{
		try {
			byte[] data = DeviceUtil.readRecord(saveName);
			ByteArrayInputStream input = new ByteArrayInputStream(data);
			DataInputStream reader = new DataInputStream(input);
			return reader.readUTF();
		} catch (Exception ex) {
			saveString(MENU_TEXTS[6], playerNameKey);
		}
		return MENU_TEXTS[6];
	}
	/**
	 * Sum of 0 to n - 1, n(n - 1) / 2, e.g. 10 gives 45; 0 for n of 0 or less.
	 */
	private int sumTriangle(int n)
	{
		int sum = 0;
		for (int k = 0; k < n; ++k) {
			sum += k;
		}
		return sum;
	}
	/**
	 * Triangle wave with period 512: 255 at phase 0, 0 at 255, rising again after, e.g. phase 300
	 * gives 45.
	 */
	private int triangleWave(int phase)
	{
		return Math.abs(255 - (phase % 512)) % 256;
	}
	private int wave(int phase)
	{
		return 128 + (Math.abs(127 - (phase % 256)) % 128);
	}
	/**
	 * Draws a black copy one pixel down and right, then white on top; the colour stays white
	 * afterwards.
	 */
	private void drawShadowText(Graphics g, String text, int posX, int posY, int anchor)
	{
		g.setColor(0);
		// draw shadow
		g.drawString(text, posX + 1, posY + 1,
					 anchor);
		g.setColor(0xffffffff);
		g.drawString(text, posX, posY, anchor);
	}
	/**
	 * Packs the channels with an opaque alpha byte; each channel must be 0 to 255 or it spills
	 * into the next.
	 */
	private int rgb(int red, int green, int blue)
	{
		return 0xff000000 + (red << 16) + (green << 8) + blue;
	}
	/**
	 * Cuts the source rectangle to the canvas before DeviceUtil.drawClipped: sprites wholly above
	 * or below are skipped, a left overflow moves the source x and narrows the width (posX -5 with
	 * width 14 draws 9 columns from x + 5), a right overflow narrows it, and a top overflow moves
	 * the source y.
	 */
	private void drawClipped(Image image, int x, int y, int width, int height, Graphics g, int posX, int posY)
	{
		if (posY < 0 && posY + height <= 0 || posY >= this.getHeight()) {
			return;
		}
		if (posX < 0) {
			x -= posX;
			width += posX;
			posX = 0;
		} else if (posX > this.getWidth())
			{
			return;
		} else if (posX + width > this.getWidth()) {
			width -= ((width + posX) - this.getWidth());
			if (width <= 0) {
				return;
			}
		} if (posY < 0) {
			y -= posY;
			height += posY;
			posY = 0;
		} else if (height > this.getHeight()) {
			height = this.getHeight();
		}
		DeviceUtil.drawClipped(image, x, y, width, height, g, posX, posY);
	}
}
