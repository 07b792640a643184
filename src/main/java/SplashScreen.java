/*
 * Shows a logo until loading starts. After that it shows the background frame, with a black bar
 * below it that grows in proportion to progress out of maxProgress.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash screen with a loading progress bar.
 */
class SplashScreen extends BaseCanvas {
	private App game;
	private Image logo=null;
	private int maxProgress=10;
	private int progress;
	 

	protected SplashScreen(App g) {
		super(g,false);
		game=g;
		logo = App.loadImage("/c_logo.png");
	}

	protected synchronized void paint(Graphics g) {		
		g.setClip(0,0,96,65);
		g.setColor(0xffffff);
		g.fillRect(0, 0, 96, 65);
		
		if (progress==0) {
			g.drawImage(logo,48,65/2,Graphics.VCENTER|Graphics.HCENTER);
		} else {			
			int h=game.sprites.getFrameHeight(0);
			
			game.sprites.drawFrame(g, 0, 0,0,Graphics.TOP|Graphics.LEFT);
			g.setColor(0);
			// E.g. progress 5 of 10 fills 48 of the 96 pixels.
			g.fillRect(0,h,96*progress/maxProgress,65-h);
		}
		super.paintContent(g);
	}
	
	protected void setProgress(int progress) {
		// Ticks the game timer with 0 before and after storing the value, then forces an immediate
		// repaint.
		game.timer.pulse(0);
		Thread.yield();
		this.progress=progress;
		game.timer.pulse(0);
		repaint();
		serviceRepaints();
		Thread.yield();
	}
	
	protected void setMaxProgress(int maxProgress) {
		this.maxProgress=maxProgress;
	}
	
}
