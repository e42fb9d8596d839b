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

    /** Ends this MIDlet so that another start in the same JVM finds a fresh one. */
    public void stop() throws Exception {
        try {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        } catch (Exception ignored) {
        }
        MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext());
    }
}
