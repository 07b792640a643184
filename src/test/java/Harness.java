/*
 * Test helper: starts App in MicroEmulator headless, as org.microemu.app.Headless does, with a
 * memory record store that starts empty or is handed over from an earlier run, and sends keys to
 * the screens once they are shown.
 */
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

class Harness {
	static RecordStoreManager store;

	static App start(RecordStoreManager records) throws Exception {
		Common emulator = (Common) get(new Headless(), "emulator");
		emulator.initParams(new ArrayList<String>(Arrays.asList("--appclassloader", "system", "App")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		store = records != null ? records : new MemoryRecordStoreManager();
		emulator.setRecordStoreManager(store);
		emulator.initMIDlet(true);
		return (App) MIDletBridge.getCurrentMIDlet();
	}

	// Starts with an empty store and accepts the licence with the left soft key.
	static App startAccepted() throws Exception {
		final App app = start(null);
		waitFor(() -> app.rulesScreen != null);
		press(app, app.rulesScreen, -6);
		waitFor(() -> app.mainMenu != null);
		shown(app, app.mainMenu);
		return app;
	}

	// Ends a MIDlet left running, so that it saves into its own store and not the next test's.
	static void stop(App app) {
		if (app != null && !ended(app)) {
			app.pauseApp();
			app.destroyApp(true);
		}
	}

	static boolean ended(App app) {
		return MIDletBridge.getMIDletContext(app) == null;
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(10))
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
	}

	static void shown(final App app, final Displayable screen) throws InterruptedException {
		waitFor(() -> app.display.getCurrent() == screen && screen.isShown()
				&& !(screen instanceof BaseCanvas && ((BaseCanvas) screen).inactive));
	}

	static void press(App app, BaseCanvas screen, int... keys) throws InterruptedException {
		for (int key : keys) {
			shown(app, screen);
			screen.keyPressed(key);
		}
	}

	// Selects a menu entry with the keys a user presses: DOWN until it is highlighted, then 5.
	static void choose(App app, ListScreen menu, int entry) throws InterruptedException {
		while (menu.selected != entry)
			press(app, menu, 56);
		press(app, menu, 53);
	}

	static Object get(Object owner, String name) throws Exception {
		return field(owner, name).get(owner instanceof Class ? null : owner);
	}

	static void set(Object owner, String name, Object value) throws Exception {
		field(owner, name).set(owner instanceof Class ? null : owner, value);
	}

	private static Field field(Object owner, String name) throws Exception {
		Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		while (true) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				if ((c = c.getSuperclass()) == null)
					throw e;
			}
		}
	}
}
