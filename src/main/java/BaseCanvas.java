/*
 * Base full-screen canvas that maps the two soft keys to Commands, draws their labels or icons,
 * and tracks whether the screen accepts input. Screens start inactive and become active in
 * showNotify. Hiding an active screen pauses the app, and deactivate returns the screen to the
 * inactive state, showing a clock icon when showLogo is set.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

class BaseCanvas extends FullCanvas {
	App app;
	public int itemHeight;
	public int softKeyWidth;
	
	/**
	 * Slot 0 is the left soft key (code -6) and slot 1 the right one (code -7).
	 */
	protected String[] softKeyLabels={null,null};
	protected int[] softKeyTypes={0,0};
	Command[] softKeys={null,null};
	CommandListener cl;
	/**
	 * While true, key presses are ignored and the soft keys are not drawn.
	 */
	protected boolean inactive;
	protected boolean pausedByHide;
	protected boolean showLogo;
	
	public BaseCanvas(App g, boolean showLogo) {
		this.app=g;
		itemHeight=app.lineHeight+2;
		softKeyWidth=App.font.stringWidth("Select")+2;
		inactive=true;
		pausedByHide=false;
		this.showLogo=showLogo;
	}
	
	protected synchronized void paint(Graphics g) {
		paintContent(g);
	}
	
	// clock icon shown while the screen is busy
	protected void drawLogo(Graphics g) {
		int x = 48, y = 32, r = 5;
		g.setColor(0xFFFFFF);
		g.fillArc(x - r - 1, y - r - 1, r*2 + 3, r*2 + 3, 0, 360);
		g.setColor(0);
		g.drawArc(x - r, y - r, r*2, r*2, 0, 360);
		g.drawLine(x, y, x, y - r + 2);
		g.drawLine(x, y, x + r - 3, y);
	}
	
	protected void paintContent(Graphics g) {
		g.setClip(0,0,96,65);
		
		if (inactive) {
		
			if (showLogo) drawLogo(g);
		
		} else {			
			if (softKeyLabels[0] != null)
				if (softKeyTypes[0]!=5) drawSoftKey(g, softKeyLabels[0], 0, softKeyTypes[0]);
			if (softKeyLabels[1] != null)
				if (softKeyTypes[1]!=5) drawSoftKey(g, softKeyLabels[1], 1, softKeyTypes[1]);
		
		}
	}
	
	protected void setSoftKeys(Command ok, Command cancel, CommandListener cl) {
		if (ok!=null) {
			// A BACK command with priority 1 goes to the left slot and the other command to the
			// right; e.g. an ok of type BACK with priority 1, given with a cancel, puts ok left
			// and cancel right.
			if ((ok.getCommandType()==Command.BACK)&&(ok.getPriority()==1)) {
				softKeys[0]=ok;
				softKeys[1]=cancel;
			} else {
				softKeys[0]=cancel;
				softKeys[1]=ok;
			}
		} else if (cancel!=null) {
			if ((cancel.getCommandType()==Command.BACK)&&(cancel.getPriority()==1)) {
				softKeys[0]=cancel;
				softKeys[1]=ok;
			} else {
				softKeys[0]=ok;
				softKeys[1]=cancel;
			}
		} else {
			softKeys[0]=ok;
			softKeys[1]=cancel;
		}
		this.cl=cl;
		if (softKeys[0]!=null) softKeyLabels[0]=softKeys[0].getLabel();
		else softKeyLabels[0]=null;

		if (softKeys[1]!=null) softKeyLabels[1]=softKeys[1].getLabel();
		else softKeyLabels[1]=null;
		
		// special labels select an icon instead of text
		for (int i=0;i<2;i++) {
			// Type 0 draws the label as text, types 1 to 3 draw icons, and type 5 hides the key,
			// although pressing it still fires its command.
			if (softKeys[i]!=null) {
				if (softKeyLabels[i].equals("_selectB")) {
					softKeyTypes[i]=1;
				} else if (softKeyLabels[i].equals("_selectW")) {
					softKeyTypes[i]=2;
				} else if (softKeyLabels[i].equals("OK")) {
					softKeyTypes[i]=3;
				} else if (softKeyLabels[i].equals("_empty")) {
					softKeyTypes[i]=5;
				} else
					softKeyTypes[i]=0;
			}
		}
		
		
		
	}
	
	protected void drawSoftKey(Graphics g, String str, int num, int type) {
		if (str==null) return;
		int id=-1;
		int x,a;
		if (num==0) {
			x=0;
			a=Graphics.LEFT;
		} else {
			x=96-1;
			a=Graphics.RIGHT;
		}
		switch (type) {
			case 0:
				// Text keys are black boxes itemHeight tall at the bottom, and the right one is
				// moved left from x=95 by its width.
				int y=65-itemHeight;
				if (x>0) x-=softKeyWidth;
				g.setColor(0);
				g.fillRect(x,y, softKeyWidth+2, itemHeight);
				g.setColor(0xffffff);
  				g.setFont(App.font);
  				
  				g.drawString(str,x+softKeyWidth/2+1, ++y,Graphics.HCENTER|Graphics.TOP);
				break;
			case 1:
				id=7;
				break;
			case 2:
				id=6;
				break;
			case 3:
				id=8;
		}
		
		// Text keys leave id at -1 and return here; icons are bottom-anchored at the side of their
		// key.
		if (id<0) return;
		
		
		app.sprites.drawFrame(g,id,x,65,Graphics.BOTTOM|a);
	}
	
	protected void keyPressed(int keyCode) {
		if (inactive) return;
		if (isShown()==false) return;
		switch (keyCode) {
			case -7:
				if (softKeys[1]!=null) cl.commandAction(softKeys[1], this);
				return;
			case -6:
				if (softKeys[0]!=null) cl.commandAction(softKeys[0], this);
				return;
		}		
	}
	
	protected void deactivate() {
		inactive=true;
		pausedByHide=false;
		
		if (showLogo) {
			repaint();
			serviceRepaints();
			Thread.yield();
		}
	}
	
	/**
	 * pausedByHide records whether this hide paused an active screen.
	 */
	public void hideNotify() {
		if (!inactive) {
			pausedByHide=true;
			app.pauseApp();
		} else
			pausedByHide=false;
	}

	public void showNotify() {
		app.startApp();
		// Input is enabled only after startApp returns.
		inactive=false;
	}

} // end of class BaseCanvas
