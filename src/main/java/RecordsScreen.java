/*
 * Draws the high-score table from the saved names and scores, one striped row per entry, with the
 * row at currRow inverted to white text on black.
 */
import javax.microedition.lcdui.Graphics;

class RecordsScreen extends BaseCanvas {

	private App game;
	protected int currRow;
	protected int closeAction;
	protected int scroll;
	
	public RecordsScreen(App g) {
		super(g, true);
		game=g;
		
		// -1 matches no row, so nothing is highlighted.
		currRow=-1;
		scroll=0;
	}
	
	
	
	protected synchronized void paint(Graphics g) {
				
		g.setClip(0, 0, 96, 65);
		g.setFont(App.font);
		g.setColor(0xffffff);
		g.fillRect(0, 0, 96, 65);
		g.setColor(0x333399);
		g.drawRect(0, 2, 96-1, 65-3);
		
		int i, y, color, box;
		for (i=game.save.names.length-1;i>=0;i--) {
			// Row i sits one line below row i-1, and the first line is left for frame 11 drawn at
			// the top.
			y=4+game.lineHeight*(i+1);
			// the highlighted row is drawn inverted
			if (currRow==i) {
				color=0xffffff;
				box=0;
			} else {
				color=0;
				box=Palette.rowColors[i&1];
			}
			
			g.setColor(box);
			g.fillRect(1, y-1, 96-2, game.lineHeight+1);
			
			g.setColor(color);
			g.drawString(game.save.names[i], 2, y, Graphics.TOP|Graphics.LEFT);
			g.drawString(""+game.save.scores[i], 94, y, Graphics.TOP|Graphics.RIGHT);
			
		}
		game.sprites.drawFrame(g,11,48,0,Graphics.TOP|Graphics.HCENTER);
		super.paintContent(g);
	}
}
