/*
 * Shows multi-line text split on newlines, with an optional icon, paging by whole screens on
 * UP/DOWN and drawing arrows when more rows lie above or below. setText recomputes the layout and
 * the line-break offsets, paint draws rows from topRow through AlphabetData, and keyPressed moves
 * topRow.
 */
import javax.microedition.lcdui.Graphics;

class TextPanel extends BaseCanvas {
	private App game;

	private String text;
	// positions of the line breaks in the text
	private int[] strChars;
	private int numRows;
	/**
	 * Index of the first row drawn, kept at a multiple of textRows by paging and reset to 0 by
	 * setText.
	 */
	protected int topRow;
	
	private int arrowColor=0;
	private int backColor=0xffffff;
	private int textAlign=Graphics.LEFT;
	private int textIcon=-1;
	private int textXStart=0;
	private int textYStart;
	private int textHeight;
	private int textRows;
	private int iconFlags;
	private int iconSprite;
	
	/**
	 * While true, paint draws the clock icon instead of the soft keys; setText sets it while it
	 * rebuilds the layout.
	 */
	private boolean waitMode;
	private boolean bordered;
	private int borderColor;

	public TextPanel(App g, String text, int align, int x, int y, int maxHeight, int iconSprite, int iconNum, int iconFlags, boolean showLogo, int borderColor, boolean bordered) {
		super(g, showLogo);
		game = g;
		this.borderColor=borderColor;
		setText(text, align, x, y, maxHeight, iconSprite, iconNum, iconFlags, bordered);
	}

	public void setText(String text, int align, int x, int y, int maxHeight, int iconSprite, int iconNum, int iconFlags, boolean bordered) {
		this.bordered=bordered;
		waitMode = true;
		repaint();
		serviceRepaints();
		Thread.yield();
		topRow = 0;
		
		// An align of -1 keeps the previous alignment, and a y of -1 means the top.
		if (align!=-1) textAlign=align;
		this.iconSprite=iconSprite;
		textIcon=iconNum;
		this.iconFlags=iconFlags;
		textYStart=(y==-1) ? 0 : y;

		// textHeight and maxHeight are heights in pixels: the space above frame 8's height at the
		// bottom, limited by maxHeight. E.g. if frame 8 is 9 pixels tall and y is 0, 56 pixels give
		// 56/6 = 9 rows.
		textHeight = (65 - game.sprites.getFrameHeight(8)) - textYStart;
		if (maxHeight==-1||maxHeight>textHeight) {
			maxHeight=textHeight;
		} else {
			textHeight=maxHeight;
		}
		if (textYStart<0) textYStart = 0;
		textRows = textHeight / game.alphabet.getLineSpacing();

		textXStart=x;
		this.text = text;
		this.numRows = 1;
		int i, j;
		// A text with n newlines has n+1 rows; strChars holds the n newline offsets, and the final
		// row runs to the end of the text. E.g. ab, newline, cd gives 2 rows with strChars[0]=2.
		for (i = 0; i < this.text.length(); i++)
			if (this.text.charAt(i) == '\n')
				numRows++;
		strChars = new int[numRows];
		i = 0;
		j = 0;
		for (int k = 0; k < this.text.length(); k++) {
			if (this.text.charAt(k) == '\n')
				strChars[j++] = k;
		}
		waitMode = false;
		repaint();
		serviceRepaints();
		Thread.yield();
	}

	protected synchronized void paint(Graphics g) {
		
		g.setClip(0, 0, 96, 65);
		g.setColor(backColor);
		g.fillRect(0, 0, 96, 65);
		
		if (bordered) {
			g.setColor(borderColor);
			g.drawRect(0,0,96-1,65-1);
		}
		
		if (textIcon>=0) { // Draw icon
			int x, y;
			// Icon flags: 0x10 puts the icon at the top, otherwise it sits above frame 8, with 2
			// halving y; 4 puts it left, otherwise right, with 1 halving x to centre it.
			if ((iconFlags&0x10)==0x10) { // Anchor on top
				y=0;
			} else {
				y = (65 - game.sprites.getFrameHeight(8)) - game.game.sprites[iconSprite].getFrameHeight(textIcon);
				if ((iconFlags&2)==2) y/=2;
			}
			if ((iconFlags&4)==4) { // on the left
				x=0;
			} else { // centered or on the right
				x=96-game.game.sprites[iconSprite].getFrameWidth(textIcon);
				if ((iconFlags&1)==1) x/=2;
				
			}
			
			game.game.sprites[iconSprite].drawFrame(g,textIcon,x,y,Graphics.TOP|Graphics.LEFT);
		}
		
		int startChar = 0;
		int currentRow = topRow;
		// A row after the first starts one character past the previous row's newline.
		int lastRow = currentRow > 0 ? strChars[currentRow - 1] : 0;
		int currentRowTextY;

		if (currentRow > 0)
			startChar = lastRow + 1;

		for (int i = 0; i < textRows; currentRow++) {
			if (currentRow == numRows)
				break;
			currentRowTextY = textYStart + i * game.alphabet.getLineSpacing();
			if (currentRow + 1 == numRows)
				game.alphabet.drawText(g, text.substring(startChar), textXStart,
						currentRowTextY, textAlign);
			else
				game.alphabet.drawText(g,
						text.substring(startChar, strChars[currentRow]),
						textXStart, currentRowTextY, textAlign);
			startChar = strChars[currentRow] + 1;
			i++;
		}

		// scroll arrows
		g.setColor(arrowColor);
		// A down arrow right of centre shows when rows remain below, and an up arrow left of
		// centre shows when the view is scrolled.
		if (topRow + textRows < numRows) {
			g.fillRect(96 - 96 / 2 + 2, 65 - 5, 5, 1);
			g.fillRect(96 - 96 / 2 + 3, 65 - 4, 3, 1);
			g.fillRect(96 - 96 / 2 + 4, 65 - 3, 1, 1);
		}
		if (topRow > 0) {
			g.fillRect(96 - 96 / 2 - 4, 65 - 3, 5, 1);
			g.fillRect(96 - 96 / 2 - 3, 65 - 4, 3, 1);
			g.fillRect(96 - 96 / 2 - 2, 65 - 5, 1, 1);
		}
		
		if (waitMode) drawLogo(g);
		else super.paintContent(g);
	}

	public void keyPressed(int keyCode) {
		if (inactive)
			return;
		super.keyPressed(keyCode);
		if (!isShown()) return;
		int action = this.getGameAction(keyCode);
		boolean repaint = false;
		switch (keyCode) {
			case KEY_NUM2:
				action = UP;
				break;
			case KEY_NUM8:
				action = DOWN;
				break;
			case -7:
			case -6:
				action = 0;
				break;
		}
		switch (action) {
			case UP:
				if (topRow > 0) {
					if (game.save.isSoundOn()) {
						game.playSound(2);
					}
					// Paging moves a whole screen; e.g. 20 rows at 9 per screen give tops of 0, 9
					// and 18, and DOWN stops at 18 because 27 is not below 20.
					topRow -= textRows;
					if (topRow < 0) topRow = 0;
					repaint = true;
				}
				break;
			case DOWN:
				if (topRow + textRows < numRows) {
					if (game.save.isSoundOn())	{
						game.playSound(2);
					}
					topRow += textRows;
					repaint = true;
				}
				break;
		}
		if (repaint) {
			repaint();
			serviceRepaints();
		}
		Thread.yield();
	}
}
