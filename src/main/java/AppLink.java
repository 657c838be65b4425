/*
 * Runs a MIDlet game front end. startApp shows the canvas and starts one background thread. That
 * thread's run builds an anonymous Component holding a screen state machine, activates it, and
 * destroys the MIDlet when activate returns. The shared screen field ties the parts together:
 * onActivate repeats updateState, repaint and frame waits until screen becomes SCREEN_EXIT, paint
 * draws whatever screen is current, and the key and pointer callbacks only change screen or set
 * flags. Menus, pickers, briefings and levels run from inside updateState and playLevel, and
 * progress, language and high scores persist in the SaveSlot records "sav", "cfg" and "rec".
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppLink extends MIDlet implements Runnable {

    /**
     * Only read at the end of run, where being non-null makes the destroyApp argument true.
     */
    private static String banner = "<<<< J2ME App Subsystem by Jordan Vale >>>>";
    /**
     * Set by the constructor so code without a MIDlet reference can reach it, such as paint
     * reading the MIDlet-Version application property in debug mode.
     */
    public static AppLink midlet = null;

    /**
     * Set true by the worker thread and never reset, so a later startApp (for example after a
     * pause) only re-shows the canvas and does not start a second game thread.
     */
    private boolean running;

    public AppLink() {
        midlet = this;
    }

    /**
     * Called by the platform on first start and again on every resume. The canvas is shown each
     * time, but a thread is started only while running is still false.
     */
    public void startApp() {
        try {
            MainCanvas.showCanvas();
            if (!running) {
                new Thread(this).start();
            }
        } catch (Exception e) {
            // Any failure while showing the canvas or starting the thread ends the MIDlet
            // immediately.
            destroyApp(true);
        }
    }

    public void pauseApp() {
    }

    /**
     * The unconditional flag is ignored; the MIDlet always tells the platform it is destroyed.
     */
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    /**
     * Body of the single game thread. All screen logic and blocking dialogs run here, off the
     * platform's lifecycle callbacks.
     */
    public void run() {
        running = true;

        try {
            // Anonymous Component that owns the whole title, menu, game and ending flow. Its state
            // lives in fields shared between updateState, paint and the input callbacks.
            Component frontEnd = new Component() {

                // Language indexes 0 to 6. The same numbers are the ids offered by the flag picker
                // and the single byte stored in the "cfg" record, so their values must not change.
                private static final int LANG_DE = 0;
                private static final int LANG_FR = 1;
                private static final int LANG_EN = 2;
                private static final int LANG_ES = 3;
                private static final int LANG_IT = 4;
                private static final int LANG_PR = 5;
                private static final int LANG_BR = 6;
                // Three worlds of four stages give twelve playable stages, matching the
                // twelve-entry id array built by showLevelSelect.
                private static final int GAME_WORLDS = 3;
                private static final int GAME_LEVELS = 4;
                // Screen ids, chosen by updateState and paint through the screen field. Value 0 is
                // the black screen painted before any other screen is set.
                private static final int SCREEN_GAME = 5;
                private static final int SCREEN_BRIEFING = 8;
                private static final int SCREEN_ENDING = 6;
                private static final int SCREEN_TITLE = 1;
                private static final int SCREEN_MENU = 2;
                private static final int SCREEN_GAME_LOAD = 3;
                private static final int SCREEN_EXIT = 4;
                private static final int SCREEN_RECORD = 7;
                private static final int SCREEN_LOGO = 9;
                private static final int SCREEN_LANG = 10;
                private static final int SCREEN_CONDITIONS = 11;
                private static final int SCREEN_SPLASH = 12;
                private static final int SCREEN_SAVE = 13;
                // Current screen. Written by updateState, playLevel, showLogo, saveGame and the
                // input callbacks, and read by paint and the input callbacks to decide what to
                // draw and how to react.
                private int screen = 0;
                private static final int GAME_MODE_2PLAYERS = 2;
                public int mode;
                public int option;
                public int level;
                public int lives;
                public boolean debugMode = false;
                // Last eight pushed keys, oldest first. Allocated in loadResources and compared by
                // checkCheat.
                private int[] keyBuffer;
                private RefCountedCache loader = new RefCountedCache();
                private SpriteSheet titleSprite;
                // Flips every time updateTimer accumulates 300 ms or more. It drives the blinking
                // title frame and the blinking prompt text.
                private boolean blink;
                private int timer;
                private int stage, world;
                private ItemMenu menu;
                private WheelPicker flagSelector;
                private SpriteSheet endingSprite;
                private boolean skipRequested;
                // Top y of the scrolling ending text. It starts at the screen height and decreases
                // by textSpeed each update while the ending is shown.
                private int textY;
                private int textSpeed = 1;
                private String endingText;
                private SpriteSheet briefingSprite;
                private int frameIndex;
                private SpriteSheet logoSprite;
                // Fields of this component, so the dialogs (flag picker, options menu, config
                // save) that it runs read and change the language here.
                private int langIndex;
                private String langCode;
                // Set only when onActivate catches an exception. Once non-empty, paint shows this
                // text instead of any screen.
                private String errorText;

                {
                    // check if language is available and default to English if not
                    try {
                        // Takes the first two characters of the device locale, e.g. "fr-FR"
                        // becomes "fr". A missing locale property throws, and the catch falls back
                        // to English. A code without a matching ".str" resource also falls back to
                        // English.
                        langCode = System.getProperty("microedition.locale").substring(0, 2);
                        if (langCode == null || Rand.getResource(langCode + ".str") == null) {
                            langCode = "en";
                        }
                    } catch (Exception e) {
                        langCode = "en";
                    }
                    // get index from language code
                    if (langCode.equals("de")) {
                        langIndex = LANG_DE;
                    } else if (langCode.equals("fr")) {
                        langIndex = LANG_FR;
                    } else if (langCode.equals("en")) {
                        langIndex = LANG_EN;
                    } else if (langCode.equals("es")) {
                        langIndex = LANG_ES;
                    } else if (langCode.equals("it")) {
                        langIndex = LANG_IT;
                    } else if (langCode.equals("pt")) {
                        langIndex = LANG_PR;
                    } else if (langCode.equals("ptbr")) {
                        langIndex = LANG_BR;
                    }

                    // Starts at the conditions screen, so the first updateState call initializes
                    // storage and checks the stored language before anything else.
                    screen = SCREEN_CONDITIONS;
                }

                // Builds a flag wheel whose ids and values are the language indexes, preselecting
                // the given flag. After activate returns it applies and persists the chosen id. x
                // and y give the bottom-centre anchor; passing -1 for either keeps the picker's
                // own position.
                private void showFlagPicker(int flag, int x, int y, int w) throws Exception {
                    flagSelector = new WheelPicker("flags.is", new int[]{LANG_DE, LANG_FR, LANG_EN, LANG_ES, LANG_IT, LANG_PR, LANG_BR},
                            new int[]{LANG_DE, LANG_FR, LANG_EN, LANG_ES, LANG_IT, LANG_PR, LANG_BR},
                            flag, -1, -1, -1, w);
                    if (x != -1 && y != -1) {
                        // Centres the picker horizontally on x with its bottom edge at y. For
                        // example, x=120 and width 90 put its left edge at 75.
                        flagSelector.setPosition(x - flagSelector.totalWidth / 2, y - flagSelector.totalHeight);
                    }
                    flagSelector.activate();
                    int id = flagSelector.getValue();
                    // Drops the picker and requests garbage collection before the language change,
                    // so its images can be freed.
                    flagSelector = null;
                    System.gc();
                    setLanguage(id);
                }

                // Stores the index, derives the matching resource code and writes the index to the
                // "cfg" record. Unlike the locale-based start-up, "ptbr" is reachable here through
                // LANG_BR.
                private final void setLanguage(int id) throws Exception {
                    // set language index
                    langIndex = id;
                    switch (langIndex) {
                        case LANG_DE:
                            langCode = "de";
                            break;
                        case LANG_FR:
                            langCode = "fr";
                            break;
                        case LANG_EN:
                            langCode = "en";
                            break;
                        case LANG_ES:
                            langCode = "es";
                            break;
                        case LANG_IT:
                            langCode = "it";
                            break;
                        case LANG_PR:
                            langCode = "pt";
                            break;
                        case LANG_BR:
                            langCode = "ptbr";
                            break;
                    }
                    // Persisted on every change, so the next start finds a valid language in
                    // loadLanguage and skips the picker.
                    saveLanguage();
                }

                // Shows every frame of the logo sheet in turn, one per frame wait, then restores
                // the screen and redraw flag it found on entry. The first frame also triggers
                // loadResources, so fonts, strings and the title sprite load while the logo is
                // visible.
                private void showLogo(int logoTimeout) throws Exception {
                    // start logo animation
                    boolean wasRedrawRequested = needsRedraw;
                    int lastScreen = screen;
                    needsRedraw = true;
                    screen = SCREEN_LOGO;
                    logoSprite = new SpriteSheet("logos.is");
                    int frameCount = logoSprite.frameCount;

                    // frameIndex is a field so paint can draw the frame currently being shown.
                    for (frameIndex = 0; frameIndex < frameCount; ++frameIndex) {
                        Rand.beginFrame();
                        requestRepaint();
                        // load stuff for next screen
                        if (frameIndex == 0) {
                            loadResources();
                        }
                        Rand.waitFrame(logoTimeout);
                    }
                    // restore state
                    needsRedraw = wasRedrawRequested;
                    // Restores the caller's screen; updateState then overrides it with
                    // SCREEN_TITLE right after the splash.
                    screen = lastScreen;
                    logoSprite = null;
                }

                private void showSplash() throws Exception {
                    showLogo(2500);
                }

                // Prepares everything the title and menus need. It resets the blink timer and the
                // world/stage counters to 1, loads fonts and strings, and creates an empty cheat
                // buffer.
                private void loadResources() throws Exception {
                    // free unused resources
                    Rand.freeResources();
                    // load title
                    loadTitleSprite();
                    // reset values
                    blink = false;
                    timer = 0;
                    stage = 1;
                    world = 1;

                    // init font cache
                    TextRenderer.loadFont("fnt");
                    // touchscreens also get the bigger font
                    if (MainCanvas.getInstance().hasPointerEvents()) {
                        TextRenderer.loadFont("fntb");
                        TextRenderer.setFont("fntb");
                        TextRenderer.initFont();
                    }
                    // select user font
                    TextRenderer.setFont("fnt");
                    TextRenderer.initFont();
                    // Loads the strings for the current language; every later getString call
                    // depends on this.
                    TextRenderer.setStrings(TextRenderer.loadStrings(langCode + ".str"));
                    // reset key buffer
                    keyBuffer = new int[8];
                }

                // If no data has been saved yet, installs the initial "rmsCabal.bin" data twice,
                // with one-second pauses, before opening storage. Every SaveSlot read and write in
                // the component runs after this has happened.
                private void initStorage() throws Exception {
                    // initialize storage
                    if (!SaveSlot.hasSavedData()) {
                        SaveSlot.install("rmsCabal.bin");
                        Rand.sleep(1000L);
                        SaveSlot.install("rmsCabal.bin");
                        Rand.sleep(1000L);
                    }
                    SaveSlot.open();
                }

                // Checks whether the eight buffered keys, oldest first, are 2,2,8,8,6,6,4,4. A
                // match toggles debugMode.
                private void checkCheat() {
                    // check if cheat codes are being pressed
                    if (keyBuffer[0] == Canvas.KEY_NUM2 && keyBuffer[1] == Canvas.KEY_NUM2 && keyBuffer[2] == Canvas.KEY_NUM8 && keyBuffer[3] == Canvas.KEY_NUM8
                            && keyBuffer[4] == Canvas.KEY_NUM6 && keyBuffer[5] == Canvas.KEY_NUM6 && keyBuffer[6] == Canvas.KEY_NUM4 && keyBuffer[7] == Canvas.KEY_NUM4) {
                        debugMode = !debugMode;
                        // Clearing the buffer matters because this check runs on every title
                        // frame; without it the same sequence would toggle debug mode again on the
                        // next frame.
                        for (int i = 0; i < keyBuffer.length; ++i) {
                            keyBuffer[i] = 0;
                        }
                    }
                }

                // Each pass begins a frame, advances the state machine, repaints, waits for the
                // frame and advances the blink timer. The loop ends only when some state sets
                // SCREEN_EXIT.
                public final void onActivate() throws Exception {
                    // main loop and state machine
                    needsRedraw = true;
                    requestRepaint();
                    try {
                        do {
                            Rand.beginFrame();
                            updateState();
                            requestRepaint();
                            Rand.waitFrame(100);
                            updateTimer();
                        } while (screen != SCREEN_EXIT);
                    } catch (Exception midletError) {
                        midletError.printStackTrace();
                        errorText = TextRenderer.wrapText(midletError.toString(), MainCanvas.width);
                        needsRedraw = true;
                        requestRepaint();
                        Rand.sleep(5000L);
                    }
                }

                // Timer-only update: begins a frame and advances the blink timer without touching
                // the state machine.
                public final void onFrame() {
                    Rand.beginFrame();
                    updateTimer();
                }

                // Adds the frame time to timer and flips blink once it reaches 300. With frames of
                // 100 ms, blink changes on every third call.
                private void updateTimer() {
                    Rand.waitFrame(100);
                    timer += Rand.getFrameTime();
                    if (timer >= 300) {
                        blink = !blink;
                        timer = 0;
                    }
                }

                // Returns the first byte of the "cfg" record as a signed value. A stored negative
                // byte makes the conditions check treat the language as invalid.
                private int loadLanguage() throws Exception {
                    SaveSlot s = new SaveSlot("cfg");
                    s.load();
                    DataInputStream configData = s.openInput();
                    int lang = configData.readByte();
                    s.save();
                    return lang;
                }

                // Writes langIndex as the single byte that loadLanguage reads back.
                private final void saveLanguage() throws Exception {
                    SaveSlot s = new SaveSlot("cfg");
                    s.load();
                    DataOutputStream configData = s.openOutput();
                    configData.writeByte(langIndex);
                    configData.close();
                    s.save();
                }

                public final void init() throws Exception {
                }

                // Advances the screen state machine once per onActivate iteration. Several branches
                // block inside dialogs or whole levels before returning.
                private void updateState() throws Exception {
                    switch (screen) {
                        case SCREEN_SPLASH:
                            // The splash runs the logo sequence with a 2500 ms frame wait, which
                            // also loads the title resources.
                            showSplash();
                            screen = SCREEN_TITLE;
                            break;

                        // First state after start-up. It opens storage, loads the title sprite
                        // needed to place the picker, then either asks for a language or applies
                        // the stored one.
                        case SCREEN_CONDITIONS:
                            // initialize storage
                            initStorage();
                            // load title
                            loadTitleSprite();
                            // check for a valid language
                            int configLang;
                            // Valid only if the stored byte is not negative and a string resource
                            // exists for langCode. The resource check uses the locale-derived
                            // langCode, not configLang.
                            boolean validLang = (configLang = loadLanguage()) >= 0 && Rand.getResource(langCode + ".str") != null;
                            if (!validLang) {
                                // let the user select a language
                                screen = SCREEN_LANG;
                                // The picker's anchor y sits below the height of title frame 3.
                                showFlagPicker(langIndex, MainCanvas.centerX,
                                        titleSprite.getHeight(3) + 158,
                                        134);
                            } else {
                                setLanguage(configLang);
                            }
                            // show splash
                            screen = SCREEN_SPLASH;
                            break;

                        case SCREEN_TITLE:
                            // On the title screen each frame only looks for the cheat sequence;
                            // leaving the title is handled by handleKey and onPress.
                            checkCheat(); // perform cheat checking
                            break;

                        case SCREEN_MENU: {
                            // Builds the menu on the first frame of the menu screen and again
                            // after each handled selection, because the selected menu is dropped
                            // to null.
                            if (menu == null) {
                                showMainMenu();
                            }
                            // Acts only once the menu reports finished; until then the state stays
                            // unchanged and the menu handles input.
                            if (menu.done) {
                                int selected = menu.getSelectedId();
                                menu = null;
                                switch (selected) {
                                    case 1:
                                        loadGame();
                                        break;

                                    case 9:
                                        showLevelSelect();
                                        break;

                                    case 2:
                                        // A new game asks for confirmation only when a save
                                        // exists. On confirmation it wipes the save and sets
                                        // SCREEN_GAME_LOAD, so the next update starts from world
                                        // 1, stage 1.
                                        if (!hasSavedGame() || confirmDialog(MainCanvas.centerX, MainCanvas.centerY,
                                                TextRenderer.wrapText(TextRenderer.getString(34), MainCanvas.width - 20))) {
                                            clearSave();
                                            world = 1;
                                            stage = 1;
                                            // start a new game
                                            screen = SCREEN_GAME_LOAD;
                                            mode = GAME_MODE_2PLAYERS;
                                        }
                                        break;

                                    case 3: {
                                        // Anchors the options menu 20 px above the bottom of the
                                        // screen, or 25 px when sound is unavailable and the menu
                                        // has one entry fewer.
                                        int y = 20;
                                        if (!Rand.isSoundAvailable()) {
                                            y += 5;
                                        }
                                        showOptionsMenu(MainCanvas.centerX, MainCanvas.height - y);
                                    }
                                    break;

                                    case 8:
                                        // Position 0 shows the records without highlighting any
                                        // entry.
                                        showRecords(0);
                                        break;

                                    case 4:
                                        // quit game
                                        screen = SCREEN_EXIT;
                                        break;

                                    case 11:
                                        // Text box titled with string 24 whose body joins strings
                                        // 26 and 29. Devices with pointer events also get string
                                        // 42 appended.
                                        new ScrollingTextBox(TextRenderer.getString(24),
                                                TextRenderer.getString(26) + "~~~" + TextRenderer.getString(29) +
                                                (MainCanvas.getInstance().hasPointerEvents() ?
                                                "~" + TextRenderer.getString(42) : ""),
                                                MainCanvas.width - 30, MainCanvas.height - 30, true).activate();
                                        break;

                                    case 12:
                                        new ScrollingTextBox(TextRenderer.getString(25),
                                                TextRenderer.getString(27)).activate();
                                        break;
                                }
                            }
                            break;
                        }

                        // Starts a fresh run through resetProgress, which blocks until play ends;
                        // afterwards control returns to the title screen, or goes on to the ending.
                        case SCREEN_GAME_LOAD:
                            // reset game state
                            resetProgress();
                            if (screen != SCREEN_ENDING) {
                                screen = SCREEN_TITLE;
                            }
                            break;

                        case SCREEN_ENDING:
                            // scroll ending
                            textY -= textSpeed;
                            int h = TextRenderer.getTextHeight(endingText);
                            if (textY + h <= MainCanvas.height) {
                                textY = MainCanvas.height - h;
                            }
                            // A key or tap during the ending moves on to the records screen.
                            if (skipRequested) {
                                skipRequested = false;
                                screen = SCREEN_RECORD;
                                break;
                            }
                            break;
                        case SCREEN_RECORD:
                            // option is passed as the row to highlight, then cleared so a later
                            // visit to the records does not highlight again.
                            showRecords(option);
                            option = 0; // only highlight the first time
                            skipRequested = false;
                            screen = SCREEN_TITLE;
                            break;
                    }
                }

                // Builds the main menu from strings 5, 6, 10, 24, 25 and 7, with ids 2, 3, 8, 11,
                // 12 and 4 in the same order, so each id matches its text. The ids are what
                // updateState switches on.
                private void showMainMenu() throws Exception {
                    // assemble menu with available options
                    String menuOptions = TextRenderer.getString(5) + "~" +
                            TextRenderer.getString(6) + "~" + TextRenderer.getString(10) +
                            "~" + TextRenderer.getString(24) + "~" + TextRenderer.getString(25) + "~" + TextRenderer.getString(7);
                    menu = new ItemMenu(this, menuOptions,
                            null, -1, -1, -1, "fnt", "fnt", new int[]{2, 3, 8, 11, 12, 4});
                    // Debug mode puts level select (id 9) at the top and hides continue, so the
                    // two insertions at index 0 never happen together.
                    if (debugMode) {
                        // insert level select option
                        menu.insertItem(TextRenderer.getString(15), 9, 0);
                    }
                    if (hasSavedGame() && !debugMode) {
                        // insert continue option
                        menu.insertItem(TextRenderer.getString(4), 1, 0);
                    }
                    // Centres the menu horizontally with its bottom 20 px above the screen bottom.
                    menu.setPosition(MainCanvas.centerX - menu.totalWidth / 2,
                            MainCanvas.height - menu.totalHeight - 20);
                    menu.activate();
                }

                // Loops until "previous menu" (id 3) is chosen. The menu is rebuilt on each pass,
                // so a language change shows up at once in its texts and in the sound entry's
                // presence.
                public void showOptionsMenu(int x, int y) throws Exception {
                    boolean exit = false;
                    do {
                        String menuOptions = TextRenderer.getString(11) + "~" + TextRenderer.getString(32) + "~" + TextRenderer.getString(33);
                        ItemMenu menu = new ItemMenu(null, menuOptions,
                                null, -1, -1, -1, "fnt", "fnt", new int[]{
                                    0,
                                    2,
                                    3});
                        // The sound entry (id 1) is inserted at index 1, between music and
                        // language, only on devices reporting sound support.
                        if (Rand.isSoundAvailable()) {
                            // insert sound option as second element
                            menu.insertItem(TextRenderer.getString(12) + "~", 1, 1);
                        }
                        menu.setPosition(x - menu.totalWidth / 2,
                                y - menu.totalHeight);
                        menu.activate();

                        switch (menu.getSelectedId()) {
                            case 0: {
                                // music dialog
                                boolean option;
                                // Music is enabled exactly when the dialog confirms; declining
                                // also stops any music that is already playing.
                                Rand.setMusicEnabled(option = confirmDialog(x, y - 15, TextRenderer.getString(11)));
                                if (!option) {
                                    Rand.stopMusic();
                                }
                                break;
                            }

                            case 1: {
                                // sound dialog
                                boolean option = confirmDialog(x, y - 15, TextRenderer.getString(12));
                                Rand.setSoundEnabled(option);
                                break;
                            }

                            case 2: {
                                // language dialog
                                showFlagPicker(langIndex, x, y + 4, 90);
                                // reload strings for the selected language
                                if (Rand.getResource(langCode + ".str") != null) {
                                    TextRenderer.setStrings(TextRenderer.loadStrings(langCode + ".str"));
                                }
                                break;
                            }

                            case 3: // previous menu
                                exit = true;
                                break;
                        }
                    } while (!exit);
                }

                // Two-entry dialog built from strings 13 and 14 under the given title, with its
                // bottom centre at (x, y).
                private boolean confirmDialog(int x, int y, String title) throws Exception {
                    ItemMenu confirm = new ItemMenu(null, TextRenderer.getString(13) + "~" + TextRenderer.getString(14),
                            title, -1, -1, -1, "fnt", "fnt", null);
                    confirm.setPosition(x - confirm.totalWidth / 2,
                            y - confirm.totalHeight);
                    confirm.activate();
                    // only the first option confirms
                    // Only a selected id of 0 counts as confirmation; any other id returns false.
                    return confirm.getSelectedId() == 0;
                }

                // Loads names and scores from "rec" in two separate reads, shows them centred, and
                // writes the arrays back to "rec" after the table closes. A positive pos selects
                // the constructor that also takes the row to highlight.
                private void showRecords(int pos) throws Exception {
                    // show records
                    CodeEntryMenu records;
                    String[] names = loadRecordNames();
                    int[] points = loadRecordScores();
                    if (pos > 0) {
                        records = new CodeEntryMenu(TextRenderer.getString(10), names, points, pos);
                    } else {
                        records = new CodeEntryMenu(TextRenderer.getString(10), names, points);
                    }
                    records.setPositionAligned(MainCanvas.centerX,
                            MainCanvas.centerY,
                            2);
                    records.activate();
                    saveRecords(names, points);
                }

                // Offers all twelve stages with ids of world*10+stage. For example world 2, stage
                // 3 sits at index 6 with id 23, which decodes back to world 23/10=2 and stage
                // 23-20=3.
                private void showLevelSelect() throws Exception {
                    String levels = "";
                    int[] levelIds = new int[12];
                    // The loop variables shadow the world and stage fields, which change only
                    // after a choice is made.
                    for (int world = 1; world <= GAME_WORLDS; ++world) {
                        for (int stage = 1; stage <= GAME_LEVELS; ++stage) {
                            // Entries are joined with "~", which is omitted before the first
                            // entry.
                            levels += (world > 1 || stage > 1 ? "~" : "") +
                                    TextRenderer.getString(21) + ": " + world + " " + TextRenderer.getString(22) +
                                    ": " + stage;
                            levelIds[(world - 1) * GAME_LEVELS +
                                    (stage - 1)] = (world * 10) + stage;
                        }
                    }
                    // create level select
                    ItemMenu levelMenu = new ItemMenu(this, levels,
                            null, -1, -1, -1, "fnt", "fnt", levelIds);
                    levelMenu.setPosition(MainCanvas.centerX - levelMenu.totalWidth / 2,
                            MainCanvas.height - levelMenu.totalHeight - 20);
                    levelMenu.activate();
                    int level = levelMenu.getSelectedId();
                    // enter level
                    world = level / 10;
                    stage = (level - (world * 10));
                    // Level select always plays in two-player mode at level 3, keeping the current
                    // option and lives.
                    mode = GAME_MODE_2PLAYERS;
                    this.level = 3;
                    playLevel(world, stage, this.level, mode, option, lives);
                }

                // Defaults for a new run: world 1, stage 1, level 3, two-player mode, option 0 and
                // 10 lives.
                private void resetProgress() throws Exception {
                    world = 1;
                    stage = 1;
                    level = 3;
                    mode = GAME_MODE_2PLAYERS;
                    option = 0;
                    lives = 10;
                    playLevel(world, stage, level, mode, option, lives);
                }

                // Plays stages back to back for as long as each one is completed, saving after
                // every advance. It returns after a stage ends with any other result, or after the
                // final stage of the last world, which sets up the ending.
                private void playLevel(int world, int stage, int level, int mode, int option, int lives) throws Exception {
                    int result;
                    boolean gameOver = false;

                    // initialize parameters
                    this.world = world;
                    this.stage = stage;

                    // set up parameters
                    this.mode = mode;
                    this.option = option;
                    this.level = level;
                    this.lives = lives;

                    do {
                        // show briefing if first level of world
                        if (this.stage == 1) {
                            showBriefing();
                        }

                        // show game screen
                        screen = SCREEN_GAME;
                        requestRepaint();

                        // free resources
                        unloadTitle();
                        screen = SCREEN_GAME_LOAD;

                        // no need to redraw title screen until quit
                        needsRedraw = false;

                        // force debug mode
                        if (debugMode) {
                            // Debug mode overrides lives and level at the start of every stage.
                            this.lives = 99;
                            this.level = 3;
                        }

                        // game loop
                        Level game = new Level(this.world, this.stage, this.level, this.mode, this.option, this.lives);
                        game.activate();

                        // save changes
                        this.lives = game.lives;
                        this.level = game.level;

                        // record option/mode changes
                        this.mode = game.mode;
                        this.option = game.option;

                        Rand.stopMusic();

                        // result of the game
                        result = game.result;

                        // The finished level is stopped and disposed, then memory is collected
                        // twice with pauses and the arrow cache is cleared before the title sprite
                        // loads again.
                        game.stop();
                        game.dispose();

                        // free unused memory
                        System.gc();
                        Rand.sleep(200L);
                        ArrowDrawer.clearCache();
                        System.gc();
                        Rand.sleep(200L);

                        // load title again
                        loadTitleSprite();
                        // if completed a stage
                        if (result == 1) {
                            // advance to next level
                            ++this.stage;
                            // Past stage 4 the run moves to stage 1 of the next world. For
                            // example, completing world 2 stage 4 continues at world 3 stage 1,
                            // while completing world 3 stage 4 makes world 4, which exceeds
                            // GAME_WORLDS and ends the run.
                            if (this.stage > GAME_LEVELS) {
                                // advance to the next world
                                ++this.world;
                                this.stage = 1;
                                // check for ending
                                if (this.world > GAME_WORLDS) {
                                    gameOver = true;
                                    screen = SCREEN_ENDING;
                                    needsRedraw = true;
                                    // load ending
                                    endingSprite = new SpriteSheet("final.is");
                                    // initialize scroll
                                    textY = MainCanvas.height;
                                    endingText = TextRenderer.wrapText(TextRenderer.getString(23), MainCanvas.width - 2);
                                } else {
                                    // save current state
                                    saveGame();
                                }
                            } else {
                                // save current state
                                saveGame();
                            }
                        }
                        ArrowDrawer.clearCache();
                        // request title repaint
                        needsRedraw = true;
                    } while (result == 1 && !gameOver);
                    // return to title unless showing the ending
                    if (screen != SCREEN_ENDING) {
                        screen = SCREEN_TITLE;
                    }
                }

                // Shows the current world's briefing frame for five seconds, then frees the sheet.
                // Any exception while loading or showing it is ignored, so play continues.
                private void showBriefing() throws Exception {
                    try {
                        briefingSprite = new SpriteSheet("breafings.is");

                        // show
                        screen = SCREEN_BRIEFING;
                        requestRepaint();
                        Rand.sleep(5000L);

                        briefingSprite = null;
                        System.gc();
                    } catch (Exception briefingError) {
                    }
                }

                // A save exists when the leading boolean of "sav" is true; clearSave writes false
                // there.
                private boolean hasSavedGame() throws Exception {
                    SaveSlot s = new SaveSlot("sav");
                    s.load();
                    DataInputStream saveData = s.openInput();
                    boolean result = saveData.readBoolean();
                    saveData.close();
                    s.save();
                    return result;
                }

                // Record layout: one signed byte count, then for each entry a UTF name followed by
                // an int score. Scores are read and skipped here, so the stream stays aligned with
                // the next name.
                public final String[] loadRecordNames() throws Exception {
                    SaveSlot s = new SaveSlot("rec");
                    s.load();
                    DataInputStream records = s.openInput();
                    int l = records.readByte();
                    String[] names = new String[l];
                    for (int i = 0; i < l; ++i) {
                        names[i] = records.readUTF();
                        records.readInt();
                    }
                    s.save();
                    return names;
                }

                // Same walk as loadRecordNames, but keeps the scores and skips the names.
                public final int[] loadRecordScores() throws Exception {
                    SaveSlot s = new SaveSlot("rec");
                    s.load();
                    DataInputStream records = s.openInput();
                    int l = records.readByte();
                    int[] points = new int[l];
                    for (int i = 0; i < l; ++i) {
                        records.readUTF();
                        points[i] = records.readInt();
                    }
                    s.save();
                    return points;
                }

                // Reads the "sav" layout in the order saveGame writes it: flag, then world, stage,
                // level and mode as bytes, option as an int and lives as a byte. With the flag
                // set, play resumes from that stage.
                private void loadGame() throws Exception {
                    SaveSlot s = new SaveSlot("sav");
                    s.load();
                    DataInputStream saveData = s.openInput();
                    boolean saved = saveData.readBoolean();
                    if (saved) {
                        // start game
                        world = saveData.readByte();
                        stage = saveData.readByte();
                        level = saveData.readByte();
                        mode = saveData.readByte();

                        option = saveData.readInt();
                        lives = saveData.readByte();
                        playLevel(world, stage, level, mode, option, lives);
                    }
                    saveData.close();
                    s.save();
                }

                // Because hasSavedGame and loadGame read the flag first, the false written here is
                // what makes the slot count as empty.
                private void clearSave() throws Exception {
                    SaveSlot s = new SaveSlot("sav");
                    s.load();
                    DataOutputStream data = s.openOutput();
                    data.writeBoolean(false);
                    data.writeByte(0);
                    data.writeByte(0);
                    data.writeByte(0);
                    data.writeByte(0);
                    data.writeShort(0); // option
                    data.writeByte(0); // lives
                    data.close();
                    s.save();
                }

                private void saveGame() throws Exception {
                    // Progress is never saved in debug mode, so stages reached through cheats or
                    // level select do not replace real progress.
                    if (!debugMode) {
                        SaveSlot s = new SaveSlot("sav");
                        s.load();
                        DataOutputStream saveData = s.openOutput();
                        // write a valid game code
                        saveData.writeBoolean(true);
                        saveData.writeByte(world);
                        saveData.writeByte(stage);
                        saveData.writeByte(level);
                        saveData.writeByte(mode);
                        saveData.writeInt(option);
                        saveData.writeByte(lives);
                        saveData.close();
                        s.save();
                        // notify save
                        int oldScreen = screen;
                        boolean oldRedraw = needsRedraw;
                        needsRedraw = true;
                        screen = SCREEN_SAVE;
                        requestRepaint();
                        Rand.sleep(1000L);
                        needsRedraw = oldRedraw;
                        screen = oldScreen;
                    }}

                // Writes the count and the name/score pairs in the layout that loadRecordNames and
                // loadRecordScores read.
                public final void saveRecords(String[] names, int[] points) throws Exception {
                    SaveSlot s = new SaveSlot("rec");
                    s.load();
                    DataOutputStream recordData = s.openOutput();
                    int l = names.length;
                    recordData.writeByte(l);
                    for (int i = 0; i < points.length; ++i) {
                        recordData.writeUTF(names[i]);
                        recordData.writeInt(points[i]);
                    }
                    recordData.close();
                    s.save();
                }

                // Clears the cache and the title reference before a level runs, so the title
                // images can be collected during play.
                private void unloadTitle() throws Exception {
                    // free title resources
                    loader.clear();
                    titleSprite = null;
                    System.gc();
                }

                // Gets the title sheet through the shared cache, which unloadTitle clears before
                // each level.
                private void loadTitleSprite() throws Exception {
                    titleSprite = loader.acquire("title.is");
                }

                // An error message, once set, takes priority over every screen. Otherwise the
                // current screen picks what to draw, and a debug banner is added on later screens.
                public final void paint(Graphics g, boolean fullRepaint) throws Exception {
                    // paint screen
                    if (errorText != null && !errorText.equals("")) {
                        String text = TextRenderer.wrapText(errorText, MainCanvas.width);
                        g.setColor(0);
                        // Black strip behind the error text, as tall as the wrapped text; the red
                        // text is right-aligned at the screen's right edge.
                        g.fillRect(10, 0, MainCanvas.width, TextRenderer.getTextHeight(text));
                        g.setColor(0xff0000);
                        g.drawString(text, MainCanvas.width, 10, Graphics.RIGHT | Graphics.TOP);
                    } else {
                        switch (screen) {
                            case 0/*SCREEN_NULL*/:
                                g.setColor(0);
                                g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
                                break;

                            case SCREEN_LOGO:
                                // paint logo centered
                                g.setColor(0xffffff);
                                g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
                                // paint logo
                                logoSprite.draw(g, frameIndex, MainCanvas.centerX, MainCanvas.centerY, 0xFF000000 | Graphics.HCENTER | Graphics.VCENTER, 0);
                                break;

                            case SCREEN_CONDITIONS:
                                g.setColor(0);
                                g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
                                break;
                            case SCREEN_LANG:
                                g.setColor(0);
                                g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
                                // paint title
                                titleSprite.draw(g, 3, MainCanvas.centerX, 5, 0xFF000000 | Graphics.HCENTER | Graphics.TOP, 0);
                                break;

                            case SCREEN_GAME:
                                drawBackdrop(g);
                                // select FNT font
                                TextRenderer.setFont("fnt");
                                break;

                            case SCREEN_MENU:
                                drawBackdrop(g);
                                // the menu already draws itself on top
                                break;

                            case SCREEN_TITLE:
                                drawBackdrop(g);
                                TextRenderer.setFont("fnt");
                                // The prompt from string 1 sits below the screen centre, offset by
                                // the height of title frame 3.
                                TextRenderer.drawText(g, MainCanvas.centerX,
                                        MainCanvas.centerY + titleSprite.getHeight(3),
                                        0xFF000000 | Graphics.HCENTER | Graphics.TOP,
                                        TextRenderer.wrapText(TextRenderer.getString(1),
                                        MainCanvas.width - 5));
                                if (blink) {
                                    // Screens shorter than 145 px draw the blinking text with its
                                    // bottom at the centre line. Taller ones place it one text
                                    // line plus 10 px above the bottom.
                                    if (MainCanvas.height < 145) {
                                        TextRenderer.drawIndexedText(g, MainCanvas.centerX,
                                                MainCanvas.centerY,
                                                0xFF000000 | Graphics.HCENTER | Graphics.BOTTOM, 0, 2);
                                    } else {
                                        TextRenderer.drawIndexedText(g, MainCanvas.centerX,
                                                MainCanvas.height - TextRenderer.getTextHeight(" ") - 10,
                                                0xFF000000 | Graphics.HCENTER | Graphics.BOTTOM, 0, 2);
                                    }
                                }
                                if (debugMode) {
                                    TextRenderer.drawText(g, MainCanvas.width,
                                            MainCanvas.height - 2,
                                            0xFF000000 | Graphics.RIGHT | Graphics.BOTTOM, "V:" + midlet.getAppProperty("MIDlet-Version"));
                                }
                                break;

                            case SCREEN_ENDING:
                            case SCREEN_RECORD:
                                g.setColor(0);
                                g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
                                // Draws the scrolling text first, then refills the top area (color
                                // still black) to one frame height plus 3 px, so text scrolling
                                // upward disappears behind the ending image.
                                TextRenderer.drawText(g, MainCanvas.centerX, textY, 0xFF000000 | Graphics.HCENTER | Graphics.TOP, endingText);
                                // clear area behind ending
                                g.fillRect(0, 0, MainCanvas.width, endingSprite.getHeight(0) + 3);
                                endingSprite.draw(g, 0, MainCanvas.centerX, 0, 0xFF000000 | Graphics.HCENTER | Graphics.TOP, 0);
                                break;

                            case SCREEN_BRIEFING:
                                g.setColor(0);
                                g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
                                // World 1 uses frame 0, so frame index world-1 matches the world
                                // being briefed.
                                briefingSprite.draw(g, world - 1,
                                        MainCanvas.centerX, MainCanvas.centerY, 0xFF000000 | Graphics.HCENTER | Graphics.VCENTER, 0);
                                break;

                            case SCREEN_SAVE:
                                drawBackdrop(g);
                                // show saved
                                TextRenderer.drawText(g, MainCanvas.centerX, 223,
                                        0xFF000000 | Graphics.HCENTER | Graphics.TOP,
                                        TextRenderer.wrapText(TextRenderer.getString(35),
                                        MainCanvas.width - 5));
                                break;
                        }
                        // The debug banner is left off the start-up screens (conditions, language,
                        // splash, logo).
                        if (debugMode && screen != SCREEN_CONDITIONS && screen != SCREEN_LANG &&
                                screen != SCREEN_SPLASH && screen != SCREEN_LOGO) {
                            // debug overlay
                            TextRenderer.drawText(g, MainCanvas.centerX, 1,
                                    0xFF000000 | Graphics.HCENTER | Graphics.TOP,
                                    TextRenderer.wrapText(TextRenderer.getString(8),
                                    MainCanvas.width));
                        }
                    }
                }

                // Shared title backdrop: a black lower band, a dark red upper half, and the title
                // frames arranged around the centre line. The frames are drawn only while the
                // sprite is loaded.
                private void drawBackdrop(Graphics g) throws Exception {
                    // clear with black background
                    g.setColor(0);
                    g.fillRect(0, MainCanvas.centerY, MainCanvas.width, MainCanvas.centerY + 10);
                    // paint background
                    g.setColor(0x880000);
                    g.fillRect(0, 0, MainCanvas.width, MainCanvas.centerY);

                    if (titleSprite != null) {
                        // paint title frames; anchors carry an extra high-byte flag
                        titleSprite.draw(g, 0, 0, MainCanvas.centerY + 10, 0xFF000000 | Graphics.LEFT | Graphics.BOTTOM, 0);
                        titleSprite.draw(g, 0, MainCanvas.width, MainCanvas.centerY + 10, 0xFF000000 | Graphics.RIGHT | Graphics.BOTTOM, 2);

                        titleSprite.draw(g, 1, MainCanvas.centerX, MainCanvas.centerY, 0xFF000000 | Graphics.HCENTER | Graphics.BOTTOM, 0);
                        if (blink) // blinking frame
                        {
                            // The blinking frame is positioned relative to the left and top edges
                            // of frame 1, which is centred above the centre line.
                            titleSprite.draw(g, 2, MainCanvas.centerX - titleSprite.getWidth(1) / 2 + 51, MainCanvas.centerY - titleSprite.getHeight(1) + 61, 0xFF000000 | Graphics.LEFT | Graphics.TOP, 0);
                        }
                        titleSprite.draw(g, 3, MainCanvas.centerX, MainCanvas.centerY, 0xFF000000 | Graphics.HCENTER | Graphics.TOP, 0);
                    }
                }

                // Key input for the screens that do not run their own dialog. On the title, key
                // code 5 or the 5 key opens the menu and every other key goes to the cheat buffer;
                // on the ending, any key skips.
                public final void handleKey(int key) throws Exception {
                    switch (screen) {
                        case SCREEN_TITLE:
                            // code 5 or the 5 key opens the menu
                            if (key == 5 || key == Canvas.KEY_NUM5) {
                                screen = SCREEN_MENU;
                            } else {
                                // push key for cheat code detection
                                pushKey(key);
                            }
                            break;
                        case SCREEN_ENDING:
                            skipRequested = true;
                            break;
                        case SCREEN_MENU:
                            // the menu handles its own input
                            return;
                    }
                }

                // Any tap opens the menu on the title or skips the ending; the tap coordinates are
                // not used.
                public final void onPress(int x, int y) throws Exception {
                    switch (screen) {
                        case SCREEN_TITLE:
                            // select menu
                            screen = SCREEN_MENU;
                            break;

                        case SCREEN_ENDING:
                            skipRequested = true;
                            break;

                        case SCREEN_MENU:
                            return;
                    }
                }

                // Shifts the buffer one place toward index 0, dropping the oldest key, and appends
                // the new key at the end. For example, [0,...,0,2] plus 8 gives [0,...,2,8].
                private void pushKey(int key) {
                    // scroll buffer
                    for (int i = 1; i < keyBuffer.length; ++i) {
                        keyBuffer[i - 1] = keyBuffer[i];
                    }
                    // map these key codes to the digits used by the cheat code
                    if (key == 12288) {
                        key = Canvas.KEY_NUM2;
                    } else if (key == 4096) {
                        key = Canvas.KEY_NUM4;
                    } else if (key == 8192) {
                        key = Canvas.KEY_NUM6;
                    } else if (key == 16384) {
                        key = Canvas.KEY_NUM8;
                    }
                    // add to tail
                    keyBuffer[keyBuffer.length - 1] = key;
                }

                // Always reports that the component may be paused.
                public final boolean canPause() {
                    return true;
                }
            };

            // Runs the component. An exception that escapes it is printed, and the MIDlet is
            // destroyed afterwards.
            frontEnd.activate();
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        // banner is never null, so the MIDlet is always destroyed unconditionally once the
        // component returns.
        destroyApp(banner != null);
    }
}
