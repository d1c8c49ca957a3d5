/*
 * Runs a cnf's FKiSS event script on top of Kiss. parseEvent splits each script line into calls,
 * each a String[] of a name and its raw arguments. An event name opens a new event, and actions
 * are appended to the latest event. compileEvents then indexes the events by code in table, which
 * kissEventHandler reads to run the actions of every event whose argument matches. Timer actions
 * store deadlines in alarms, which kissEventTimer turns into alarm events once due, and every use
 * of table and alarms holds lock.
 */
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

//
//     F K i S S  class: Kiss running the cnf's FKiSS (level 1) event script.
//

public
class Fkiss extends Kiss {

    // Events, in the order of their codes from EV_INITIALIZE on, then
    // actions. Arguments: o = #n or "cell", # = #n, s = "text", n = number.
    private static final String names[] = {
	"initialize", "end", "press", "release", "catch", "drop", "fixcatch",
	"fixdrop", "unfix", "set", "col", "alarm", "begin", "never",
	"map", "unmap", "altmap", "changeset", "changecol", "timer",
	"randomtimer", "move", "notify", "debug", "nop" };
    private static final String args[] = {
	"", "", "o", "o", "o", "o", "o",
	"o", "o", "n", "n", "n", "", "",
	"o", "o", "o", "n", "n", "nn",
	"nnn", "#nn", "s", "s", "" };
    /**
     * Equals 14: indices below it in names are events and the rest are actions. An event's code is
     * EV_INITIALIZE plus its index, so names must follow the order of the FkissDecl codes.
     */
    private static final int ACTIONS = EV_NEVER - EV_INITIALIZE + 1;

    private Object lock = new Object();
    private Vector script = new Vector();	// Vector per event: its call, then its actions
    private Hashtable table = new Hashtable();	// code -> Vector of events
    private Hashtable alarms = new Hashtable();	// alarm -> time it fires (ms)

    // A call is a String[]: its name, then its arguments as written.
    private static int num(String a) {
	return Integer.parseInt(a.charAt(0) == '#' ? a.substring(1) : a);
    }

    private static String str(String a) {
	return a.substring(1, a.length()-1);
    }

    private static int lookup(String name) {
	for (int i = 0; i < names.length; i++)
	    if (names[i].equals(name))
		return i;
	return -1;
    }

    private static boolean isArg(String a) {
	// Accepts a quoted string of at least its two quotes, or a number with an optional '#'. An
	// empty argument fails because num's charAt throws inside the try.
	if (a.length() >= 2 && a.charAt(0) == '"' && a.endsWith("\""))
	    return true;
	try {
	    num(a);
	    return true;
	} catch (RuntimeException e) {
	    return false;
	}
    }

    // Whether a call's arguments are the ones its name takes.
    private static boolean fits(String call[], String want) {
	if (call.length-1 != want.length())
	    return false;
	for (int i = 0; i < want.length(); i++) {
	    char c = call[i+1].charAt(0);
	    char t = (c == '#') ? '#' : (c == '"') ? 's' : 'n';
	    char w = want.charAt(i);
	    // An 'o' slot takes a '#' or a quoted argument, so unmap(#3) and unmap("a.cel") fit but
	    // unmap(3) doesn't; other slots must match exactly, so move(3, 1, 1) fails.
	    if (t != w && !(w == 'o' && t != 'n'))
		return false;
	}
	return true;
    }

    // Splits the calls of a line, up to a ';' that is not quoted.
    private static Vector parseCalls(String s) {
	Vector calls = new Vector();
	int i = 0, n = s.length();
	for (;;) {
	    while (i < n && s.charAt(i) <= ' ')
		i++;
	    if (i >= n || s.charAt(i) == ';')
		return calls;
	    int open = s.indexOf('(', i);
	    // null marks the whole line malformed: no '(' after a name, no ')' before the end, or an
	    // argument isArg rejects.
	    if (open < 0)
		return null;
	    Vector call = new Vector();
	    call.addElement(s.substring(i, open).trim().toLowerCase());
	    boolean quoted = false;
	    int start = open+1;
	    for (i = start; ; i++) {
		if (i >= n)
		    return null;
		char c = s.charAt(i);
		if (c == '"')
		    quoted = !quoted;
		// Inside quotes, ',' and ')' don't split, so notify("a, b)") has one argument.
		if (quoted || (c != ',' && c != ')'))
		    continue;
		String a = s.substring(start, i).trim();
		// An empty piece counts only when it can't be an empty list: f() has no arguments, while
		// f(1,) and f(,) yield an empty argument, so the line fails.
		if (c == ',' || a.length() > 0 || call.size() > 1) {
		    if (!isArg(a))
			return null;
		    call.addElement(a);
		}
		start = i+1;
		if (c == ')')
		    break;
	    }
	    i++;
	    String v[] = new String[call.size()];
	    call.copyInto(v);
	    calls.addElement(v);
	}
    }

    protected int parseEvent(String line, int linecount) {
	Vector calls = parseCalls(line.substring(2));
	if (calls == null) {
	    msg.set("W line "+linecount+": malformed, skipped.\n");
	    return -1;
	}
	for (int i = 0; i < calls.size(); i++) {
	    String call[] = (String[])calls.elementAt(i);
	    int k = lookup(call[0]);
	    // Unknown names, ill-fitting arguments and actions before any event are dropped. If the
	    // dropped call is the line's first, the whole line goes, so its actions never join the
	    // previous event.
	    if (k < 0 || !fits(call, args[k]) || (k >= ACTIONS && script.size() == 0)) {
		// A line that starts wrong is skipped whole.
		msg.set("W line "+linecount+": "+call[0]+" skipped.\n");
		if (i == 0)
		    return -1;
	    } else if (k < ACTIONS) {
		Vector e = new Vector();
		e.addElement(call);
		script.addElement(e);
	    } else {
		((Vector)script.lastElement()).addElement(call);
	    }
	}
	return 0;
    }

    protected void compileEvents() {
	synchronized (lock) {
	    for (int i = 0; i < script.size(); i++) {
		Vector e = (Vector)script.elementAt(i);
		Integer code = Integer.valueOf(EV_INITIALIZE + lookup(((String[])e.elementAt(0))[0]));
		Vector v = (Vector)table.get(code);
		if (v == null)
		    table.put(code, v = new Vector());
		v.addElement(e);
	    }
	}
    }

    protected int kissEventInitialize() {
	synchronized (lock) {
	    alarms.clear();
	}
	return 0;
    }

    private boolean is(String target, KissCell c) {
	if (target.charAt(0) == '#')
	    return c.mark == num(target);
	return c.name.equalsIgnoreCase(str(target));
    }

    private boolean matches(String e[], int code, int arg) {
	if (e.length == 1)
	    return true;
	// For press through unfix, arg indexes cells and must be in range before the event's object is
	// compared with that cell. Other events compare numbers, as alarm(7) does with fired alarm 7.
	if (code >= EV_PRESS && code <= EV_UNFIX)
	    return arg >= 0 && arg < cells.size() && is(e[1], (KissCell)cells.elementAt(arg));
	return num(e[1]) == arg;
    }

    private void action(String a[]) {
	String name = a[0];
	if (name.endsWith("map")) {
	    for (int i = 0; i < cells.size(); i++) {
		KissCell c = (KissCell)cells.elementAt(i);
		// Every cell of the target object is updated: map shows it, unmap hides it, and altmap
		// flips that cell's own state.
		if (is(a[1], c))
		    c.unmap = name.equals("unmap") || (name.equals("altmap") && !c.unmap);
	    }
	    drawCells(0, 0, width, height);
	    repaint();
	} else if (name.equals("changeset")) {
	    changeSetPal(num(a[1]), -1);
	} else if (name.equals("changecol")) {
	    changeSetPal(-1, num(a[1]));
	} else if (name.equals("timer") && num(a[2]) == 0) {
	    alarms.remove(Integer.valueOf(num(a[1])));
	} else if (name.endsWith("timer")) {
	    // The absolute deadline in ms replaces any pending one for that alarm. For example,
	    // randomtimer(2, 100, 50) fires 100 to 149 ms on, because the random part is truncated.
	    long ms = num(a[2]);
	    if (a.length > 3)
		ms += (long)(Math.random()*num(a[3]));
	    alarms.put(Integer.valueOf(num(a[1])), Long.valueOf(System.currentTimeMillis()+ms));
	} else if (name.equals("move") && num(a[1]) >= 0 && num(a[1]) <= maxMark) {
	    int id = num(a[1]);
	    Point p = (Point)sets[cset].elementAt(id);
	    Rectangle r = new Rectangle();
	    if (moveObject(id, p.x+num(a[2]), p.y+num(a[3]), r)) {
		drawCells(r.x, r.y, r.x+r.width, r.y+r.height);
		repaint();
	    }
	} else if (name.equals("notify") || name.equals("debug")) {
	    msg.set(str(a[1])+"\n");
	}
    }

    protected int kissEventHandler(int code, int arg) {
	synchronized (lock) {
	    Vector v = (Vector)table.get(Integer.valueOf(code));
	    for (int i = 0; v != null && i < v.size(); i++) {
		Vector e = (Vector)v.elementAt(i);
		if (matches((String[])e.elementAt(0), code, arg))
		    for (int j = 1; j < e.size(); j++)
			action((String[])e.elementAt(j));
	    }
	    // begin handlers run right after initialize's. lock is reentrant, so the nested call
	    // proceeds.
	    if (code == EV_INITIALIZE)
		kissEventHandler(EV_BEGIN, 0);
	}
	return 0;
    }

    protected void kissEventTimer() {
	synchronized (lock) {
	    long now = System.currentTimeMillis();
	    Vector due = new Vector();
	    for (Enumeration e = alarms.keys(); e.hasMoreElements(); ) {
		Object a = e.nextElement();
		if (((Long)alarms.get(a)).longValue() <= now)
		    due.addElement(a);
	    }
	    for (int i = 0; i < due.size(); i++) {
		// Removing before firing lets an alarm action re-arm the same timer without its new
		// deadline being dropped.
		alarms.remove(due.elementAt(i));
		kissEventHandler(EV_ALARM, ((Integer)due.elementAt(i)).intValue());
	    }
	}
    }
}
