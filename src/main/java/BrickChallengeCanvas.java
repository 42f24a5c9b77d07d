/*
 * Runs the game screen of a brick-breaking game that has a scored single-player mode and a
 * two-player networked match. The constructor starts a loop thread (run). Each pass of that loop
 * first handles any session result that a callback left in pendingAction and pendingCode. It then
 * advances play in the play states, ticks the banner and repaints, roughly every 30 ms. The byte
 * field state picks both how keys are routed (keyPressed) and what paint draws, and setState
 * records the old value in previousState so banners, pauses and set-up steps can return to it.
 * Balls, pickups and shots are pooled objects that move between pool and active ObjectLists,
 * settings persist as one-record RecordStores, and match events travel as Hashtables keyed by
 * EVENT.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * FontCanvas supplies the shared fonts and lineHeight used throughout. The public on... methods
 * are the session callback entry points, and run is the frame loop started by the constructor.
 */
public final class BrickChallengeCanvas extends FontCanvas implements Listener, Runnable {
	/**
	 * Factory for the Renderer wrapped around each paint's Graphics and for the SoundPlayer
	 * objects built in initSounds.
	 */
	public RendererFactory platform = DefaultPlatform.getInstance();
	private SoundPlayer soundEffect;
	public static Renderer drawer = null;
	private static boolean rendererCreated = false;
	private static Graphics graphics = null;
	public static boolean needsRedraw = true;
	/**
	 * Most negative sleepTime seen by waitForFrame; it stays 0 while every frame fits its budget.
	 */
	public long sleepDebt = 0L;
	/**
	 * Current screen or game phase. Play uses 23 (ball resting on the paddle), 24 (ball in play),
	 * 28 (paddle steered by updateGame), 27 (banner), 26 (single-player game over) and 29 (all
	 * stages beaten), with 25 while a level or life is being set up. 0, 18 and 19 are menus. Most
	 * other values are dialogs that drawDialog turns into 3 after their first paint.
	 */
	private byte state = 0;
	/**
	 * State held before the last setState call; banners, pause menus and set-up brackets return
	 * through it, so an extra setState in between changes where they go back to.
	 */
	private byte previousState = 0;
	/**
	 * State codes for the setup-error and network-loss dialogs; drawDialog also receives them as
	 * messageMode, so cases 101 and 102 of handleWaitKey answer their keys.
	 */
	private byte setupErrorState = 101;
	private byte networkLossState = 102;
	/**
	 * Network callbacks park their result here and in pendingCode. run dispatches it on its next
	 * pass, and every process method resets the pair to 0 and -1; a second callback arriving
	 * before that pass overwrites the first. Callbacks set pendingAction last, so the loop that
	 * sees it also sees the code and rows stored with it.
	 */
	private volatile byte pendingAction = 0;
	public static int pendingCode = -1;
	private String[] responseStrings = null;
	/**
	 * 0 for the host of a match and 1 for the joining side; the host drives level changes through
	 * nextRound, and the joiner follows its NL and GO events.
	 */
	public int multiplayerRole;
	/**
	 * 0 is single player with scoring and saved progress; 1 is a networked match.
	 */
	public byte playMode = 0;
	private boolean inviteByName = false;
	private boolean quickSearch = false;
	private boolean readySent = false;
	public boolean sessionPending = false;
	public int delayFrames = 0;
	public boolean pendingJoin = false;
	private boolean highscoresAfterGame = false;
	/**
	 * 0 or 1, used directly as an index into onOffLabels. autoLoginOn works the same way and is
	 * copied to autoLogin only when the options menu is confirmed.
	 */
	private int soundOn = 0;
	private int autoLoginOn = 0;
	/**
	 * 2 means easy and 3 means hard; besides choosing ball speeds in startLevel, the value
	 * multiplies brick scores in hitBrick.
	 */
	private byte difficulty = 2;
	public boolean autoLogin = false;
	/**
	 * Index into levelMenu: 0 to 2 pick a band of ten levels and 3 picks all levels.
	 * orderChoice picks ordered (0) or random (1) order, and gameCountChoice sets the number
	 * of rounds, from 1 to 9.
	 */
	private int levelChoice = 0;
	private int orderChoice = 0;
	private int gameCountChoice = 1;
	public GameClient session = null;
	private boolean loggedIn = false;
	private String clientName = "cns://brick_challenge-Dummy-ip";
	public String userName = "";
	public String userPass = "";
	public String opponentName = "computer";
	private int opponentActorNr;
	/**
	 * Frame timing in milliseconds: run stamps frameStart and lastFrameEnd on every pass, and
	 * waitForFrame derives sleepTime from them.
	 */
	private long frameTime = 0L;
	private long lastFrameEnd = 0L;
	private long frameStart = 0L;
	private long sleepTime = 0L;
	private long minSleep = 1000L;
	private long fpsAccumulator = 0L;
	/**
	 * Seconds left before a join attempt is abandoned, lowered once a second by run. Above 0,
	 * state 8 shows the count; at 0 it ends the game; at -1 it leaves to a menu. -2, set by
	 * setWaitMessage, means no countdown, and run never lowers the value below -2.
	 */
	private int abortCountdown = 0;
	/**
	 * Reused for outgoing match events keyed by EVENT; onEvent replaces it with the received
	 * table, which is then cleared and refilled for the reply.
	 */
	private Hashtable pendingEvent;
	/**
	 * Server highscore rows flattened as triples of rank, name and score. fetchStep tracks the
	 * multi-request fetch in processHighscores and is 0 when idle.
	 */
	private String[] fetchedRows;
	private byte fetchStep = 0;
	private int ownRank = -1;
	/**
	 * Invitation rows, four strings per entry: the first is the game name passed to joinPrivate
	 * and the second is the label drawn in the list.
	 */
	private String[] invitationRows;
	private boolean fromMenu = false;
	/**
	 * Subscription offers as triples: the first two strings go to buySubscription and the third is
	 * the label drawn in state 17.
	 */
	private String[] packNames;
	private byte pollCounter = 0;
	private boolean silentCheck = false;
	private Image titleImage;
	/**
	 * Menus are compared with equals, which for arrays is identity, so each array object stands
	 * for one menu; the arrays are only ever refilled, never replaced.
	 */
	private String[] mainMenu = new String[6];
	private String[] yesNoMenu = new String[2];
	private String[] settingsMenu = new String[4];
	private String[] singlePlayerOptionsMenu = new String[3];
	private String[] optionsMenu = new String[3];
	private String[] multiplayerMenu = new String[4];
	private String[] multiplayerOffMenu = new String[2];
	private String[] matchSetupMenu = new String[4];
	private String[] orderMenu = new String[2];
	private String[] levelMenu = new String[4];
	private String[] pauseMenu = new String[2];
	private String[] pauseMultiMenu = new String[2];
	private String[] currentMenu = mainMenu;
	private String[] onOffLabels = new String[2];
	private String[] difficultyLabels = new String[2];
	/**
	 * Shared cursor: the highlighted row in menus and lists, and the first visible line in the
	 * scrolled help, credits and highscore views.
	 */
	private int selectedItem = 0;
	private String dialogOption1 = "";
	private String dialogOption2 = "";
	private static String[] helpLines;
	private static String[] creditsLines;
	public int messageMode = 0;
	private String statusText = "n/a";
	private String selectedItemName;
	private int itemCount = 0;
	public byte listState = 0;
	private String[] shownLines;
	private int menuColor = -1442840576;
	private int titleColor = -1442840576;
	private int hintColor = -860111941;
	private int selectedColor = -860111941;
	private int dimColor = 0;
	private int highlightColor = 16777215;
	private int normalColor = 5592405;
	private int dummyColor = -863132955;
	private int bodyColor = 0;
	/**
	 * Anchor for help and credits lines: 17 centres them at x 88 and 20 left-aligns them at x 23,
	 * using the MIDP Graphics anchor values.
	 */
	private int listAnchor;
	/**
	 * Invitation list paging at six rows per page; lastPageSize is the row count of the final
	 * page.
	 */
	public int pageIndex = 0;
	private int pageCount;
	private int lastPageSize;
	private String headerText = "";
	/**
	 * Local single-player table of ten name|score strings, best first; scoreAt and nameAt split
	 * each entry on its first '|'.
	 */
	public String[] highscores = {"empty|0", "empty|0", "empty|0", "empty|0", "empty|0", "empty|0", "empty|0",
			"empty|0", "empty|0", "empty|0"};
	private boolean hasFetchedRows = false;
	public ResourceCache texts;
	private String errorText = "";
	private Hashtable soundEffects;
	private int baddiesBarX;
	private Image backgroundCache;
	private Image brickImage;
	private static int screenWidth;
	private static int screenHeight;
	private MIDlet midlet;
	private String errorDetail = "";
	private boolean crashed = false;
	/**
	 * Highest level reached in single player, persisted under highestLevel. At 0, showSettings
	 * picks the shorter menu that has no continue entry.
	 */
	private byte highestLevel = 0;
	/**
	 * In a match, the remaining brick count reported by the opponent, set to this side's own count
	 * at level start; drawHud turns it into the upper progress bar.
	 */
	private int opponentBricksLeft;
	/**
	 * Handicap type chosen with the down key. It is sent once as TP in the next GT reply and then
	 * reset to -1.
	 */
	private int pendingHandicap = -1;
	public byte maxGames;
	public byte roundMode;
	public byte roundSetting = 0;
	/**
	 * Round tallies of a match. lastCountedRound records the roundCounter already scored, so a
	 * round is counted once even when two events report it.
	 */
	private byte roundCounter = 0;
	private byte winCount = 0;
	private byte lossCount = 0;
	private byte tieCount = 0;
	private byte lastCountedRound = -1;
	/**
	 * Malus pickups collected in a match, capped at 4; the count picks which handicap the down key
	 * sends.
	 */
	public byte baddiesHit = 0;
	/**
	 * Lives granted per level, set by startLevel to levelIndex / 10 + 2, which gives 2, 3 or 4 for
	 * the three bands of ten levels.
	 */
	private byte livesCap = 2;
	public byte lives = livesCap;
	public int score = 0;
	/**
	 * An extra life is awarded each time score reaches nextLifeScore, which then moves up by
	 * lifeScoreStep (set to 4000 by startRound).
	 */
	private int lifeScoreStep;
	private int nextLifeScore;
	public boolean bannerVisible = false;
	public int messageHeight;
	public int messageWidth;
	public Vector messageLines = new Vector();
	/**
	 * Whether the fire key may dismiss the current banner early in state 27.
	 */
	private boolean autoCloseFlag = true;
	public byte scrollStepCount = 0;
	/**
	 * Effect timers count frames: -1 is inactive, updateGame lowers positive values once per
	 * frame, and the end action runs when a timer reaches 0.
	 */
	public int blinkTimer = -1;
	public byte shotCounter = 0;
	public int wallTimer = -1;
	public int closeTimer = -1;
	public int fastBallTimer = -1;
	public int paddleWideTimer = -1;
	public int paddleHoldTimer = -1;
	public int shieldTimer = -1;
	public int dropCooldown = 0;
	public int reverseTimer = -1;
	/**
	 * Type of the last single-player drop; hitBrick never drops the same type twice in a row.
	 */
	public byte lastDropType = -1;
	/**
	 * Bounds of the ball's vertical speed multiplier, set by startLevel: 4 and 3 on easy, 8 and 2
	 * on hard. On easy and in matches, updateBall uses maxBallSpeed alone.
	 */
	private byte maxBallSpeed;
	private byte minBallSpeed;
	public ZoneSprite paddle = null;
	public byte accelCounter = 0;
	/**
	 * Per-ball offset from the paddle's left edge while a caught ball rides the paddle, indexed by
	 * the ball's position in ballsActive.
	 */
	private int[] heldBallOffsets = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	public TileBoard level = null;
	private byte[] levelData;
	private boolean endGameSent = false;
	/**
	 * Sprites move between a pool and an active list instead of being created during play: pickups
	 * via pickupPool and pickupsActive, shots via shotPool and shotsActive, balls via ballPool
	 * and ballsActive.
	 */
	public ObjectList pickupPool;
	public ObjectList pickupsActive;
	public ObjectList shotPool;
	public ObjectList shotsActive;
	public ObjectList ballPool;
	public ObjectList ballsActive;
	/**
	 * Dirty flags: each one marks a part of the playfield or HUD to be drawn again on the next
	 * paint, and the drawing code clears it afterwards.
	 */
	private boolean redrawWorld = true;
	private boolean redrawBackground = true;
	private boolean redrawBorders = true;
	private boolean redrawHud = true;
	private boolean redrawPlayerName = true;
	private boolean redrawHudBar = true;
	private boolean redrawScore = true;
	private boolean redrawLives = true;
	private boolean redrawBaddies = true;
	private boolean redrawLevelNumber = true;
	/**
	 * Pixel offset of the board scroll, kept equal to level.scrollY. scrollOffset is how much
	 * taller the background image is than the 171-pixel playfield.
	 */
	public int scrollY = 0;
	public static int scrollOffset;
	/**
	 * Zero-based level number; level n is read from the resource (n + 1).dat, and -1 means no
	 * level is chosen yet.
	 */
	public byte levelIndex = -1;
	public static Thread gameThread;
	public static boolean running = true;
	public boolean requestPending = false;
	private boolean levelFinished = false;
	private boolean matchRunning = false;
	private int languageIndex = 0;
	private String language = "";

	public BrickChallengeCanvas(MIDlet midlet) {
		// Layout elsewhere assumes this size: a 37-pixel HUD strip at the top, side borders of 6
		// and 5 pixels, and a 165 by 171 playfield at 6, 37.
		screenWidth = 176;
		screenHeight = 208;
		this.midlet = midlet;
		byte[] matchSettings = {0, 0, 0, 90};
		clientName = "cns://brick_challenge-None-ip";
		session = new GameClient(midlet, clientName, matchSettings, "Brickuser", "Battle", this);
		pendingEvent = new Hashtable();
		initSounds();
		// A language saved under Lang overrides the MIDlet's default.
		language = BrickoMIDlet.language;
		String[] storedLanguage;
		if ((storedLanguage = loadRecordStore("Lang", 1)) != null && storedLanguage[0] != null) {
			language = storedLanguage[0];
		}
		texts = ResourceCache.getInstance();
		texts.loadLanguage(language);
		// languageIndex ends at the position of the active language in langKeys, which the options
		// menu then cycles through.
		languageIndex = 0;
		String[] keys = texts.langKeys;
		for (int i = 0; i < keys.length && !keys[i].equals(language); i++) {
			languageIndex++;
		}
		texts.loadIndex("export.dat");
		loadMenuStrings();
		// Help and credits are wrapped once to 120 pixels; state 16 shows five of these lines at a
		// time.
		helpLines = wrapText(texts.translate("HLP"), FontCanvas.boldFont, 120);
		creditsLines = shownLines = wrapText(texts.translate("CRD"), FontCanvas.boldFont, 120);
		texts.loadImage("IMAGE_hud", true, 0);
		texts.loadImage("IMAGE_engine", true, 0);
		texts.loadImage("IMAGE_backgrounds", true, 0);
		levelIndex = -1;
		// initSprites needs the images loaded just above.
		initSprites();
		String[] storedLevel;
		// Each persisted setting is a one-record store; a missing store or record leaves the field
		// at its default.
		if ((storedLevel = loadRecordStore("highestLevel", 1)) != null && storedLevel[0] != null) {
			highestLevel = Byte.parseByte(storedLevel[0]);
		}
		String[] storedName;
		if ((storedName = loadRecordStore("userName", 1)) != null && storedName[0] != null) {
			userName = storedName[0];
		}
		String[] storedPass;
		if ((storedPass = loadRecordStore("userPass", 1)) != null && storedPass[0] != null) {
			userPass = storedPass[0];
		}
		String[] storedSound;
		if ((storedSound = loadRecordStore("Sound", 1)) != null && storedSound[0] != null) {
			if (storedSound[0].equals("ON")) {
				soundOn = 1;
			} else {
				soundOn = 0;
			}
		}
		String[] storedAutoLogin;
		if ((storedAutoLogin = loadRecordStore("AutoLogin", 1)) != null && storedAutoLogin[0] != null) {
			if (storedAutoLogin[0].equals("ON")) {
				autoLogin = true;
				autoLoginOn = 1;
			} else {
				autoLoginOn = 0;
			}
		}
		String[] storedDifficulty;
		if ((storedDifficulty = loadRecordStore("Difficulty", 1)) != null && storedDifficulty[0] != null) {
			if (storedDifficulty[0].equals("easy")) {
				difficulty = 2;
			} else if (storedDifficulty[0].equals("hard")) {
				difficulty = 3;
			}
		}
		// The loop thread starts last, so every field it reads is already set.
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Stops the loop and painting, ends an open match through endGame, and then drops the level,
	 * pools and paddle. running is cleared first because run and paint use those objects.
	 */
	public final void shutdown() {
		running = false;
		setState((byte) 25);
		if (session != null && session.room != null) {
			endGame();
		}
		releaseResources();
	}

	/**
	 * Replaces a store with the given strings as records 1 to n. The old store is deleted first so
	 * record IDs restart at 1, which is what loadRecordStore reads. Errors are ignored; if saving
	 * fails after the delete, the store is absent and the next load returns null. The store is
	 * closed on every path, since an open store cannot be deleted by the next save.
	 */
	public final void saveRecordStore(String name, String[] records) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}

		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, true);

			for (int i = 1; i <= records.length; ++i) {
				store.addRecord(records[i - 1].getBytes(), 0, records[i - 1].getBytes().length);
			}
		} catch (Exception e) {
		} finally {
			Globals.close(store);
		}

	}

	/**
	 * Reads records 1 to count as strings. Returns null when the store cannot be opened. If a
	 * later record is missing, the array comes back partly filled with nulls, which is why callers
	 * also test element 0. The store is closed in either case.
	 */
	public final String[] loadRecordStore(String name, int count) {
		String[] records = null;
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore(name, false);
			records = new String[count];

			for (int i = 0; i < count; ++i) {
				records[i] = new String(store.getRecord(i + 1));
			}
		} catch (Exception e) {
		} finally {
			Globals.close(store);
		}

		return records;
	}

	/**
	 * Fills the fixed menu arrays in place with translated labels; the arrays keep their identity,
	 * which the menu comparisons rely on.
	 */
	private final void loadMenuStrings() {
		this.mainMenu[0] = this.texts.translate("MAIN1");
		this.mainMenu[1] = this.texts.translate("MAIN2");
		this.mainMenu[2] = this.texts.translate("MAIN3");
		this.mainMenu[3] = this.texts.translate("MAIN4");
		this.mainMenu[4] = this.texts.translate("MAIN5");
		this.mainMenu[5] = this.texts.translate("MAIN6");
		this.matchSetupMenu[0] = this.texts.translate("MULTI_OPT1");
		this.matchSetupMenu[1] = this.texts.translate("MULTI_OPT2");
		this.matchSetupMenu[2] = this.texts.translate("MULTI_OPT3");
		this.matchSetupMenu[3] = this.texts.translate("MULTI_OPT4");
		this.orderMenu[0] = this.texts.translate("ORDER_ORDERED");
		this.orderMenu[1] = this.texts.translate("ORDER_RANDOM");
		this.levelMenu[0] = this.texts.translate("LVL1");
		this.levelMenu[1] = this.texts.translate("LVL2");
		this.levelMenu[2] = this.texts.translate("LVL3");
		this.levelMenu[3] = this.texts.translate("LVL4");
		this.optionsMenu[0] = this.texts.translate("OPT1");
		this.optionsMenu[1] = this.texts.translate("AUTOLOGIN");
		this.optionsMenu[2] = this.texts.translate("LANG");
		this.yesNoMenu[0] = this.texts.translate("YES");
		this.yesNoMenu[1] = this.texts.translate("NO");
		this.onOffLabels[0] = this.texts.translate("OFF");
		this.onOffLabels[1] = this.texts.translate("ON");
		this.difficultyLabels[0] = this.texts.translate("EASY");
		this.difficultyLabels[1] = this.texts.translate("HARD");
		this.multiplayerMenu[0] = this.texts.translate("MULTI1");
		this.multiplayerMenu[1] = this.texts.translate("MULTI2");
		this.multiplayerMenu[2] = this.texts.translate("MULTI3");
		this.multiplayerMenu[3] = this.texts.translate("MULTI4");
		this.multiplayerOffMenu[0] = this.texts.translate("MULTIOFF1");
		this.multiplayerOffMenu[1] = this.texts.translate("MULTI4");
		this.pauseMenu[0] = this.texts.translate("iGM_SP1");
		this.pauseMenu[1] = this.texts.translate("iGM_SP2");
		this.pauseMultiMenu[0] = this.texts.translate("iGM_MP1");
		this.pauseMultiMenu[1] = this.texts.translate("iGM_MP2");
	}

	/**
	 * Routes keys by state: menus (0, 18, 19), dialogs (3, plus 20 and 22) and the play states.
	 * Every other state ignores keys, for example 25 during set-up.
	 */
	public final void keyPressed(int keyCode) {
		int gameAction = getGameAction(keyCode);
		switch (this.state) {
		case 0:
		case 18:
		case 19:
			this.handleMenuKey(gameAction, keyCode);
			return;
		case 3:
		case 20:
		case 22:
			this.handleWaitKey(gameAction, keyCode);
			return;
		case 23:
		case 24:
		case 26:
		case 27:
		case 28:
		case 29:
			this.handleGameKey(gameAction, keyCode);
			return;
		default:
			return;
		}
	}

	/**
	 * Releasing left (LEFT or key 4) or right (RIGHT or key 6) stops the paddle and resets its
	 * speed, so acceleration in updateGame starts over on the next press.
	 */
	public final void keyReleased(int keyCode) {
		int gameAction;
		if ((gameAction = getGameAction(keyCode)) != LEFT && keyCode != KEY_NUM4) {
			if (gameAction == RIGHT || keyCode == KEY_NUM6) {
				this.paddle.velocityX = 0;
				this.paddle.speed = 0;
			}
		} else {
			this.paddle.velocityX = 0;
			this.paddle.speed = 0;
		}

	}

	/**
	 * dimmed only changes the colour of text drawn inside a frame: normalColor instead of
	 * dimColor.
	 */
	private final void drawLabel(Renderer renderer, String text, int x, int y, int anchor, boolean multiline,
	                             int color, boolean framed, boolean dimmed) {
		if (!dimmed) {
			this.drawLabelFramed(renderer, text, x, y, anchor, multiline, color, framed, this.selectedColor,
			                     this.dimColor);
		} else {
			this.drawLabelFramed(renderer, text, x, y, anchor, multiline, color, framed, this.selectedColor,
			                     this.normalColor);
		}

	}

	/**
	 * Single-line text gets an optional one-row frame at y, and framed text is drawn in
	 * framedTextColor, two pixels lower. Multiline text ignores framed.
	 */
	private final void drawLabelFramed(Renderer renderer, String text, int x, int y, int anchor, boolean multiline,
	                                   int color, boolean framed, int frameColor, int framedTextColor) {
		renderer.setColor(color);
		renderer.setFont(FontCanvas.boldFont);
		if (!multiline) {
			if (framed) {
				this.drawFrame(renderer, 1, 10, y, frameColor, 140);
				renderer.setColor(framedTextColor);
			}

			renderer.drawString(text, x, y + 2, anchor);
		} else {
			int lineY = y;
			StringBuffer line = new StringBuffer();
			if (text != null) {
				int length = text.length();

				// '*' separates lines in translated texts
				for (int i = 0; i < length; ++i) {
					if (text.charAt(i) != '*') {
						line.append(text.charAt(i));
					} else {
						renderer.drawString(line.toString(), x, lineY, anchor);
						line.delete(0, line.length());
						lineY += 15;
					}
				}

				renderer.drawString(line.toString(), x, lineY, anchor);
			}
		}

	}

	public final void paint(Graphics g) {
		if (running) {
			graphics = g;
			// A renderer is wrapped around the Graphics of every call, because the Graphics object
			// can differ between paints.
			drawer = platform.createRenderer(graphics);
			if (!rendererCreated) {
				drawer = platform.createRenderer(graphics);
				rendererCreated = true;
			}
			if (needsRedraw) {
				needsRedraw = false;
			}
			// The clip is saved here and restored at the end, because most drawing code sets its
			// own clip.
			int clipX = drawer.getClipX();
			int clipY = drawer.getClipY();
			int clipWidth = drawer.getClipWidth();
			int clipHeight = drawer.getClipHeight();
			// After an exception in updateGame or waitForFrame, only the error text is shown.
			if (crashed) {
				drawer.setColor(16777215);
				drawer.drawString(errorDetail, 10, 10, 20);
			} else {
				if (state == 26) {
					drawPlayfield(drawer);
					drawSprites(drawer);
					drawMessageBox(drawer);
				} else if (state == 24 || state == 23 || state == 28 || state == 27) {
					if (state != 25) {
						drawPlayfield(drawer);
						drawSprites(drawer);
					}
					drawHud(drawer);
					if (state == 27 && bannerVisible) {
						drawMessageBox(drawer);
					}
				} else if (state == 29) {
					redrawWorld = true;
					drawPlayfield(drawer);
					drawMessageBox(drawer);
					drawHud(drawer);
				} else if (state == 0 || state == 19) {
					itemCount = currentMenu.length;
					drawMenu(drawer, false);
				} else if (state == 18) {
					drawPlayfield(drawer);
					drawSprites(drawer);
					drawHud(drawer);
					drawMenu(drawer, true);
				} else if (state == 2) {
					drawDialog(drawer, texts.translate("WRONGPASS"), 2, texts.translate("RETRY"),
					           texts.translate("SOFT2"), 0, 16777215, countLines(texts.translate("WRONGPASS")));
				} else if (state == 8) {
					// State 8 countdown. Above 0 it shows the remaining seconds. At 0 it ends the
					// session once, guarded by endGameSent. At -1 it returns to the multiplayer
					// menu when logged in and to the main menu otherwise. At -2 (no countdown) it
					// shows statusText alone.
					if (abortCountdown > 0) {
						drawDialog(drawer, statusText + "*" + texts.translate("AbortingIn") + abortCountdown + " "
						                   + texts.translate("Seconds"), 0, null, null, 4, 16777215,
						           countLines(statusText + "*" + texts.translate("AbortingIn") + abortCountdown
						                      + texts.translate("Seconds")));
					} else if (abortCountdown <= 0 && abortCountdown > -1) {
						drawDialog(drawer, texts.translate("AbortTryAgain"), 0, null, null, 4, 16777215,
						           countLines(texts.translate("AbortTryAgain")));
						if (!endGameSent) {
							endGame();
							endGameSent = true;
						}
					} else if (abortCountdown == -1) {
						if (loggedIn) {
							showMultiplayerMenu();
						} else {
							showMainMenu();
						}
					} else {
						drawDialog(drawer, statusText, 0, null, null, 4, 16777215, countLines(statusText));
					}
				} else if (state == 16) {
					// Help or credits: shows five wrapped lines starting at selectedItem.
					// listState lets handleWaitKey return to this state after scrolling.
					itemCount = shownLines.length;
					listState = 16;
					drawDialog(drawer, statusText, 1, null, texts.translate("SOFT2"), 12, 14518357, 7);
					if (shownLines != null) {
						int y = 85;
						for (int line = selectedItem; line < selectedItem + 5; line++) {
							if (line < shownLines.length) {
								if (listAnchor == 17) {
									drawLabel(drawer, shownLines[line], 88, y, listAnchor, false, 16777215, false,
									          false);
								} else if (listAnchor == 20) {
									drawLabel(drawer, shownLines[line], 23, y, listAnchor, false, 16777215, false,
									          false);
								}
								y += FontCanvas.lineHeight;
							}
						}
					}
				} else if (state == 4) {
					drawDialog(drawer, texts.translate("LOGGEDIN"), 1, texts.translate("GOON"), null, 1, 16777215,
					           countLines(texts.translate("LOGGEDIN")));
				} else if (state == 20) {
					if (multiplayerRole == 0) {
						drawDialog(drawer, statusText, 1, texts.translate("GOON"), null, 13, 16777215,
						           countLines(statusText));
					} else {
						drawDialog(drawer, statusText, 1, null, texts.translate("CANCEL"), 16, 16777215,
						           countLines(statusText));
					}
				} else if (state == 22) {
					drawDialog(drawer, statusText, 2, texts.translate("GOON"), texts.translate("SOFT3"), 15,
					           16777215, countLines(statusText));
				} else if (state == 15) {
					drawDialog(drawer, texts.translate("NEWMSG"), 1, texts.translate("GOON"), null, 10, 16777215,
					           countLines(texts.translate("NEWMSG")));
				} else if (state == 21) {
					drawDialog(drawer, texts.translate("ALREG"), 1, texts.translate("GOON"), null, 14, 16777215,
					           countLines(texts.translate("ALREG")));
				} else if (state == 9) {
					drawDialog(drawer, texts.translate("REGSUC"), 1, texts.translate("GOON"), null, 5, 16777215,
					           countLines(texts.translate("REGSUC")));
				} else if (state == 11) {
					drawDialog(drawer, texts.translate("NOTFOUND"), 1, null, texts.translate("SOFT2"), 5, 16777215,
					           countLines(texts.translate("NOTFOUND")));
				} else if (state == 33) {
					drawDialog(drawer, texts.translate("NOTAV"), 1, null, texts.translate("SOFT2"), 5, 16777215,
					           countLines(texts.translate("NOTAV")));
				} else if (state == 3) {
					if (messageMode == 2) {
						drawDialog(drawer, texts.translate("WAITING"), 1, null, texts.translate("SOFT2"), 2,
						           16777215, countLines(texts.translate("WAITING")));
						drawer.setColor(16777215);
					} else if (messageMode == 16) {
						drawDialog(drawer, statusText, 1, null, texts.translate("SOFT2"), 16, 16777215,
						           countLines(statusText));
						drawer.setColor(16777215);
					}
				} else if (state == 5) {
					drawDialog(drawer, texts.translate("WAITING"), 1, null, texts.translate("SOFT2"), 2, 16777215,
					           countLines(texts.translate("WAITING")));
				} else if (state == 6) {
					if (!errorText.equals("")) {
						drawDialog(drawer, errorText, 1, null, texts.translate("SOFT2"), 3, 16777215,
						           countLines(errorText));
					} else {
						drawDialog(drawer, texts.translate("ERROR"), 1, null, texts.translate("SOFT2"), 3, 16777215,
						           countLines(texts.translate("ERROR")));
					}
				} else if (state == 10) {
					// Rows come from the server fetch when hasFetchedRows is set (three strings
					// per row, names cut to six characters); otherwise they come from the local
					// ten-entry table.
					if (hasFetchedRows) {
						itemCount = fetchedRows.length / 3;
					} else {
						itemCount = highscores.length;
					}
					listState = 10;
					drawDialog(drawer, texts.translate("MULTI4"), 1, null, texts.translate("SOFT2"), 6, 16777215, 6);
					if (fetchedRows != null && hasFetchedRows || !hasFetchedRows) {
						int y = 85;
						for (int row = selectedItem; row < selectedItem + 5; row++) {
							if (hasFetchedRows && row < fetchedRows.length / 3
							    || row < highscores.length && !hasFetchedRows) {
								if (hasFetchedRows) {
									drawLabel(drawer, fetchedRows[row * 3], 20, y, 20, false, 16777215, false, false);
									String name;
									if ((name = fetchedRows[row * 3 + 1]).length() > 6) {
										name = name.substring(0, 6);
									}
									drawLabel(drawer, name, 55, y, 20, false, 16777215, false, false);
									drawLabel(drawer, fetchedRows[row * 3 + 2], 146, y, 24, false, 16777215, false,
									          false);
								} else {
									drawLabel(drawer, String.valueOf(row + 1), 30, y, 20, false, 16777215, false,
									          false);
									drawLabel(drawer, nameAt(row), 45, y, 20, false, 16777215, false, false);
									drawLabel(drawer, String.valueOf(scoreAt(row)), 146, y, 24, false, 16777215,
									          false, false);
								}
								y += FontCanvas.lineHeight;
							}
						}
					}
				} else if (state == 13) {
					drawDialog(drawer, texts.translate("RESIGN2"), 1, texts.translate("iGM_SP1"), null, 103,
					           16777215, countLines(texts.translate("RESIGN2")));
				} else if (state == setupErrorState) {
					drawDialog(drawer, texts.translate("SetupError"), 2, texts.translate("iGM_SP1"),
					           texts.translate("MULTI5"), 101, 16777215, countLines(texts.translate("SetupError")));
				} else if (state == networkLossState) {
					drawDialog(drawer, texts.translate("NetworkLoss"), 2, texts.translate("Resume"),
					           texts.translate("CANCEL"), 102, 16777215, countLines(texts.translate("NetworkLoss")));
				} else if (state == 12) {
					// Invitation pages hold six rows each; for example, 14 entries give pageCount
					// 13 / 6 + 1 = 3 and itemCount 13 % 6 + 1 = 2 on the last page, and 12 entries
					// fill two pages.
					pageCount = (invitationRows.length / 4 - 1) / 6 + 1;
					itemCount = 6;
					if (pageIndex + 1 == pageCount) {
						itemCount = (invitationRows.length / 4 - 1) % 6 + 1;
					}
					listState = 12;
					int first = pageIndex * 6 + 1;
					int last = first + itemCount - 1;
					if (invitationRows != null && (invitationRows == null || invitationRows.length / 4 != 0)) {
						drawDialog(drawer, texts.translate("MULTI2") + " (" + first + "-" + last + ")", 2,
						           texts.translate("REFRESH"), texts.translate("SOFT2"), 7, 16777215, 7);
					} else {
						drawDialog(drawer, texts.translate("MULTI2") + " (0)", 2, texts.translate("REFRESH"),
						           texts.translate("MainMenue"), 7, 16777215, 7);
					}
					// Only rows of the current page are drawn; the first field of the highlighted
					// row is kept in selectedItemName for joinPrivate.
					if (invitationRows != null && invitationRows.length / 4 > 0) {
						int end = Math.min(invitationRows.length / 4, (pageIndex + 1) * 6);
						for (int row = pageIndex * 6; row < end; row++) {
							drawer.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
							drawLabel(drawer, invitationRows[row * 4 + 1], 20, 85 + FontCanvas.lineHeight * (row - pageIndex * 6), 20,
							          false, highlightColor, selectedItem == row - pageIndex * 6, false);
							if (selectedItem == row - pageIndex * 6) {
								selectedItemName = invitationRows[row * 4];
							}
						}
					} else {
						drawLabel(drawer, texts.translate("NOINV"), 88, 85, 17, true, 16777215, false, false);
					}
				} else if (state == 17) {
					// Pack labels are listed one per line below the SUBSEX text; selectedItem
					// marks the pack bought on confirm.
					itemCount = packNames.length / 3;
					listState = 17;
					drawDialog(drawer, texts.translate("SUBSEX"), 2, texts.translate("SOFT1"),
					           texts.translate("SOFT2"), 11, 16777215,
					           countLines(texts.translate("SUBSEX")) + packNames.length / 3);
					if (packNames != null && packNames.length / 3 > 0) {
						for (int pack = 0; pack < packNames.length / 3; pack++) {
							int y = 68 + countLines(texts.translate("SUBSEX")) * FontCanvas.lineHeight
							        + FontCanvas.lineHeight * pack;
							drawLabel(drawer, packNames[pack * 3 + 2], 50, y + 3, 20, false, 16777215,
							          selectedItem == pack, false);
						}
					} else {
						drawLabel(drawer, texts.translate("NOPACK"), 88, 70, 17, false, 16777215, false, false);
					}
				}
			}
			drawer.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

	/**
	 * Inserts name|newScore into the local table, shifting lower entries down and dropping the
	 * last one. Example: with scores 900 and 800 at the top and newScore 850, findScoreSlot
	 * returns 2, entries 1 to 8 move to 2 to 9, and index 1 gets the new entry. The score must
	 * beat the last entry, since a slot of -1 would index -2; the state 26 handler opens the name
	 * form only in that case.
	 */
	public final void addScore(String name, int newScore) {
		int slot = this.findScoreSlot(newScore);

		for (int i = 8; i > slot - 2; --i) {
			this.highscores[i + 1] = this.highscores[i];
		}

		this.highscores[slot - 1] = name + "|" + newScore;
	}

	/**
	 * Returns the 1-based position of the first entry with a lower score, so an equal score ranks
	 * below existing ones; returns -1 when no entry is lower.
	 */
	private final int findScoreSlot(int newScore) {
		int slot = -1;

		for (int i = 0; i < this.highscores.length; ++i) {
			if (newScore > this.scoreAt(i)) {
				slot = i + 1;
				break;
			}
		}

		return slot;
	}

	/**
	 * Parses the text after the first '|'; a non-numeric score throws NumberFormatException.
	 */
	private final int scoreAt(int index) {
		String entry;
		int start = (entry = this.highscores[index]).indexOf("|") + 1;
		return Integer.parseInt(entry.substring(start, this.highscores[index].length()));
	}

	private final String nameAt(int index) {
		String entry;
		int end = (entry = this.highscores[index]).indexOf("|");
		return entry.substring(0, end);
	}

	/**
	 * Counts '*' separators plus one; for example, 'a*b*c' gives 3. The result sizes dialog
	 * frames.
	 */
	private final int countLines(String text) {
		int count = 0;
		int found;
		for (int from = 0; (found = text.indexOf("*", from)) != -1; from = found + 1) {
			count++;
		}
		return count + 1;
	}

	/**
	 * Draws the title, the framed text and up to two soft-key buttons, and stores mode in
	 * messageMode for handleWaitKey. Unless the state is 8 or 3, it switches to state 3, so the
	 * originating state paints once and its keys then go to handleWaitKey; list views come back
	 * through listState. A null label leaves that soft key without effect in handleWaitKey.
	 */
	public final void drawDialog(Renderer renderer, String text, int buttons, String leftLabel, String rightLabel,
	                             int mode, int color, int frameRows) {
		this.drawTitle(renderer);
		this.messageMode = mode;
		if (this.state != 8 && this.state != 3) {
			this.setState((byte) 3);
		}
		if (frameRows > 0) {
			this.drawFrame(renderer, frameRows, 10, 68, this.menuColor, 140);
		}

		this.drawLabel(renderer, text, 88, 70, 17, true, color, false, false);
		this.dialogOption1 = leftLabel;
		this.dialogOption2 = rightLabel;
		if (buttons == 2) {
			this.drawButton(renderer, 0, leftLabel);
			this.drawButton(renderer, 1, rightLabel);
		}

		// With one button, the left label wins when both labels are given.
		if (buttons == 1) {
			if (leftLabel != null) {
				this.drawButton(renderer, 0, leftLabel);
				return;
			}
			if (rightLabel != null) {
				this.drawButton(renderer, 1, rightLabel);
			}
		}

	}

	/**
	 * Draws currentMenu at 15 pixels per row from y 68 and appends the current values for the
	 * options and set-up menus. As an overlay it is drawn over the paused playfield, without the
	 * title picture.
	 */
	private final void drawMenu(Renderer renderer, boolean overlay) {
		if (!overlay) {
			drawTitle(renderer);
			drawFrame(renderer, currentMenu.length, 10, 68, menuColor, 140);
		} else {
			graphics.setClip(0, 0, 176, 208);
			drawFrame(renderer, currentMenu.length, 10, 68, menuColor, 140);
		}
		int y = 68;
		if (currentMenu != null) {
			if (headerText != "") {
				// A header bar above the first row shows a title such as PAUSE or NEWGAME when one
				// is set.
				drawHeaderBar(68, renderer);
			}
			int length = currentMenu.length;
			for (int item = 0; item < length; item++) {
				int color = highlightColor;
				String label = currentMenu[item];
				if (state == 19) {
					switch (item) {
					case 0:
						label = label + ": " + onOffLabels[soundOn];
						break;
					case 1:
						label = label + ": " + onOffLabels[autoLoginOn];
						break;
					case 2:
						if (texts.langKeys[languageIndex].equals("Espagnol")) {
							label = label + ": Espa\u00f1ol";
						} else if (texts.langKeys[languageIndex].equals("Turkish")) {
							label = label + ": T\u00fcrk\u00e7e";
						} else {
							label = label + ": " + texts.langKeys[languageIndex];
						}
						// While highlighted, the language row shows an extra hint line below it.
						if (selectedItem == 2) {
							drawFrame(renderer, 0, 10, y + 30, menuColor, 140);
							drawLabel(renderer, texts.translate("OPTADD"), 88, y + 30, 17, false, color, true, false);
						}
						break;
					default:
						break;
					}
				} else if (currentMenu.equals(matchSetupMenu)) {
					switch (item) {
					case 1:
						label = label + ": " + levelMenu[levelChoice];
						break;
					case 2:
						label = label + ": " + orderMenu[orderChoice];
						break;
					case 3:
						label = label + ": " + gameCountChoice;
						break;
					default:
						break;
					}
				} else if (currentMenu.equals(settingsMenu)) {
					if (item == 3) {
						if (difficulty == 2) {
							label = label + ": " + difficultyLabels[0];
						} else {
							label = label + ": " + difficultyLabels[1];
						}
					}
				} else if (currentMenu.equals(singlePlayerOptionsMenu)) {
					if (item == 2) {
						if (difficulty == 2) {
							label = label + ": " + difficultyLabels[0];
						} else {
							label = label + ": " + difficultyLabels[1];
						}
					}
				}
				drawLabel(renderer, label, 88, y, 17, false, color, selectedItem == item, false);
				y += 15;
			}

			// Pause and yes/no menus get no soft-key buttons, and the main menu gets no back
			// button.
			if (!currentMenu.equals(pauseMenu) && !currentMenu.equals(pauseMultiMenu)
			    && !currentMenu.equals(yesNoMenu)) {
				if (state != 19) {
					drawButton(renderer, 0, texts.translate("SOFT1"));
				} else {
					drawButton(renderer, 0, texts.translate("SOFT1_2"));
				}
				if (!currentMenu.equals(mainMenu)) {
					drawButton(renderer, 1, texts.translate("SOFT2"));
				}
			}
		}
	}

	/**
	 * Changes the value on the highlighted row by delta, wrapping around; difficulty and the
	 * on/off toggles flip whatever the sign. For example, levelChoice 0 with delta -1 wraps to 3.
	 * gameCountChoice 9 with +1 wraps to 1, and 1 with -1 wraps to 9; maxGames follows
	 * gameCountChoice.
	 */
	private final void adjustOption(int delta) {
		if (currentMenu.equals(settingsMenu)) {
			if (selectedItem == 3) {
				if (difficulty == 2) {
					difficulty = 3;
				} else {
					difficulty = 2;
				}
			}
			return;
		}
		if (currentMenu.equals(singlePlayerOptionsMenu)) {
			if (selectedItem == 2) {
				if (difficulty == 2) {
					difficulty = 3;
				} else {
					difficulty = 2;
				}
			}
			return;
		}
		if (currentMenu.equals(optionsMenu)) {
			switch (selectedItem) {
			case 0:
				if (soundOn == 0) {
					soundOn = 1;
					break;
				}
				soundOn = 0;
				break;
			case 1:
				if (autoLoginOn == 0) {
					autoLoginOn = 1;
					break;
				}
				autoLoginOn = 0;
				break;
			case 2:
				// Language cycles through langKeys; the choice is saved when the menu is confirmed
				// and read back by the constructor.
				if (languageIndex < texts.langKeys.length - 1) {
					languageIndex++;
					break;
				}
				languageIndex = 0;
				break;
			default:
				break;
			}
			return;
		}
		if (currentMenu.equals(matchSetupMenu)) {
			switch (selectedItem) {
			case 1:
				levelChoice += delta;
				if (levelChoice < 0 && delta < 0) {
					levelChoice = levelMenu.length - 1;
					return;
				}
				if (levelChoice >= levelMenu.length && delta > 0) {
					levelChoice = 0;
					return;
				}
				break;
			case 2:
				if (orderChoice == 0) {
					orderChoice = 1;
					return;
				}
				orderChoice = 0;
				return;
			case 3:
				gameCountChoice += delta;
				if (gameCountChoice <= 0 && delta < 0) {
					gameCountChoice = 9;
				} else if (gameCountChoice >= 10 && delta > 0) {
					gameCountChoice = 1;
				}
				maxGames = (byte) gameCountChoice;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Menu keys. The right soft key (-7) backs out; up and down (or 2 and 8) move the cursor with
	 * wrap-around; left and right (4 and 6) adjust values. FIRE, 5 or the left soft key (-6)
	 * confirm the highlighted item of currentMenu.
	 */
	private final void handleMenuKey(int gameAction, int keyCode) {
		if (keyCode == -7) {
			if (currentMenu.equals(optionsMenu) || currentMenu.equals(settingsMenu)
			    || currentMenu.equals(singlePlayerOptionsMenu) || currentMenu.equals(multiplayerOffMenu)
			    || currentMenu.equals(multiplayerMenu)) {
				showMainMenu();
				return;
			}
			// Backing out of match set-up ends the session that was joined or created for it.
			if (currentMenu.equals(matchSetupMenu)) {
				endGame();
				return;
			}
			return;
		}
		if (gameAction == UP || keyCode == KEY_NUM2) {
			if (selectedItem > 0) {
				selectedItem--;
				return;
			}
			selectedItem = currentMenu.length - 1;
			return;
		}
		if (gameAction == DOWN || keyCode == KEY_NUM8) {
			if (selectedItem < currentMenu.length - 1) {
				selectedItem++;
				return;
			}
			selectedItem = 0;
			return;
		}
		if (gameAction == LEFT || keyCode == KEY_NUM4) {
			if (currentMenu.equals(optionsMenu) || currentMenu.equals(matchSetupMenu)
			    || currentMenu.equals(settingsMenu) && selectedItem == 3) {
				adjustOption(-1);
				return;
			}
			if (currentMenu.equals(singlePlayerOptionsMenu) && selectedItem == 2) {
				adjustOption(-1);
			}
			return;
		}
		if (gameAction == RIGHT || keyCode == KEY_NUM6) {
			if (currentMenu.equals(optionsMenu) || currentMenu.equals(matchSetupMenu)
			    || currentMenu.equals(settingsMenu) && selectedItem == 3) {
				adjustOption(1);
				return;
			}
			if (currentMenu.equals(singlePlayerOptionsMenu) && selectedItem == 2) {
				adjustOption(1);
			}
			return;
		}
		if (gameAction != FIRE && keyCode != KEY_NUM5 && keyCode != -6) {
			return;
		}
		if (currentMenu.equals(mainMenu)) {
			switch (selectedItem) {
			case 0:
				// Entry 0 enters the networked game, through automatic login or the login form,
				// and forces easy difficulty.
				playMode = 1;
				difficulty = 2;
				startGame();
				break;
			case 1:
				playMode = 0;
				showSettings();
				break;
			case 2:
				showMenu(optionsMenu, (byte) 19, 0);
				break;
			case 3:
				shownLines = helpLines;
				statusText = texts.translate("MAIN4");
				listAnchor = 20;
				selectedItem = 0;
				setState((byte) 16);
				break;
			case 4:
				shownLines = creditsLines;
				statusText = texts.translate("MAIN5");
				listAnchor = 17;
				selectedItem = 0;
				setState((byte) 16);
				break;
			case 5:
				((BrickoMIDlet) midlet).exitApp();
				break;
			default:
				break;
			}
		} else if (currentMenu.equals(multiplayerMenu)) {
			switch (selectedItem) {
			case 0:
				// Quick search sets quickSearch and invite-by-name sets inviteByName; confirming the
				// match set-up menu later branches on these two flags.
				inviteByName = false;
				quickSearch = true;
				startSearch();
				break;
			case 1:
				setWaitMessage(texts.translate("SEARINV"));
				requestInvitations(false);
				break;
			case 2: {
				quickSearch = false;
				inviteByName = true;
				InputForm form = new InputForm(this, "Brick Challenge", 5);
				Display.getDisplay(midlet).setCurrent(form);
				break;
			}
			case 3:
				loadHighscores();
				break;
			default:
				break;
			}
		} else if (currentMenu.equals(multiplayerOffMenu)) {
			switch (selectedItem) {
			case 0:
				setWaitMessage(texts.translate("RECAB"));
				requestSubscriptions();
				break;
			case 1:
				setWaitMessage(null);
				loadHighscores();
				break;
			default:
				break;
			}
		} else if (currentMenu.equals(matchSetupMenu)) {
			// Confirming set-up. The by-name path creates a game inviting opponentName through
			// startStandby. The search path signals ready, or only waits in state 5 while
			// opponentName is still the default 'computer'.
			if (selectedItem == 0) {
				maxGames = (byte) gameCountChoice;
			}
			if (inviteByName) {
				startStandby(opponentName);
				return;
			}
			if (quickSearch) {
				if (opponentName == "computer") {
					setState((byte) 5);
					return;
				}
				requestJoin();
			}
		} else if (currentMenu.equals(pauseMenu)) {
			switch (selectedItem) {
			case 0:
				redrawWorld = true;
				setState(previousState);
				break;
			case 1:
				releaseLevel();
				showMainMenu();
				break;
			default:
				break;
			}
		} else if (currentMenu.equals(pauseMultiMenu)) {
			switch (selectedItem) {
			case 0:
				redrawWorld = true;
				redrawBackground = true;
				setState(previousState);
				break;
			case 1:
				// state is assigned directly so previousState keeps the game state, and No on the
				// yes/no menu then returns to play.
				state = previousState;
				showMenu(yesNoMenu, (byte) 18, 0);
				headerText = texts.translate("SURE");
				break;
			default:
				break;
			}
		} else if (currentMenu.equals(yesNoMenu)) {
			switch (selectedItem) {
			case 0:
				// Resigning counts a loss unless all rounds are already tallied, then shows the
				// match summary.
				headerText = "";
				session.setPolling(false);
				if (winCount + lossCount + tieCount < maxGames) {
					lossCount++;
				}
				setState((byte) 22);
				showGameOver();
				break;
			case 1:
				headerText = "";
				setState(previousState);
				break;
			default:
				break;
			}
		} else if (currentMenu.equals(optionsMenu)) {
			// Confirming options saves all three settings and returns to the main menu.
			String[] sound = new String[1];
			String[] autoLoginSetting = new String[1];
			String[] languageSetting = new String[1];
			if (soundOn == 0) {
				sound[0] = "OFF";
			} else {
				sound[0] = "ON";
			}
			saveRecordStore("Sound", sound);
			if (autoLoginOn == 0) {
				autoLoginSetting[0] = "OFF";
				autoLogin = false;
			} else {
				autoLoginSetting[0] = "ON";
				autoLogin = true;
			}
			saveRecordStore("AutoLogin", autoLoginSetting);
			languageSetting[0] = texts.langKeys[languageIndex];
			saveRecordStore("Lang", languageSetting);
			showMainMenu();
		} else if (currentMenu.equals(settingsMenu)) {
			switch (selectedItem) {
			case 0:
				playMode = 0;
				// Continue starts at the highest level reached; with 0 stored the entry does
				// nothing, but showSettings shows the other menu in that case.
				if (highestLevel != 0) {
					startRound((byte) 0, highestLevel, roundSetting);
				}
				break;
			case 1:
				startRound((byte) 0, (byte) 0, roundSetting);
				break;
			case 2:
				setState((byte) 10);
				hasFetchedRows = false;
				selectedItem = 0;
				break;
			case 3:
				adjustOption(1);
				break;
			default:
				break;
			}
		} else if (currentMenu.equals(singlePlayerOptionsMenu)) {
			switch (selectedItem) {
			case 0:
				startRound((byte) 0, (byte) 0, roundSetting);
				break;
			case 1:
				setState((byte) 10);
				hasFetchedRows = false;
				selectedItem = 0;
				break;
			case 2:
				adjustOption(1);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Splits text into lines no wider than maxWidth in font, with '<BR>' as a forced break. The
	 * appended ' .' makes the last real word end in a space so the loop reaches it; the trailing
	 * '.' itself is never added. Each line keeps a trailing space.
	 */
	private final String[] wrapText(String text, Font font, int maxWidth) {
		String padded = text + " .";
		int start = 0;
		String line = "";
		Vector lines = new Vector();
		int words = 0;
		int space;
		while ((space = padded.indexOf(" ", start)) != -1) {
			String previousLine = line;
			String word;
			if ((word = padded.substring(start, space)).toUpperCase().equals("<BR>")) {
				lines.addElement(previousLine);
				start = space + 1;
				line = "";
				continue;
			}
			line = line.concat(word + " ");
			words++;
			if (font.stringWidth(line) > maxWidth) {
				// a single overlong word stays on its own line, otherwise the word moves to the next line
				if (words == 1) {
					start = space + 1;
					lines.addElement(line);
				} else {
					// start is not advanced here, so the word that overflowed is read again as the
					// first word of the next line.
					lines.addElement(previousLine);
				}
				line = "";
				words = 0;
				continue;
			}
			start = space + 1;
		}
		lines.addElement(line);
		String[] result = new String[lines.size()];
		for (int i = 0; i < lines.size(); i++) {
			result[i] = (String) lines.elementAt(i);
		}
		return result;
	}

	/**
	 * Play keys. Left and right set the paddle direction, which updateGame then applies, inverted
	 * while the board is flipped. FIRE or 5 acts according to the state, and down sends a
	 * collected handicap in a match.
	 */
	private final void handleGameKey(int gameAction, int keyCode) {
		if (keyCode == -7) {
			if (state == 28 || state == 24 || state == 23 || state == 27 || state == 26) {
				showPauseMenu();
			}
			return;
		}
		if (gameAction == LEFT || keyCode == KEY_NUM4) {
			if (paddle.x > 0) {
				paddle.velocityX = -1 * (level.flipped ? -1 : 1);
				return;
			}
			// At the left edge the paddle is pinned to 0 but still gets a direction.
			paddle.x = 0;
			paddle.velocityX = -1 * (level.flipped ? -1 : 1);
			return;
		}
		if (gameAction == RIGHT || keyCode == KEY_NUM6) {
			if (paddle.x + paddle.width < 165) {
				paddle.velocityX = 1 * (level.flipped ? -1 : 1);
				return;
			}
			paddle.x = 165 - paddle.width;
			paddle.velocityX = 1 * (level.flipped ? -1 : 1);
			return;
		}
		if (gameAction == FIRE || keyCode == KEY_NUM5) {
			switch (state) {
			// Launch: the ball leaves with an x velocity that depends on where it sits on the
			// paddle, heading up, or down when the board is flipped.
			case 23: {
				setState((byte) 24);
				Sprite ball = (Ball) ballsActive.first();
				ball.velocityX = paddle.bounceVelocity(ball.x);
				ball.velocityY = level.flipped ? 1 : -1;
				break;
			}
			case 24:
				// Shooting needs the wide power-up and shotCounter at 10. updateGame counts
				// up to 10 after each shot, so shots are at least 10 frames apart.
				if (paddleWideTimer > 0 && shotCounter >= 10) {
					shootFromPaddle(paddle.getCenterX(), paddle.y);
				}
				// With the type-0 power-up, FIRE releases every ball touching the paddle and moves
				// it one pixel off, so it is not caught again at once.
				if (paddleHoldTimer > 0) {
					Enumeration balls = ballsActive.elements();
					while (balls.hasMoreElements()) {
						Sprite ball;
						if ((ball = (Ball) balls.nextElement()).intersects(paddle)) {
							ball.velocityX = paddle.bounceVelocity(ball.x);
							ball.velocityY = level.flipped ? 1 : -1;
							ball.y = level.flipped ? ball.y + 1 : ball.y - 1;
						}
					}
				}
				break;
			case 26:
				// Single-player game over: a score above the last table entry opens the name form,
				// otherwise the main menu returns. In a match only the host moves on to the next
				// round.
				if (playMode == 0) {
					int lowestScore = scoreAt(highscores.length - 1);
					if (score > lowestScore) {
						InputForm form = new InputForm(this, "Brick Challenge", 6);
						Display.getDisplay(midlet).setCurrent(form);
						break;
					}
					showMainMenu();
					break;
				}
				if (playMode == 1 && multiplayerRole == 0) {
					nextRound();
				}
				break;
			case 27:
				if (autoCloseFlag && closeTimer > 0) {
					closeTimer = -1;
					bannerVisible = false;
					setState(previousState);
				}
				break;
			case 29:
				startLevel((byte) 0);
				break;
			default:
				break;
			}
			return;
		}
		// In a match, down sends the collected handicap: 1 to 4 malus pickups choose type 7, 9, 6
		// or 8. The type goes out as TP in the next GT reply, and the opponent's onEvent applies
		// it with applyPowerUp.
		if ((gameAction == DOWN || keyCode == KEY_NUM8) && playMode == 1 && (state == 24 || state == 23 || state == 28)) {
			switch (baddiesHit) {
			case 1:
				pendingHandicap = 7;
				baddiesHit = 0;
				redrawBaddies = true;
				return;
			case 2:
				pendingHandicap = 9;
				baddiesHit = 0;
				redrawBaddies = true;
				return;
			case 3:
				pendingHandicap = 6;
				baddiesHit = 0;
				redrawBaddies = true;
				return;
			case 4:
				pendingHandicap = 8;
				baddiesHit = 0;
				redrawBaddies = true;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Keys for dialogs, dispatched on messageMode. Up and down move through list modes 6, 7, 11
	 * and 12 and re-enter the list state through listState so it is painted again.
	 */
	private final void handleWaitKey(int gameAction, int keyCode) {
		if ((gameAction == UP || keyCode == KEY_NUM2)
		    && (messageMode == 7 || messageMode == 6 || messageMode == 11 || messageMode == 12)) {
			if (selectedItem > 0) {
				selectedItem--;
			} else if (messageMode == 7) {
				// Mode 7 pages: moving up from the first row of a page goes to the last row of the
				// previous page; on the first page it wraps to the last row of the last page.
				if (pageIndex > 0) {
					pageIndex--;
					selectedItem = 5;
				} else {
					pageIndex = pageCount - 1;
					selectedItem = lastPageSize - 1;
				}
			} else {
				selectedItem = itemCount - 1;
			}
			setState(listState);
			return;
		}
		if ((gameAction == DOWN || keyCode == KEY_NUM8)
		    && (messageMode == 7 || messageMode == 6 || messageMode == 11 || messageMode == 12)) {
			if (selectedItem < itemCount - 1) {
				selectedItem++;
			} else {
				// Moving down past the last row turns to the next page, or back to the first.
				if (messageMode == 7) {
					if (pageIndex < pageCount - 1) {
						pageIndex++;
					} else {
						pageIndex = 0;
					}
				}
				selectedItem = 0;
			}
			setState(listState);
			return;
		}
		if (gameAction == LEFT || keyCode == KEY_NUM4 || gameAction == RIGHT || keyCode == KEY_NUM6) {
			return;
		}
		// Only FIRE, 5, or a soft key that has a button continues; for example, -7 on a dialog
		// without a right button is ignored.
		if (gameAction != FIRE && keyCode != KEY_NUM5 && (keyCode != -6 || dialogOption1 == null)
		    && (keyCode != -7 || dialogOption2 == null)) {
			return;
		}
		switch (messageMode) {
		case 0: {
			if (keyCode != -6 && keyCode != KEY_NUM5 && gameAction != FIRE) {
				if (keyCode == -7) {
					showMainMenu();
					return;
				}
				break;
			}
			InputForm form = new InputForm(this, "Brick Challenge", 1);
			Display.getDisplay(midlet).setCurrent(form);
			return;
		}
		case 1:
			setWaitMessage(texts.translate("SEARINV"));
			requestInvitations(true);
			return;
		case 2:
			setWaitMessage(null);
			endGame();
			return;
		case 3:
		case 12:
		case 14:
			showMainMenu();
			return;
		case 5:
			showMultiplayerMenu();
			return;
		case 6:
			if (hasFetchedRows) {
				showMultiplayerMenu();
				return;
			}
			showSettings();
			return;
		case 7:
			if (keyCode == -6) {
				setWaitMessage(texts.translate("SEARINV"));
				requestInvitations(false);
				return;
			}
			if (keyCode == -7) {
				showMultiplayerMenu();
				return;
			}
			if (gameAction != FIRE && keyCode != KEY_NUM5 || invitationRows == null || invitationRows.length / 4 <= 0) {
				break;
			}
			joinPrivate(selectedItemName);
			return;
		case 10:
			showMultiplayerMenu();
			return;
		case 11: {
			if (gameAction != FIRE && keyCode != -6) {
				if (keyCode == -7) {
					showMainMenu();
					return;
				}
				break;
			}
			// Packs are triples, so row n passes strings 3n and 3n + 1 to the purchase.
			int base = selectedItem * 3;
			buySubscription(new String[]{packNames[base], packNames[base + 1]});
			return;
		}
		case 13:
			nextRound();
			return;
		case 15:
			if (keyCode == -7) {
				highscoresAfterGame = true;
			}
			endGame();
			return;
		case 16:
			if (keyCode == -7) {
				headerText = "";
				session.setPolling(false);
				setState((byte) 22);
				showGameOver();
				return;
			}
			break;
		case 101:
			// Setup error: the session is cancelled whatever the key. FIRE or the left key returns
			// to the menu; the right key also resets the connection and ends the login state.
			session.resetQueue(true);
			if (gameAction != FIRE && keyCode != -6) {
				if (keyCode == -7) {
					Globals.reset(true);
					setState((byte) 0);
					loggedIn = false;
					showMainMenu();
					return;
				}
				break;
			}
			delayFrames = 0;
			previousState = 0;
			setState((byte) 0);
			showMainMenu();
			return;
		case 102:
			if (gameAction != FIRE && keyCode != -6) {
				if (keyCode == -7) {
					Globals.enabled = false;
					session.setPolling(false);
					session.resetQueue(true);
					setState((byte) 0);
					loggedIn = false;
					showMainMenu();
				}
				break;
			}
			// Resume: return to the state before the dialog and let the session retry.
			setState(previousState);
			session.resetQueue(false);
			setWaitMessage(texts.translate("Retrying"));
			return;
		case 103:
			setState((byte) 22);
			showGameOver();
			return;
		default:
			break;
		}
	}

	/**
	 * Sizes the banner at 13 pixels per line plus half a line of padding, grows it by 4 pixels per
	 * paint, and draws the text only once it is fully open. With 2 lines and a lineHeight of 12,
	 * the target is 26 + 6 = 32: the box opens in 8 paints and, for a timed banner, shrinks once
	 * closeTimer falls to 32 / 4 = 8.
	 */
	public final void drawMessageBox(Renderer renderer) {
		renderer.setFont(FontCanvas.plainFont);
		int targetHeight;
		if (messageLines.size() == 1) {
			targetHeight = 13 + FontCanvas.lineHeight / 2;
		} else {
			targetHeight = messageLines.size() * 13 + FontCanvas.lineHeight / 2;
		}
		// the box grows while open and shrinks again shortly before it closes
		if (closeTimer > -1) {
			if (closeTimer > targetHeight / 4) {
				if (messageHeight < targetHeight) {
					messageHeight += 4;
				} else if (messageHeight > targetHeight) {
					messageHeight = targetHeight;
				}
			} else {
				messageHeight -= 4;
			}
		} else if (messageHeight < targetHeight) {
			messageHeight += 4;
		}
		// The box is centred in the 165 by 171 playfield, whose origin is at 6, 37.
		int left = (165 - messageWidth) / 2 + 6;
		int top = (171 - messageHeight) / 2 + 37;
		int textY = top + FontCanvas.lineHeight / 2;
		int centerX = screenWidth / 2;
		redrawWorld = true;
		renderer.setClip(left - 1, top - 1, messageWidth + 2, messageHeight + 2);
		renderer.setColor(0, 0, 0);
		renderer.fillRect(left + 1, top + 1, messageWidth - 1, messageHeight - 1);
		renderer.setColor(255, 255, 255);
		if (messageHeight >= targetHeight) {
			renderer.setFont(FontCanvas.boldFont);
			for (int i = 0; i < messageLines.size(); i++) {
				renderer.drawString((String) messageLines.elementAt(i), centerX, textY, 17);
				textY += 13;
			}
		}
	}

	/**
	 * Draws the wall effect along the paddle's edge: at the screen bottom normally, and at the top
	 * of the playfield when flipped. While wallTimer is within the wall's height below 350
	 * the wall slides in; during the last frames it slides out and the uncovered strip is
	 * repainted from the background. Example: unflipped with timer 347, wallY is 208 - 3 = 205.
	 */
	private final void drawWall(Renderer renderer) {
		Image wall;
		if ((wall = texts.getImage("wall")) != null && level != null) {
			if (!level.flipped) {
				int wallY = screenHeight - 6;
				if (wallTimer < 6) {
					if (blinkTimer < 0) {
						wallY = screenHeight - wallTimer;
						renderer.translate(6, 37);
						renderer.setClip(0, 165, 165, 6);
						renderer.translate(0, -scrollOffset);
						renderer.drawImage(getBackgroundImage(), 0, scrollY, 20);
						renderer.translate(-6, -37 + scrollOffset);
					}
				} else if (wallTimer <= 350 && wallTimer > 350 - wall.getHeight()) {
					wallY = screenHeight - (350 - wallTimer);
				}
				renderer.setClip(6, wallY, 165, screenHeight - wallY);
				renderer.drawImage(wall, 6, wallY, 20);
				return;
			}
			int wallY = 37;
			if (wallTimer < wall.getHeight()) {
				if (blinkTimer <= 0) {
					wallY = 37 - (wall.getHeight() - wallTimer);
					renderer.translate(6, 37);
					renderer.setClip(0, 0, 165, wall.getHeight());
					renderer.translate(0, -scrollOffset);
					renderer.drawImage(getBackgroundImage(), 0, scrollY, 20);
					renderer.translate(-6, -37 + scrollOffset);
				}
			} else if (wallTimer <= 350 && wallTimer > 350 - wall.getHeight()) {
				wallY = 37 - (wall.getHeight() - (350 - wallTimer));
			}
			renderer.setClip(6, 37, 165, wall.getHeight());
			renderer.drawImage(wall, 6, wallY, 20);
		}
	}

	/**
	 * Draws only the HUD parts whose dirty flag is set; redrawBackground repaints the top strip
	 * and raises the flags of everything drawn on it.
	 */
	public final void drawHud(Renderer renderer) {
		if (renderer != null) {
			renderer.setFont(FontCanvas.plainFont);
			if (redrawBackground) {
				renderer.setClip(0, 0, screenWidth, 37);
				renderer.setColor(0);
				renderer.drawImage(texts.getImage("hud_top"), 0, 0, 20);
				if (playMode == 1) {
					redrawHud = true;
					redrawPlayerName = true;
					redrawBaddies = true;
				}
				redrawHudBar = true;
				redrawLives = true;
				redrawScore = true;
				redrawLevelNumber = true;
				redrawBackground = false;
			}
			if (redrawBorders) {
				renderer.setColor(0, 0, 0);
				renderer.setClip(0, 37, 6, 171);
				renderer.drawImage(texts.getImage("hud_border_left"), 0, 37, 20);
				renderer.setClip(screenWidth - 5, 37, 5, 171);
				renderer.drawImage(texts.getImage("hud_border_right"), screenWidth - 5, 37, 20);
			}
			if (level != null) {
				// Progress bars: scale turns bricks left into a percentage of
				// TileBoard.totalFilled, and percent * 1000 / 1333 + 1 maps that onto the 75-pixel
				// bar. Example: totalFilled 40 with 20 bricks left gives scale 2500, 50 percent and
				// a bar of 38, with the empty image covering the remaining 37 pixels from the
				// right.
				int scale = 100000 / TileBoard.totalFilled;
				int ownBricks = level.bricksLeft * scale / 1000;
				if (redrawHud && playMode == 1) {
					renderer.setClip(88, 23, 75, 7);
					renderer.drawImage(texts.getImage("hud_player2_full"), 88, 23, 20);
					int opponentBar = (opponentBricksLeft * scale / 1000) * 1000 / 1333 + 1;
					renderer.setClip(163 - (75 - opponentBar), 23, 75 - opponentBar, 7);
					renderer.drawImage(texts.getImage("hud_player2_empty"), 88, 23, 20);
					redrawHud = false;
				}
				if (redrawHudBar && playMode == 1) {
					renderer.setClip(88, 32, 75, 3);
					renderer.drawImage(texts.getImage("hud_player2_full"), 88, 32, 20);
					int ownBar = ownBricks * 1000 / 1333 + 1;
					renderer.setClip(163 - (75 - ownBar), 32, 75 - ownBar, 3);
					renderer.drawImage(texts.getImage("hud_player2_empty"), 88, 32, 20);
					redrawHudBar = false;
				}
				if (redrawHudBar && playMode == 0) {
					renderer.setClip(88, 23, 75, 7);
					renderer.drawImage(texts.getImage("hud_player2_full"), 88, 24, 20);
					int ownBar = ownBricks * 1000 / 1333 + 1;
					renderer.setClip(163 - (75 - ownBar), 23, 75 - ownBar, 7);
					renderer.drawImage(texts.getImage("hud_player2_empty"), 88, 23, 20);
					redrawHudBar = false;
				}
			}
			if (redrawLives) {
				// The clip grows by 7 pixels per life and reveals that much of the lives strip
				// drawn from x 14.
				renderer.setClip(6, 9, (1 + lives) * 7, 6);
				renderer.drawImage(texts.getImage("hud_lives"), 14, 9, 20);
				redrawLives = false;
			}
			if (playMode == 1 && redrawBaddies) {
				// Only the segment for the latest malus is lit, 15 pixels per step; 3 hits light x
				// 37 to 52.
				baddiesBarX = 7 + (baddiesHit - 1) * 15;
				renderer.setClip(6, 23, 60, 9);
				renderer.drawImage(texts.getImage("hud_baddies_inactive"), 7, 23, 20);
				if (baddiesHit > 0) {
					renderer.setClip(baddiesBarX, 23, 15, 9);
					renderer.drawImage(texts.getImage("hud_baddies_active"), 7, 23, 20);
				}
				redrawBaddies = false;
			}
			if (playMode == 0) {
				if (redrawScore) {
					renderer.setFont(FontCanvas.smallFont);
					renderer.setClip(98, 5, 60, FontCanvas.lineHeight);
					renderer.setColor(0, 0, 0);
					renderer.drawString("" + score, 98, 7, 20);
					redrawScore = false;
				}
			} else if (playMode == 1 && redrawPlayerName) {
				renderer.setFont(FontCanvas.smallFont);
				String name;
				// Names longer than nine characters are cut to eight characters plus a dot.
				if (opponentName.length() > 9) {
					name = opponentName.substring(0, 8) + ".";
				} else {
					name = opponentName;
				}
				renderer.setClip(98, 5, 60, FontCanvas.lineHeight);
				renderer.setColor(0, 0, 0);
				renderer.drawString(name, 98, 7, 20);
				redrawPlayerName = false;
			}
			if (redrawLevelNumber) {
				renderer.setFont(FontCanvas.smallFont);
				renderer.setClip(66, 6, 13, FontCanvas.lineHeight);
				renderer.setColor(0, 0, 0);
				// The level number is right-aligned to x 79.
				String number = "" + (levelIndex + 1);
				renderer.drawString(number, 79 - graphics.getFont().stringWidth(number), 7, 20);
				redrawLevelNumber = false;
			}
		}
	}

	/**
	 * Builds one player per effect from the byte data and registers it in soundEffects under the
	 * name that playSound looks up.
	 */
	public final void initSounds() {
		soundEffects = new Hashtable();
		byte[] bonusSound = {2, 74, 58, 93, 29, -67, -67, -111, -91, -108, -60, 4, 0, 10, -40, -28, -104, -71, -53,
				-128, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		soundEffect = platform.createSound(bonusSound);
		soundEffect.load(bonusSound);
		if (soundEffect != null) {
			soundEffects.put("collect_bonus", soundEffect);
		}
		byte[] malusSound = {2, 74, 58, 89, 9, -123, -111, -91, -108, -60, 4, 0, 12, -40, -28, 18, -127, -88, 22, 104,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		soundEffect = platform.createSound(malusSound);
		soundEffect.load(malusSound);
		if (soundEffect != null) {
			soundEffects.put("collect_malus", soundEffect);
		}
		byte[] lifeLostSound = {2, 74, 58, 81, 81, -67, -112, -60, 4, 0, 24, -40, -28, -104, -127, 24, 32, -60, 8,
				-68, -124, -56, -64, -124, 8, -64, 0, 0, 0, 0, 0};
		soundEffect = platform.createSound(lifeLostSound);
		soundEffect.load(lifeLostSound);
		if (soundEffect != null) {
			soundEffects.put("lifelost", soundEffect);
		}
		byte[] extraLifeSound = {2, 74, 58, 109, 21, -31, -47, -55, -123, -79, -107, -119, -107, -72, -60, 4, 0, 22,
				-40, -27, -111, -103, 7, -111, -95, 11, -111, -127, -122, 21, -111, 21, -128, 0, 0, 0, 0, 0, 0, 0, 0};
		soundEffect = platform.createSound(lifeLostSound);
		soundEffect.load(extraLifeSound);
		if (soundEffect != null) {
			soundEffects.put("extralife", soundEffect);
		}
		byte[] shotSound = {2, 74, 58, 97, 77, -115, -95, -43, -51, -51, 124, -52, 4, 0, 12, -40, -27, -111, -87, 59,
				-105, -72, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		soundEffect = platform.createSound(lifeLostSound);
		soundEffect.load(shotSound);
		if (soundEffect != null) {
			soundEffects.put("shot", soundEffect);
		}
		playSound((byte) 4, 1, true);
	}

	/**
	 * Plays effect 0 (bonus), 1 (malus), 2 (life lost), 3 (extra life), or 4 and 5 (shot), only
	 * while sound is on. A player still playing (state 0) is stopped first, and it is played only
	 * once it has left that state.
	 */
	public final void playSound(byte sound, int loops, boolean unused) {
		if (soundOn == 1) {
			SoundPlayer player = null;
			switch (sound) {
			case 0:
				player = (SoundPlayer) soundEffects.get("collect_bonus");
				break;
			case 1:
				player = (SoundPlayer) soundEffects.get("collect_malus");
				break;
			case 2:
				player = (SoundPlayer) soundEffects.get("lifelost");
				break;
			case 3:
				player = (SoundPlayer) soundEffects.get("extralife");
				break;
			case 4:
				player = (SoundPlayer) soundEffects.get("shot");
				break;
			case 5:
				player = (SoundPlayer) soundEffects.get("shot");
				break;
			default:
				break;
			}
			if (player != null && isPlaying(player)) {
				player.stop();
			}
			if (player != null && !isPlaying(player)) {
				player.play(loops);
			}
		}
	}

	private final boolean isPlaying(SoundPlayer player) {
		if (player.getState() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Opens the pause menu when the canvas is hidden during play or a banner.
	 */
	public final void hideNotify() {
		switch (state) {
		case 23:
		case 24:
		case 27:
		case 28:
			showPauseMenu();
			break;
		default:
			break;
		}
	}

	/**
	 * Everything is marked for redrawing when the canvas becomes visible again.
	 */
	public final void showNotify() {
		needsRedraw = true;
		redrawAll();
		redrawWorld = true;
	}

	/**
	 * Drops the board and the cached images, so the next level picks the images for its own index.
	 */
	public final void releaseLevel() {
		if (level != null) {
			level.release();
			level = null;
		}
		if (pickupsActive.count > 0 || pickupsActive.count > 0 || ballsActive.count > 1) {
			recycleAll();
		}
		backgroundCache = null;
		brickImage = null;
	}

	/**
	 * Background cached per colour cycle of four levels: levelIndex 5 gives 5 % 4 = 1, green. A
	 * negative index falls to the default, red, since -1 % 4 is -1 in Java.
	 */
	public final Image getBackgroundImage() {
		if (backgroundCache == null) {
			switch (levelIndex % 4) {
			case 0:
				backgroundCache = texts.getImage("bg_blue_01");
				break;
			case 1:
				backgroundCache = texts.getImage("bg_green_01");
				break;
			case 2:
				backgroundCache = texts.getImage("bg_violet_01");
				break;
			default:
				backgroundCache = texts.getImage("bg_red_01");
				break;
			}
		}
		return backgroundCache;
	}

	public final Image getBricksImage() {
		if (brickImage == null) {
			switch (levelIndex % 4) {
			case 0:
				brickImage = texts.getImage("bricks_blue");
				break;
			case 1:
				brickImage = texts.getImage("bricks_green");
				break;
			case 2:
				brickImage = texts.getImage("bricks_violet");
				break;
			default:
				brickImage = texts.getImage("bricks_red");
				break;
			}
		}
		return brickImage;
	}

	/**
	 * Sleeps so that a frame lasts frameLength ms after lastFrameEnd, and returns how many 10 ms
	 * steps the frame overran, or 0. Because run sets lastFrameEnd after frameStart, sleepTime is
	 * at least frameLength when called from there. Example: a sleepTime of -25 returns 2.
	 */
	public final int waitForFrame(long frameLength) {
		sleepTime = lastFrameEnd + frameLength - frameStart;
		if (sleepTime < minSleep) {
			minSleep = sleepTime;
		}
		if (frameStart < lastFrameEnd + frameLength) {
			try {
				Thread.sleep(sleepTime);
			} catch (Exception e) {
				crashed = true;
				errorDetail = "error:" + e.getMessage();
			}
		}
		if (sleepTime < 0L && sleepTime < sleepDebt) {
			sleepDebt = sleepTime;
		}
		if (sleepTime > 0L) {
			return 0;
		}
		return (int) -sleepTime / 10;
	}

	/**
	 * Frame loop on its own thread: parked session results first, then the play update, the banner
	 * timer, polling in a match, timing, a sleep of about 30 ms and a synchronous repaint.
	 */
	public final void run() {
		while (running) {
			switch (pendingAction) {
			case 1:
				processInvitations();
				break;
			case 2:
				processLoginResult();
				break;
			case 3:
				processLogoutResult();
				break;
			case 4:
				processHighscores();
				break;
			case 5:
				processScoreSubmitted();
				break;
			case 6:
				processGameEnded();
				break;
			case 7:
				processGameStarted();
				break;
			case 8:
				processConnectionEvent();
				break;
			case 9:
				processGameJoined();
				break;
			default:
				break;
			}
			if (state == 24 || state == 23 || state == 28) {
				updateGame();
			}
			if (state == 27 && bannerVisible) {
				updateBanner();
			}
			if (playMode == 1) {
				if (pollCounter == 0) {
					Globals.checkTimeout();
				} else if (++pollCounter >= 10) {
					pollCounter = 0;
				}
			}
			frameStart = System.currentTimeMillis();
			frameTime = frameStart - lastFrameEnd;
			// Once more than a second of frame time has accumulated, the abort countdown shown in
			// state 8 drops by one.
			fpsAccumulator += frameTime;
			if (fpsAccumulator > 1000L) {
				fpsAccumulator = 0L;
				if (abortCountdown > -2) {
					abortCountdown--;
				}
			}
			lastFrameEnd = System.currentTimeMillis();
			waitForFrame(30L);
			// serviceRepaints waits until paint has run, so the next update never overlaps a
			// paint.
			repaint();
			serviceRepaints();
		}
	}

	/**
	 * Creates the paddle and the fixed pools of 10 pickups, 10 shots and 12 balls; later play only
	 * moves these objects between lists. The state 25 bracket is undone by
	 * setState(previousState).
	 */
	public final void initSprites() {
		setState((byte) 25);
		paddle = new ZoneSprite(texts.getImage("bats"), 0, 0, 36, 8, 6, 37);
		pickupPool = new ObjectList();
		pickupsActive = new ObjectList();
		shotPool = new ObjectList();
		shotsActive = new ObjectList();
		ballPool = new ObjectList();
		ballsActive = new ObjectList();
		for (int i = 0; i < 10; i++) {
			pickupPool.add(new Pickup(texts.getImage("pickups")));
		}
		for (int i = 0; i < 10; i++) {
			shotPool.add(new Sprite(texts.getImage("shot")));
		}
		for (int i = 0; i < 12; i++) {
			ballPool.add(new Ball(texts.getImage("balls"), 0, 0, 7, 8, 6, 37));
		}
		setState(previousState);
	}

	/**
	 * Starts a game at startLevel with full lives and a zero score; extra lives then come every
	 * 4000 points. Single player also saves the chosen difficulty.
	 */
	public final void startRound(byte mode, byte startLevel, byte roundMode) {
		playMode = mode;
		lives = livesCap;
		score = 0;
		this.roundMode = roundMode;
		startLevel(startLevel);
		lifeScoreStep = 4000;
		nextLifeScore = lifeScoreStep;
		if (mode == 0) {
			String[] setting = {"easy"};
			if (difficulty == 3) {
				setting[0] = "hard";
			}
			saveRecordStore("Difficulty", setting);
		}
	}

	/**
	 * One frame of play: effect timers, the automatic paddle in state 28, board scroll, paddle
	 * movement, balls, pickups and shots, then the level-clear check. Any exception stops play by
	 * setting crashed, which paint then shows.
	 */
	private final void updateGame() {
		try {
			// Counts frames since the last shot, up to the 10 that handleGameKey needs before
			// firing again.
			if (paddleWideTimer > 0 && shotCounter != 10) {
				shotCounter++;
			}
			if (dropCooldown >= 0) {
				dropCooldown--;
			}
			if (paddleWideTimer > 0) {
				paddleWideTimer--;
			} else if (paddleWideTimer == 0) {
				paddleWideTimer = -1;
				updatePaddleFrame();
			}
			if (paddleHoldTimer > 0) {
				paddleHoldTimer--;
			} else if (paddleHoldTimer == 0) {
				paddleHoldTimer = -1;
				updatePaddleFrame();
			}
			if (fastBallTimer > 0) {
				fastBallTimer--;
			} else if (fastBallTimer == 0) {
				fastBallTimer = -1;
				updateBallFrames();
			}
			if (wallTimer > 0) {
				wallTimer--;
			} else if (wallTimer == 0) {
				wallTimer = -1;
				redrawWorld = true;
			}
			if (blinkTimer > 0) {
				blinkTimer--;
			} else if (blinkTimer == 0) {
				blinkTimer = -1;
				updateBallFrames();
				redrawWorld = true;
			}
			if (shieldTimer > 0) {
				shieldTimer--;
			} else if (shieldTimer == 0) {
				shieldTimer = -1;
			}
			if (reverseTimer > 0) {
				reverseTimer--;
			} else if (reverseTimer == 0) {
				// End of the reverse effect: flip the board back and show a short banner.
				reverseTimer = -1;
				messageLines.removeAllElements();
				messageLines.addElement(texts.translate("normal"));
				flipLevel();
				showBanner(50, true);
				setState((byte) 27);
			}
			if (state == 28) {
				// the computer moves the paddle towards the first ball
				Ball ball;
				if ((ball = (Ball) ballsActive.first()) != null) {
					if (ball.velocityX > 0) {
						if (ball.x + ball.width - paddle.width > 0
						    && ball.x + ball.width + ball.velocityX > paddle.x + paddle.width) {
							paddle.x = ball.x + ball.width - paddle.width;
						}
					} else if (ball.x + paddle.width < 165 && ball.x + ball.velocityX < paddle.x) {
						paddle.x = ball.x;
					}
				}
				// The automatic paddle fires whenever the wide power-up is on and more than 30
				// frames have passed since the last shot.
				if (paddleWideTimer > 0 && ++shotCounter > 30) {
					shootFromPaddle(paddle.getCenterX(), paddle.y);
				}
			}
			// Scroll effect: once scrollTimer reaches 30 (applyPowerUp sets it there), each frame
			// moves the board one 6-pixel step. At most two steps are taken, keeping level.scrollY
			// within 0 to 24; the next frame stops scrolling and disables the timer.
			if (level != null && !level.flipped && level.scrollTimer >= 0 && ++level.scrollTimer >= 30) {
				scrollStepCount++;
				if (scrollStepCount <= 2 && level.scrollDirection > 0 && level.scrollY < 24) {
					level.scrollDown();
					level.scrollY = level.scrollY + 6;
					scrollY += 6;
				} else if (scrollStepCount <= 2 && level.scrollDirection < 0 && level.scrollY > 0) {
					level.scrollUp();
					scrollY -= 6;
					level.scrollY = level.scrollY - 6;
				} else {
					level.scrollDirection = 0;
					level.scrollTimer = -1;
					scrollStepCount = 0;
				}
				redrawWorld = true;
			}
			// Paddle acceleration: while a direction is held, speed rises by 2 every second frame
			// (2, 4, 6, 8) and stays at 8. Moves are clamped to the 0 to 165 field.
			if ((state == 24 || state == 23) && paddle != null && paddle.velocityX != 0) {
				int speed = paddle.speed;
				if (++accelCounter > 1) {
					speed += 2;
					accelCounter = 0;
				}
				if (speed < 9) {
					paddle.speed = (byte) speed;
				}
				if (paddle.x + paddle.velocityX * paddle.speed < 0) {
					paddle.x = 0;
					paddle.speed = 0;
				} else if (paddle.x + paddle.width + paddle.velocityX * paddle.speed > 165) {
					paddle.x = 165 - paddle.width;
				} else {
					paddle.x += paddle.velocityX * paddle.speed;
				}
			}
			Enumeration balls = ballsActive.elements();
			while (balls.hasMoreElements()) {
				Ball ball;
				if ((ball = (Ball) balls.nextElement()) != null) {
					updateBall(ball);
				}
			}
			if (pickupsActive.count > 0) {
				updatePickups();
			}
			if (shotsActive.count > 0) {
				updateShots();
			}
			// Level clear is checked only while the ball is in play (24 or 28); the repaint shows
			// the last brick gone before the next level or the round result.
			if (level == null || level.bricksLeft != 0 || state != 24 && state != 28) {
				return;
			}
			repaint();
			serviceRepaints();
			if (playMode == 0) {
				levelCompleted();
				return;
			}
			if (playMode != 1) {
				return;
			}
			finishMultiplayerLevel(1);
			return;
		} catch (Exception e) {
			crashed = true;
			errorDetail = "dgp:" + e.getMessage();
			return;
		}
	}

	/**
	 * Counts down a timed banner and, at 0, returns to the state it covered; banners shown with
	 * timer -1 are not closed here.
	 */
	private final void updateBanner() {
		if (bannerVisible) {
			if (closeTimer > 0) {
				closeTimer--;
				return;
			}
			if (closeTimer == 0) {
				bannerVisible = false;
				closeTimer = -1;
				setState(previousState);
			}
		}
	}

	/**
	 * Moves falling pickups, collects those touching the paddle, and returns those outside 0 to
	 * 171 to the pool.
	 */
	private final void updatePickups() {
		Enumeration pickups = pickupsActive.elements();
		while (pickups.hasMoreElements()) {
			Pickup pickup;
			if ((pickup = (Pickup) pickups.nextElement()) != null) {
				pickup.velocityY = pickupSpeed(pickup.y);
				pickup.move();
				if (pickup.y + pickup.height >= paddle.y && paddle.intersects(pickup)) {
					collectPickup(pickup);
				}
				if (pickup.y <= 171 && pickup.y >= 0) {
					continue;
				}
				pickupPool.add(pickup);
				pickupsActive.remove(pickup);
				redrawWorld = true;
			}
		}
	}

	/**
	 * Moves one ball by one frame: horizontal move and side walls, a brick probe at the leading
	 * side edge, vertical move and the far wall, a brick probe at the leading vertical edge, then
	 * shield, paddle contact and the losing edge.
	 */
	private final void updateBall(Ball ball) {
		if (ball != null) {
			if (state == 23) {
				// While waiting for launch, the ball sits centred on the paddle.
				ball.x = paddle.x + (paddle.width - ball.width) / 2;
				ball.y = level.flipped ? paddle.y + paddle.height : paddle.y - ball.height;
				return;
			}
			if (state == 24 || state == 28) {
				// In state 28 a ball without x velocity is launched automatically.
				if (state == 28 && ball.velocityX == 0) {
					ball.velocityX = paddle.bounceVelocity(ball.x);
					ball.velocityY = -1;
				}
				ball.x += ball.velocityX + ball.dirX;
				ball.dirX = 0;
				if (ball.x <= 0 || ball.x + ball.width >= 165) {
					ball.x = ball.x <= 0 ? 0 : 165 - ball.width - 1;
					ball.bounceX();
				}
				int sideHit;
				if (ball.velocityX < 1) {
					sideHit = level.brickIndexAt(ball.getCenterX() - ball.width / 2, ball.getCenterY(), ball);
				} else {
					sideHit = level.brickIndexAt(ball.getCenterX() + ball.width / 2, ball.getCenterY(), ball);
				}
				// The vertical step is velocityY times ballSpeed. On hard in single player,
				// ballSpeed follows y: unflipped it is 2 + (37 + y) / 34, which gives 3 at y 0, 6
				// at y 100 and 8 from y 167, clamped to 2 to 8.
				int ballSpeed = maxBallSpeed;
				if (playMode == 0 && difficulty == 3) {
					// on hard the ball gets faster the further it is from the paddle
					if (!level.flipped) {
						ballSpeed = minBallSpeed + (37 + ball.y) / 34;
					} else {
						ballSpeed = minBallSpeed + (171 - ball.y) / 34;
					}
					if (ballSpeed > maxBallSpeed) {
						ballSpeed = maxBallSpeed;
					}
					if (ballSpeed < minBallSpeed) {
						ballSpeed = minBallSpeed;
					}
				}
				if (!level.flipped) {
					if (ball.y + ball.velocityY < 0) {
						ball.y = 0;
						ball.bounceY();
						redrawBackground = true;
					}
				} else if (ball.y + ball.height + ball.velocityY > 171) {
					ball.y = 171 - ball.height;
					ball.bounceY();
					redrawBackground = true;
				}
				ball.y += ball.velocityY * ballSpeed + ball.dirY;
				ball.dirY = 0;
				int verticalHit;
				if (ball.velocityY < 1) {
					verticalHit = level.brickIndexAt(ball.getCenterX(), ball.getCenterY() - ball.height / 2, ball);
				} else {
					verticalHit = level.brickIndexAt(ball.getCenterX(), ball.getCenterY() + ball.height / 2, ball);
				}
				// A brick hit bounces the ball unless the fast-ball effect runs, which passes
				// through everything except type 8 bricks; hitBrick is called either way.
				if (sideHit > -1 && level.brickType(sideHit) != 0) {
					if (fastBallTimer < 0 || fastBallTimer > 0 && level.brickType(sideHit) == 8) {
						ball.bounceX();
					}
					hitBrick(sideHit);
				}
				if (verticalHit > -1 && level.brickType(verticalHit) != 0) {
					if (fastBallTimer < 0 || fastBallTimer > 0 && level.brickType(verticalHit) == 8) {
						ball.bounceY();
					}
					hitBrick(verticalHit);
				}
				// While the shield is active, a type-12 brick is written at a point derived from
				// the ball's position and motion; hitBrick gives no score for type 12.
				if (shieldTimer > -1 && ball.y > 12) {
					if (!level.flipped) {
						if (ball.velocityY > 0) {
							level.setBrickAt(ball.x + ball.velocityX, ball.y + ball.velocityY, (byte) 12, true);
						} else if (ball.velocityY < 0) {
							level.setBrickAt(ball.x - ball.velocityX, ball.y - ball.velocityY + ball.height,
							                 (byte) 12, true);
						}
					} else if (ball.velocityY > 0) {
						level.setBrickAt(ball.x - ball.velocityX, ball.y - ball.velocityY - ball.height - 74,
						                 (byte) 12, true);
					} else if (ball.velocityY < 0) {
						level.setBrickAt(ball.x - ball.velocityX, ball.y - 74, (byte) 12, true);
					}
				}
				if (paddleHoldTimer >= 0) {
					// the paddle holds the ball at the spot where it landed
					int index = 0;
					Enumeration balls = ballsActive.elements();
					while (balls.hasMoreElements() && !ball.equals(balls.nextElement())) {
						index++;
					}
					// A ball touching the paddle is held: its offset is clamped so it stays fully
					// on the paddle, and it follows the paddle until FIRE or a collected pickup
					// releases it.
					if (ball.velocityY != 0 && ball.intersects(paddle)) {
						ball.y = level.flipped ? paddle.y + paddle.height : paddle.y - ball.height;
						heldBallOffsets[index] = ball.x - paddle.x;
						if (heldBallOffsets[index] < 0) {
							heldBallOffsets[index] = 0;
						}
						if (heldBallOffsets[index] > paddle.width - ball.width) {
							heldBallOffsets[index] = paddle.width - ball.width;
						}
						ball.velocityX = 0;
						ball.velocityY = 0;
					}
					if (ball.velocityX == 0) {
						ball.x = paddle.x + heldBallOffsets[index];
					}
				} else if (ball.intersects(paddle)) {
					ball.y = level.flipped ? paddle.y + paddle.height : paddle.y - ball.height;
					ball.velocityX = paddle.bounceVelocity(ball.x);
					ball.bounceY();
					if (ball.velocityY == 0) {
						ball.velocityY = -1;
					}
				}
				// Losing edge: 171 normally, or 165 while the wall is up so the ball bounces off
				// it; 0 or 6 at the top when flipped.
				int bottom;
				if (level.flipped) {
					if (wallTimer > 0) {
						bottom = 6;
					} else {
						bottom = 0;
					}
				} else if (wallTimer > 0) {
					bottom = 165;
				} else {
					bottom = 171;
				}
				if (level != null && !level.flipped && ball.y + ball.height >= bottom
				    || level.flipped && ball.y <= bottom) {
					if (wallTimer > 0) {
						ball.y = level.flipped ? bottom : bottom - ball.height;
						ball.bounceY();
						return;
					}
					// Extra balls simply return to the pool; only the last ball costs a life.
					if (ballsActive.count > 1) {
						ballPool.add(ball);
						ballsActive.remove(ball);
						redrawWorld = true;
						return;
					}
					ball.y = screenHeight;
					loseLife();
					return;
				}
			}
		}
	}

	/**
	 * Takes a shot from the pool, places it centred above the paddle (below when flipped), and
	 * moves it to shotsActive; resetting shotCounter starts the 10-frame wait.
	 */
	private final void shootFromPaddle(int centerX, int paddleY) {
		shotCounter = 0;
		Sprite shot = (Sprite) shotPool.first();
		int shotX = centerX - shot.width / 2;
		int direction;
		int shotY;
		if (!level.flipped) {
			direction = -2;
			shotY = paddleY - shot.height;
		} else {
			direction = 2;
			shotY = paddleY + paddle.height;
		}
		shot.x = shotX;
		shot.y = shotY;
		shot.prevX = shot.x;
		shot.prevY = shot.y;
		// Offsets 6 and 37 map the sprite's field coordinates onto the screen.
		shot.offsetX = 6;
		shot.offsetY = 37;
		shot.velocityY = direction;
		shotsActive.add(shot);
		shotPool.remove(shot);
		playSound((byte) 4, 1, true);
	}

	/**
	 * Moves each shot 5 pixels per frame and tests three points along its leading edge: left,
	 * centre and right. A hit returns the shot to the pool and damages the brick; leaving the
	 * field also returns it.
	 */
	private final void updateShots() {
		Enumeration shots = shotsActive.elements();
		while (shots.hasMoreElements()) {
			Sprite shot;
			(shot = (Sprite) shots.nextElement()).y = level.flipped ? shot.y + 5 : shot.y - 5;
			if (shot != null && shot.y < level.getHeight() + level.offsetY) {
				int hit;
				if ((hit = level.brickIndexAt(shot.x, shot.y, shot)) < 0) {
					hit = level.brickIndexAt(shot.getCenterX(), shot.y, shot);
				}
				if (hit < 0) {
					hit = level.brickIndexAt(shot.x + shot.width, shot.y, shot);
				}
				if (hit > -1) {
					shotPool.add(shot);
					shotsActive.remove(shot);
					hitBrick(hit);
					redrawWorld = true;
					continue;
				}
				if (shot.y > 0 && shot.y <= 171) {
					continue;
				}
				redrawWorld = true;
				shotPool.add(shot);
				shotsActive.remove(shot);
			}
		}
	}

	/**
	 * Applies one hit: type 8 is unbreakable, 10 becomes 9 and 9 becomes 11, and any other
	 * positive type is removed. A removed brick may drop a pickup, at most once per 60 frames. In
	 * single player it also scores type times difficulty; for example, type 3 on hard gives 9.
	 */
	private final void hitBrick(int index) {
		byte type;
		if ((type = level.brickType(index)) > 0 && type != 8) {
			if (type != 9 && type != 10) {
				if (dropCooldown <= 0) {
					dropCooldown = 60;
					if (playMode == 0) {
						byte drop;
						// Single player: a roll above 7 draws from the 6 to 10 range, any other
						// roll from 0 to 6. The drop is skipped when it repeats the last type or
						// does not suit the state: type 3 only with at most two balls, type 4 not
						// while the wall is up, types 9 and 8 only from levelIndex 3, and type 0
						// only with at most 20 bricks left or from levelIndex 20.
						if ((byte) Randomizer.between(0, 10) > 7) {
							drop = (byte) Randomizer.between(6, 10);
						} else {
							drop = (byte) Randomizer.between(0, 6);
						}
						if (drop != lastDropType && (paddleWideTimer <= 0 || drop != 1)
						    && (drop != 0 || (level.bricksLeft <= 20 || levelIndex >= 20) && paddleHoldTimer <= 0
						                     && paddleWideTimer <= 0)
						    && (wallTimer <= 0 || drop != 4) && (drop != 3 || ballsActive.count <= 2)
						    && (paddleWideTimer <= 0 || drop != 3)
						    && (drop != 9 || shieldTimer <= 0 && levelIndex >= 3)
						    && (drop != 6 || level.scrollY <= 24 && level.scrollDirection <= 0 && levelIndex >= 4
						                     && !level.flipped)
						    && (drop != 5 || level.scrollDirection >= 0 && level.scrollY != 0 && !level.flipped)
						    && (drop != 8 || !level.flipped && levelIndex >= 3)) {
							// With fewer than 5 bricks left, every drop becomes type 0.
							if (level.bricksLeft < 5) {
								drop = 0;
							}
							lastDropType = drop;
							spawnPickup(level.cellX(index), level.cellY(index) + level.scrollY, drop);
						}
					}
					byte multiDrop;
					// In a match, drops are filtered by only a few state checks; malus types
					// collected there feed baddiesHit instead of being applied.
					if (playMode == 1
					    && ((multiDrop = (byte) Randomizer.between(0, 10)) != lastDropType
					        || multiDrop != 2 && multiDrop != 3 && multiDrop != 0 && multiDrop != 1)
					    && (multiDrop != 5 || level.scrollDirection >= 0 && level.scrollY != 0 && !level.flipped)
					    && (wallTimer <= 0 || multiDrop != 4) && (multiDrop != 3 || ballsActive.count <= 2)) {
						spawnPickup(level.cellX(index), level.cellY(index) + level.scrollY, multiDrop);
					}
				}
				if (playMode == 0) {
					if (type != 12 && type != 10 && type != 9) {
						score += type * difficulty;
						redrawScore = true;
					}
					// An extra life comes each time score passes nextLifeScore, as long as lives
					// is at most 6.
					if (lives <= 6 && score >= nextLifeScore) {
						lives++;
						nextLifeScore += lifeScoreStep;
						redrawLives = true;
						playSound((byte) 3, 1, true);
					}
				}
				redrawBackground = true;
				level.removeBrick(index);
			} else if (type == 10) {
				level.setBrick(index, (byte) 9, false);
			} else if (type == 9) {
				level.setBrick(index, (byte) 11, false);
			}
		}
		redrawHud = true;
		redrawHudBar = true;
	}

	/**
	 * Costs a life and restarts with the ball on the paddle. With no lives left, single player
	 * shows the game-over banner (state 26) and a match reports the level as lost.
	 */
	public final void loseLife() {
		playSound((byte) 2, 1, true);
		if (lives > 0) {
			lives--;
			startLife();
			return;
		}
		messageLines.removeAllElements();
		if (playMode == 0) {
			messageLines.addElement(texts.translate("gameover_sp"));
			showBanner(-1, true);
			setState((byte) 26);
			return;
		}
		if (playMode == 1) {
			finishMultiplayerLevel(0);
			return;
		}
	}

	/**
	 * Types 0 to 5, and 8 while flipped, are bonuses applied directly with the bonus sound. Other
	 * types are malus: applied in single player, but in a match only counted in baddiesHit, up to
	 * 4, for sending to the opponent. Any ball held on the paddle is released afterwards.
	 */
	private final void collectPickup(Pickup pickup) {
		if (pickup.type != 2 && pickup.type != 0 && pickup.type != 4 && pickup.type != 3 && pickup.type != 1
		    && pickup.type != 5 && (pickup.type != 8 || !level.flipped)) {
			if (playMode == 0) {
				applyPowerUp(pickup.type);
			} else if (playMode == 1 && baddiesHit < 4) {
				baddiesHit++;
				redrawBaddies = true;
			}
			playSound((byte) 1, 1, true);
		} else {
			applyPowerUp(pickup.type);
			playSound((byte) 0, 1, true);
		}
		Enumeration balls = ballsActive.elements();
		while (balls.hasMoreElements()) {
			Sprite ball;
			if ((ball = (Ball) balls.nextElement()) != null && ball.intersects(paddle) && ball.velocityY == 0) {
				ball.velocityY = -1;
				ball.velocityX = paddle.bounceVelocity(ball.x);
			}
		}
		pickupPool.add(pickup);
		pickupsActive.remove(pickup);
		redrawWorld = true;
	}

	/**
	 * Takes a pickup from the pool, doing nothing when the pool is empty, and drops it from the
	 * brick's position. Types 0 to 5 use frame 0 and the rest frame 6; x is clamped inside the
	 * field and y is converted from board to field coordinates, including scroll.
	 */
	private final void spawnPickup(int x, int y, byte type) {
		Pickup pickup;
		if ((pickup = (Pickup) pickupPool.first()) != null) {
			pickupPool.remove(pickup);
			pickupsActive.add(pickup);
			pickup.image = texts.getImage("pickups");
			pickup.height = 6;
			pickup.width = 11;
			switch (type) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				pickup.anchorY = 0;
				break;
			default:
				pickup.anchorY = 6;
				break;
			}
			pickup.type = type;
			if (x + pickup.width < 165) {
				pickup.x = x;
			} else {
				pickup.x = 165 - pickup.width - 1;
			}
			pickup.y = y + level.offsetY - 37 - level.scrollY;
			pickup.prevX = pickup.x;
			pickup.prevY = pickup.y;
			pickup.offsetX = 6;
			pickup.offsetY = 37;
			pickup.velocityX = 0;
			pickup.velocityY = 2;
		}
	}

	/**
	 * Host side: counts the finished round, then either starts the next level after announcing it
	 * with NL and SL, or ends the match with GO. Ordered play steps through the chosen band and
	 * wraps: with levelChoice 1 the band is 10 to 19, and level 19 is followed by 20 - 10 = 10.
	 * Band 3 covers 0 to 28 and wraps to 0.
	 */
	private final void nextRound() {
		roundCounter++;
		if (roundCounter < maxGames) {
			int nextLevel = levelIndex;
			if (playMode == 1) {
				nextLevel++;
				if (roundMode == roundSetting) {
					int limit = 10 + levelChoice * 10;
					if (levelChoice == 3) {
						limit = 29;
					}
					if (nextLevel >= limit) {
						if (levelChoice == 3) {
							nextLevel = 0;
						} else {
							nextLevel -= 10;
						}
					}
				} else {
					nextLevel = randomLevel();
				}
			}
			pendingEvent.clear();
			pendingEvent.put("EVENT", "NL");
			pendingEvent.put("SL", new Integer(nextLevel));
			sendEvent(pendingEvent);
			startLevel((byte) nextLevel);
			return;
		}
		matchRunning = false;
		pendingEvent.clear();
		pendingEvent.put("EVENT", "GO");
		sendEvent(pendingEvent);
		showGameOver();
	}

	/**
	 * Host-side start of a match: resets the tallies, chooses the first level, and sends ID with
	 * SL, LO (order) and NG (rounds). In ordered play, an unset levelIndex starts the band at
	 * levelChoice * 10 (0 for all levels); otherwise play continues with the next level.
	 */
	private final void sendInitData() {
		pendingEvent.clear();
		pendingEvent.put("EVENT", "ID");
		lastCountedRound = -1;
		roundCounter = 0;
		winCount = 0;
		lossCount = 0;
		tieCount = 0;
		byte firstLevel;
		if (orderChoice == 0) {
			if (levelIndex < 0) {
				if (levelChoice == 3) {
					firstLevel = 0;
				} else {
					firstLevel = (byte) (levelChoice * 10);
				}
			} else {
				levelIndex++;
				firstLevel = levelIndex;
			}
		} else {
			firstLevel = randomLevel();
		}
		levelIndex = firstLevel;
		pendingEvent.put("SL", new Integer(firstLevel));
		pendingEvent.put("LO", new Integer(orderChoice));
		pendingEvent.put("NG", new Integer(gameCountChoice));
		sendEvent(pendingEvent);
	}

	/**
	 * Ends this side's level, with won 1 after clearing it and 0 after losing the last life. It
	 * shows a banner that stays up and sends OF with LW so the opponent can decide the round.
	 */
	private final void finishMultiplayerLevel(int won) {
		levelFinished = true;
		messageLines.removeAllElements();
		messageLines.addElement(texts.translate("LVL_FINISHED1"));
		messageLines.addElement(texts.translate("LVL_FINISHED2"));
		messageLines.addElement(texts.translate("LVL_FINISHED3"));
		messageLines.addElement(texts.translate("LVL_FINISHED4"));
		showBanner(-1, false);
		setState((byte) 27);
		pendingEvent.clear();
		pendingEvent.put("EVENT", "OF");
		pendingEvent.put("LW", new Integer(won));
		sendEvent(pendingEvent);
	}

	/**
	 * Counts the win once per round and shows the result in state 20; the joiner is told to wait
	 * for the host, who continues with the confirm key.
	 */
	private final void roundWon() {
		if (lastCountedRound != roundCounter) {
			winCount++;
			lastCountedRound = roundCounter;
		}
		statusText = texts.translate("WON2");
		if (multiplayerRole == 1) {
			statusText = statusText + "*";
			statusText = statusText + texts.translate("WAIT_FOR_HOST");
		}
		redrawAll();
		setState((byte) 20);
	}

	private final void roundTie() {
		if (lastCountedRound != roundCounter) {
			tieCount++;
			lastCountedRound = roundCounter;
		}
		statusText = texts.translate("TIE2");
		if (multiplayerRole == 1) {
			statusText = statusText + "*";
			statusText = statusText + texts.translate("WAIT_FOR_HOST");
		}
		redrawAll();
		setState((byte) 20);
	}

	private final void roundLost() {
		if (lastCountedRound != roundCounter) {
			lossCount++;
			lastCountedRound = roundCounter;
		}
		statusText = texts.translate("LOST2");
		if (multiplayerRole == 1) {
			statusText = statusText + "*";
			statusText = statusText + texts.translate("WAIT_FOR_HOST");
		}
		redrawAll();
		setState((byte) 20);
	}

	/**
	 * Builds the match summary of wins and losses, with '*' separating dialog lines, and names the
	 * opponent after a lost match; state 22 shows it.
	 */
	private final void showGameOver() {
		statusText = texts.translate("GAMEOVER");
		statusText = statusText + "*";
		statusText = statusText + texts.translate("WON1");
		statusText = statusText + winCount;
		statusText = statusText + "*";
		statusText = statusText + texts.translate("LOST1");
		statusText = statusText + lossCount;
		statusText = statusText + "*";
		if (winCount > lossCount) {
			statusText = statusText + texts.translate("GAMEOVER_WON");
		} else if (winCount < lossCount) {
			statusText = statusText + texts.translate("GAMEOVER_LOST") + opponentName;
		} else {
			statusText = statusText + texts.translate("GAMEOVER_TIE");
		}
		setState((byte) 22);
	}

	/**
	 * Single player moves to the next level. After the last level it restarts at level 0, switches
	 * to hard, resets the saved highest level, and shows a congratulation banner in state 29, from
	 * which FIRE starts level 0.
	 */
	private final void levelCompleted() {
		setState((byte) 25);
		releaseLevel();
		levelIndex++;
		if (playMode == 0) {
			if (levelIndex < 30) {
				startLevel(levelIndex);
				return;
			}
			startLevel((byte) 0);
			levelIndex = 29;
			messageLines.removeAllElements();
			messageLines.addElement(texts.translate("Congratulations"));
			messageLines.addElement("");
			messageLines.addElement(texts.translate("YouHaveBeaten"));
			messageLines.addElement(texts.translate("AllStages"));
			messageLines.addElement("");
			messageLines.addElement(texts.translate("ConsiderYourself"));
			String rank;
			if (difficulty == 2) {
				rank = texts.translate("Good");
			} else {
				rank = texts.translate("Perfect");
			}
			addMessageLines(texts.translate("A") + rank + texts.translate("Player"));
			messageLines.addElement("");
			if (difficulty == 2) {
				messageLines.addElement(texts.translate("NowTryTheHardLevel1"));
				messageLines.addElement(texts.translate("NowTryTheHardLevel2"));
			} else {
				messageLines.addElement(texts.translate("WeAdoreYou"));
			}
			saveRecordStore("highestLevel", new String[]{"0"});
			highestLevel = 0;
			difficulty = 3;
			showBanner(-1, true);
			setState((byte) 29);
		}
	}

	/**
	 * Appends text to the banner lines, starting a new line at each '*'.
	 */
	private final void addMessageLines(String text) {
		StringBuffer line = new StringBuffer();
		if (text != null) {
			int length = text.length();
			for (int i = 0; i < length; i++) {
				if (text.charAt(i) != '*') {
					line.append(text.charAt(i));
				} else {
					messageLines.addElement(line.toString());
					line.delete(0, line.length());
				}
			}
			messageLines.addElement(line.toString());
		}
	}

	/**
	 * Random level inside the chosen band, using the bounds passed to Randomizer.between: 0 to 10,
	 * 10 to 20, 20 to 30, or 0 to 30 for all levels.
	 */
	private final byte randomLevel() {
		byte result = 0;
		switch (levelChoice) {
		case 0:
			result = (byte) Randomizer.between(0, 10);
			break;
		case 1:
			result = (byte) Randomizer.between(10, 20);
			break;
		case 2:
			result = (byte) Randomizer.between(20, 30);
			break;
		case 3:
			result = (byte) Randomizer.between(0, 30);
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Frame 0 is normal, 8 while blinking and 16 for fast ball; fast ball wins when both effects
	 * run.
	 */
	private final void updateBallFrames() {
		Enumeration balls = ballsActive.elements();
		while (balls.hasMoreElements()) {
			Sprite ball;
			(ball = (Ball) balls.nextElement()).anchorY = 0;
			if (blinkTimer > 0) {
				ball.anchorY = 8;
			}
			if (fastBallTimer > 0) {
				ball.anchorY = 16;
			}
		}
	}

	/**
	 * Frame offset in rows of paddle.height: 0 normal, 1 for type 0 (holding), 2 for wide, plus 3
	 * rows when flipped. For example, height 8, wide and flipped gives 16 + 24 = 40.
	 */
	private final void updatePaddleFrame() {
		if (level != null && paddle != null) {
			int flippedOffset = level.flipped ? 3 * paddle.height : 0;
			if (paddleWideTimer > 0) {
				paddle.anchorY = paddle.height * 2 + flippedOffset;
				return;
			}
			if (paddleHoldTimer > 0) {
				paddle.anchorY = paddle.height * 1 + flippedOffset;
				return;
			}
			paddle.anchorY = 0 + flippedOffset;
		}
	}

	/**
	 * Applies a pickup or a received handicap, then refreshes sprite frames. Any type stops a
	 * running scroll, and -1 only refreshes frames. Durations are in frames: 700 for types 0 and
	 * 1, 200 for fast ball, 350 for wall and blink, 90 for shield. Type 3 splits the ball, 5 and 6
	 * scroll, and 8 flips the board.
	 */
	private final void applyPowerUp(byte type) {
		level.scrollTimer = -1;
		shotCounter = -1;
		switch (type) {
		case 0:
			paddleHoldTimer = 700;
			paddleWideTimer = -1;
			break;
		case 1:
			// Setting the counter to 10 lets the first shot fire at once.
			shotCounter = 10;
			paddleWideTimer = 700;
			paddleHoldTimer = -1;
			break;
		case 2:
			fastBallTimer = 200;
			break;
		case 3:
			splitBalls();
			break;
		case 4:
			wallTimer = 350;
			break;
		case 5:
			level.scrollTimer = 30;
			level.scrollDirection = -1;
			break;
		case 6:
			level.scrollTimer = 30;
			level.scrollDirection = 1;
			break;
		case 7:
			blinkTimer = 350;
			paddleHoldTimer = -1;
			paddleWideTimer = -1;
			break;
		case 8:
			// Reversing is ignored while already flipped, and a running blink ends first so the
			// board is visible.
			if (!level.flipped) {
				if (blinkTimer > 0) {
					blinkTimer = 0;
					redrawWorld = true;
				}
				messageLines.removeAllElements();
				messageLines.addElement(texts.translate("reverse"));
				flipLevel();
				showBanner(50, true);
				setState((byte) 27);
			}
			break;
		case 9:
			shieldTimer = 90;
			break;
		default:
			break;
		}
		updatePaddleFrame();
		updateBallFrames();
	}

	/**
	 * Loads the level data, builds the board, sets speeds and lives, then starts the first life.
	 * The state 25 bracket keeps run from calling updateGame while the board is replaced.
	 */
	private final void startLevel(byte index) {
		baddiesHit = 0;
		pendingHandicap = -1;
		levelFinished = false;
		setState((byte) 25);
		levelIndex = index;
		// Progress is saved only in single player, and only when a higher level is reached.
		if (playMode == 0 && highestLevel < levelIndex) {
			saveRecordStore("highestLevel", new String[]{"" + levelIndex});
			highestLevel = levelIndex;
		}
		// Each level file holds 225 bytes; a read error leaves the rest as zero.
		levelData = new byte[225];
		InputStream resource = new Object().getClass().getResourceAsStream("/" + (levelIndex + 1) + ".dat");
		DataInputStream stream = new DataInputStream(resource);
		try {
			for (int i = 0; i < 225; i++) {
				byte value = stream.readByte();
				levelData[i] = value;
			}
			stream.close();
		} catch (IOException e) {
		}
		Image background = getBackgroundImage();
		Image bricks = getBricksImage();
		scrollY = 0;
		// The background is taller than the field; scrollOffset shifts it so that its bottom 171
		// pixels show.
		scrollOffset = background.getHeight() - 171;
		level = new TileBoard(levelData, bricks, background, (byte) 11, (byte) 6, (byte) 15, (byte) 0, 6, 37,
		                      -scrollOffset);
		if (difficulty == 3) {
			maxBallSpeed = 8;
			minBallSpeed = 2;
		} else {
			maxBallSpeed = 4;
			minBallSpeed = 3;
		}
		if (minBallSpeed <= 0) {
			minBallSpeed = 1;
		}
		// Single player gains one life per level up to livesCap while levelIndex is below 20 (for
		// example, levelIndex 12 with cap 3 and 1 life gives 2), and from 20 is topped up to the
		// cap. A match always starts each level at livesCap.
		livesCap = (byte) (levelIndex / 10 + 2);
		if (playMode == 0 && lives < livesCap) {
			if (levelIndex < 20) {
				lives++;
			} else {
				lives = livesCap;
			}
		}
		if (playMode == 1) {
			lives = livesCap;
			opponentBricksLeft = level.bricksLeft;
		}
		setState(previousState);
		startLife();
	}

	/**
	 * Clears sprites and effects, centres the paddle, puts one ball on it and shows the ready
	 * banner. State 23 is set before the banner, so closing the banner returns to ball-on-paddle.
	 */
	private final void startLife() {
		setState((byte) 25);
		System.gc();
		if (pickupsActive.count > 0 || pickupsActive.count > 0 || ballsActive.count > 0) {
			recycleAll();
		}
		// A flipped board is flipped back against its current scroll.
		if (level.flipped) {
			level.offsetY = 37 + level.scrollY;
			level.flip();
		}
		bannerVisible = false;
		redrawWorld = true;
		redrawAll();
		fastBallTimer = -1;
		blinkTimer = -1;
		wallTimer = -1;
		shieldTimer = -1;
		reverseTimer = -1;
		paddleWideTimer = -1;
		paddleHoldTimer = -1;
		paddle.x = 82 - paddle.width / 2;
		paddle.y = 171 - paddle.height - 6;
		Sprite ball = (Ball) ballPool.first();
		ballsActive.add(ball);
		ballPool.remove(ball);
		ball.x = paddle.x + (paddle.width - ball.width) / 2;
		ball.y = paddle.y - ball.height;
		ball.offsetX = 6;
		ball.offsetY = 37;
		applyPowerUp((byte) -1);
		setState((byte) 23);
		messageLines.removeAllElements();
		messageLines.addElement(texts.translate("ready"));
		showBanner(50, true);
		setState((byte) 27);
	}

	/**
	 * Adds up to two balls beside the first active ball: one heading the mirrored horizontal way,
	 * the other with its vertical direction reversed. Zero velocities get a default, so no ball
	 * stalls.
	 */
	private final void splitBalls() {
		ballPool.elements();
		Sprite source;
		if ((source = (Ball) ballsActive.first()) != null) {
			for (int i = 0; i < 2; i++) {
				Sprite extra;
				if (ballPool.count > 0 && (extra = (Ball) ballPool.first()) != null) {
					ballsActive.add(extra);
					ballPool.remove(extra);
					switch (i) {
					case 0:
						extra.x = source.x - source.width;
						extra.y = source.y - source.height;
						extra.velocityX = -source.velocityX;
						if (extra.velocityX == 0) {
							extra.velocityX = -1;
						}
						extra.velocityY = source.velocityY;
						if (extra.velocityY == 0) {
							extra.velocityY = -1;
						}
						break;
					case 1:
						extra.x = source.x + source.width;
						extra.y = source.y - source.height;
						extra.velocityX = source.velocityX;
						if (extra.velocityX == 0) {
							extra.velocityX = 1;
						}
						extra.velocityY = -source.velocityY;
						if (extra.velocityY == 0) {
							extra.velocityY = -1;
						}
						break;
					case 2:
						extra.x = source.x - source.width;
						extra.y = source.y + source.height;
						extra.velocityX = -source.velocityX;
						if (extra.velocityX == 0) {
							extra.velocityX = -2;
						}
						extra.velocityY = -source.velocityY;
						if (extra.velocityY == 0) {
							extra.velocityY = -1;
						}
						break;
					default:
						break;
					}
					// move the new ball out of indestructible bricks
					byte probe = level.flipped ? (byte) extra.height : (byte) 0;
					int step = level.flipped ? -1 : 1;
					while (level.brickType(level.cellIndexAt(extra.x, extra.y + probe)) == 8) {
						extra.y += step * 6;
					}
				}
			}
		}
	}

	/**
	 * Drops the board, pools, banner lines and paddle at shutdown; the game code must not run
	 * after this.
	 */
	public final void releaseResources() {
		if (level != null) {
			level.release();
			level = null;
		}
		if (pickupPool != null) {
			pickupPool.clear();
			pickupPool = null;
		}
		if (pickupsActive != null) {
			pickupsActive.clear();
			pickupsActive = null;
		}
		if (shotsActive != null) {
			shotsActive.clear();
			shotsActive = null;
		}
		if (shotPool != null) {
			shotPool.clear();
			shotPool = null;
		}
		if (ballsActive != null) {
			ballsActive.clear();
			ballsActive = null;
		}
		if (ballPool != null) {
			ballPool.clear();
			ballPool = null;
		}
		if (messageLines != null) {
			messageLines.removeAllElements();
			messageLines = null;
		}
		if (paddle != null) {
			paddle = null;
		}
	}

	/**
	 * Fall speed grows with depth: 1 + (43 + y) / 57 gives 1 at y 0, 3 at y 71 and 4 at y 128.
	 * When flipped it is the negative mirror, measured from the top.
	 */
	private final int pickupSpeed(int y) {
		int speed;
		if (!level.flipped) {
			speed = 1 + (43 + y) / 57;
		} else {
			speed = -(1 + (165 - y) / 57);
		}
		if (speed == 0) {
			speed = level.flipped ? -1 : 1;
		}
		return speed;
	}

	/**
	 * Returns all shots in flight to the shot pool, as done before a flip.
	 */
	private final void recycleShots() {
		Enumeration shots = shotsActive.elements();
		while (shots.hasMoreElements()) {
			Sprite shot = (Sprite) shots.nextElement();
			shotPool.add(shot);
			shotsActive.remove(shot);
		}
	}

	/**
	 * Returns all active pickups, shots and balls to their pools, then clears the active lists so
	 * they are empty afterwards.
	 */
	public final void recycleAll() {
		Enumeration pickups = pickupsActive.elements();
		while (pickups.hasMoreElements()) {
			Pickup pickup = (Pickup) pickups.nextElement();
			pickupPool.add(pickup);
			pickupsActive.remove(pickup);
		}
		Enumeration shots = shotsActive.elements();
		while (shots.hasMoreElements()) {
			Sprite shot = (Sprite) shots.nextElement();
			shotPool.add(shot);
			shotsActive.remove(shot);
		}
		Enumeration balls = ballsActive.elements();
		while (balls.hasMoreElements()) {
			Ball ball = (Ball) balls.nextElement();
			ballPool.add(ball);
			ballsActive.remove(ball);
		}
		shotsActive.clear();
		pickupsActive.clear();
		ballsActive.clear();
	}

	/**
	 * Redraws the field background: all of it when redrawWorld is set, otherwise only the
	 * rectangles that moving sprites left behind, restored from the background at the current
	 * scroll. While blinking, the field is painted black instead.
	 */
	private final void drawPlayfield(Renderer renderer) {
		Image background = getBackgroundImage();
		int backgroundY = scrollY - scrollOffset;
		if (blinkTimer <= 0) {
			// Coordinates are translated to the field origin at 6, 37, and the background is
			// shifted up by scrollOffset.
			renderer.translate(6, 37);
			renderer.setClip(0, 0, 165, 171);
			if (redrawWorld) {
				renderer.translate(0, -scrollOffset);
				if (background != null) {
					renderer.drawImage(background, 0, scrollY, 20);
				}
				redrawWorld = false;
				renderer.translate(0, scrollOffset);
			}
			// restore the background where sprites moved away
			Enumeration balls = ballsActive.elements();
			while (balls.hasMoreElements()) {
				Sprite sprite;
				if ((sprite = (Sprite) balls.nextElement()).prevX == sprite.x && sprite.prevY == sprite.y) {
					continue;
				}
				renderer.setClip(sprite.prevX, sprite.prevY, sprite.width, sprite.height);
				renderer.drawImage(background, 0, backgroundY, 20);
				sprite.prevX = sprite.x;
				sprite.prevY = sprite.y;
			}
			Enumeration pickups = pickupsActive.elements();
			while (pickups.hasMoreElements()) {
				Sprite sprite;
				if ((sprite = (Sprite) pickups.nextElement()).prevX == sprite.x && sprite.prevY == sprite.y) {
					continue;
				}
				renderer.setClip(sprite.prevX, sprite.prevY, sprite.width, sprite.height);
				renderer.drawImage(background, 0, backgroundY, 20);
				sprite.prevX = sprite.x;
				sprite.prevY = sprite.y;
			}
			Enumeration shots = shotsActive.elements();
			while (shots.hasMoreElements()) {
				Sprite sprite;
				if ((sprite = (Sprite) shots.nextElement()).prevX == sprite.x && sprite.prevY == sprite.y) {
					continue;
				}
				renderer.setClip(sprite.prevX, sprite.prevY, sprite.width, sprite.height);
				renderer.drawImage(background, 0, backgroundY, 20);
				sprite.prevX = sprite.x;
				sprite.prevY = sprite.y;
			}
			Sprite bat;
			if ((bat = paddle) != null && bat.prevX != bat.x || bat.prevY != bat.y) {
				renderer.setClip(bat.prevX, bat.prevY, bat.width, bat.height);
				renderer.drawImage(background, 0, backgroundY, 20);
				bat.prevX = bat.x;
				bat.prevY = bat.y;
			}
			renderer.translate(-6, -37);
			return;
		}
		renderer.setClip(6, 37, 165, 171);
		renderer.setColor(0, 0, 0);
		renderer.fillRect(6, 37, 165, 171);
	}

	/**
	 * Drawing order is bricks (hidden while blinking), paddle, pickups, shots and balls, with the
	 * wall on top.
	 */
	private final void drawSprites(Renderer renderer) {
		if (blinkTimer <= 0 && level != null) {
			level.paintTo(renderer);
		}
		if (paddle != null) {
			paddle.draw(renderer);
		}
		if (pickupsActive != null && pickupsActive.count > 0) {
			drawList(pickupsActive, renderer);
		}
		if (shotsActive != null && shotsActive.count > 0) {
			drawList(shotsActive, renderer);
		}
		if (ballsActive != null) {
			drawList(ballsActive, renderer);
		}
		if (wallTimer > 0) {
			drawWall(renderer);
		}
	}

	/**
	 * Sprites at or below y 171 are off the field and skipped.
	 */
	private final void drawList(ObjectList list, Renderer renderer) {
		Enumeration sprites = list.elements();
		while (sprites.hasMoreElements()) {
			Sprite sprite;
			if ((sprite = (Sprite) sprites.nextElement()) != null && sprite.y < 171) {
				sprite.draw(renderer);
			}
		}
	}

	private final void redrawAll() {
		redrawBorders = true;
		redrawBackground = true;
		redrawLives = true;
		redrawHud = true;
		redrawPlayerName = true;
		redrawHudBar = true;
		redrawBaddies = true;
		redrawScore = true;
		redrawLevelNumber = true;
	}

	/**
	 * Mirrors the board, balls and paddle for the reverse effect or back. Entering reverse starts
	 * the 700-frame reverseTimer, moves the board to the bottom and the paddle to the top. Balls
	 * are mirrored and turned to move away from the paddle's new side.
	 */
	private final void flipLevel() {
		recycleShots();
		if (!level.flipped) {
			reverseTimer = 700;
			level.offsetY = 208 - level.getHeight() - level.scrollY;
			paddle.y = 6;
		} else {
			level.offsetY = 37 + level.scrollY;
			paddle.y = 165 - paddle.height;
		}
		level.flip();
		Enumeration balls = ballsActive.elements();
		while (balls.hasMoreElements()) {
			Ball ball;
			if ((ball = (Ball) balls.nextElement()) != null) {
				ball.x = 165 - ball.x - ball.width;
				ball.y = 171 - ball.y - ball.height;
				if (level.flipped) {
					if (ball.velocityY < 0) {
						ball.bounceY();
					}
					continue;
				}
				if (ball.velocityY > 0) {
					ball.bounceY();
				}
			}
		}
		paddle.x = 165 - paddle.x - paddle.width;
		updatePaddleFrame();
		redrawWorld = true;
	}

	/**
	 * Opens a banner over the current messageLines. Its width is the widest line plus 10, and its
	 * height restarts at 0 so drawMessageBox animates it open; timer -1 keeps it up.
	 */
	private final void showBanner(int timer, boolean autoClose) {
		closeTimer = timer;
		autoCloseFlag = autoClose;
		messageWidth = 0;
		bannerVisible = true;
		redrawWorld = true;
		messageHeight = 0;
		for (int i = 0; i < messageLines.size(); i++) {
			int width = FontCanvas.boldFont.stringWidth((String) messageLines.elementAt(i));
			if (messageWidth < width + 10) {
				messageWidth = width + 10;
			}
		}
	}

	/**
	 * Every transition records the old state in previousState, which callers use to return.
	 */
	public final synchronized void setState(byte newState) {
		previousState = state;
		state = newState;
	}

	/**
	 * Shows a waiting dialog in state 8 with no abort countdown; null shows the generic WAIT text.
	 */
	private final synchronized void setWaitMessage(String message) {
		abortCountdown = -2;
		setState((byte) 8);
		if (message == null) {
			statusText = texts.translate("WAIT");
			return;
		}
		statusText = message;
	}

	private final synchronized void showError(int code) {
		// Code 107 also ends the login state and goes through the main menu.
		if (code == 107) {
			loggedIn = false;
			showMainMenu();
		}
		Display.getDisplay(midlet).setCurrent(this);
		setState((byte) 6);
	}

	private final synchronized void showMenu(String[] menu, byte newState, int selected) {
		currentMenu = menu;
		selectedItem = selected;
		setState(newState);
	}

	/**
	 * After login result 117, fromMenu makes this fetch subscription offers instead of showing the
	 * menu.
	 */
	private final synchronized void showMultiplayerMenu() {
		headerText = "";
		if (fromMenu) {
			setWaitMessage(texts.translate("RECAB"));
			requestSubscriptions();
			return;
		}
		showMenu(multiplayerMenu, (byte) 0, 0);
	}

	/**
	 * Rebuilds the single-player menu labels, reloads the difficulty and the local table, and
	 * shows the longer menu only when a level beyond the first was reached. The first visit
	 * creates the highscore store from the default entries.
	 */
	private final synchronized void showSettings() {
		settingsMenu[0] = texts.translate("SINGLE2");
		settingsMenu[1] = texts.translate("SINGLE1");
		settingsMenu[2] = texts.translate("MULTI4");
		settingsMenu[3] = texts.translate("SINGLE4");
		singlePlayerOptionsMenu[0] = texts.translate("SINGLE1");
		singlePlayerOptionsMenu[1] = texts.translate("MULTI4");
		singlePlayerOptionsMenu[2] = texts.translate("SINGLE4");
		String[] storedDifficulty;
		if ((storedDifficulty = loadRecordStore("Difficulty", 1)) != null && storedDifficulty[0] != null) {
			if (storedDifficulty[0].equals("easy")) {
				difficulty = 2;
			} else if (storedDifficulty[0].equals("hard")) {
				difficulty = 3;
			}
		}
		headerText = "";
		fromMenu = false;
		if (highestLevel == 0) {
			showMenu(singlePlayerOptionsMenu, (byte) 0, 0);
		} else {
			showMenu(settingsMenu, (byte) 0, 0);
		}
		String[] storedHighscores;
		if ((storedHighscores = loadRecordStore("highscore", 10)) == null) {
			saveRecordStore("highscore", highscores);
			return;
		}
		highscores = storedHighscores;
	}

	/**
	 * Resets the match set-up choices and levelIndex, so sendInitData starts at the start of the
	 * band.
	 */
	public final synchronized void showNewGameMenu() {
		levelChoice = 0;
		orderChoice = 0;
		gameCountChoice = 1;
		levelIndex = -1;
		Display.getDisplay(midlet).setCurrent(this);
		headerText = texts.translate("NEWGAME");
		showMenu(matchSetupMenu, (byte) 0, 0);
	}

	/**
	 * Pauses into state 18. When paused over a banner, previousState is set back to the state
	 * under the banner so resuming returns to play; from 27 over 23, showMenu stores 27 and this
	 * restores 23.
	 */
	private final synchronized void showPauseMenu() {
		byte stateBeforeBanner = -1;
		if (state == 27) {
			stateBeforeBanner = previousState;
		}
		headerText = texts.translate("PAUSE");
		if (playMode == 0) {
			showMenu(pauseMenu, (byte) 18, 0);
		} else {
			showMenu(pauseMultiMenu, (byte) 18, 0);
		}
		if (stateBeforeBanner >= 0) {
			previousState = stateBeforeBanner;
		}
	}

	/**
	 * While logged in this logs out first, and processLogoutResult shows the main menu after the
	 * reply.
	 */
	public final synchronized void showMainMenu() {
		headerText = "";
		errorText = "";
		if (loggedIn) {
			logout();
			return;
		}
		fromMenu = false;
		showMenu(mainMenu, (byte) 0, 0);
	}

	/**
	 * Returns from an input form by id: 1, 2 and 7 go to the main menu, 5 to the multiplayer menu,
	 * and 6 (the highscore name) to the local table, which is saved.
	 */
	public final void onFormClosed(int form) {
		needsRedraw = true;
		Display.getDisplay(midlet).setCurrent(this);
		switch (form) {
		case 1:
		case 2:
		case 7:
			showMainMenu();
			return;
		case 5:
			showMultiplayerMenu();
			return;
		case 6:
			setState((byte) 10);
			saveRecordStore("highscore", highscores);
			break;
		default:
			break;
		}
	}

	/**
	 * Session events. Types 0 and 5 name the opponent and signal ready. Type 2 during a match
	 * counts a win, unless in state 3 or all rounds are tallied, and shows state 13. Type 8
	 * carries match data. Type 4 makes this side host when the actor number is its own.
	 */
	public final void onEvent(int type, Hashtable data) {
		if (type != 5 && type != 0) {
			if (type == 2 && matchRunning) {
				if (state != 3 && winCount + lossCount + tieCount < maxGames) {
					winCount++;
				}
				setState((byte) 13);
				return;
			}
			// Match protocol: ID starts the match on the joiner, NL starts the next level and GO
			// ends the match. GT trades remaining bricks and handicaps back and forth, and OF, OL,
			// OW and OT settle a round.
			if (type == 8) {
				pendingEvent = (Hashtable) data.get("Data");
				String event;
				if ((event = (String) pendingEvent.get("EVENT")).equals("ID")) {
					byte firstLevel = (byte) ((Integer) pendingEvent.get("SL")).intValue();
					byte order = (byte) ((Integer) pendingEvent.get("LO")).intValue();
					maxGames = (byte) ((Integer) pendingEvent.get("NG")).intValue();
					lastCountedRound = -1;
					roundCounter = 0;
					startRound((byte) 1, firstLevel, order);
					pendingEvent.clear();
					pendingEvent.put("EVENT", "GT");
					pendingEvent.put("BL", new Integer(level.bricksLeft));
					pendingEvent.put("TP", new Integer(-1));
					sendEvent(pendingEvent);
				} else if (event.equals("NL")) {
					roundCounter++;
					startLevel(((Integer) pendingEvent.get("SL")).byteValue());
					pendingEvent.clear();
					pendingEvent.put("EVENT", "GT");
					pendingEvent.put("BL", new Integer(level.bricksLeft));
					pendingEvent.put("TP", new Integer(-1));
					sendEvent(pendingEvent);
				} else if (event.equals("GO")) {
					matchRunning = false;
					showGameOver();
				} else if (event.equals("GT")) {
					// GT is answered only in play, pause or banner states, so the exchange stops
					// while a round is decided; a received handicap is applied only in 23 and 24.
					if (state == 23 || state == 24 || state == 18 || state == 27) {
						opponentBricksLeft = ((Integer) pendingEvent.get("BL")).intValue();
						byte powerUp;
						if ((powerUp = ((Integer) pendingEvent.get("TP")).byteValue()) >= 0 && state != 18
						    && state != 27) {
							applyPowerUp(powerUp);
						}
						pendingEvent.clear();
						pendingEvent.put("EVENT", "GT");
						pendingEvent.put("BL", new Integer(level.bricksLeft));
						pendingEvent.put("TP", new Integer(pendingHandicap));
						pendingHandicap = -1;
						sendEvent(pendingEvent);
					}
				} else if (event.equals("OF")) {
					// OF from the opponent: if they cleared the level (LW 1), this side loses
					// while bricks remain and ties otherwise. If they lost all lives (LW 0), this
					// side wins, unless it had already finished with bricks left, which is a tie.
					// OL, OT or OW goes out only when this side has not sent its own OF.
					int opponentWon;
					if ((opponentWon = ((Integer) pendingEvent.get("LW")).intValue()) == 1) {
						if (level.bricksLeft > 0) {
							if (!levelFinished) {
								pendingEvent.clear();
								pendingEvent.put("EVENT", "OL");
								sendEvent(pendingEvent);
							}
							roundLost();
						} else if (level.bricksLeft == 0) {
							if (!levelFinished) {
								pendingEvent.clear();
								pendingEvent.put("EVENT", "OT");
								sendEvent(pendingEvent);
							}
							roundTie();
						}
					} else if (opponentWon == 0) {
						if (levelFinished && level.bricksLeft > 0) {
							roundTie();
						} else {
							if (!levelFinished) {
								pendingEvent.clear();
								pendingEvent.put("EVENT", "OW");
								sendEvent(pendingEvent);
							}
							roundWon();
						}
					}
					baddiesHit = 0;
				} else if (event.equals("OL")) {
					roundWon();
				} else if (event.equals("OW")) {
					roundLost();
				} else if (event.equals("OT")) {
					roundTie();
				}
				return;
			}
			if (type == 4 && session.room.currentSlot == ((Integer) data.get("ActorNr")).intValue()) {
				multiplayerRole = 0;
			}
			return;
		}
		if (type == 5) {
			opponentName = (String) data.get("Username");
			opponentActorNr = ((Integer) data.get("ActorNr")).intValue();
		} else {
			opponentActorNr = session.room.getOpponentActorNr();
			opponentName = session.room.getUserName(opponentActorNr);
		}
		requestJoin();
	}

	/**
	 * Fills a bar 22 pixels above y across x 18 to 158 and centres headerText in it.
	 */
	public final void drawHeaderBar(int y, Renderer renderer) {
		int top = y - 22;
		int textY = top + 2;
		renderer.fillPolygon(new int[]{18, 158, 158, 18}, 0, new int[]{top, top, top + 15, top + 15}, 0, 4,
		                     titleColor);
		drawLabel(renderer, headerText, 88, textY, 17, false, highlightColor, false, false);
	}

	/**
	 * Fills a 140-pixel-wide band centred on the 176-pixel screen (left edge 18) with a height of
	 * rows * 15; rows 0 gives a height of 0.
	 */
	private final void drawFrame(Renderer renderer, int rows, int unusedX, int y, int color, int width) {
		int height = rows * 15;
		if (rows == 1) {
			height = 15;
		}
		int left = (176 - width) / 2;
		int top = y;
		int[] xs = {left, left + width, left + width, left};
		int[] ys = {top, top, top + height, top + height};
		renderer.setClip(0, 0, 176, 208);
		renderer.fillPolygon(xs, 0, ys, 0, 4, color);
		renderer.setColor(1048575);
	}

	/**
	 * A soft-key button 70 pixels wide, on the left at x 5 or the right at x 101, with its label
	 * centred.
	 */
	private final void drawButton(Renderer renderer, int side, String label) {
		int left = 5;
		if (side == 1) {
			left = 101;
		}
		renderer.fillPolygon(new int[]{left, left + 70, left + 70, left}, 0, new int[]{188, 188, 203, 203}, 0, 4,
		                     hintColor);
		int indent = (70 - FontCanvas.plainFont.stringWidth(label)) / 2;
		renderer.setColor(bodyColor);
		renderer.drawString(label, left + indent, 190, 20);
		renderer.setColor(1048575);
	}

	private final void drawTitle(Renderer renderer) {
		if (titleImage == null) {
			titleImage = texts.getImage("title");
		}
		renderer.setClip(0, 0, 176, 208);
		renderer.drawImage(titleImage, 0, 0, 20);
	}

	/**
	 * Callback: stores the login result for the loop thread, which handles it in
	 * processLoginResult.
	 */
	public final void onLoginResult(int code) {
		pendingCode = code;
		pendingAction = 2;
	}

	/**
	 * Handles the login reply on the loop thread. 0 shows the logged-in dialog over the
	 * multiplayer menu and sends a pending empty score; 101, 119 and 120 open input forms; 102 and
	 * 103 show the already-registered and wrong-password dialogs. 117 fetches subscription offers,
	 * 122 shows the SMS billing text, 203 shows the main menu, and any other code the error
	 * dialog.
	 */
	private final void processLoginResult() {
		if (delayFrames == 0) {
			Display.getDisplay(midlet).setCurrent(this);
			requestPending = false;
			switch (pendingCode) {
			case 0:
				Display.getDisplay(midlet).setCurrent(this);
				showMenu(multiplayerMenu, (byte) 4, 0);
				Globals.enabled = true;
				loggedIn = true;
				pendingJoin = false;
				if (sessionPending) {
					session.submitScore(0L, (byte) 0, new String[0], "");
					sessionPending = false;
				}
				break;
			case 101: {
				pendingJoin = false;
				InputForm form = new InputForm(this, "Brick Challenge", 2);
				Display.getDisplay(midlet).setCurrent(form);
				break;
			}
			case 102:
				setState((byte) 21);
				Display.getDisplay(midlet).setCurrent(this);
				break;
			case 103:
				setState((byte) 2);
				Display.getDisplay(midlet).setCurrent(this);
				break;
			case 116:
				showError(pendingCode);
				break;
			case 117:
				fromMenu = true;
				showMultiplayerMenu();
				Display.getDisplay(midlet).setCurrent(this);
				break;
			case 119: {
				InputForm form = new InputForm(this, "Brick Challenge", 1);
				Display.getDisplay(midlet).setCurrent(form);
				break;
			}
			case 120: {
				InputForm form;
				if (pendingJoin) {
					form = new InputForm(this, "Brick Challenge", 1);
				} else {
					form = new InputForm(this, "Brick Challenge", 2);
				}
				Display.getDisplay(midlet).setCurrent(form);
				break;
			}
			case 122:
				errorText = texts.translate("BILL_SMS_A") + GameClient.smsNumber + texts.translate("BILL_SMS_B")
				            + GameClient.smsText;
				setState((byte) 6);
				break;
			case 200:
				showError(pendingCode);
				break;
			case 203:
				showMainMenu();
				break;
			default:
				showError(pendingCode);
				break;
			}
		} else {
			delayFrames--;
		}
		pendingAction = 0;
		pendingCode = -1;
	}

	public final void onLogoutResult(int code) {
		pendingCode = code;
		pendingAction = 3;
	}

	/**
	 * Any logout reply ends the login state and returns to the main menu.
	 */
	private final void processLogoutResult() {
		requestPending = false;
		switch (pendingCode) {
		case 0:
			loggedIn = false;
			showMainMenu();
			break;
		default:
			fromMenu = false;
			showMenu(mainMenu, (byte) 0, 0);
			loggedIn = false;
			break;
		}
		pendingAction = 0;
		pendingCode = -1;
	}

	/**
	 * Code 0 retries the login with the stored credentials; every other code shows an error text
	 * in state 6.
	 */
	public final void onCommand(int code) {
		switch (code) {
		case 0:
			fromMenu = false;
			session.login(userName, userPass, null);
			requestPending = true;
			return;
		case 122:
			errorText = texts.translate("SUBS_LOCKED");
			setState((byte) 6);
			Globals.reset(false);
			return;
		case 403:
			errorText = texts.translate("NORENEW");
			setState((byte) 6);
			return;
		case 404:
			errorText = texts.translate("BILL_SMS_A") + GameClient.smsNumber + texts.translate("BILL_SMS_B")
			            + GameClient.smsText;
			setState((byte) 6);
			return;
		default:
			break;
		}
		errorText = "Error: " + String.valueOf(code);
		setState((byte) 6);
	}

	public final void onAck(int code) {
		switch (code) {
		case 0:
			return;
		default:
			showError(code);
			return;
		}
	}

	public final void onOptions(int code, String[] packs) {
		if (code == 0) {
			packNames = packs;
			setState((byte) 17);
			return;
		}
		errorText = texts.translate("NORENEW");
		setState((byte) 6);
	}

	/**
	 * The rows are stored here at once so processInvitations can read them.
	 */
	public final void onInvitations(int code, String[] rows) {
		pendingCode = code;
		if (code == 0) {
			invitationRows = rows;
		}
		pendingAction = 1;
	}

	/**
	 * A silent check (silentCheck set) only announces new invitations in state 15, or returns to the
	 * menu when there are none; otherwise the list opens at its first page.
	 */
	private final void processInvitations() {
		if (pendingCode == 0) {
			lastPageSize = (invitationRows.length / 4 - 1) % 6 + 1;
			pageIndex = 0;
			if (silentCheck) {
				if (invitationRows != null && invitationRows.length > 0) {
					setState((byte) 15);
				} else {
					showMultiplayerMenu();
				}
			} else {
				selectedItem = 0;
				setState((byte) 12);
			}
			silentCheck = false;
		}
		pendingAction = 0;
		pendingCode = -1;
	}

	public final void onGameJoined(int code) {
		pendingCode = code;
		pendingAction = 9;
	}

	/**
	 * On success the host waits in the new-game menu after a quick search, while the joiner looks
	 * up the opponent and waits up to 90 seconds for the host's ID event. 111 and 113 show the
	 * not-found and not-available dialogs.
	 */
	private final void processGameJoined() {
		switch (pendingCode) {
		case 0:
			if (session != null && session.room != null) {
				if (session.room.currentSlot == session.room.getHostActorNr()) {
					multiplayerRole = 0;
					if (quickSearch) {
						showNewGameMenu();
					}
					break;
				}
				multiplayerRole = 1;
				opponentActorNr = session.room.getOpponentActorNr();
				opponentName = session.room.getUserName(opponentActorNr);
				if (opponentName == null) {
					session.room.leave();
					setState((byte) 6);
					return;
				}
				setWaitMessage(texts.translate("GF1") + opponentName + "*" + texts.translate("GF2"));
				abortCountdown = 90;
			}
			break;
		case 111:
			setState((byte) 11);
			break;
		case 113:
			setState((byte) 33);
			break;
		default:
			Display.getDisplay(midlet).setCurrent(this);
			setState((byte) 6);
			session.resetQueue(true);
			break;
		}
		pendingAction = 0;
		pendingCode = -1;
	}

	public final void onGameStarted(int code) {
		pendingCode = code;
		pendingAction = 7;
	}

	/**
	 * Once two players are in, the host sends the match set-up and starts its first level;
	 * readySent is cleared so ready can be sent again.
	 */
	private final void processGameStarted() {
		switch (pendingCode) {
		case 0:
			if (session.room.roomState == 2) {
				sendInitData();
				startRound((byte) 1, levelIndex, (byte) orderChoice);
			}
			break;
		default:
			break;
		}
		readySent = false;
		pendingAction = 0;
		pendingCode = -1;
	}

	public final void onGameEnded(int code) {
		opponentName = "computer";
		pendingCode = code;
		pendingAction = 6;
	}

	/**
	 * A match with wins or ties submits 5 points per win and 2 per tie (for example, 2 wins and 1
	 * tie give 12) and waits for the reply; otherwise it goes straight on.
	 */
	private final void processGameEnded() {
		if (winCount <= 0 && tieCount <= 0) {
			if (highscoresAfterGame) {
				loadHighscores();
			} else {
				showMultiplayerMenu();
			}
		} else {
			session.submitScore(5 * winCount + 2 * tieCount, (byte) 0, new String[0], "");
			setWaitMessage(texts.translate("UpdatingHighscores"));
		}
		pendingAction = 0;
		pendingCode = -1;
	}

	public final void onScoreSubmitted(int code, String message) {
		pendingCode = code;
		pendingAction = 5;
	}

	private final void processScoreSubmitted() {
		if (highscoresAfterGame) {
			loadHighscores();
		} else {
			showMultiplayerMenu();
		}
		pendingAction = 0;
		pendingCode = -1;
	}

	public final void onNotify(int code, String[] rows) {
		pendingCode = code;
		responseStrings = rows;
		pendingAction = 4;
	}

	/**
	 * Three-step fetch. Step 1 reads the player's own entry and keeps its first field in
	 * ownRank. Step 2 loads the top 12 rows when that value is at most 10, otherwise the top
	 * 5. Step 3 then adds two separator rows and five rows around the player, starting two above.
	 * Reply 114 shows what is already there; other errors return to the menu.
	 */
	private final void processHighscores() {
		if (pendingCode == 0) {
			switch (fetchStep) {
			case 1:
				ownRank = Integer.parseInt(responseStrings[0]);
				fetchStep = 2;
				if (ownRank <= 10) {
					session.requestHighscores(1, 12, "{p,4}.$${u}$${s}", "o", 0);
					break;
				}
				session.requestHighscores(1, 5, "{p,4}.$${u}$${s}", "o", 0);
				break;
			case 2:
				fetchedRows = new String[36];
				for (int i = 0; i < responseStrings.length; i++) {
					fetchedRows[i] = responseStrings[i];
				}
				if (ownRank > 10) {
					// top five first, then a separator row and the rows around the player
					fetchStep = 3;
					session.requestHighscoresAround(userName, -2, 5, "{p,4}.$${u}$${s}", "o", 0);
					for (int i = 15; i < 21; i++) {
						if (i % 3 == 0) {
							fetchedRows[i] = "";
						} else {
							fetchedRows[i] = "*";
						}
					}
					break;
				}
				// Fewer than 12 rows are shown as returned, so the row count matches.
				if (fetchedRows.length > responseStrings.length) {
					fetchedRows = responseStrings;
				}
				selectedItem = 0;
				hasFetchedRows = true;
				setState((byte) 10);
				fetchStep = 0;
				break;
			case 3:
				// Trims the array when fewer than five rows around the player come back; with all
				// five it holds 15 + 6 + 15 = 36 strings.
				if (fetchedRows.length > 21 + responseStrings.length) {
					String[] trimmed = new String[21 + responseStrings.length];
					for (int i = 0; i < 21; i++) {
						trimmed[i] = fetchedRows[i];
					}
					fetchedRows = trimmed;
				}
				for (int i = 0; i < responseStrings.length; i++) {
					fetchedRows[i + 21] = responseStrings[i];
				}
				selectedItem = 0;
				hasFetchedRows = true;
				setState((byte) 10);
				fetchStep = 0;
				break;
			default:
				break;
			}
		} else if (pendingCode == 114 && responseStrings != null) {
			hasFetchedRows = true;
			setState((byte) 10);
			fetchStep = 0;
		} else {
			fetchStep = 0;
			setState((byte) 0);
		}
		pendingAction = 0;
		pendingCode = -1;
	}

	/**
	 * Only codes 200, 202 and 203 are passed on to the loop.
	 */
	public final void onConnectionEvent(int code, int detail) {
		if (code == 202 || code == 200 || code == 203) {
			pendingCode = code;
			pendingAction = 8;
		}
	}

	/**
	 * 200 shows the network-loss dialog, 202 the setup-error dialog, and 203 resets the connection
	 * and returns to the main menu.
	 */
	private final void processConnectionEvent() {
		Display.getDisplay(midlet).setCurrent(this);
		switch (pendingCode) {
		case 200:
			requestPending = false;
			setState(networkLossState);
			break;
		case 202:
			requestPending = false;
			setState(setupErrorState);
			break;
		case 203:
			Globals.reset(true);
			showMainMenu();
			break;
		default:
			break;
		}
		pendingAction = 0;
		pendingCode = -1;
	}

	/**
	 * With an active game the session is told to end and the reply arrives through onGameEnded;
	 * otherwise it goes straight to a menu.
	 */
	private final void endGame() {
		if (session != null) {
			if (session.room != null) {
				session.room.end();
				setWaitMessage(texts.translate("EndingGame"));
				return;
			}
			showMultiplayerMenu();
			return;
		}
		showMainMenu();
	}

	/**
	 * Logs in automatically when that is enabled and credentials are stored; otherwise it opens
	 * login form 1 with pendingJoin set.
	 */
	private final void startGame() {
		if (autoLogin && userName != "" && userPass != "") {
			loginAutomatically();
			return;
		}
		pendingJoin = true;
		InputForm form = new InputForm(this, "Brick Challenge", 1);
		Display.getDisplay(midlet).setCurrent(form);
	}

	/**
	 * Shows form 7 while logging in; requestPending keeps a second request from going out before
	 * the reply.
	 */
	public final synchronized void loginAutomatically() {
		InputForm form = new InputForm(this, "Brick Challenge", 7);
		Display.getDisplay(midlet).setCurrent(form);
		if (!requestPending) {
			session.resetQueue(true);
			session.login(userName, userPass, null);
			requestPending = true;
		}
	}

	/**
	 * Starts a search for a two-player match with the session suspended. The tallies are reset,
	 * and matchRunning marks a running match for onEvent.
	 */
	private final void startSearch() {
		session.setPolling(true);
		session.resetQueue(false);
		highscoresAfterGame = false;
		winCount = 0;
		lossCount = 0;
		tieCount = 0;
		matchRunning = true;
		setWaitMessage(texts.translate("SEARCH"));
		Display.getDisplay(midlet).setCurrent(this);
		playMode = 1;
		if (session != null) {
			session.findMatch(2, 2, session.userData);
		}
	}

	/**
	 * silent selects how processInvitations reports the result.
	 */
	private final void requestInvitations(boolean silent) {
		invitationRows = null;
		session.setPolling(true);
		silentCheck = silent;
		session.requestInvitations("{a}$${n}$${d}$${p}");
	}

	/**
	 * Step 1 of processHighscores: fetch the player's own entry.
	 */
	private final void loadHighscores() {
		setWaitMessage(texts.translate("LoadingHighscores"));
		fetchStep = 1;
		session.requestHighscoresAround(userName, 0, 1, "{p}", "o", 0);
	}

	private final void requestSubscriptions() {
		session.requestSubscriptions("{i}$${b}$${t} " + texts.translate("DAYS") + " " + "{p:0.00}{c}", null);
	}

	/**
	 * Creates a two-player game inviting the named opponent and waits in state 5.
	 */
	public final void startStandby(String opponent) {
		highscoresAfterGame = false;
		winCount = 0;
		lossCount = 0;
		tieCount = 0;
		matchRunning = true;
		setWaitMessage(texts.translate("STANDBY3"));
		Display.getDisplay(midlet).setCurrent(this);
		String[] players = {opponent};
		session.createGame(players, 2, 2, userName);
		setState((byte) 5);
	}

	private final void buySubscription(String[] pack) {
		session.buySubscription(pack[0], pack[1]);
		setWaitMessage(texts.translate("GF2"));
	}

	/**
	 * Joins the selected invitation as the joining side of a match.
	 */
	private final void joinPrivate(String gameName) {
		highscoresAfterGame = false;
		winCount = 0;
		lossCount = 0;
		tieCount = 0;
		matchRunning = true;
		setWaitMessage(texts.translate("JOINPRIV"));
		session.joinGame(gameName);
		playMode = 1;
		multiplayerRole = 1;
	}

	/**
	 * requestPending keeps a second logout request from going out before the reply.
	 */
	private final synchronized void logout() {
		setWaitMessage(texts.translate("LoggingOut"));
		if (!requestPending) {
			session.logout();
			requestPending = true;
		}
	}

	/**
	 * Events are dropped when no game session is active.
	 */
	private final void sendEvent(Hashtable event) {
		if (session != null && session.room != null) {
			session.room.send(event);
		}
	}

	public final void register() {
		setWaitMessage(texts.translate("STANDBY2"));
		Display.getDisplay(midlet).setCurrent(this);
		session.register(userName, userPass, null);
	}

	/**
	 * Signals ready only once; readySent stays set until processGameStarted clears it.
	 */
	private final synchronized void requestJoin() {
		if (!readySent) {
			readySent = true;
			session.room.ready();
			setState((byte) 5);
		}
	}
}
