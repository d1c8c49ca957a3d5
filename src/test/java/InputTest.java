/*
 * Loads a two-object doll into plain Kiss and checks mouse and key input. The tests drag free and
 * fixed objects, and switch sets and palette groups by key and by clicking the boxes near the
 * map's top left.
 */
import static org.junit.Assert.*;

import java.awt.Event;
import java.awt.Point;

import org.junit.Rule;
import org.junit.Test;

public class InputTest {
    @Rule
    public Doll doll = new Doll();

    // A 100x80 map; object #1 (10x10) at 50,50, object #2 fixed with weight 2 at 20,50;
    // cells in the given sets, palette groups black/red and white/green.
    Kiss load(String sets) throws Exception {
	doll.write("p.kcf", Doll.palette(12, new int[] { 0, 0xff0000 }, new int[] { 0xffffff, 0x00ff00 }));
	doll.write("a.cel", Doll.solid(10, 10, 1));
	// #2.2 gives object 2 fix value 2, and the two '$0' lines place objects 0, 1 and 2 alike in
	// both sets.
	doll.write("doll.cnf", ("(100,80)\n%p.kcf\n#1 a.cel " + sets + "\n#2.2 a.cel " + sets + "\n"
				+ "$0 0,0 50,50 20,50\n$0 0,0 50,50 20,50\n").getBytes());
	return doll.start(new Kiss(), "cnf_name", "doll.cnf");
    }

    static Event event(Kiss kiss, int modifiers) {
	return new Event(kiss, 0, Event.MOUSE_DOWN, 0, 0, 0, modifiers);
    }

    static Point at(Kiss kiss, int mark) {
	return (Point)kiss.sets[kiss.cset].elementAt(mark);
    }

    static void click(Kiss kiss, int x, int y) {
	drag(kiss, x, y, x, y);
    }

    static void drag(Kiss kiss, int x, int y, int x2, int y2) {
	kiss.mouseDown(event(kiss, 0), x, y);
	kiss.mouseDrag(event(kiss, 0), x2, y2);
	kiss.mouseDrag(event(kiss, 0), x2, y2);
	kiss.mouseUp(event(kiss, 0), x2, y2);
    }

    @Test
    public void dragMovesAFreeObject() throws Exception {
	Kiss kiss = load(":0 1");
	drag(kiss, 52, 53, 60, 70);
	// #1 is grabbed 2,3 inside its 50,50 origin and dropped at 60,70, so the origin lands at
	// 58,67. It is drawn red, group 0's index 1, while 57,66 lies outside it.
	assertEquals(new Point(58, 67), at(kiss, 1));
	assertEquals(0xff0000, Doll.rgb(kiss, 58, 67));
	assertEquals(0, Doll.rgb(kiss, 57, 66));
    }

    @Test
    public void pullsFreeAFixedObject() throws Exception {
	Kiss kiss = load(":0 1");
	drag(kiss, 22, 52, 40, 60);
	// Fix value 2 keeps the first pull in place and drops to 1.
	assertEquals(new Point(20, 50), at(kiss, 2));
	assertEquals(1, kiss.fix[2]);

	// The next pull frees it, and the same drag moves it.
	drag(kiss, 22, 52, 40, 60);
	assertEquals(0, kiss.fix[2]);
	// Once free, the drag's 18,8 offset moves #2 from 20,50 to 38,58.
	assertEquals(new Point(38, 58), at(kiss, 2));
    }

    @Test
    public void setsAndPalettesChangeByKeyAndBox() throws Exception {
	Kiss kiss = load(":0 1");
	// Key '1' picks set 1, and the box at 3,5 goes back to set 0. With Alt, '1' picks palette
	// group 1 and turns #1's index 1 green; the box at 3,15 restores group 0.
	kiss.keyDown(event(kiss, 0), '1');
	assertEquals(1, kiss.cset);
	click(kiss, 3, 5);
	assertEquals(0, kiss.cset);
	kiss.keyDown(event(kiss, Event.ALT_MASK), '1');
	assertEquals(1, kiss.curcol);
	assertEquals(0x00ff00, Doll.rgb(kiss, 50, 50));
	click(kiss, 3, 15);
	assertEquals(0, kiss.curcol);
	assertEquals(0xff0000, Doll.rgb(kiss, 50, 50));
    }

    @Test
    public void paletteBoxesAnswerInAOneSetDoll() throws Exception {
	Kiss kiss = load(":0");
	click(kiss, 13, 15);
	assertEquals(1, kiss.curcol);
    }

    @Test
    public void draggingAcrossThePaletteRowRedrawsItsBoxes() throws Exception {
	Kiss kiss = load(":0");
	kiss.mouseDown(event(kiss, 0), 50, 50);
	kiss.mouseDrag(event(kiss, 0), 10, 12);
	kiss.mouseDrag(event(kiss, 0), 50, 50);
	// Dragging #1 over 10,12 and away leaves box 1's white outline drawn again.
	assertEquals(0xffffff, Doll.rgb(kiss, 10, 12));	// box 1's outline
    }
}
