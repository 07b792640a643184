/*
 * One test per job in the jobs list, each through App started in MicroEmulator headless with an
 * empty record store, keys sent to the screens and commands through App.commandAction.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

/**
 * Drives each job through App as a user would: a test starts the MIDlet with Harness, mostly
 * already past the licence, then moves between screens with Harness.choose and Harness.press,
 * which wait for the screen to be shown before each key. It checks the state of screens,
 * GameScreen and GameData, and reads private fields through Harness.get. Keys are MIDP key codes:
 * 48 to 57 are the digits 0 to 9, 42 is star, 35 is pound, and -6 and -7 are the left and right
 * soft keys. The app field keeps the MIDlet so that stop can end it after every test.
 */
public class JobsTest {
	private App app;

	@After
	public void stop() {
		// Harness.stop passes over null and an ended MIDlet, so a test that exits the MIDlet
		// itself needs nothing more here.
		Harness.stop(app);
	}

	// New game from the main menu, through the advice panel, to the race.
	static void startRace(App app) throws Exception {
		// Entry 2 is the new game; its advice panel closes with the left soft key.
		Harness.choose(app, app.mainMenu, 2);
		Harness.press(app, app.messageScreen, -6);
		Harness.shown(app, app.game);
	}

	@Test
	public void startAndLoad() throws Exception {
		app = Harness.start(null);
		Harness.waitFor(() -> app.display.getCurrent() instanceof SplashScreen);
		Harness.waitFor(() -> app.rulesScreen != null);
		Harness.press(app, app.rulesScreen, -6);
		Harness.waitFor(() -> app.mainMenu != null);
		Harness.shown(app, app.mainMenu);
		for (int i = 0; i < App.soundFiles.length; i++)
			assertNotNull(App.sounds[i]);
		assertNotNull(app.nameForm);

		// OK on the message form ends the MIDlet instead of returning to a screen.
		app.showMessage("Ошибка загрузки данных");
		Form info = (Form) Harness.get(app, "infoForm");
		Harness.shown(app, info);
		app.commandAction(App.okCommand, info);
		assertTrue(Harness.ended(app));
	}

	@Test
	public void licenceAgreement() throws Exception {
		app = Harness.start(null);
		Harness.waitFor(() -> app.rulesScreen != null);
		TextPanel rules = app.rulesScreen;
		// Key 8 scrolls the licence text down and key 2 back to the first row.
		Harness.press(app, rules, 56);
		assertTrue(rules.topRow > 0);
		Harness.press(app, rules, 50);
		assertEquals(0, rules.topRow);
		Harness.press(app, rules, -6);
		Harness.waitFor(() -> app.mainMenu != null);
		Harness.shown(app, app.mainMenu);
		assertNull(app.rulesScreen);
		// A fresh GameData on the store named setsav reads back what App wrote, so this checks the
		// saved value and not the field in memory.
		assertEquals(1, new GameData(app, "setsav").licenseAccepted);
	}

	@Test
	public void mainMenu() throws Exception {
		app = Harness.startAccepted();
		ListScreen menu = app.mainMenu;
		// With nothing to continue, moving up from entry 2 wraps to 5 and down from 5 back to 2,
		// so entries 0 and 1 are passed over; key 4 moves up like 2.
		assertEquals(2, menu.selected);
		Harness.press(app, menu, 50);
		assertEquals(5, menu.selected);
		Harness.press(app, menu, 56);
		assertEquals(2, menu.selected);
		Harness.press(app, menu, 52);
		assertEquals(5, menu.selected);
		// Key 6 moves down: from 5 it wraps to 2, then 3 and 4.
		Harness.press(app, menu, 54, 54, 54);
		assertEquals(4, menu.selected);
		Harness.press(app, menu, 53);
		Harness.shown(app, app.recordsScreen);
	}

	@Test
	public void newGame() throws Exception {
		app = Harness.startAccepted();
		Harness.choose(app, app.mainMenu, 2);
		Harness.shown(app, app.messageScreen);
		assertEquals(0, app.game.levelIndex);
		assertEquals(0, app.game.score);
		// Progress -1 is below 1, so nothing is left to continue.
		assertEquals(-1, app.save.progress);
		Harness.press(app, app.messageScreen, -6);
		Harness.shown(app, app.game);
		assertTrue(app.game.finished);

		Harness.press(app, app.game, -7);
		Harness.shown(app, app.mainMenu);
		// A score left from the abandoned race goes to the records before a new game; 5000 beats
		// every default score (500 down to 100), so the name form opens for row 0.
		app.game.score = 5000;
		Harness.choose(app, app.mainMenu, 2);
		Harness.shown(app, app.nameForm);
		assertEquals(5000, app.nameForm.score);
		assertEquals(0, app.nameForm.index);
	}

	@Test
	public void continueGame() throws Exception {
		app = Harness.startAccepted();
		startRace(app);
		Harness.waitFor(() -> app.game.seconds < 29);
		Harness.press(app, app.game, -7);
		Harness.shown(app, app.mainMenu);
		int seconds = app.game.seconds;
		// Behind the main menu the race clock stands still for 300 ms, and resuming from entry 1
		// loses less than two seconds.
		Thread.sleep(300);
		assertEquals(seconds, app.game.seconds);
		assertEquals("Продолжить", app.mainMenu.items[1]);
		Harness.choose(app, app.mainMenu, 1);
		Harness.shown(app, app.game);
		assertFalse(app.game.paused);
		assertTrue(app.game.seconds <= seconds && app.game.seconds > seconds - 2);

		Harness.press(app, app.game, -7);
		// With the race marked unfinished and progress 1, entry 1 starts level 1 afresh from its
		// advice panel with a zero score.
		app.game.finished = false;
		app.save.progress = 1;
		Harness.choose(app, app.mainMenu, 1);
		Harness.shown(app, app.messageScreen);
		assertEquals(1, app.game.levelIndex);
		assertEquals(0, app.game.score);
	}

	@Test
	public void options() throws Exception {
		app = Harness.startAccepted();
		ListScreen options = app.optionsMenu;
		Harness.choose(app, app.mainMenu, 3);
		Harness.shown(app, options);
		// The options menu opens on entry 1, so key 5 toggles sound at once and the entry's label
		// follows.
		Harness.press(app, options, 53);
		assertEquals("Звук ВЫКЛ", options.items[1]);
		assertFalse(app.save.isSoundOn());
		Harness.press(app, options, 53);
		assertEquals("Звук ВКЛ", options.items[1]);
		Harness.choose(app, options, 2);
		assertEquals("Вибрация ВЫКЛ", options.items[2]);
		assertFalse(app.save.isVibraOn());

		for (int entry = 3; entry <= 4; entry++) {
			Harness.choose(app, options, entry);
			TextPanel panel = (TextPanel) Harness.get(app, entry == 3 ? "helpScreen" : "aboutScreen");
			Harness.press(app, panel, 56);
			assertTrue(panel.topRow > 0);
			Harness.press(app, panel, -6);
			Harness.shown(app, options);
		}
		// Leaving with entry 5 saves: sound, toggled twice, reads back on and vibration off.
		Harness.choose(app, options, 5);
		Harness.shown(app, app.mainMenu);
		GameData saved = new GameData(app, "setsav");
		assertTrue(saved.isSoundOn());
		assertFalse(saved.isVibraOn());
	}

	@Test
	public void records() throws Exception {
		app = Harness.startAccepted();
		Harness.choose(app, app.mainMenu, 4);
		Harness.shown(app, app.recordsScreen);
		// Opened from the menu, the table highlights no row.
		assertEquals(-1, app.recordsScreen.currRow);
		assertEquals("Света", app.save.names[0]);
		assertEquals(500, app.save.scores[0]);
		Harness.press(app, app.recordsScreen, -6);
		Harness.shown(app, app.mainMenu);
	}

	@Test
	public void exit() throws Exception {
		app = Harness.startAccepted();
		app.save.playerName = "ВАСЯ";
		Harness.choose(app, app.mainMenu, 5);
		assertTrue(Harness.ended(app));
		assertEquals("ВАСЯ", new GameData(app, "setsav").playerName);
	}

	@Test
	public void race() throws Exception {
		app = Harness.startAccepted();
		startRace(app);
		int tenths = app.game.tenths;
		// Key 2 speeds the car up until the private speed passes 12.
		Harness.press(app, app.game, 50);
		Harness.waitFor(() -> {
			try {
				return (Integer) Harness.get(app.game, "speed") > 12;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertTrue((Integer) Harness.get(app.game, "scrollPos") > 0);
		assertTrue(app.game.tenths != tenths || app.game.seconds != 30);
		// Harness.press sends only keyPressed, so key 2 is released by hand before key 8.
		app.game.keyReleased(50);
		Harness.press(app, app.game, 56);
		Harness.waitFor(() -> {
			try {
				return (Integer) Harness.get(app.game, "speed") == 0;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertTrue((Integer) Harness.get(app.game, "health") < 100);
	}

	// Puts the car at the finish of the running level and completes the time conversion with a key.
	static void finish(App app) throws Exception {
		Harness.press(app, app.game, 50);
		// One row short of trackLength is the finish; key 0 ends state 5 at once, putting the
		// score at targetScore.
		Harness.set(app.game, "scrollPos", (Integer) Harness.get(app.game, "trackLength") - 1);
		Harness.waitFor(() -> app.game.state == 5);
		Harness.press(app, app.game, 48);
		assertEquals(app.game.targetScore, app.game.score);
		Harness.shown(app, app.messageScreen);
	}

	@Test
	public void levelEnd() throws Exception {
		app = Harness.startAccepted();
		startRace(app);
		finish(app);
		assertEquals(1, app.game.levelIndex);
		assertEquals(1, app.save.progress);
		Harness.press(app, app.messageScreen, -6);
		Harness.press(app, app.messageScreen, -6);
		Harness.shown(app, app.game);

		finish(app);
		// Level 1 is the last: finishing it leads to the name form, resets progress to -1 and
		// blanks the continue entry.
		assertEquals(2, app.game.levelIndex);
		Harness.press(app, app.messageScreen, -6);
		Harness.press(app, app.messageScreen, -6);
		Harness.shown(app, app.nameForm);
		assertEquals(-1, app.save.progress);
		assertEquals("", app.mainMenu.items[1]);
	}

	@Test
	public void inRaceKeys() throws Exception {
		app = Harness.startAccepted();
		startRace(app);
		Harness.press(app, app.game, 42);
		assertFalse(app.save.isSoundOn());
		assertEquals("Звук ВЫКЛ", app.optionsMenu.items[1]);
		assertEquals("Звук ВЫКЛ", Harness.get(app.game, "msgText"));
		Harness.press(app, app.game, 35);
		assertFalse(app.save.isVibraOn());
		assertEquals("Вибрация ВЫКЛ", app.optionsMenu.items[2]);

		Harness.press(app, app.game, -7);
		Harness.shown(app, app.mainMenu);
		assertTrue(app.game.paused);
		Harness.choose(app, app.mainMenu, 1);
		Harness.shown(app, app.game);
		// Hiding and showing the canvas pauses the race back to the main menu.
		app.game.hideNotify();
		app.game.showNotify();
		Harness.shown(app, app.mainMenu);
	}

	@Test
	public void newRecord() throws Exception {
		app = Harness.startAccepted();
		startRace(app);
		Harness.press(app, app.game, -7);
		Harness.shown(app, app.mainMenu);
		// 450 lies between the defaults 500 and 400, so the name goes to row 1.
		app.game.score = 450;
		Harness.choose(app, app.mainMenu, 2);
		Harness.shown(app, app.nameForm);
		assertEquals(1, app.nameForm.index);
		app.nameForm.data.setString("ВАСЯ");
		// The rows below shift down by one and the lowest default, 100, drops out, leaving 200 in
		// row 4.
		app.commandAction(App.nameOkCommand, app.nameForm);
		Harness.shown(app, app.recordsScreen);
		assertEquals(1, app.recordsScreen.currRow);
		assertEquals("ВАСЯ", app.save.names[1]);
		assertEquals(450, app.save.scores[1]);
		assertEquals("Алиса", app.save.names[2]);
		assertEquals(400, app.save.scores[2]);
		assertEquals(200, app.save.scores[4]);
		Harness.press(app, app.recordsScreen, -6);
		Harness.shown(app, app.messageScreen);
		assertEquals(0, app.game.levelIndex);
	}

	@Test
	public void savedData() throws Exception {
		app = Harness.startAccepted();
		Harness.choose(app, app.mainMenu, 3);
		Harness.choose(app, app.optionsMenu, 1);
		Harness.choose(app, app.optionsMenu, 2);
		Harness.choose(app, app.optionsMenu, 5);
		app.save.progress = 1;
		app.save.playerName = "ВАСЯ";
		app.save.scores[0] = 900;
		app.save.names[0] = "ВАСЯ";
		Harness.choose(app, app.mainMenu, 5);
		assertTrue(Harness.ended(app));

		// Reusing the same record store manager, the restart reads the saved data: the accepted
		// licence skips the rules screen and progress 1 brings back the continue entry.
		final App again = app = Harness.start(Harness.store);
		Harness.waitFor(() -> again.mainMenu != null);
		Harness.shown(again, again.mainMenu);
		assertEquals(1, again.save.licenseAccepted);
		assertEquals("Звук ВЫКЛ", again.optionsMenu.items[1]);
		assertEquals("Вибрация ВЫКЛ", again.optionsMenu.items[2]);
		assertEquals("Продолжить", again.mainMenu.items[1]);
		assertEquals(1, again.save.progress);
		assertEquals("ВАСЯ", again.save.playerName);
		assertEquals(900, again.save.scores[0]);
		assertEquals("ВАСЯ", again.save.names[0]);
	}
}
