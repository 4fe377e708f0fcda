/*
 * Runs a grid puzzle on a MIDP Canvas. A square board of size×size cells has some cells removed,
 * and the player steers a marker with the arrow keys from a random start cell through every
 * remaining cell, each only once, and back to the start. The constructor sizes the board from the
 * canvas, builds one FElement per cell, then newgame lays out the removed cells and the start.
 * Cells share the outer class's geometry, images and startid, and draw themselves onto an
 * off-screen background image. paint copies that image and overlays the marker, and each key press
 * goes through getZiel, markmove and then move for the win check.
 */
import java.io.IOException;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class StingyFarmerGrid extends Canvas implements CommandListener {
	int size = 3;
	int elcountb , elcounth ;  // anzahl x/y Elemente
	int elcount;  // anzahl Gesamt-Elemente
	int cw,ch;  // canvas-Breite und Höhe
	int gw,gh;  // Grid-Breite und Höhe
	int gx,gy;  // Grid-X und Y-Position (glz Abstand rechts/links/oben zum Anfang des Grid
	int elw,elh,elv; // Elemenet-Breite und Höhe, Vertikalabstand Bild zu Rand
	/**
	 * Cell the marker is on; leftid is the cell it just left, -1 when there is none.
	 */
	int markedid = 0;
	int leftid = 0;
	int startid = 0;
	boolean found = false;
	int gsts = 0;  // 0=  , 1= läuft, 2=GEWONNEN
	int mnusts = 0;  //  0=Spiel, 1=Menü
	
	Font gfont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
	Font gfont2 = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	MIDlet anw;
	Display disp;
	Command cend,cneu,cagain;
	Random rand;
	String testinfo="Test: ";
	/**
	 * Cells indexed row by row, so on a 3-wide board id 5 is row 1, column 2.
	 */
	FElement[] field;
	Date heute = new Date();
	Image[] imC;  // Bilder Grafik Circlus
	Image imBG;  // Hintergrund-Grafik, wird von jedem Element gezeichnet
	/**
	 * Graphics of imBG; cells draw here, so a repaint only needs one image copy plus the marker.
	 */
	Graphics bggr; 
	int picsize = 30;
	String errtxt = "";

	/**
	 * One board cell; in and out hold the ids of the cells the marker came from and went to, -1
	 * when unset.
	 */
	class FElement {
		int id;
		String anz;
		int sts = 1;  // 0=nicht vorhanden, 1=leere zelle im weg, 2=Startzelle
		int count = 0;  // anzahl Bewegungen auf diesem Feld bereits
		int in = -1;
		int out = -1;
		StingyFarmerGrid grid;
		boolean winnerfield = false;
		int x = 0;
		int y = 0;

		/**
		 * x and y are computed once from gx, gy, gw and gh, so lvlInit must already have run.
		 */
		public FElement(int i,StingyFarmerGrid gr) {
			id = i;
			anz = ""+id;
			grid = gr;
			x = this.getX(id);
			y = this.getY(id);
		}
		/**
		 * Passing -1 keeps sts, which lets Again reuse the same removed cells and start while
		 * clearing the walked path.
		 */
		public void reinit(int newsts) {  // sts = -1->wird nicht auf 0 gesetzt
			if (newsts > -1) {
				sts = newsts;
			}
			in = -1;
			out = -1;
			count = 0;
		}
		/**
		 * Every cell not in the way string is removed, cells on it become open, and the start cell
		 * gets sts 2.
		 */
		public void prepare(String way,String leer) {  // startelement wird setzt sts = 2
			this.reinit(0);
			if (way.indexOf(";"+id+";") > -1) {
				sts = 1;
			}
			if (id == startid) {
				sts = 2;
			}
		}
		/**
		 * Removes an open cell if it is in the leer list or has fewer than two open unvisited
		 * neighbours, since such a cell cannot be passed through on a closed tour; removed cells
		 * never fail again, so the caller's repeat loop ends.
		 */
		public boolean fail(String leer) {  // wenn fail -> true
			if (sts != 0) {
				if (leer.indexOf(";"+id+";") > -1) {
					sts = 0;
					return true;
				} else {
					int wege = 0;
					for (int i = 1;i < 5;i++) {
						if (getZiel(id,i) > -1) {
							wege++;
						}
					}
					if (wege < 2) {
						sts = 0;
						return true;
					}   
				}
			}
			return false;
		}
		/**
		 * Example: id 5, size 3, gw 234, gx 3 gives column 2, 2*234/3 = 156, so x = 159.
		 */
		protected int getX(int id) {
			return gx + ((id % elcountb ) * gw /elcountb) ;
		}
		
		
		protected int getY(int id) {
			return gy + ((id / elcountb ) * gh /elcounth);
		}
		/**
		 * Removed cells draw nothing; an unvisited open cell is yellow, a visited one green with
		 * its path segment, and the start cell blue.
		 */
		public void printElement(Graphics g,int id) {
			// Spielfeld ohne Grid/Rand
			if (sts != 0) {
				if (1 == sts) {  // leeres Element frei für Bewegungen
					if (0 == count) {   // unbenutzt
						g.setColor(255,255,150);
						g.fillRoundRect(x,y,elw,elh,elw/2,elh/2);
						g.setColor(0);
						g.drawRoundRect(x,y,elw,elh,elw/2,elh/2);
						g.drawImage(imC[0],x+(elw-imC[0].getWidth())/2, y+(elh-imC[0].getHeight())/2,Graphics.TOP|Graphics.LEFT);
					}
					if (1 == count) {  // 1mal benutzt, markiert
						g.setColor(150,255,150);
						g.fillRoundRect(x,y,elw,elh,elw/2,elh/2);
						g.setColor(0);
						g.drawRoundRect(x,y,elw,elh,elw/2,elh/2);
						g.drawImage(imC[1],x+(elw-imC[1].getWidth())/2, y+(elh-imC[1].getHeight())/2,Graphics.TOP|Graphics.LEFT);
						this.printline(g);
						
					}
				} else if (2 == sts) {  // Startelement -> sts = 2
					this.printline(g);
					g.setColor(180,180,180);
					g.fillRect(x,y,elw,elh);
					g.setColor(0,0,255);
					g.fillRoundRect(x,y,elw,elh,elw/2,elh/2);
					g.setColor(0);
					g.drawRoundRect(x,y,elw,elh,elw/2,elh/2);				 
				}
			}
		}
		/**
		 * Draws the path segment between this cell's centre and its predecessor as a filled
		 * rectangle two pixels thick: for neighbours one offset is zero, so a predecessor 78
		 * pixels to the left gives an 80×2 bar. The rectangle starts at whichever cell lies
		 * further left or up, as flagged by vorw.
		 */
		public void printline(Graphics g) {
			if (in != -1) {
				boolean vorw = false;
				int tw = field[in].x - x;
				if (tw < 0) {
					tw *= -1;
					vorw = true;
				}
				tw += 2;
				int th =  field[in].y - y;
				if (th < 0) {
					th *= -1;
					vorw = true;
				}
				th += 2;
				g.setColor(0,0,255);
				if (vorw) {
					g.fillRect(field[in].x+elw/2-1 ,field[in].y+elh/2-1,tw,th);
				} else {
					g.fillRect(field[id].x+elw/2-1,field[id].y+elh/2-1,tw,th);
				}
				// A start predecessor is redrawn whole instead of just getting the path image.
				if (field[in].sts != 2) {
					g.drawImage(imC[2],field[in].x + (elw-imC[2].getWidth())/2,field[in].y + (elh-imC[2].getHeight())/2,Graphics.TOP|Graphics.LEFT);
				} else {
					 field[in].printElement(g, in);
				}
			}
			 g.drawImage(imC[2],x+(elw-imC[2].getWidth())/2,y+(elh-imC[2].getHeight())/2,Graphics.TOP|Graphics.LEFT);
		}
		/**
		 * Marker dot: red when no neighbour can be entered, blue otherwise, white while on the
		 * start cell.
		 */
		public void showmark(Graphics g,int id) {
			g.setColor(255,0,0);  // keine Verbindung
			for (int i = 0; i < 4; i++) {
				if (grid.getZiel(id, i+1) >= 0) {
					g.setColor(0,0,255);
					break;
				}
			}
			if (sts == 2) { // start
				g.setColor(255,255,255);
			}
			g.fillArc(x+(elw/2)-7, y+(elh/2)-7, 14, 14, 0, 360);
		}
	}
	

	/**
	 * lvlInit runs before the cells are built because FElement reads the grid geometry in its
	 * constructor.
	 */
	public StingyFarmerGrid(int size_, StingyFarmer anw_) {
		anw = anw_;
		disp = Display.getDisplay(anw);
		rand = new Random();

		size = size_;
		lvlInit();
		
		field =  new FElement[elcount];
		for (int i = 0;i < elcount;i++) {
			field[i] = new FElement(i,this);
		}
		this.newgame(1);
		this.setCommandListener(this);
		cneu = new Command("New", Command.SCREEN, 1);
		addCommand(cneu);
		cagain = new Command("Again", Command.SCREEN, 3);
		addCommand(cagain);
		cend = new Command("End", Command.EXIT, 1);
		addCommand(cend);
	}
	
	
	

	/**
	 * typ 0 clears the path on the same board, typ 1 builds a new board by pruning, typ 2 builds
	 * one from a searched path; all end with the marker on the start and a full background redraw.
	 */
	protected void newgame(int typ) {
	  // erzeugt neues Spielfeld
		String leerlist = "";
		if (typ == 0) { // same again
		  for (int i = 0; i < field.length;i++) {
			  field[i].reinit(-1);
		  }
		}
		if (typ == 1) { // neues Spielfeld (auch für init)
			boolean failed = false;
			// If pruning removed the start cell, the whole layout is rolled again.
			do {  // wiederholen bis das Start-Element vorhanden ist
			  for (int i = 0; i < field.length;i++) {
				  field[i].reinit(1);
			  }
			  startid = this.getzfzahl(elcount)-1;
			  leerlist = getleer();
			  // Removing one cell can leave a neighbour with fewer than two exits, so passes
			  // repeat until one removes nothing.
			  do {
				  failed = false;
				  for (int i = 0; i < field.length;i++) {
					  if (field[i].fail(leerlist)) {
						  failed = true;
					  }
				  }
			  } while (failed);
			   
			} while (field[startid].sts == 0);
			// Set after pruning, so fail treats the start like any other open cell.
			field[startid].sts = 2;
		}
		if (typ == 2) {
		  for (int i = 0; i < field.length;i++) {
			  field[i].reinit(1);
		  }
		  startid = this.getzfzahl(elcount) - 1;
		  leerlist = getleer();
		  found = false;
		  String weg = ";" + getway(startid,";"+startid+";",leerlist,0);
		  for (int i = 0; i < field.length;i++) {
			  field[i].prepare(weg,leerlist);
		  }
		  
		}
		markedid = startid;
		leftid = -1;
		this.printBG();
		gsts = 1;
	}
	
	
	protected String getleer() {
		// Picks size/2 rounded down distinct random cells other than startid, e.g. 1 for size 3
		// and 2 for size 4, as ";a;b;" so a cell can be found with indexOf(";"+id+";").
		final int max = (size - (size%2))/2;
		int anz = 0;
		String leerlist = ";";
		int candid = 0;
		while (anz < max) {
			candid = this.getzfzahl(elcount) -1;
			if (candid == startid || leerlist.indexOf(";"+candid+";") > -1) {
				
			} else {
				leerlist += candid+";";
				anz++;
			}
		}
		return leerlist;
	}
	
	/**
	 * Depth-first search from id over open, unvisited cells that are neither in leer nor already
	 * in way, looking for a neighbour equal to startid; it keeps the longest candidate string
	 * found at this level.
	 */
	protected String getway(int id,String way,String leer,int ebene) {
		String newway = "";
		String subway = "";
		for (int o = 1;o < 5;o++) {
			int fidnr = this.getZiel(id, o);
			if (fidnr != -1) {
				if (fidnr == startid) {
					subway = ""+startid+";";
					if (subway.length() > newway.length()) {
						newway = fidnr+";"+subway;
					}
					// A return to the start deep enough stops the whole search through found: for
					// size 4 the limit is 16-4-4 = 8, so depth 9 or more is needed.
					if (ebene > (elcount-size-size)) {
						found = true;
						return newway;
					}
				} else {
					if (leer.indexOf(";"+fidnr+";") > -1 ||  way.indexOf(";"+fidnr+";") > -1) {
						// gibt nicht geht nicht
					} else {
						subway = getway(fidnr,way+fidnr+";",leer,ebene+1);
						if (subway != "") {
							if (subway.indexOf(";"+startid+";")  > 0 && subway.length() > newway.length()) {
								newway = fidnr+";" + subway;
							}
							if (found) {
								return newway;
							}
						}
					}
				}
			}
		}
		return newway;
	}
	

	/**
	 * Keeps the marker position and running state across the call to mixen.
	 */
	protected void nextmix() {
		int oldmark = markedid;
		this.mixen(3);
		markedid = oldmark;
		gsts = 1;
	}
	
	protected boolean lvlInit() {
		elcountb = size;
		elcounth = size;
		elcount = elcountb * elcounth;
		
		
		cw = this.getWidth();
		ch = this.getHeight();
		gw = cw;
		gh = ch;
		if (gw < gh) {  // Baue Spielfeld möglichst groß
			gh = gw - 5;
			gw -= 5;
		} else {
			gw = gh - 5;
			gh -= 5;
		}
		// Trimming to a multiple of the cell count keeps all cells equal: a 240×320 canvas with
		// size 3 turns 235 into 234, giving 78-pixel cells at gx 3, gy 43.
		gw -= (gw % elcountb);
		gh -= (gh % elcounth);
		gx = (cw - gw)/2;
		gy = (ch - gh)/2;
		elw = gw / elcountb;
		elh = gh / elcounth;
		elv = (elw - picsize)/2;
		
		
		imBG = Image.createImage(this.getWidth(),this.getHeight());
		bggr = imBG.getGraphics(); 
		imC = new Image[3];
		for (int imgnr = 0; imgnr < 3;imgnr++) {
			try {
				// Names join picsize and the index, e.g. /s300.png; a failed load leaves a 1×1
				// image so drawing still works, and an error text is shown.
				imC[imgnr] = Image.createImage("/s"+picsize+imgnr+".png");
			} catch (IOException ioe) {
				imC[imgnr] = Image.createImage(1,1);
				errtxt = "zu wenig Speicher";
			}
			
		}
		
		markedid = -1;
		leftid = -1;				  
	  return true;
	}

	public void commandAction(Command c, Displayable d) {
		if (c == cend) {
			anw.notifyDestroyed();
		}
		if (c == cneu) {
			this.newgame(1);
			this.repaint();
		}
		if (c == cagain) {
			this.newgame(0);
			this.repaint();
		}
	}

	protected void paint(Graphics g) {
	 	this.ausgabe(g);
	}
	  
	   /**
	    * The marker is drawn straight to the screen on each paint rather than into imBG, so moving
	    * it needs no background redraw.
	    */
	   public void ausgabe(Graphics g) {
		   g.drawImage(imBG,0,0,Graphics.TOP|Graphics.LEFT);
		   if(gsts > 1) {
			 g.setFont(gfont);
			 g.setColor(0);
			 g.drawString("GEWONNEN!",gx+(gw/2),gy+(gh/2),Graphics.TOP|Graphics.HCENTER);
		   } else {  // läuft
			   field[markedid].showmark(g, markedid);
		   }
		   if(errtxt != "") {
			 g.setFont(gfont2);
			 g.setColor(0);
			 g.drawString(errtxt,gx+(gw/2),gy+(gh/4),Graphics.TOP|Graphics.HCENTER);
		   }
	   }
	   
	   /**
	    * Called once per new round; single moves redraw only the entered cell.
	    */
	   public void printBG() {  // print feld ohne Marker (nur 1x mit neuer Runde)
		   bggr.setColor(180,180,180);
		   bggr.fillRect(0,0,cw,ch);
		   for (int i=0;i < elcount;i++) {
			   field[i].printElement(bggr,i);
		   }
	   }
	
	/**
	 * Direction 1 right, 2 down, 3 left, 4 up; returns -1 off the board, past a row edge, or on a
	 * removed or already visited cell. Example on a 3-wide board: right from 2 gives 3, and 3 % 3
	 * == 0 marks a wrap into the next row, so -1.
	 */
	protected int getZiel(int cellid,int dir) {  // wenn machbar -> returnt feldnr
		int zielid = -1;
		int minid = 0;
		int maxid = elcount - 1;
		switch(dir) {
			case 1: // right
				zielid = cellid+1;
				if (zielid % elcountb == 0) {
					zielid = -1;
				}
				break;
			case 2: // down
				zielid = cellid + elcountb;
				if (zielid > maxid) {
					zielid = -1;
				}
				break;
			case 3: // left
				if (cellid % elcountb == 0) {
					zielid = -1;
				} else {
					zielid = cellid - 1;
				}
				break;
			case 4: // up
				zielid = cellid - elcountb;
				if (zielid < minid) {
					zielid = -1;
				}
				break;
		}
		if (zielid >= 0) {
			if (field[zielid].sts == 0) {
				return -1;
			}
			if (field[zielid].count > 0) {
				return -1;
			}
		}
		return zielid;
	}

	/**
	 * Returns 0 and changes nothing when blocked; otherwise records the step in both cells and
	 * redraws only the entered cell into imBG, which also draws its segment back to leftid.
	 */
	protected int markmove(int dir) { // prüft ob machbar
		// returns 1=move
		int zielid = getZiel(markedid,dir);
		if (zielid == -1) {
			return 0;
		}
		leftid = markedid;
		markedid = zielid;
		field[leftid].out = markedid;
		field[markedid].count++;
		field[markedid].in = leftid;
		field[markedid].printElement(bggr,markedid);
		return 1;
	}
	
	/**
	 * The start's count stays 0 until the marker re-enters it, so the count check also requires
	 * the return.
	 */
	protected boolean winner() {  // Marker wieder auf Start und jede Zelle betreten
		if (markedid != startid) {
			return false;
		}
		for (int i = 0; i < elcount; i++) {
			if (field[i].sts != 0 && field[i].count == 0) {
				return false;
			}
		}
		return true;
	}
	  protected void showWinnerInfo() {
		    Alert al = new Alert("WINNER", "You are a Winner!", null, null);
		    al.setTimeout(2000);
		    disp.setCurrent(al,this);

	  }
	
	  protected void showInfo(String txt) {
		    Alert al = new Alert("INFO", txt, null, null);
		    al.setTimeout(5000);
		    disp.setCurrent(al,this);

	  }
	  /**
	   * Returns 1..max; callers subtract 1 to get a cell id.
	   */
	  protected int getzfzahl(int max) {
		  return Math.abs(rand.nextInt()) % max + 1;
	  }
	  
	  /**
	   * Linear search; false for an empty array.
	   */
	  protected boolean elinlist(int el,int[] list) {
		  	for (int i = 0; i < list.length; i++) {
		  		if (el == list[i]) {
		  			return true;
		  		}
		  	}
		  return false;
	  }

// for KeyControl (GameAction in Canvas)

protected void mixen(int anz_) {
	
}

/**
 * Ignored unless gsts is 1; with mnusts nonzero the keys do nothing, otherwise the arrows map to
 * getZiel directions. Every key, moving or not, then goes through move for the win check and
 * repaint.
 */
protected void keyPressed(int keyCode) {

  int ga = this.getGameAction(keyCode);
   if (gsts != 1) {
	   return;  // nur wenn Spiel läuft
   }
	if (mnusts != 0) {  //nur menu-movement
	  switch(ga) {
	  case Canvas.RIGHT:  // RIGHT
		  break;
	  case Canvas.LEFT:  // LEFT
		  break;
	  case Canvas.FIRE:  // FIRE
		  break;
	  }
	} else {  // movement
	  switch(ga) {
	  case Canvas.UP:  // UP
		  markmove(4);
		  break;
	  case Canvas.LEFT:  // LEFT
		  markmove(3);
		  break;
	  case Canvas.RIGHT:  // RIGHT
		  markmove(1);
		  break;
	  case Canvas.DOWN:  // DOWN
		  markmove(2);
		  break;
	  case Canvas.FIRE:  // FIRE
		  break;
	  }
	}
	this.move(ga);
}

/**
 * Held keys do nothing, so each step needs its own press.
 */
protected void keyRepeated(int keyCode) {
}


/**
 * Once winner holds, gsts 2 blocks further keys, and the alert returns to this canvas, which then
 * shows GEWONNEN instead of the marker.
 */
protected int move(int dir) {
	if (gsts == 1) {

    	if (this.winner()) {
    		gsts = 2;
    		this.showWinnerInfo();
    		
    	} else {
    		this.repaint();
    	}
    }
  return 1;
}
}
