/*
 * Loads a four-object doll with an FKiSS script and drives it with mouse presses. It checks what
 * the events do to mapping, positions, set, palette group and output, and which lines the parser
 * warns about.
 */
import static org.junit.Assert.*;

import java.awt.Event;
import java.awt.Point;

import org.junit.Rule;
import org.junit.Test;

public class FkissTest {
    @Rule
    public Doll doll = new Doll();

    // Objects #1 to #4 (cells a.cel to d.cel, 10x10) at 10,30 20,50 40,50 60,50, then the script.
    Fkiss load(String script) throws Exception {
	doll.write("p.kcf", Doll.palette(12, new int[] { 0, 0xff0000 }, new int[] { 0xffffff, 0x00ff00 }));
	String cnf = "(100,80)\n%p.kcf\n";
	for (int i = 1; i <= 4; i++) {
	    doll.write((char)('a'+i-1) + ".cel", Doll.solid(10, 10, 1));
	    cnf += "#" + i + " " + (char)('a'+i-1) + ".cel :0 1\n";
	}
	cnf += "$0 0,0 10,30 20,50 40,50 60,50\n$0\n;@EventHandler\n" + script;
	doll.write("doll.cnf", cnf.getBytes());
	return doll.start(new Fkiss(), "cnf_name", "doll.cnf");
    }

    static boolean mapped(Kiss kiss, int mark) {
	return !((KissCell)kiss.cells.elementAt(mark-1)).unmap;
    }

    static void press(Kiss kiss, int x, int y) {
	Event e = new Event(kiss, Event.MOUSE_DOWN, null);
	kiss.mouseDown(e, x, y);
	kiss.mouseUp(e, x, y);
    }

    @Test
    public void scriptRunsOnEvents() throws Exception {
	Fkiss kiss = load(";@initialize() unmap(#3)\n"
			  + ";@begin() altmap(#4)\n"
			  + ";@press(#1) unmap(#2) map(#3) altmap(#4)\n"
			  + ";@release(#1) timer(7, 1)\n"
			  + ";@alarm(7) move(#2, 5, -3) changeset(1)\n"
			  + ";@set(1) changecol(1)\n"
			  + ";@col(1) notify(\"col one\")\n");
	// initialize hid #3, then begin flipped #4 off.
	assertFalse(mapped(kiss, 3));
	assertFalse(mapped(kiss, 4));
	// 12,32 lies in #1, which covers 10..19 by 30..39. Its press maps #3 and flips #4 back on, and
	// its release arms alarm 7 one ms later.
	press(kiss, 12, 32);
	assertFalse(mapped(kiss, 2));
	assertTrue(mapped(kiss, 3));
	assertTrue(mapped(kiss, 4));
	// The alarm's chain ends in the notify; wait for it.
	for (int i = 0; i < 200 && !doll.out.toString().contains("col one\n"); i++)
	    Thread.sleep(10);
	Doll.sync();
	assertTrue(doll.out.toString().contains("col one\n"));
	assertEquals(1, kiss.cset);
	// Alarm 7 moved #2 from 20,50 by 5,-3 in set 0 before changeset switched to set 1.
	assertEquals(new Point(25, 47), kiss.sets[0].elementAt(2));
	assertEquals(1, kiss.curcol);
    }

    @Test
    public void linesParseByTheRules() throws Exception {
	Fkiss kiss = load(";@initialize() unmap(#3)\n"
			  + ";@press(\"B.CEL\") ; unmap(#1)\n"
			  + ";@ unmap(#2) sound(\"x.wav\") map(#3)\n"
			  + ";@release(#2 unmap(#1)\n"
			  + ";@keypress(\"a\") unmap(#1)\n"
			  + ";@timer(1) unmap(#1)\n");
	press(kiss, 22, 52);
	assertTrue(mapped(kiss, 1));
	assertFalse(mapped(kiss, 2));
	assertTrue(mapped(kiss, 3));
	String out = doll.out.toString();
	assertTrue(out, out.contains("line 12: sound skipped"));
	assertTrue(out, out.contains("line 13: malformed"));
	assertTrue(out, out.contains("line 14: keypress skipped"));
	assertTrue(out, out.contains("line 15: timer skipped"));
    }
}
