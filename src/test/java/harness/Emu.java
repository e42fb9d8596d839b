package harness;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;

/**
 * Runs the MIDlet in MicroEmulator's Headless host, as the emulator runs it (its own class
 * loader over target/classes, the project's JAD), and drives it by keys. The MIDlet's classes
 * live in that loader: reach them by name through the methods here.
 */
public final class Emu {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static File home;

    /** Starts the MIDlet; the record stores live in a fresh folder kept for the JVM's later starts. */
    public static Emu start() throws Exception {
        if (home == null) {
            home = Files.createTempDirectory("emu").toFile();
            System.setProperty("user.home", home.getPath());
        }
        Thread t = new Thread(() -> org.microemu.app.Headless.main(new String[] {"--quiet", "--rms", "file",
                "--appclasspath", new File(System.getProperty("emu.classes", "target/classes")).getAbsolutePath(),
                "--propertiesjad", new File("SellaNia.jad").getAbsolutePath(), "SellaNia.cMIDlet"}));
        t.setDaemon(true);
        t.start();
        Emu e = new Emu();
        if (!e.waitUntil(20000, () -> MIDletBridge.getCurrentMIDlet() != null)) throw new AssertionError("MIDlet did not start");
        e.midlet = MIDletBridge.getCurrentMIDlet();
        return e;
    }

    public Object midlet;

    public Class<?> cls(String name) throws Exception {
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A static field of a MIDlet class. */
    public Object get(String cls, String name) throws Exception {
        return field(cls(cls), name).get(null);
    }

    /** A field of an object of the MIDlet's. */
    public static Object get(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    public int getInt(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).intValue();
    }

    public static int getInt(Object o, String name) throws Exception {
        return ((Number) get(o, name)).intValue();
    }

    public void set(String cls, String name, Object v) throws Exception {
        field(cls(cls), name).set(null, v);
    }

    public static void set(Object o, String name, Object v) throws Exception {
        field(o.getClass(), name).set(o, v);
    }

    /** Calls a static method (target null) or an object's method by name and argument count. */
    public Object call(Object target, String cls, String name, Object... args) throws Exception {
        for (Class<?> c = target != null ? target.getClass() : cls(cls); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A property of the MIDlet's, as its JAD gives it. */
    public String prop(String name) {
        return ((javax.microedition.midlet.MIDlet) midlet).getAppProperty(name);
    }

    /** The Displayable on the screen. */
    public Object current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    public static int holdMs = 160, gapMs = 160;

    public void key(int code) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(holdMs);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(gapMs);
    }

    public void keys(int... codes) throws Exception {
        for (int c : codes) key(c);
    }

    public void pause() {
        MIDletBridge.getMIDletAccess().pauseApp();
    }

    public void resume() throws Exception {
        MIDletBridge.getMIDletAccess().startApp();
    }

    public boolean waitUntil(long ms, BooleanSupplier cond) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            try {
                if (cond.getAsBoolean()) return true;
            } catch (RuntimeException ignored) {
            }
            Thread.sleep(30);
        }
        return cond.getAsBoolean();
    }

    /** Waits until a static int field holds the value; fails with what it holds. */
    public void waitFor(String cls, String name, int value, long ms) throws Exception {
        if (!waitUntil(ms, () -> {
            try {
                return getInt(cls, name) == value;
            } catch (Exception e) {
                return false;
            }
        })) throw new AssertionError(cls + "." + name + " is " + get(cls, name) + ", not " + value);
    }

    /** A field of the jukebox's menu (cMIDlet.game), or -99 while there is none. */
    public int menu(String field) {
        try {
            return getInt(get("SellaNia.cMIDlet", "game"), field);
        } catch (Exception x) {
            return -99;
        }
    }

    /** Waits until the jukebox is in the state; fails with the state it is in. */
    public void waitMenu(int state, long ms) throws Exception {
        if (!waitUntil(ms, () -> menu("state") == state)) throw new AssertionError("jukebox state " + menu("state") + ", not " + state);
    }

    /** Presses key while the jukebox stays in state (and page, if >= 0): a slow frame may miss a press. */
    private void press(int key, int state, int page) throws Exception {
        for (int i = 0; i < 8 && menu("state") == state && (page < 0 || menu("menuPage") == page); i++) {
            key(key);
            waitUntil(1500, () -> menu("state") != state || page >= 0 && menu("menuPage") != page);
        }
    }

    /** Starts the MIDlet: intro, sound prompt (on: '5', off: '0'), loading, ad, the showcase's list (page 6). */
    public static Emu showcase(boolean sound) throws Exception {
        Emu e = start();
        e.waitMenu(0, 30000);
        e.press(sound ? '5' : '0', 0, -1);
        if (e.get("SellaNia.cMIDlet", "soundEnabled") != (Object) sound) throw new AssertionError("sound " + !sound);
        e.waitMenu(9, 20000);
        e.press(FIRE, 9, -1);
        e.waitMenu(2, 9000);
        return e;
    }

    /** From a fresh start to the list, its row (the game's page), the ad screen and the launch (state 8). */
    public static Emu launch(boolean sound, int row) throws Exception {
        Emu e = showcase(sound);
        for (int i = 0; i < 12 && e.getInt("SellaNia.GameScreen", "selectedItem") != row; i++) e.key(DOWN);
        e.press(FIRE, 2, 6);
        if (e.menu("menuPage") != row) throw new AssertionError("page " + e.menu("menuPage"));
        e.press(FIRE, 2, row);
        e.waitMenu(7, 5000);
        e.press(FIRE, 7, -1);
        return e;
    }

    /** Ends this MIDlet so that another start in the same JVM finds a fresh one. */
    public void stop() throws Exception {
        try {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        } catch (Exception ignored) {
        }
        MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext());
    }
}
