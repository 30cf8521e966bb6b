import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The device services the program uses: resources by id, strings per language, records, sounds,
 * soft keys and keys, and the application properties.
 */
public final class Device {

    /**
     * Application property names, indexed by the numbers the code asks Device.getProperty for.
     */
    private static final String[] PROPERTY_NAMES = {
        null, null, "Carrier", null, null, "More-Games-Links", null, "Auto-Language", null, null,
        "Trial-Buy-Link", "Trial-Timeout", "Trial-Launches", null, null, null, "Key-Check", null,
        null, null, null, null, null, "Info-Text", null, "Link-Removal"
    };

    /** Display name and locale code of each language; the strings are in /text/<code>.txt. */
    private static final String[][] LANGUAGES = {{"English", "en"}, {"Deutsch", "de"}};

    /**
     * -1 until getDefaultLanguage or selectLocale settles it.
     */
    private static int locale = -1;
    private static String[] texts;

    /** Per command: label text id and behaviour (0 positive, 2 back, else other). */
    private static final int[] commandLabels = new int[64];
    /**
     * -1 marks a command never registered; setSoftKey and getKeyAction skip such commands.
     */
    private static final int[] commandBehaviours = new int[64];
    static final Command[] softKeys = new Command[2];
    /**
     * Slot 0 is the left soft key, 1 the right; -1 when that side is empty.
     */
    static final int[] softKeyCommands = {-1, -1};

    /**
     * -1 until read from the "sound" record.
     */
    private static int soundMode = -1;
    private static final Hashtable players = new Hashtable();
    private static TrialScreen trialScreen;
    private static Painter painter;

    static {
        // Start every command unregistered, since the array default 0 would read as positive.
        for (int i = 0; i < commandBehaviours.length; i++) {
            commandBehaviours[i] = -1;
        }
    }

    public static int getWidth() {
        return InputHandler.instance.getWidth();
    }

    public static int getHeight() {
        return InputHandler.instance.getHeight();
    }

    public static int getDeviceType() {
        return 0;
    }

    /**
     * Ids -1 and -2, and ids past the end of the strings file, read as "".
     */
    public static String getText(int id) {
        if (texts == null) {
            // The first call loads the default language's strings.
            selectLocale(getDefaultLanguage());
        }
        return id < 0 || id >= texts.length ? "" : texts[id];
    }

    /**
     * Puts args[i] where the text says {i}.
     */
    public static String format(String text, String[] args) {
        for (int i = 0; i < args.length; i++) {
            String mark = "{" + i + "}";
            int at;
            // Replaces every occurrence, not just the first: "{0} of {1}" with {"3", "5"} gives "3
            // of 5".
            while ((at = text.indexOf(mark)) != -1) {
                text = text.substring(0, at) + args[i] + text.substring(at + mark.length());
            }
        }
        return text;
    }

    public static String getProperty(int n) {
        // Numbers with no name give null without asking the MIDlet.
        return n < PROPERTY_NAMES.length && PROPERTY_NAMES[n] != null ? getAppProperty(PROPERTY_NAMES[n]) : null;
    }

    public static String getAppProperty(String name) {
        // Needs InputHandler.midlet, set in CasinoMIDlet.startApp.
        return InputHandler.midlet.getAppProperty(name);
    }

    public static String getInfoText() {
        return getProperty(23);
    }

    public static String[][] getLanguages() {
        return LANGUAGES;
    }

    /**
     * The language in use; before one is chosen, the one matching the device locale, else 0.
     */
    public static int getDefaultLanguage() {
        if (locale == -1) {
            String code = System.getProperty("microedition.locale");
            // 0 when the device locale is null or matches no language.
            locale = 0;
            for (int i = 0; code != null && i < LANGUAGES.length; i++) {
                // A prefix match, so "de-DE" picks index 1; a later match overrides an earlier
                // one.
                if (code.startsWith(LANGUAGES[i][1])) {
                    locale = i;
                }
            }
        }
        return locale;
    }

    public static void selectLocale(int index) {
        locale = index;
        Vector lines = new Vector();
        try {
            // Lines are found by the byte '\n', which never occurs inside a multibyte UTF-8
            // character, so splitting before decoding is sound.
            InputStream in = Device.class.getResourceAsStream("/text/" + LANGUAGES[index][1] + ".txt");
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1; ) {
                if (b == '\n') {
                    lines.addElement(new String(line.toByteArray(), "UTF-8"));
                    line.reset();
                } else if (b != '\r') {
                    line.write(b);
                }
            }
            // The last line has no newline after it; a file ending in '\n' adds an empty last
            // string.
            lines.addElement(new String(line.toByteArray(), "UTF-8"));
            in.close();
        } catch (IOException e) {
        }
        // After a read failure, texts keeps the lines read so far.
        texts = new String[lines.size()];
        lines.copyInto(texts);
    }

    public static void setLanguage(String code) {
        // An unknown code leaves the language as it is.
        for (int i = 0; i < LANGUAGES.length; i++) {
            if (LANGUAGES[i][1].equals(code)) {
                selectLocale(i);
            }
        }
    }

    /**
     * Resource id (pack << 16 | index) to the bytes of file /res/id; null when absent.
     */
    public static byte[] loadResource(int id) {
        // For example, id 65544 (pack 1, index 8) reads /res/65544.
        InputStream in = Device.class.getResourceAsStream("/res/" + id);
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
        } catch (IOException e) {
            // A failed read gives null, never a cut-off array.
            return null;
        }
        return out.toByteArray();
    }

    public static DataInputStream openStream(int id) {
        byte[] data = loadResource(id);
        return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
    }

    public static Image loadImage(int id) {
        byte[] data = loadResource(id);
        return data == null ? null : Image.createImage(data, 0, data.length);
    }

    public static byte[] loadRecord(String name) {
        try {
            // false: a missing store throws and gives null instead of being created.
            RecordStore store = RecordStore.openRecordStore(name, false);
            // Only record 1 is used; an empty store gives null.
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stores data as record 1 of the named store; null data deletes the store.
     */
    public static void saveRecord(String name, byte[] data, int flag) {
        try {
            if (data == null) {
                // Deleting a store that does not exist throws; the exception is ignored.
                RecordStore.deleteRecordStore(name);
                return;
            }
            RecordStore store = RecordStore.openRecordStore(name, true);
            // Overwriting record 1 keeps the store at one record; the first save adds it, which
            // becomes record 1 of a new store.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * The host's soft keys show text only, so the image is not kept.
     */
    public static void registerCommand(int cmd, int labelTextId, Image image, int behaviour) {
        // cmd must be below 64, the size of both tables.
        commandLabels[cmd] = labelTextId;
        commandBehaviours[cmd] = behaviour;
    }

    /**
     * Shows the command on the left soft key when its behaviour is positive (0), else on the
     * right, labelled in the current language. The host puts a BACK command on the left.
     */
    public static void setSoftKey(int cmd, int flags) {
        // -1 and unregistered commands are ignored, so callers may pass -1 for none.
        if (cmd < 0 || commandBehaviours[cmd] == -1) {
            return;
        }
        int side = commandBehaviours[cmd] == 0 ? 0 : 1;
        // Replaced first, so each side holds at most one command.
        removeSoftKey(side);
        softKeys[side] = new Command(getText(commandLabels[cmd]), side == 0 ? Command.BACK : Command.SCREEN, 1);
        softKeyCommands[side] = cmd;
        InputHandler.instance.addCommand(softKeys[side]);
    }

    private static void removeSoftKey(int side) {
        if (softKeys[side] != null) {
            InputHandler.instance.removeCommand(softKeys[side]);
            softKeys[side] = null;
            softKeyCommands[side] = -1;
        }
    }

    public static void clearSoftKeys() {
        removeSoftKey(0);
        removeSoftKey(1);
    }

    /**
     * The host draws the soft keys below the canvas, so they take none of its height.
     */
    public static int getSoftKeyHeight() {
        return 0;
    }

    /**
     * Digits, * and # stay as they are; the arrows give 2, 4, 6, 8 and fire gives 5.
     */
    public static int getKeyNumber(int code) {
        // Digit, star and pound key codes equal their characters ('0' is 48), which is why callers
        // compare with '2' or '5'.
        if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9 || code == Canvas.KEY_STAR || code == Canvas.KEY_POUND) {
            return code;
        }
        int action = 0;
        try {
            // getGameAction throws for codes that are not keys; those codes are returned
            // unchanged.
            action = InputHandler.instance.getGameAction(code);
        } catch (Exception e) {
        }
        switch (action) {
            case Canvas.UP:
                return Canvas.KEY_NUM2;
            case Canvas.LEFT:
                return Canvas.KEY_NUM4;
            case Canvas.RIGHT:
                return Canvas.KEY_NUM6;
            case Canvas.DOWN:
                return Canvas.KEY_NUM8;
            case Canvas.FIRE:
                return Canvas.KEY_NUM5;
            default:
                return code;
        }
    }

    public static int getKeyAction(int cmd) {
        // -1 for commands out of range or never registered.
        return cmd >= 0 && cmd < commandBehaviours.length ? commandBehaviours[cmd] : -1;
    }

    public static void resetInput() {
        InputHandler.instance.clearKeys();
    }

    /**
     * Plays sound resource id (loops -1: until stopped); nothing while the sound mode is 0.
     */
    public static void playSound(int id, int loops) {
        if (getSoundMode() == 0) {
            return;
        }
        try {
            // One player per id, created on first use and kept for later plays.
            Player player = (Player) players.get(new Integer(id));
            if (player == null) {
                player = Manager.createPlayer(new ByteArrayInputStream(loadResource(id)), "audio/x-wav");
                player.prefetch();
                players.put(new Integer(id), player);
            } else {
                // Stopped and rewound so a repeat starts from the beginning.
                player.stop();
                player.setMediaTime(0);
            }
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
        }
    }

    /**
     * Stops the music tracks (65544, 65564); stopSounds stops every sound.
     */
    public static void stopMusic() {
        stopPlayers(true);
    }

    public static void stopSounds() {
        stopPlayers(false);
    }

    private static void stopPlayers(boolean musicOnly) {
        for (java.util.Enumeration e = players.keys(); e.hasMoreElements(); ) {
            Object id = e.nextElement();
            Player player = (Player) players.get(id);
            // Stopped players stay cached, ready to play again.
            if (!musicOnly || isMusic(((Integer) id).intValue())) {
                try {
                    player.stop();
                } catch (Exception ex) {
                }
            }
        }
    }

    private static boolean isMusic(int id) {
        // By the id format: pack 1, indexes 8 and 28.
        return id == 65544 || id == 65564;
    }

    /**
     * The sound mode lives in its own record, "sound"; 0 is off.
     */
    public static int getSoundMode() {
        if (soundMode == -1) {
            byte[] data = loadRecord("sound");
            // No record means off; otherwise the first byte is the mode.
            soundMode = data == null ? 0 : data[0];
        }
        return soundMode;
    }

    public static void setSoundMode(int mode) {
        // Changes this run only; storeSoundMode writes the record.
        soundMode = mode;
        if (mode == 0) {
            // Switching off also stops sounds already playing.
            stopSounds();
        }
    }

    public static void storeSoundMode(int mode) {
        saveRecord("sound", new byte[]{(byte) mode}, 1);
    }

    /**
     * One trial screen per run, so its launch count is taken once.
     */
    public static TrialScreen getTrialScreen() {
        if (trialScreen == null) {
            trialScreen = new TrialScreen();
        }
        return trialScreen;
    }

    public static void resetSession() {
        resetInput();
    }

    public static void resetDisplay() {
        clearSoftKeys();
    }

    public static void freeMemory() {
        System.gc();
    }

    public static Painter getPainter() {
        if (painter == null) {
            painter = new Painter();
        }
        return painter;
    }
}
