import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;

public class LoadTest {
    static final int RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff, WHITE = 0xffffff;
    @Rule
    public Doll doll = new Doll();

    // Group 0 black, red, blue; group 1 white, green, red.
    static byte[] kcf() {
	return Doll.palette(12, new int[] { 0, RED, BLUE }, new int[] { WHITE, GREEN, RED });
    }

    @Test
    public void dollLoadsFromFilesAndCellsDecode() throws Exception {
	doll.write("p.kcf", kcf());
	// 4 bits, odd width 3: rows 1 2 1 and 2 0 2; placed 1,1 further by its offsets.
	doll.write("four.cel", Doll.cell(4, 3, 2, 1, 1, 0x12, 0x10, 0x20, 0x20));
	doll.write("eight.cel", Doll.cell(8, 2, 1, 0, 0, 2, 1));
	// The old cell: a 4-byte header of width and height, 4 bits a pixel.
	doll.write("old.cel", new byte[] { 2, 0, 1, 0, 0x21 });
	// 32 bits: blue, green, red, alpha.
	doll.write("direct.cel", Doll.cell(32, 1, 1, 0, 0, 0, 0, 0xff, 0xff));
	doll.write("doll.cnf", ("(60,40)\n%p.kcf\n#0 four.cel :0\n#1 eight.cel :0\n"
				+ "#2 old.cel :0\n#3 direct.cel :0\n"
				+ "$1 10,10 20,10 30,10 40,10\n").getBytes());
	Kiss kiss = doll.start(new Kiss(), "cnf_name", "doll.cnf");

	assertEquals(0, kiss.cset);
	// The starting set's group 1 colours, as loaded from an archive.
	assertEquals(WHITE, Doll.rgb(kiss, 0, 39));
	assertEquals(GREEN, Doll.rgb(kiss, 11, 11));
	assertEquals(RED, Doll.rgb(kiss, 12, 11));
	assertEquals(GREEN, Doll.rgb(kiss, 13, 11));
	assertEquals(RED, Doll.rgb(kiss, 11, 12));
	assertEquals(WHITE, Doll.rgb(kiss, 12, 12));	// index 0 is transparent
	assertEquals(RED, Doll.rgb(kiss, 13, 12));
	assertEquals(RED, Doll.rgb(kiss, 20, 10));
	assertEquals(GREEN, Doll.rgb(kiss, 21, 10));
	assertEquals(RED, Doll.rgb(kiss, 30, 10));
	assertEquals(GREEN, Doll.rgb(kiss, 31, 10));
	// A 32-bit cell keeps its own colours beside the palette.
	assertEquals(RED, Doll.rgb(kiss, 40, 10));
    }

    @Test
    public void dollLoadsFromTwoArchivesLeavingOutWhatFails() throws Exception {
	int old[] = new int[16];
	old[2] = BLUE;
	doll.lzh("one.lzh",
		 "doll.cnf", ("(60,40)\n%p.kcf\n%old.kcf\n#0 a.cel :0\n#1 b.cel *1 :0\n"
			      + "#2 bad.cel :0\n#3 gone.cel :0\n#3 gone :0\n#3 go.c :0\nhello\n"
			      + "$1 10,10 20,10 30,10 40,10\n").getBytes(),
		 "p.kcf", Doll.palette(24, new int[] { 0, RED, BLUE }, new int[] { WHITE, GREEN, RED }),
		 "a.cel", Doll.solid(2, 2, 1),
		 // An old-style cell larger than 640x400.
		 "bad.cel", new byte[] { (byte)0xe8, 3, 1, 0, 0 });
	doll.lzh("two.lzh", "old.kcf", Doll.palette(0, old), "b.cel", Doll.solid(2, 2, 2));
	Kiss kiss = doll.start(new Kiss(), "cnf_name", "doll.cnf", "lzh_name", "one.lzh,two.lzh");

	String out = doll.out.toString();
	assertTrue(out, out.contains("bad.cel: Old format too large"));
	assertTrue(out, out.contains("gone.cel: not found."));
	// Short names missing from the archive, without a dot or a whole extension.
	assertTrue(out, out.contains("gone: not found.") && out.contains("go.c: not found."));
	assertTrue(out, out.contains("W unknown function."));
	// The 24-bit palette's group 1, and the old palette's only group repeated.
	assertEquals(WHITE, Doll.rgb(kiss, 0, 39));
	assertEquals(GREEN, Doll.rgb(kiss, 11, 11));
	assertEquals(BLUE, Doll.rgb(kiss, 21, 11));
	assertEquals(WHITE, Doll.rgb(kiss, 30, 10));
    }
}
