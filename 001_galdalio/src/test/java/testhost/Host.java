package testhost;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts a MIDlet the way MicroEmulator's Headless does, with record stores in memory and the
 * MIDlet's classes loaded by the test's own class loader, so that tests see its static state.
 */
public final class Host {
    private Host() {
    }

    public static MIDlet start(String midletClass) throws Exception {
        return start(midletClass, null);
    }

    /** Starts the MIDlet again in a new host that keeps the record stores of the last one. */
    public static MIDlet restart(String midletClass) throws Exception {
        return start(midletClass, MIDletBridge.getRecordStoreManager());
    }

    private static MIDlet start(String midletClass, RecordStoreManager stores) throws Exception {
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common emulator = (Common) field.get(new Headless());
        emulator.initParams(new ArrayList(Arrays.asList(new String[] {
                "--rms", "memory", "--appclassloader", "system", midletClass})),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        if (stores != null) {
            emulator.setRecordStoreManager(stores);
        }
        emulator.initMIDlet(true);
        return MIDletBridge.getCurrentMIDlet();
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to ten seconds for the condition. */
    public static boolean waitFor(Condition condition) throws Exception {
        return waitFor(10000, condition);
    }

    public static boolean waitFor(long millis, Condition condition) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(5)) {
            if (condition.holds()) {
                return true;
            }
        }
        return condition.holds();
    }

    public static Object get(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    public static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
