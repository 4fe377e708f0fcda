/*
 * Tests the grid canvas by starting the StingyFarmer MIDlet in a headless emulator before each
 * test and then calling the grid's command and key handlers directly. newBoard makes layouts
 * repeatable by seeding the grid's random source before firing the new-board command. The tests
 * check the grid's fields afterwards, mostly through layout(), which joins every cell's sts.
 */
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

import static org.junit.Assert.*;

public class StingyFarmerGridTest {
	StingyFarmerGrid grid;

	@Before
	public void startMIDlet() throws InterruptedException {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "StingyFarmer"});
		// The MIDlet starts asynchronously, so this polls up to 100 times at 50 ms (about five
		// seconds); if no grid appears, the cast below fails or grid stays null.
		for (int i = 0; i < 100 && !(current() instanceof StingyFarmerGrid); i++) {
			Thread.sleep(50);
		}
		grid = (StingyFarmerGrid) current();
	}

	Displayable current() {
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	// seed 0: start cell 1, cell 8 removed
	//   0 S 2
	//   3 4 5
	//   6 7 -
	void newBoard(long seed) {
		// The generator must be replaced before the new-board command so that command builds the
		// board from this seed.
		grid.rand = new Random(seed);
		grid.commandAction(grid.cneu, grid);
	}

	void keys(int... actions) {
		for (int ga : actions) {
			// keyPressed takes device key codes, so each game action is converted first.
			grid.keyPressed(grid.getKeyCode(ga));
		}
	}

	String layout() {
		// Each sts value seen in these tests is one digit, so the string has one character per
		// cell, e.g. "121111110" for seed 0.
		String s = "";
		for (int i = 0; i < grid.elcount; i++) {
			s += grid.field[i].sts;
		}
		return s;
	}

	@Test
	public void startShowsBoardWithMarkerOnStartCell() {
		assertNotNull(grid);
		// Deleting every character except '2' leaves one per marked cell, so the board must hold
		// exactly one.
		assertEquals(1, layout().replaceAll("[^2]", "").length());
		assertEquals(2, grid.field[grid.startid].sts);
		assertEquals(grid.startid, grid.markedid);
		assertEquals("", grid.errtxt);
		// Draws onto an off-screen image of the canvas size, only to check that rendering does not
		// throw.
		grid.ausgabe(Image.createImage(grid.getWidth(), grid.getHeight()).getGraphics());
	}

	@Test
	public void arrowKeysEnterOnlyFreeNeighbours() {
		newBoard(0);
		assertEquals("121111110", layout());
		keys(Canvas.UP);  // edge
		assertEquals(1, grid.markedid);
		keys(Canvas.RIGHT);
		assertEquals(2, grid.markedid);
		// Moving from 1 to 2 links the cells: 2 is counted once, 1 points out to 2 and 2 records 1
		// as its way in.
		assertEquals(1, grid.field[2].count);
		assertEquals(2, grid.field[1].out);
		assertEquals(1, grid.field[2].in);
		keys(Canvas.RIGHT);  // edge, no wrap into the next row
		assertEquals(2, grid.markedid);
		keys(Canvas.DOWN, Canvas.DOWN);  // 5, then removed cell 8
		assertEquals(5, grid.markedid);
		keys(Canvas.LEFT, Canvas.RIGHT);  // 4, then visited cell 5
		assertEquals(4, grid.markedid);
		assertEquals(1, grid.field[5].count);
	}

	@Test
	public void newBoardKeepsOnlyCellsWithTwoOpenNeighbours() {
		newBoard(2);  // gap 3 leaves corners 0 and 6 with one neighbour each
		assertEquals("011021011", layout());
		for (int i = 0; i < grid.elcount; i++) {
			if (grid.field[i].sts != 0) {
				int open = 0;
				for (int dir = 1; dir < 5; dir++) {
					// A negative target means the step from cell i in direction dir (1 to 4) is
					// blocked.
					if (grid.getZiel(i, dir) >= 0) {
						open++;
					}
				}
				assertTrue("cell " + i, open >= 2);
			}
		}
		assertEquals(2, grid.field[grid.startid].sts);
		assertEquals(grid.startid, grid.markedid);
	}

	@Test
	public void againKeepsLayoutAndClearsPath() {
		newBoard(0);
		keys(Canvas.RIGHT, Canvas.DOWN);
		grid.commandAction(grid.cagain, grid);
		assertEquals("121111110", layout());
		assertEquals(1, grid.markedid);
		for (int i = 0; i < grid.elcount; i++) {
			assertEquals(0, grid.field[i].count);
			assertEquals(-1, grid.field[i].in);
			assertEquals(-1, grid.field[i].out);
		}
		assertEquals(1, grid.gsts);
	}

	@Test
	public void visitingEveryCellAndReturningToStartWins() {
		newBoard(0);
		// Traces 1, 2, 5, 4, 7, 6, 3, 0, covering all eight open cells before the step back to 1.
		keys(Canvas.RIGHT, Canvas.DOWN, Canvas.LEFT, Canvas.DOWN, Canvas.LEFT, Canvas.UP, Canvas.UP);
		assertEquals(1, grid.gsts);
		keys(Canvas.RIGHT);  // back into the start cell
		assertEquals(2, grid.gsts);
		assertEquals("WINNER", ((Alert) current()).getTitle());

		grid.commandAction(grid.cagain, grid);
		// The marker ends on cell 1, yet gsts stays 1, so this return is not counted as a win.
		keys(Canvas.RIGHT, Canvas.LEFT);  // back into the start cell too early
		assertEquals(1, grid.markedid);
		assertEquals(1, grid.gsts);
	}

	@Test
	public void endDestroysMIDlet() {
		grid.commandAction(grid.cend, grid);
		// After the end command, the emulator's Launcher becomes the current MIDlet.
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}
}
