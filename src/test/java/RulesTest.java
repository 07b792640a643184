/*
 * The rules the jobs rest on: the licence refusal, the IL sprite parser, the level map decoding,
 * record placement and the name form, text paging, and the race's collisions and endings. Race
 * rules run with the MIDlet paused, so that the test drives GameScreen.tick alone.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.After;
import org.junit.Test;

/**
 * Checks single rules by calling App, GameScreen and TextPanel methods directly. Private fields,
 * including the static playerState of GameScreen, are read and set through Harness, so a test can
 * place the car, its objects and the clock exactly where a rule applies. Race checks start from
 * held, and stop ends the MIDlet after every test.
 */
public class RulesTest {
	private App app;

	@After
	public void stop() {
		Harness.stop(app);
	}

	private static int get(Object owner, String name) throws Exception {
		return (Integer) Harness.get(owner, name);
	}

	// A race that the main loop no longer ticks.
	private App held() throws Exception {
		app = Harness.startAccepted();
		JobsTest.startRace(app);
		app.pauseApp();
		// The sleep gives a tick already under way time to end before the test calls tick itself.
		Thread.sleep(300);
		return app;
	}

	private static void chunk(ByteArrayOutputStream out, int type, byte[] data) {
		// A chunk is its type byte, the data length as four bytes with the low byte first, then
		// the data; write keeps the low 8 bits, so length 3 gives 3, 0, 0, 0.
		out.write(type);
		for (int i = 0; i < 4; i++)
			out.write(data.length >> (8 * i));
		out.write(data, 0, data.length);
	}

	@Test
	public void licenceRefusedEndsMidlet() throws Exception {
		app = Harness.start(null);
		Harness.waitFor(() -> app.rulesScreen != null);
		Harness.press(app, app.rulesScreen, -7);
		assertTrue(Harness.ended(app));
		assertEquals(0, new GameData(app, "setsav").licenseAccepted);
	}

	@Test
	public void spriteFile() throws Exception {
		app = Harness.startAccepted();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		InputStream in = getClass().getResourceAsStream("/c_logo.png");
		for (int b; (b = in.read()) != -1;)
			png.write(b);
		// Values are 16-bit little-endian: a count of 2, then five per frame; the fifth reads back
		// as a flip, -1 as 8192 and -2 as 16384, the DirectGraphics flip constants.
		byte[] frames = { 2, 0, 1, 0, 2, 0, 0x34, 0x12, 4, 0, -1, -1, 5, 0, 6, 0, 7, 0, 8, 0, -2, -1 };

		ByteArrayOutputStream file = new ByteArrayOutputStream();
		chunk(file, 80, png.toByteArray());
		chunk(file, 68, frames);
		chunk(file, 80, new byte[] { 1, 2, 3 });
		SpriteSheet sheet = app.readSprites(new ByteArrayInputStream(file.toByteArray()));
		assertNotNull(sheet.image);
		assertArrayEquals(new int[][] { { 1, 2, 0x1234, 4, 8192 }, { 5, 6, 7, 8, 16384 } }, sheet.frames);

		file.reset();
		// With a frame count of 0 first, the image chunk after it is not read.
		chunk(file, 68, new byte[] { 0, 0 });
		chunk(file, 80, png.toByteArray());
		sheet = app.readSprites(new ByteArrayInputStream(file.toByteArray()));
		assertNull(sheet.image);
		assertEquals(0, sheet.frames.length);
	}

	@Test
	public void levelMap() throws Exception {
		app = Harness.startAccepted();
		GameScreen game = app.game;
		assertTrue(game.loadLevelData("/map_rows"));
		assertArrayEquals(new byte[] { 0x27, 0x22, 0x61, 0x43, 0x25, 0x25 }, (byte[]) Harness.get(game, "rowData"));
		assertEquals(20, get(game, "startLeftX"));
		assertEquals(60, get(game, "startRightX"));
		// leftEdgeStep gives the left edge's move per row byte: +1, -1 or 0 here.
		assertEquals(1, game.leftEdgeStep(0x61));
		assertEquals(-1, game.leftEdgeStep(0x43));
		assertEquals(0, game.leftEdgeStep(0x25));

		assertTrue(game.loadLevelData("/map_short"));
		assertArrayEquals(new byte[] { 0x20, 0x20, 0x21 }, (byte[]) Harness.get(game, "rowData"));
		assertFalse(game.loadLevelData("/map_header"));
		// A failed header leaves rowData null, not the earlier map's rows.
		assertNull(Harness.get(game, "rowData"));
	}

	// An equal score goes above the existing one (default 400 opens the name form at index 1),
	// a blank name leaves the table as it was, a low score and a completed game
	// without a record go on without the name form.
	@Test
	public void recordPlacement() throws Exception {
		app = Harness.startAccepted();
		app.onLevelResult(400, false);
		Harness.shown(app, app.nameForm);
		assertEquals(1, app.nameForm.index);
		assertEquals(0, app.recordsScreen.closeAction);
		app.nameForm.data.setString("   ");
		app.commandAction(App.nameOkCommand, app.nameForm);
		Harness.shown(app, app.recordsScreen);
		assertEquals(-1, app.recordsScreen.currRow);
		assertArrayEquals(new long[] { 500, 400, 300, 200, 100 }, app.save.scores);
		assertEquals("Алиса", app.save.names[1]);

		// A score of 50 is below every row, so no name form opens.
		app.onLevelResult(50, false);
		Harness.shown(app, app.mainMenu);

		// A completed game without a record shows the message panel and resets to level 0 with
		// progress -1.
		app.game.levelIndex = 1;
		app.onLevelResult(50, true);
		Harness.shown(app, app.messageScreen);
		assertEquals(0, app.game.levelIndex);
		assertEquals(-1, app.save.progress);
	}

	@Test
	public void textPaging() throws Exception {
		app = Harness.startAccepted();
		Harness.choose(app, app.mainMenu, 3);
		Harness.choose(app, app.optionsMenu, 3);
		TextPanel help = (TextPanel) Harness.get(app, "helpScreen");
		int rows = get(help, "textRows");
		int last;
		do {
			last = help.topRow;
			Harness.press(app, help, 56);
		} while (help.topRow != last);
		assertTrue(last > 0);
		// Paging moves by whole pages of textRows: the last top row is a multiple of it and its
		// page reaches numRows.
		assertEquals(0, last % rows);
		assertTrue(last + rows >= get(help, "numRows"));
		Harness.press(app, help, 50);
		assertEquals(last - rows, help.topRow);
		while (help.topRow > 0)
			Harness.press(app, help, 50);
		Harness.press(app, help, 50);
		assertEquals(0, help.topRow);
	}

	@Test
	public void raceCollisions() throws Exception {
		GameScreen game = held().game;
		SpriteSheet sprites = game.sprites[0];
		Harness.set(GameScreen.class, "playerState", 2);
		// Zero blocks keeps them out of checkHits.
		Harness.set(game, "blockCount", 0);
		int playerX = get(game, "playerX"), playerY = get(game, "playerY");
		// The left edge is taken at row scrollPos + 65 - playerY; setting the bonus, enemy and
		// plane at the player's row and offset makes all three touch the car.
		int offset = playerX - game.leftEdgeAt(get(game, "scrollPos") + 65 - playerY);
		assertTrue(offset > 0 && sprites.getFrameWidth(17) > 2 && sprites.getFrameWidth(19) > 2);
		for (String object : new String[] { "bonus", "enemy", "plane" }) {
			Harness.set(game, object + "Y", playerY);
			Harness.set(game, object + "Offset", offset);
		}
		Harness.set(game, "health", 30);
		game.checkHits();
		assertEquals(80, get(game, "health"));
		assertEquals(100, game.score);
		assertEquals(4, get(GameScreen.class, "playerState"));
		// A second pass, now in state 4, changes neither health nor score.
		game.checkHits();
		assertEquals(80, get(game, "health"));
		assertEquals(100, game.score);

		// protected: pushed back from the edge
		Harness.set(game, "playerX", -20);
		Harness.set(game, "speed", 8);
		game.checkHits();
		assertEquals(game.leftEdgeAt(get(game, "scrollPos") + 65 - playerY) + 2, get(game, "playerX"));
		assertEquals(4, get(GameScreen.class, "playerState"));

		Harness.set(GameScreen.class, "playerState", 2);
		Harness.set(game, "playerX", -20);
		game.checkHits();
		// Outside state 4 the edge hit gives state 3, costs 20 health and stops the car.
		assertEquals(3, get(GameScreen.class, "playerState"));
		assertEquals(60, get(game, "health"));
		assertEquals(0, get(game, "speed"));
	}

	@Test
	public void raceEnds() throws Exception {
		GameScreen game = held().game;
		// End 3 comes from zero health and speed, end 4 from a clock at zero; either way the race
		// stays shown for 20 ticks and the 21st returns to the main menu.
		for (int end = 3; end <= 4; end++) {
			Harness.set(GameScreen.class, "playerState", 2);
			game.score = 0;
			if (end == 3) {
				Harness.set(game, "health", 0);
				Harness.set(game, "speed", 0);
			} else {
				game.minutes = game.seconds = game.tenths = 0;
			}
			game.tick();
			assertEquals(end, game.state);
			for (int i = 0; i < 20; i++)
				game.tick();
			assertSame(game, app.display.getCurrent());
			game.tick();
			Harness.shown(app, app.mainMenu);
			if (end == 3) {
				// The MIDlet is resumed for a fresh race, then paused again for end 4.
				app.startApp();
				JobsTest.startRace(app);
				app.pauseApp();
				Thread.sleep(300);
			}
		}
	}

	@Test
	public void remainingTimeToScore() throws Exception {
		GameScreen game = held().game;
		Harness.set(GameScreen.class, "playerState", 2);
		game.score = 0;
		// 1:30.6 is 1*600 + 30*10 + 6 = 906 tenths in the sum checked at the end.
		game.minutes = 1;
		game.seconds = 30;
		game.tenths = 6;
		Harness.set(game, "speed", 8);
		Harness.set(game, "scrollPos", get(game, "trackLength") - 1);
		game.tick();
		assertEquals(2, game.state);
		while (game.state == 2)
			game.tick();
		assertEquals(1900, game.targetScore);
		assertEquals(5, game.state);
		// In state 5 the first tick adds 14; once the score reaches 1900 the clock sum is zero.
		game.tick();
		assertEquals(14, game.score);
		for (int i = 0; i < 1000 && game.score != game.targetScore; i++)
			game.tick();
		assertEquals(1900, game.score);
		assertEquals(0, game.minutes * 600 + game.seconds * 10 + game.tenths);
		// As at the race ends, 20 ticks keep level 0 and the 21st moves to level 1, paused.
		for (int i = 0; i < 20; i++)
			game.tick();
		assertEquals(0, game.levelIndex);
		game.tick();
		assertEquals(1, game.levelIndex);
		assertTrue(game.paused);
	}
}
