/*
 * Loads a paper-doll scene (a text configuration plus cell images and palettes) either file by
 * file from URLs beside the page or from one or more LZH archives, then lets the user drag the
 * cells around with the mouse. init starts a thread whose run method reads the applet parameters,
 * calls readInit, parses the data through readConfig or readArchive, and finishes with readTerm,
 * which binds image producers to cells, builds their images with the current palette group and
 * computes per-mark sizes. State is shared through the cells Vector, the sets array of per-mark
 * positions, the current set cset and palette group curcol, and the fix weights that resist
 * dragging. All scene drawing goes into an offscreen image guarded by drawMonitor, and paint only
 * copies it. The kissEventHandler, parseEvent, compileEvents, kissEventInitialize and
 * kissEventTimer hooks do nothing here and are called at fixed points so that subclasses can add
 * scripted events.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

//
//     K I S S  class
//


public
class Kiss extends Applet implements Runnable, FkissDecl {

    // constant
    private static final int TIMER = 12345;
    /**
     * A ";@" line whose text after the "@" starts with this string switches event parsing on, and
     * every later ";@" line goes to parseEvent.
     */
    private static final String evid = "EventHandler";

    // config
    String cnf_name;
    String lzh_name;
    String path;
    /**
     * Sum of the fix values of all cells that share a mark, indexed by mark and sized maxMark+1 in
     * readConfigTerm; a positive value limits dragging, and releaseCell lowers it on each release.
     */
    int fix[];
    /**
     * Starting value of fix for each mark, which mouseDrag uses to work out how far a fixed object
     * may move.
     */
    int fix0[];
    /**
     * One Vector of Points for each set index 0 to 9; the n-th Point is the position of mark n, so
     * every cell that shares a mark moves together.
     */
    Vector sets[] = new Vector[10];
    /**
     * For each mark, the largest ofsx+width over its cells (heights holds the same for y), giving
     * the extent of the whole object from its set position.
     */
    int widths[];
    int heights[];
    /**
     * Index of the set that '$' lines are currently filling; -1 until the first one, so
     * continuation lines before it are ignored.
     */
    int nowset = 0;
    protected int cset = 0;		// current setinfo number
    int curcol;			// current colomn number
    					// current pal number -> different of
    					// the normal KiSS, but same functionality.
    protected int palcnt;		// number of palettes

    // palettes
    Hashtable namedPals   = new Hashtable();  // name->KissPalette
    /**
     * Keys are lowercased file names, so lookups in assignCellImageProducers ignore case.
     */
    Hashtable images      = new Hashtable();  // name->CellProducer
    /**
     * Index 0 is the topmost cell: drawing runs from the last index to the first, and hit testing
     * runs from the first.
     */
    protected Vector cells = new Vector();
    Vector pals	  = new Vector();	// Vector of KissPalette
    Vector palNames	  = new Vector();	// Vector of Strings

    // offscreen
    int width;
    int height;
    Image offimage;
    Graphics offscreen;

    // event handling
    int     maxMark;
    /**
     * Index of the cell under the last mouseDown, reported with EV_RELEASE and reset to -1 by
     * mouseUp.
     */
    private int     pressed_cell = -1;
    private int     catched_cell = -1;  // catched cell index (cells[xx])
    private int     cur_mark;          // cell's mark
    /**
     * Refers to the Point stored in sets for the caught mark, so assigning to it moves the object
     * itself; null when nothing is caught.
     */
    private Point   cur_pos;           // cell's position

    // dragging handler
    private int	    catch_x;	// clicked position x
    private int	    catch_y;	// clicked position y
    private int	    offsetX;	// offset between cell and clicked pos
    private int	    offsetY;	// offset between cell and clicked pos

    protected int scrdx = 0, scrdy = 0; // scroll size for horizontal and vertical.
    /**
     * Fill colour under all cells; readPalette and constructCells set it from entry 0 of the first
     * palette.
     */
    private Color bgcolor;	// color under bitmap

    // config (continued)
    private int setColor[] = new int[10];    // setColor[] == curcol
    /**
     * True for every set that at least one cell is shown in; only those sets can be selected.
     */
    private boolean exist[] = new boolean[10];
    int exist_sets;		// number of Setinfo

    // other param
    boolean initialized;
    /**
     * With no palette loaded, true makes constructCells keep the current background instead of
     * painting it black.
     */
    boolean quirks;

    String curStatus;
    int curStatusAscent;

    private boolean eventDetect;
    /**
     * Makes the first paint after loading fire the initial set event and EV_INITIALIZE.
     */
    private boolean first_map = true;

    // statuses.
    private boolean running;

    /**
     * Held while drawing into the offscreen image and while paint copies it out, so a half-drawn
     * frame is never copied.
     */
    private Object drawMonitor = new Object();

    protected final static boolean debugMode = false;
    protected KissMessage msg = new KissMessage(this.getClass().getName());

    /**
     * Position at which paint draws the offscreen image.
     */
    protected int imgx, imgy;
    private boolean cnfLoaded;

    protected int sleepTick = 16; // ms

    // optional settings
    int funcColor;

    public
    Kiss() {
	// All ten sets start empty; readConfigTerm pads the used ones and makes the unused ones share
	// set 0.
	cells = new Vector();
	for (int i = 0; i < 10; i ++)
	    sets[i] = new Vector();
    }

    /**
     * Hook receiving EV_* codes with a cell index or a set or palette number; the base version
     * ignores them.
     */
    protected int kissEventHandler(int code, int arg) {
	return 0;
    }

    // following are Hooks for event-handler.
    protected int parseEvent(String line, int linecount) {
	// Receives each ";@" line seen after the event header, with its 1-based line number.
	return 0;
    }

    /**
     * Called once, from readConfigTerm and only when the event header was found, just before
     * kissEventInitialize.
     */
    protected void compileEvents() {
    }

    protected int kissEventInitialize() {
	return 0;
    }

    /**
     * Runs on each TIMER event that the run loop posts.
     */
    protected void kissEventTimer() {
	// Timer
    }

    /**
     * Milliseconds that the run loop sleeps between TIMER events.
     */
    protected long getSleepTime() {
	return sleepTick;
    }

    public void drawStatus(Graphics graphics) {
	if (curStatus == null)
	    return;
	// The ascent stored by showStatus puts the text baseline just low enough for the text to sit
	// inside the top-left corner.
	graphics.drawString(curStatus, 0, curStatusAscent);
    }

    public void showStatus(String s) {
	// Compares references, so passing the same String object does nothing, while equal text in
	// another object is drawn again.
	if (curStatus == s)
	    return;

	Graphics g = this.getGraphics();
	FontMetrics fm = g.getFontMetrics();
	int height = fm.getHeight();

	// Erase last status.
	if (curStatus != null) {
	    // Clears the old text's rectangle right away; the new text appears through repaint, whose
	    // paint calls drawStatus only before loading has finished.
	    g.clearRect(0, 0, fm.stringWidth(curStatus), height);
	}
	g.dispose();

	curStatus = s;
	curStatusAscent = fm.getAscent();

	if (curStatus != null) {
	    this.repaint(0, 0, fm.stringWidth(curStatus), height);
	}
    }

    //
    // utility
    //
    protected void processMapSize(String s) {
	// The delimiters include the parentheses, comma, dot and asterisk, so "(448,320)" yields the
	// tokens 448 and 320.
	StringTokenizer st = new StringTokenizer(s, " \t\n\r\f(,.*)");
	this.width = Integer.valueOf(st.nextToken()).intValue();
	this.height = Integer.valueOf(st.nextToken()).intValue();

	this.resize(this.width, this.height);
    }

    public static int
    ubyte(byte b) {
	// Maps a signed byte to 0..255, e.g. -1 becomes 255.
	return b>=0 ? b : b+256 ;
    }

    protected int getShortLH(byte a[]) {
	// Little-endian: bytes {0x34, 0x12} give 0x1234.
	return (ubyte(a[1])<<8)|(ubyte(a[0]));
    }

    protected int getShortLH(byte a[], int offset) {
	return (ubyte(a[offset+1])<<8)|(ubyte(a[offset]));
    }

    protected int getIntLH(byte a[]) {
	// Little-endian 32-bit value; a top byte of 0x80 or more gives a negative int.
	return (ubyte(a[3])<<24) | (ubyte(a[2])<<16) |
	       (ubyte(a[1])<<8)  | ubyte(a[0]);
    }

    protected int getIntLH(byte a[], int offset) {
	return (ubyte(a[offset+3])<<24) | (ubyte(a[offset+2])<<16) |
	       (ubyte(a[offset+1])<<8)  | ubyte(a[offset]);
    }

    protected void readPalette(DataInputStream in, KissPalette pal)
	throws java.io.IOException
    {
	// Fills up to 10 colour groups of pal.colors entries each. The first 4 bytes are compared with
	// a signature; on a match, the rest of a 32-byte header gives the bit depth at byte 5, colours
	// per group at bytes 8-9 and group count at bytes 10-11. Otherwise those 4 bytes are already
	// colour data of a 16-colour, 10-group, 12-bit palette.
	byte buf[] = new byte[32];

	// Check Kiss-style palette.
	in.readFully(buf, 0, 4);
	int sig = getIntLH(buf);
	int offset = 4;

	byte bitCount;
	int num;

	if (sig == 0x5353694b) {	// "KiSS"
	    in.readFully(buf, 4, 32-4);

	    offset = 0;

	    bitCount = buf[5];
	    pal.colors = getShortLH(buf, 8);
	    num = getShortLH(buf, 10);

	    // One group's bytes: 3 per colour at 24 bits, otherwise 2 packed bytes per colour.
	    if (bitCount == 24)
		buf = new byte[pal.colors*3];
	    else
		buf = new byte[pal.colors*2];
	} else {
	    // buf stays 32 bytes, which is 16 colours of 2 bytes each; offset 4 makes the first
	    // group's read fill only the 28 bytes after the four already read.
	    pal.colors = 16;
	    num = 10;
	    bitCount = 12;
	}
	// The group arrays have only 10 slots.
	if (num > 10)
	    num = 10;
	// palcnt keeps the largest group count over all palettes.
	if (palcnt < num) palcnt = num;

	int i = 0;
	try {
	    pal.r = new byte[10][];
	    pal.g = new byte[10][];
	    pal.b = new byte[10][];
	    for (i = 0; i < num; i ++) {
		byte r[] = pal.r[i] = new byte[pal.colors];
		byte g[] = pal.g[i] = new byte[pal.colors];
		byte b[] = pal.b[i] = new byte[pal.colors];

		if (bitCount == 24) {
		    in.readFully(buf);
		    int nb = 0;
		    for (int j = 0; j < pal.colors; j ++) {
			r[j] = buf[nb++];
			g[j] = buf[nb++];
			b[j] = buf[nb++];
		    }
		} else {
		    in.readFully(buf, offset, buf.length - offset);
		    offset = 0;

		    int offset2 = 0;
		    int j;
		    for (j = 0; j < pal.colors; j ++) {
			// First byte: high nibble red, low nibble blue; second byte: low nibble green.
			// Multiplying by 17 spreads 0..15 over 0..255, e.g. 0xF gives 255 and 0x8 gives 136.
			r[j] = (byte)( ( (buf[offset2] >> 4) & 0xf ) * 17);
			b[j] = (byte)( (buf[offset2++] & 0xf) * 17);
			g[j] = (byte)( (buf[offset2++] & 0xf) * 17);
		    }
		}

		// The first color of the first palette is the background color.
		if (i == 0 && pals.size() == 0)
		    bgcolor = new Color(ubyte(r[0]), ubyte(g[0]), ubyte(b[0]));
	    }
	} catch (EOFException unused) {
	}
	// A short file ends the read loop early; the group being read and all later slots then point
	// at group 0's arrays (the same arrays, not copies), so choosing such a group shows group 0's
	// colours.
	for (; i < 10; i++) {
	    pal.r[i] = pal.r[0];
	    pal.g[i] = pal.g[0];
	    pal.b[i] = pal.b[0];
	}
    }

    protected void processPalette(String s) throws java.io.IOException {
	// The line looks like "%name": the first token minus the '%' is the file name.
	String name = (new StringTokenizer(s)).nextToken().substring(1);
	// retrieve PAL file name.

	String lowerName = name.toLowerCase();
	KissPalette p = (KissPalette)namedPals.get(lowerName);
	if (p == null) {
	    p = new KissPalette();
	    namedPals.put(lowerName, p);
	}
	// When a palette name repeats, the same KissPalette object is reused, and its index becomes
	// the newest position in pals.
	p.index = pals.size();
	palNames.addElement(lowerName);

	if (lzh_name != null) {
	    // In archive mode the empty palette is filled later by readArchive when an entry with the
	    // same lowercased name turns up.
	    pals.addElement(p);
	    return;	// immediate loading is not possible
	}

	URL p_url = new URL(getDocumentBase(), path+name);
	DataInputStream pf = new DataInputStream(p_url.openStream());

	readPalette(pf, p);

	pals.addElement(p);
	pf.close();
    }

    protected void processCell(String s) throws java.io.IOException {

	// Parses "#mark[.fix][name] name [*pal][:sets] [;%tN]". For example "#3.10foo.cel *1 :0 2"
	// gives mark 3, fix 10, name foo.cel, palette 1, sets 0 and 2.
	KissCell c = new KissCell();

	StringTokenizer st = new StringTokenizer(s);
	String buf = st.nextToken();

	int dot;
	if ((dot = buf.indexOf('.')) == -1) {
	    c.mark = Integer.valueOf(buf.substring(1)).intValue();
	    c.fix = 0;
	} else {
	    c.mark = Integer.valueOf(buf.substring(1, dot)).intValue();
	    if (buf.length() > dot+1) {
		String nbuf = buf.substring(dot+1);
		int i;
		// Reads up to 5 digits after the dot; if characters remain, the digits are the fix and the
		// rest is the file name.
		for (i = 0; i < 5 && i < nbuf.length(); i++) {
		    char cc = nbuf.charAt(i);
		    if (cc < '0' || cc > '9')
			break;
		}
		if (i < nbuf.length()) {
		    c.fix = Integer.valueOf(nbuf.substring(0, i)).intValue();
		    c.name = nbuf.substring(i);
		} else {
		    c.fix = Integer.valueOf(nbuf).intValue();
		}
	    } else {
		c.fix = 0;
	    }
	}
	// The highest mark fixes the size of the per-mark arrays in readConfigTerm.
	if (maxMark < c.mark)
	    maxMark = c.mark;

	if (c.name == null) {
	    buf = st.nextToken();
	    c.name = buf;
	}

	// Defaults: palette 0, shown in every set.
	c.palno = 0;
	int i;
	for (i = 0; i < 10; i++)
	    c.setflag[i] = true;
	if (st.hasMoreTokens()) {
	    buf = st.nextToken();
	    if (buf.charAt(0) == '*') {
		// "*2" is palette 2 alone; "*2:0" also carries the set list, which the colon branch below
		// then reads from buf. A palette number out of range falls back to 0.
		int colon = buf.indexOf(':');
		if (colon < 0) {
		    c.palno =
			Integer.valueOf(buf.substring(1)).intValue();
		    if (st.hasMoreTokens())
			buf = st.nextToken();
		} else {
		    c.palno =
			Integer.valueOf(buf.substring(1, colon)).intValue();
		    buf = buf.substring(colon);
		}
		if (c.palno < 0 || c.palno >= palNames.size())
		    c.palno = 0;
	    }
	    if (buf.charAt(0) == ':') {
		int set;
		// An explicit set list replaces "all sets". The first token may hold a number after ':';
		// each later token counts only its first character, so ":1 3 ;%t128" selects sets 1 and 3,
		// and ";%t128" ends the list through the caught NumberFormatException while staying in buf
		// for the transparency check.
		for (i = 0; i < 10; i++)
		    c.setflag[i] = false;
		try {
		    if (buf.length() > 1) {
			set = Integer.valueOf(buf.substring(1)).intValue();
			if (set >= 0 && set < c.setflag.length)
			    c.setflag[set] = true;
		    }
		    while (st.hasMoreTokens()) {
			buf = st.nextToken();
			set = Integer.valueOf(buf.substring(0, 1)).intValue();
			if (set >= 0 && set < c.setflag.length)
			    c.setflag[set] = true;
			if (buf.indexOf(';') >= 0)
			    break;
		    }
		} catch (NumberFormatException e) {
		}
	    }
	    c.transparency = 0;
	    // Only the last token read is searched. The loop reads at most 3 digits: ";%t128" gives
	    // 128, and a value above 255 is clamped.
	    int trns = buf.toLowerCase().indexOf(";%t");
	    if (trns >= 0) {
		String nbuf = buf.substring(trns+3);
		if (nbuf.length() <= 0 && st.hasMoreTokens()) {
		    nbuf = st.nextToken();
		}
		for (i = 1; i < 3 && i < nbuf.length(); i++) {
		    char cc = nbuf.charAt(i);
		    if (cc < '0' || cc > '9')
			break;
		}
		c.transparency = Integer.valueOf(nbuf.substring(0, i)).intValue();
		if (c.transparency > 255)
		    c.transparency = 255;
	    }
	}
	for (i = 0; i < 10; i++)
	    if (c.setflag[i])
		exist[i] = true;

	// Direct mode fetches each cell file at once; in archive mode c.p and the size fields stay
	// unset until readTerm.
	if (lzh_name == null) {
	    showStatus(c.name);
	    URL url = new URL(getDocumentBase(), path+c.name);
	    InputStream in = url.openStream();
	    CellProducer p = new CellProducer(in);
	    p.init();
	    // 32-bit cells carry their own colours; indexed cells get group 0 of their palette here,
	    // which constructOneCell later rebuilds with the current group.
	    if (pals.size() > 0 && p.bitcount != 32) {
		ColorModel cm =
		    createColorModel((KissPalette)pals.elementAt(c.palno),
				     0, c.transparency);
		p.setColorModel(cm);
	    }
	    Image img = createImage(p);
	    in.close();

	    c.p = p;	// necessary for dragging
	    c.img = img;
	    c.width =  p.width;
	    c.height = p.height;
	    c.ofsx =   p.xoffset;
	    c.ofsy =   p.yoffset;

	    images.put(c.name.toLowerCase(), p);
	}

	cells.addElement(c);
    }

    protected void processSetInfo(String s, boolean need$) {
	// Line "$n x y x y ..." or a continuation line starting with a space; Points are appended in
	// mark order. "*" stands for a (0,0) placeholder, so "$0 * 10,20" puts mark 0 at (0,0) and
	// mark 1 at (10,20). A bad number prints a message and ends the line.
	StringTokenizer st2 = new StringTokenizer(s, " \t\n\r\f,");
	if (need$) {
	    // Must be $n
	    String buf = st2.nextToken();
	    // Sets the remembered palette group of the new set.
	    setColor[nowset] =
		Integer.valueOf(buf.substring(1)).intValue();
	}
	try {
	    while (st2.hasMoreTokens()) {
		Point p = new Point(0, 0);
		String buf = st2.nextToken();
		if (buf.charAt(0) == ';')
		    // Comment.
		    break;
		if (buf.charAt(0) == '*') {
		    p.y = p.x = 0;
		    sets[nowset].addElement(p);
		    if (buf.length() == 1) continue;
		    p = new Point(0, 0);
		    buf = buf.substring(1);
		}
		p.x = Integer.valueOf(buf).intValue();
		if (st2.hasMoreElements()) {
		    p.y = Integer.valueOf(st2.nextToken()).intValue();
		}
		sets[nowset].addElement(p);
	    }
	} catch (NumberFormatException e) {
	    System.out.println("Invalid setinfo: "+e.getMessage());
	}
    }

    protected void readConfigInit() {
	// Defaults until a '(' line: a 448x320 map and no event mode.
	nowset = -1;
	cset = 0;
	maxMark = 0;
	// KiSS size compatible
	width = 448;
	height = 320;
	for (int i = 0; i < 10; i ++)
	    exist[i] = false;
	exist_sets = 0;
	eventDetect = false;
    }

    private void setKissObjectSize() {
	// Runs after constructCells, which sets the cell sizes. Example: cells of mark 4 with fix 10
	// and 20 give fix[4] = fix0[4] = 30; offsets 0 and 15 with widths 40 and 30 give widths[4] =
	// 45.
	for (int i = 0; i < cells.size(); i ++) {
	    KissCell c = (KissCell)cells.elementAt(i);
	    // fix sums the fix values of all cells sharing a mark. fix0 keeps that starting total for
	    // the drag slack. The widths and heights hold the largest offset+size, which moveObject
	    // uses to keep the whole object on screen.
	    fix[c.mark] += c.fix;
	    fix0[c.mark] = fix[c.mark];
	    if (widths[c.mark] < (c.width + c.ofsx))
		widths[c.mark] = c.width + c.ofsx;
	    if (heights[c.mark] < (c.height + c.ofsy))
		heights[c.mark] = c.height + c.ofsy;
	}
    }

    protected void readConfigTerm() {
	fix = new int[maxMark+1];
	fix0 = new int[maxMark+1];
	int i;
	// Pads each set that was read with (0,0) up to maxMark+1 so that any mark can be looked up;
	// sets after nowset share set 0's Vector, so positions changed there also change set 0.
	for (i = 0; i <= nowset; i ++) {
	    while (sets[i].size() < maxMark+1) {
		Point p = new Point(0, 0);
		sets[i].addElement(p);
	    }
	}
	for (; i < 10; i ++) {
	    sets[i] = sets[0];
	}

	widths  = new int[maxMark+1];
	heights = new int[maxMark+1];

	// The offscreen image uses the final map size.
	offimage = createImage(width, height);
	offscreen = offimage.getGraphics();

	resize(width, height);	// attempt to adjust parent component.

	cset = 0;
	// Starts on the first set any cell uses, or 0 if there is none.
	while (cset < 10 && !exist[cset])
	    cset ++;
	if (cset >= 10)
	    cset = 0;
	curcol = setColor[cset];

	for (int i0 = 0; i0 < 10; i0 ++)
	    if (exist[i0])
		exist_sets ++;

	// Event scripts are compiled and initialized only when readConfig saw the event header.
	if (eventDetect) {
	    showStatus("compiling fkiss events...");
	    compileEvents();
	    showStatus("done");
	    kissEventInitialize();
	}
    }

    protected void readConfig(DataInputStream in) throws java.io.IOException {
	String l;

	// Dispatches on the first character of each line; '[' and '=' lines are skipped, ';' lines are
	// comments except ";@", and blank lines are ignored.
	readConfigInit();

	int lineCount = 0;
	while ((l = in.readLine()) != null) {
	    lineCount ++;
	    if (l.length() <= 0)
		continue;

	    switch (l.charAt(0)) {
	    case '#':
		processCell(l);
		break;
	    case '(':
		processMapSize(l);
		break;
	    case '%':
		processPalette(l);
		break;
	    case ';':
		if (l.length() > 1 && l.charAt(1) == '@') {
		    // Event lines before the header are ignored; after it, every ";@" line goes to
		    // parseEvent.
		    if (!eventDetect && l.substring(2).trim().startsWith(evid))
			eventDetect = true;
		    else if (eventDetect)
			parseEvent(l, lineCount);
		}
		break;
	    case '[':
	    case '=':
		break;
	    case '$':
		nowset ++;
		processSetInfo(l, true);
		break;
	    case ' ':
		if (nowset >= 0)
		    processSetInfo(l, false);
		break;
	    default:
		msg.set("W unknown function.\n");
	    }
	}

	readConfigTerm();
    }

    private ColorModel
    createColorModel(KissPalette pal, int index, int transparency) {
	// Builds an 8-bit indexed model from group index. With transparency, pixel 0 is clear and
	// every other pixel has alpha 255 minus transparency (128 gives 127); otherwise the last
	// argument makes pixel 0 the transparent index.
	if (transparency > 0) {
	    byte alpha[] = new byte[pal.colors];
	    alpha[0] = 0;
	    for (int i = 1; i < pal.colors; i ++)
		alpha[i] = (byte)(255-transparency);
	    return new IndexColorModel(8, pal.colors,
				       pal.r[index], pal.g[index], pal.b[index],
				       alpha);
	}
	return new IndexColorModel(8, pal.colors,
				   pal.r[index], pal.g[index], pal.b[index],
				   0);
    }

    private String
    truncateName(String name) {
	// Cuts a name to 8.3 form: "longname123.cell" becomes "longname.cel", and a name without a dot
	// keeps its first 8 characters.
	int dot = name.indexOf('.');
	if (dot == -1)
	    return name.substring(0, Math.min(name.length(), 8));
	String n1 = name.substring(0, Math.min(dot, 8));
	String n2 = name.substring(dot, Math.min(dot+4, name.length()));
	return n1+n2;
    }

    private void
    assignCellImageProducers() {
	String lowerName;
	KissCell c;
	CellProducer p;
	Hashtable cs = new Hashtable();

	// Walks from the last cell down; the first cell with a name gets the stored producer and later
	// ones get a clone, so cells sharing a file can use different colour models. A name found
	// neither exactly nor in truncated form leaves c.p unchanged.
	for (int i = cells.size(); i-- > 0; ) {
	    c = (KissCell)cells.elementAt(i);
	    lowerName = c.name.toLowerCase();
	    p = (CellProducer)cs.get(lowerName);
	    if (p == null) {
		p = (CellProducer)images.get(lowerName);
		if (p == null) {
		    String truncated = truncateName(lowerName);
		    if ((p = (CellProducer)images.get(truncated)) == null) {
			System.out.println(c.name+": not found.");
			continue;
		    }
		    System.out.println(c.name+": truncated.");
		}
		cs.put(lowerName, p);
	    } else {
		p = (CellProducer)p.clone();
	    }
	    c.p = p;
	}
    }

    protected void constructOneCell(KissCell c) {
	// Needs c.p from assignCellImageProducers; without it the cell keeps no image.
	CellProducer p = c.p;
	if (p == null)
	    return;

	if (palNames.size() > 0 && p.bitcount != 32) {
	    KissPalette pal = (KissPalette)pals.elementAt(c.palno);
	    int trns = Math.min(c.transparency, 255);
	    // Uses the current palette group curcol, so changing the group needs this rebuild.
	    ColorModel cm = createColorModel(pal, curcol, trns);
	    p.setColorModel(cm);
	}

	// Construct Image.
	c.img = createImage(p);
	// In archive mode this is where the cell first gets its size and offsets.
	c.width =  p.width;
	c.height = p.height;
	c.ofsx =   p.xoffset;
	c.ofsy =   p.yoffset;
    }

    private void constructCells() {
	KissCell c;

	if (pals.size() > 0) {
	    KissPalette pal = (KissPalette)pals.elementAt(0);
	    // The background is entry 0 of the current group of the first palette.
	    bgcolor = new Color(ubyte(pal.r[curcol][0]),
				ubyte(pal.g[curcol][0]),
				ubyte(pal.b[curcol][0]));
	} else if (!quirks) {
	    bgcolor = new Color(0,0,0);
	}

	for (int i = cells.size(); i-- > 0; ) {
	    c = (KissCell)cells.elementAt(i);
	    constructOneCell(c);
	}
    }

    private void readArchive(DataInputStream stream)
	throws java.io.IOException
    {
	// Reads entries in archive order. Cell files are parsed once each (the first copy of a name
	// wins, and a failing one is skipped), the cnf entry whose name equals cnf_name ignoring case
	// is parsed once, and palette entries fill empty palettes. A palette entry before the cnf is
	// created here and later found by processPalette through namedPals.
	LZHInputStream in = new LZHInputStream(stream);
	LZHEntry e = null;

	while ((e = in.getNextEntry()) != null) {
	    String n = e.filename.toLowerCase();
	    if (n.endsWith(".cel") && images.get(n) == null) {
		CellProducer p;

		showStatus(e.filename);
		try {
		    p = new CellProducer(in);
		    p.init();
		} catch (CellException ce) {
		    System.out.println(e.filename+": "+ce.getMessage());
		    p = null;
		}

		if (p != null) {
		    images.put(n, p);
		}
	    } else if (n.endsWith(".cnf")) {
		if (cnfLoaded == false) {
		    if (e.filename.equalsIgnoreCase(cnf_name)) {
			cnfLoaded = true;
			readConfig(new DataInputStream(in));
		    }
		}
	    } else if (n.endsWith(".kcf") || n.endsWith(".ccb")) {
		KissPalette	pal;

		pal = (KissPalette)namedPals.get(n);
		if (pal == null) {
		    pal = new KissPalette();
		    namedPals.put(n, pal);
		}
		if (pal.colors == 0)
		    readPalette(new DataInputStream(in), pal);
	    }
	}
    }

    private void draw_function() {
	// Draws box for changing color/set.
	int	i;

	// The selector strip lies in the top-right 100 pixels: 7x7 boxes at 10-pixel steps, sets on
	// row y=2 and palette groups on row y=12, filled for the current one.
	offscreen.setColor(new Color(funcColor));

	// setinfo
	if (exist_sets > 1) {
	    for (i = 0; i < 10; i++) {
		if (i == cset)
		    offscreen.fillRect(width-100+i*10, 2, 7, 7);
		if (exist[i])
		    offscreen.drawRect(width-100+i*10, 2, 7, 7);
	    }
	}
	if (palcnt > 1) {
	    for (i = 0; i < palcnt; i++) {
		if (i == curcol)
		    offscreen.fillRect(width-100+i*10, 12, 7, 7);
		offscreen.drawRect(width-100+i*10, 12, 7, 7);
	    }
	}
    }

    private boolean check_function(int x, int y) {
	int px;

	// Example with width 448: a click at (375, 5) gives px = 27; 27 % 10 = 7 is inside a box, px
	// becomes 2, and y < 10 picks set 2. Columns 8 and 9 of each step are gaps. A click on a valid
	// box returns true even when nothing changes.
	px = x - (width - 100);
	if (px >= 0 && px <= 10*10-3 && y >= 2 && y <= 19) {
	    if (px % 10 > 7)
		return false;
	    px /= 10;
	    if (y < 10) {
		if (exist_sets <= 1 || exist[px] == false)
		    return false;
		changeSet(px);
	    } else {
		if (palcnt <= 1 || px >= palcnt)
		    return false;
		changeCol(px);
	    }
	    return true;
	}
	return false;
    }

    private void drawCells() {
	KissCell c;

	int i;

	offscreen.setColor(bgcolor);	// change as required.

	// Clear background.
	synchronized (drawMonitor) {
	    // Draws from the last cell to the first, so index 0 ends on top, matching cellFromPoint.
	    offscreen.fillRect(0, 0, width, height);

	    // Draws images.
	    for (i = cells.size(); i-- > 0; ) {
		c = (KissCell)cells.elementAt(i);
		Point p = (Point)sets[cset].elementAt(c.mark);

		if (c.setflag[cset] && !c.unmap)
		    offscreen.drawImage(c.img, p.x+c.ofsx, p.y+c.ofsy, this);
	    }
	}

	draw_function();
    }

    protected void drawCells(int x1, int y1, int x2, int y2) {
	KissCell c;
	int real_x1, real_y1, real_x2, real_y2;

	int i = cells.size();

	offscreen.setColor(bgcolor);

	Graphics off;
	off = offscreen.create();
	// Repaints only the given rectangle; cells touching it are drawn and the clip trims them.
	off.clipRect(x1, y1, x2-x1, y2-y1);

	synchronized (drawMonitor) {
	    off.fillRect(x1, y1, x2-x1, y2-y1);
	    while (i-- > 0) {
		c = (KissCell)cells.elementAt(i);
		Point p = (Point)sets[cset].elementAt(c.mark);
		real_x1 = p.x + c.ofsx;
		real_y1 = p.y + c.ofsy;
		real_x2 = real_x1 + c.width;
		real_y2 = real_y1 + c.height;
		if (real_x2 >= x1 && real_x1 < x2 &&
		    real_y2 >= y1 && real_y1 < y2 && c.setflag[cset] && !c.unmap) {
		    off.drawImage(c.img, p.x+c.ofsx, p.y+c.ofsy, this);
		}
	    }
	}
	off.dispose();

	// Redraw the set/palette boxes when the area touches them.
	if (x2 > width-100 && y1 < 20)
	    draw_function();
    }

    public void init() {
	Thread me = new Thread(this);
	// Loading runs on its own thread so init returns at once; the same thread later drives the
	// timer.
	me.start();
    }

    public boolean getBooleanParameter(String name) {
	boolean 	res = false;
	String	val = getParameter(name);
	// Missing means false; exactly "0", "no" or "off" (case-sensitive) mean false; anything else,
	// even "", means true.
	if (val != null && !val.equals("0") && !val.equals("no") && !val.equals("off"))
	    res = true;
	return res;
    }

    private void readInit() {
	cnfLoaded = false;
	palcnt = 0;
    }

    private void readTerm() {
	// Order matters: producers first, then images (which set the cell sizes), then the per-mark
	// sizes built from them.
	assignCellImageProducers();

	constructCells();

	setKissObjectSize();
    }

    private int parseColor(String s, int defaultvalue) {
	int	res;

	if (s == null)
	    return defaultvalue;

	try {
	    // Drops the first character and parses hex, e.g. "#ff0000" gives 0xff0000; bad input gives
	    // the default.
	    res = Integer.valueOf(s.substring(1), 16).intValue();
	} catch (NumberFormatException e) {
	    res = defaultvalue;
	}
	return res;
    }

    public void run() {
	running = true;

	URL url;
	URLConnection conn;
	DataInputStream stream;

	cnf_name = getParameter("cnf_name");
	lzh_name = getParameter("lzh_name");
	quirks = getBooleanParameter("quirks");
	path = getParameter("path");

	funcColor = parseColor(getParameter("color"), 0x00ffffff);

	if (path == null)
	    path = "";

	try {
	    if (lzh_name != null) {
		// lzh_name may list several archives separated by spaces or commas; the cnf is looked for
		// inside them by cnf_name.
		StringTokenizer st = new StringTokenizer(lzh_name, " \t\r\n\f,");

		String n = st.nextToken();

		url = new URL(getDocumentBase(), path+n);
		conn = url.openConnection();
		conn.setDefaultUseCaches(true);
		conn.setUseCaches(true);
		stream = new DataInputStream(conn.getInputStream());

		readInit();
		readArchive(stream);
		stream.close();

		while (st.hasMoreElements()) {
		    n = st.nextToken();
		    url = new URL(getDocumentBase(), path+n);
		    stream = new DataInputStream(url.openStream());

		    readArchive(stream);
		    stream.close();
		}
		readTerm();
	    } else {
		url = new URL(getDocumentBase(), path+cnf_name);
		conn = url.openConnection();
		conn.setDefaultUseCaches(true);
		conn.setUseCaches(true);
		stream = new DataInputStream(conn.getInputStream());

		readInit();
		readConfig(stream);
		stream.close();
		readTerm();
	    }
	} catch (MalformedURLException emu) {
	    // Load errors are only printed, and the scene is drawn with whatever was read.
	    System.err.println(emu);
	} catch (IOException eio) {
	    System.err.println(eio);
	    eio.printStackTrace();
	}

	showStatus(null);
	// The scene is drawn offscreen before initialized is set, so the first paint finds a finished
	// image.
	drawCells();
	initialized = true;

	repaint();

	while (running) {
	    try {
		Thread.sleep(getSleepTime());
	    } catch (InterruptedException unused) {
	    }
	    // Going through the AWT event queue makes kissEventTimer run from handleEvent.
	    postEvent(new Event(this, TIMER, null));
	}
    }

    // x, y are applet coordinates; x_, y_ are on cell's local coordinate.
    private boolean
    pressed(KissCell c, int x, int y) {
	// Example: mark at (100,50) and cell offset (5,5); a press at (110,60) gives local (5,5).
	// Pixels with zero alpha (32-bit) or index 0 do not count as hits.
	Point p = (Point)sets[cset].elementAt(c.mark);
	int x_ = x-(p.x+c.ofsx);
	int y_ = y-(p.y+c.ofsy);

	if (!c.setflag[cset] || c.unmap)
	    return false;

	if (x_ < 0 || x_ >= c.width)
	    return false;

	if (y_ < 0 || y_ >= c.height)
	    return false;

	if (c.p.bitcount == 32) {
	    // 32bit cell: test the alpha channel
	    return (c.p.pixels[x_+y_*c.width]&0xff000000) != 0;
	} else {
	    return c.p.bpixels[x_+y_*c.width] != 0;
	}
    }

    private KissCell
    cellFromPoint(int x, int y) {
	// The first hit from index 0 is the topmost visible cell.
	for (int i = 0; i < cells.size(); i++) {
	    KissCell c = (KissCell)cells.elementAt(i);
	    if (pressed(c, x, y)) {
		return c;
	    }
	}
	return null;
    }

    private void redrawAll(boolean recreate) {
	if (recreate) {
	    // Rebuilding the images is needed only when the palette group changed.
	    constructCells();
	}

	drawCells();
	this.repaint();
    }

    /**
     * Depth of changeSetPal calls; a call made from inside an event handler skips redrawing and
     * leaves it to the outermost call.
     */
    private int nest;

    protected boolean
    changeSetPal(int cset, int curcol) {
	boolean	set_changed = false;
	boolean color_changed = false;

	// An invalid set (or -1) keeps the current set; an invalid group falls back to the target
	// set's remembered group. So if setColor[1] is 3 while set 0 and group 0 are shown,
	// changeSet(1) moves to set 1 and group 3, fires EV_SET and EV_COL, and rebuilds.
	if (cset < 0 || cset >= 10 || !exist[cset])
	    cset = this.cset;
	if (curcol < 0 || curcol >= palcnt)
	    curcol = this.setColor[cset];

	if (cset == this.cset && curcol == this.setColor[this.cset])
	    return false;

	if (this.cset != cset) {
	    set_changed = true;
	    this.cset = cset;
	}
	if (this.curcol != curcol) {
	    color_changed = true;
	    this.curcol = curcol;
	    this.setColor[this.cset] = curcol;
	}

	nest ++;
	if (set_changed) {
	    kissEventHandler(EV_SET, cset);	// set changed
	}
	if (color_changed) {
	    kissEventHandler(EV_COL, curcol);	// palette changed
	}
	nest --;

	if (nest <= 0) {
	    redrawAll(color_changed);
	}

	return true;
    }

    private boolean
    changeCol(int col) {
	return changeSetPal(-1, col);
    }

    private boolean
    changeSet(int set) {
	return changeSetPal(set, -1);
    }

    public boolean
    keyDown(Event e, int key) {
	// Key '3' selects set 3; with Alt it selects palette group 3.
	if ('0' <= key && key <= '9') {
	    if ((e.modifiers&Event.ALT_MASK) == 0)
		changeSet(key-'0');
	    else
		changeCol(key-'0');
	    return true;
	}
	return false;
    }

    public boolean
    mouseDown(Event e, int x, int y) {
	Point p;
	KissCell c;

	// Focus lets keyDown receive the digit keys.
	requestFocus();

	if (check_function(x, y))
	    return true;

	// detect pressed cell
	c = cellFromPoint(x, y);
	if (c == null)
	    return true;

	// pressed_cell and catched_cell get the same index here. Only releaseCell clears catched_cell,
	// and only mouseUp clears pressed_cell.
	pressed_cell = catched_cell = cells.indexOf(c);
	p = (Point)sets[cset].elementAt(c.mark);
	cur_mark = c.mark;
	cur_pos = p;
	catch_x = x;
	catch_y = y;
	// Offset from the mark's position to the grab point, so moveTo(x-offsetX, y-offsetY) keeps
	// that point under the pointer.
	offsetX = x-p.x;
	offsetY = y-p.y;

	kissEventHandler(EV_PRESS, pressed_cell);

	// EV_PRESS, then EV_FIXCATCH for a fixed object, then EV_CATCH.
	if (catched_cell >= 0) {
	    if (fix[cur_mark] > 0)
		kissEventHandler(EV_FIXCATCH, catched_cell);
	    kissEventHandler(EV_CATCH, catched_cell);
	}

	return true;
    }

    protected boolean
    moveObject(int id, int x, int y, Rectangle result) {
	// Clamps so the mark's whole extent stays on the map, then puts the union of old and new boxes
	// in result. Example: old (10,10), new (30,5), widths 20, heights 15 give x 10, width 40, y 5,
	// height 20. Returns false when nothing moves.
	Point p = (Point)sets[cset].elementAt(id);

	if (x+widths[id] > width)
	    x = width - widths[id];
	if (x < 0)
	    x = 0;
	if (y+heights[id] > height)
	    y = height - heights[id];
	if (y < 0)
	    y = 0;

	if (p.x == x && p.y == y)
	    return false;

	if (p.x < x) {
	    result.x = p.x;
	    result.width = x;
	} else {
	    result.x = x;
	    result.width = p.x;
	}
	if (p.y < y) {
	    result.y = p.y;
	    result.height = y;
	} else {
	    result.y = y;
	    result.height = p.y;
	}

	result.width  += widths[id] - result.x;
	result.height += heights[id] - result.y;

	p.x = x;
	p.y = y;
	return true;
    }

    private void
    moveTo(int x, int y) {
	// Unlike moveObject this does not clamp; it redraws the union of the old and new boxes.
	int oldX = cur_pos.x;
	int oldY = cur_pos.y;

	cur_pos.x = x;
	cur_pos.y = y;

	drawCells(Math.min(oldX, cur_pos.x), Math.min(oldY, cur_pos.y),
		  Math.max(oldX, cur_pos.x)+widths[cur_mark],
		  Math.max(oldY, cur_pos.y)+heights[cur_mark]);
	this.repaint();
    }

    private void
    releaseCell() {
	// Release the caught cell; a fixed cell loses weight and snaps back.
	if (cur_pos != null && fix[cur_mark] > 0) {
	    // Each release keeps the sum of f/2 down to f/32: 64 becomes 62, 4 becomes 3, 1 becomes 0.
	    // At 0 it fires EV_UNFIX and returns with the object still caught, so the drag goes on
	    // freely.
	    int f = fix[cur_mark];
	    fix[cur_mark] = f/2 + f/4 + f/8 + f/16 + f/32;
	    if (fix[cur_mark] <= 0) {
		kissEventHandler(EV_UNFIX, catched_cell);
		return;
	    }
	    kissEventHandler(EV_FIXDROP, catched_cell);
	    // Snaps back to the position the object had at mouseDown.
	    moveTo(catch_x-offsetX, catch_y-offsetY);
	}

	kissEventHandler(EV_DROP, catched_cell);
	catched_cell = -1;
	cur_pos = null;
    }

    public boolean
    mouseDrag(Event e, int x, int y) {
	if (cur_pos == null)
	    return true;

	if (fix[cur_mark] > 0) {
	    // Initial weight is limited to 64.
	    int range = Math.min(fix0[cur_mark], 64);
	    range -= Math.min(fix[cur_mark], range);
	    range /= 4;
	    boolean changed = false;
	    if (x < catch_x - range) {
		changed = true;
		x = catch_x - range;
	    } else if (x > catch_x + range) {
		changed = true;
		x = catch_x + range;
	    }
	    if (y < catch_y) {
		changed = true;
		y = catch_y;
	    } else if (y > catch_y + range) {
		changed = true;
		y = catch_y + range;
	    }
	    if (changed) {
		releaseCell();
		return true;
	    }
	}

	moveTo(x-offsetX, y-offsetY);
	return true;
    }

    public boolean
    mouseUp(Event e, int x, int y) {
	// A click without movement fires no drop and keeps the catch; EV_RELEASE still fires, with -1
	// when no cell was pressed.
	if (x != catch_x || y != catch_y)
	    releaseCell();

	kissEventHandler(EV_RELEASE, pressed_cell);

	pressed_cell = -1;
	return true;
    }

    public void paint(Graphics g) {
	if (initialized) {
	    synchronized (drawMonitor) {
		g.drawImage(offimage, imgx, imgy, this);
	    }
	    if (first_map) {
		first_map = false;
		// Setting cset to -1 makes changeSetPal see a set change, so the first display fires
		// EV_SET and redraws.
		int c = cset;	// must have current cset
		cset = -1;	// force to update
		changeSetPal(c, -1);
		try {
		    kissEventHandler(EV_INITIALIZE, 0);
		} catch (Exception oops) {
		    oops.printStackTrace();
		}
	    }
	} else if (curStatus != null) {
	    drawStatus(g);
	}
    }

    public void update(Graphics g) {
	// Skips the default background clear; paint draws the whole image.
	paint(g);
    }

    public boolean handleEvent(Event event) {
	if (event.id == TIMER) {
	    // TIMER events come from the run loop; all others take the normal Applet dispatch to
	    // mouseDown and the like.
	    kissEventTimer();
	    return true;
	}
	return super.handleEvent(event);
    }

    public void destroy() {
	// clean up handler.
	kissEventHandler(EV_END, 0);
	// The run loop stops after its current sleep.
	running = false;
    }
}
