/*
 * Asks for a name after a high score. showResult rebuilds the form with the score, the place and
 * the name field. save inserts the entry into the record arrays, stores them and switches the
 * display to game.recordsScreen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

class NameForm extends Form {
	private App game;
	public TextField data;
	protected int index;
	protected long score;
	protected boolean ready;

	/**
	 * Four items are appended so that showResult can always delete four before rebuilding.
	 */
	public NameForm(App g) {
		super("НОВЫЙ РЕКОРД!");
		game = g;
		// Takes at most 6 characters; constraint 0 allows any text.
		data = new TextField(null, game.save.playerName, 6,
				0
			);
		append("");
		append("");
		append("");
		append(data);
		ready = true;
	}
	
	public void setCommands(Command ok, Command cancel, CommandListener cl) {
		if (ok != null)
			addCommand(ok);
		if (cancel != null)
			addCommand(cancel);
		setCommandListener(cl);		
	}

	public void save() {
		// A blank name leaves the records unchanged.
		if (data.getString().trim().length() > 0) {
			game.save.playerName = data.getString().trim();
			// shift lower records down to make room for the new one
			for (int i = game.save.scores.length - 1; i > index; i--) {
				game.save.scores[i] = game.save.scores[i - 1];
				game.save.names[i] = game.save.names[i - 1];
				game.save.flags[i] = game.save.flags[i - 1];
			}
			game.save.scores[this.index] = this.score;
			game.save.names[this.index] = game.save.playerName;
			game.save.flags[this.index] = true;
			game.recordsScreen.currRow = index;
			game.save.saveData();
		}
		// A fresh field, filled with the stored name, is made for the next showResult.
		data = new TextField(null, game.save.playerName,
			6,
			0
			);
		
		System.gc();
		reset();
		game.display.setCurrent(game.recordsScreen);
	}

	protected void showResult(long score, int index) {
		delete(0);
		delete(0);
		delete(0);
		delete(0);
		append("Счёт: " + score + "\n");
		// index is zero-based, so index 0 is shown as place 1 with an exclamation mark.
		append("" + (index + 1) + " " + "место" + (index == 0 ? "!" : ".")
			+ "\n");
		append("Введи имя:\n");
		append(data);
		this.index = index;
		this.score = score;
		game.game.deactivate();
		game.display.setCurrent(this);	
	}

	protected void reset() {
		ready = true;
	}
} // end of class NameForm
