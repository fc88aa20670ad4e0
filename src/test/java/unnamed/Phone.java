package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;


import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Runs the suite in MicroEmulator's headless emulator, as the phone runs it: the emulator's class
 * loader loads the MIDlet and serves its resources, keys go through the emulator's display.
 */
public class Phone {
    /**
     * Game-action keys are negative codes; digit keys are their character codes.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7, KEY_7 = '7';

    /**
     * Emulator threads append while tests read, so the list is synchronized.
     */
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    public final MIDlet midlet;

    /** Starts the MIDlet with the base JAD and the given extra JAD lines ("Key: value"). */
    public Phone(List<String> emulatorArgs, String... jadLines) throws Exception {
        File jad = File.createTempFile("phone", ".jad");
        jad.deleteOnExit();
        try (FileWriter w = new FileWriter(jad)) {
            // The base lines the emulator needs to start the MIDlet; the test's lines follow.
            w.write("MIDlet-1: Lady, , unnamed.Main\nMIDlet-Name: Lady\nMIDlet-Vendor: unnamed\nMIDlet-Version: 1.0.0\n");
            for (String line : jadLines) {
                w.write(line + "\n");
            }
        }
        // Logger is global: removing old appenders stops an earlier Phone's log from growing.
        Logger.removeAllAppenders();
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) {
                log.add(event.getMessage());
            }
        });
        Headless headless = new Headless();
        // Reads Headless's private emulator so that it can be started with these arguments.
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        Common emulator = (Common) f.get(headless);
        List<Object> args = new ArrayList<Object>(emulatorArgs);
        // A 240 x 320 display; the tests' pixel coordinates assume that size.
        args.addAll(Arrays.asList("--resizableDevice", "240", "320", "unnamed.Main", "--propertiesjad", jad.getPath()));
        emulator.initParams(args,
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        // Returns only once the game's canvas is current.
        waitFor(() -> game() != null);
    }

    public Phone(String... jadLines) throws Exception {
        // An in-memory record store, so no settings carry over between runs; persistence tests
        // pass "file".
        this(Arrays.asList("--rms", "memory"), jadLines);
    }

    /** Waits for the title's key prompt, as a player does before the first key. */
    public Phone started() throws Exception {
        waitFor(() -> (Integer) get("loadingProgress") == 100 && (Boolean) get("requestSecondLogoDisplayed"));
        return this;
    }

    private Object game;

    /** The game's canvas; it stays readable after the MIDlet is destroyed. */
    /** From the title through the music prompt (music on) to the main menu. */
    public Phone mainMenu() throws Exception {
        // FIRE at the title opens the music prompt; the second FIRE takes "Music on", its first
        // item.
        started().press(FIRE);
        waitFor(() -> (Integer) get("menuTypeCurrent") == 3);
        press(FIRE);
        waitFor(() -> screen() == PhoneTest.MENU && (Integer) get("menuTypeCurrent") == 1);
        return this;
    }

    public Object game() {
        // Cached on first read, so fields stay readable after the MIDlet is destroyed.
        if (game == null) {
            game = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent();
        }
        return game;
    }

    /** Presses and releases one key, then waits until the game has painted since. */
    public Phone press(int... keys) throws Exception {
        for (int key : keys) {
            // as a player does, waits for the screen to settle: a paint since the last key, no
            // resize, the menu carousel at rest
            waitFor(() -> !(Boolean) get("keysBlocked") && !(Boolean) get("isAnimationFieldResizeInProgress")
                    && (screen() != PhoneTest.MENU || get("itemSelected").equals(get("itemDest"))));
            DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
            display.keyPressed(key);
            display.keyReleased(key);
            // the key is handled once the display's event queue reaches this
            CountDownLatch handled = new CountDownLatch(1);
            // callSerially runs after the events already queued, so the key has been handled when
            // this counts down.
            display.getDisplay().callSerially(handled::countDown);
            // Goes on after 2 seconds even if the latch was not reached.
            handled.await(2, TimeUnit.SECONDS);
        }
        return this;
    }

    /** Reads a field of the game screen (instance or static) as the running game holds it. */
    public Object get(String name) throws Exception {
        Object game = game();
        // Walks up the superclasses; a field declared in the nearest class wins.
        for (Class<?> c = game.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(game);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    public void set(String name, Object value) throws Exception {
        // Unlike get, looks only in the game's own class.
        Field f = game().getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(game(), value);
    }

    public int screen() throws Exception {
        return (Integer) get("currentScreen");
    }

    /** The text of a packed line, read back through the game's own charset. */
    public String text(int[] packed) throws Exception {
        Object mapper = get("fontMapper");
        Field f = mapper.getClass().getDeclaredField("chars");
        f.setAccessible(true);
        String chars = (String) f.get(mapper);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < packed.length * 4; i++) {
            // Code c is chars.charAt(c - 1); code 0 is padding and skipped.
            int c = (packed[i / 4] >> (i % 4 * 8)) & 0xff;
            if (c > 0) {
                s.append(chars.charAt(c - 1));
            }
        }
        return s.toString();
    }

    public String text(int[][] lines) throws Exception {
        StringBuilder s = new StringBuilder();
        for (int[] line : lines) {
            s.append(s.length() > 0 ? " " : "").append(text(line));
        }
        return s.toString();
    }

    /** Whether the emulator has logged a line ending so. */
    public boolean logged(String end) {
        synchronized (log) {
            // Streaming a synchronized list needs its lock held.
            return log.stream().anyMatch(line -> line.endsWith(end));
        }
    }

    /** One pixel of the phone's display, 0xRRGGBB. */
    public int pixel(int x, int y) {
        int[] rgb = new int[1];
        // Reads the device display image, which holds what was last painted.
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** Whether the rectangle holds any pixel that is not the given colour. */
    public boolean inked(int x0, int y0, int x1, int y1, int background) throws Exception {
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if (pixel(x, y) != background) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean destroyed() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /**
     * Destroys the MIDlet and ends its threads, as the phone ends the MIDlet's VM, so that none
     * paints into the next run (two animation loops may run at once, and the first to end starts
     * the other again).
     */
    public void quit() throws Exception {
        if (!destroyed()) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
        waitFor(() -> {
            boolean alive = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // Only threads whose class is in the game's package, such as the launchers, are
                // interrupted; this repeats on every poll.
                if (t.getClass().getName().startsWith("unnamed.") && t.isAlive()) {
                    alive = true;
                    t.interrupt();
                }
            }
            // Sets the stop flags on every poll, so a loop that another restarts still ends.
            for (String flag : new String[] {"stopMenuAnimation", "stopFlashing", "stopAnimateGame"}) {
                set(flag, true);
            }
            return !alive;
        });
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Every wait fails after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (NullPointerException e) {
                // not there yet
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
