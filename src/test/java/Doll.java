import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import jp.gr.java_conf.dangan.util.lha.LhaHeader;
import jp.gr.java_conf.dangan.util.lha.LhaOutputStream;
import org.junit.rules.ExternalResource;

// Tiny doll files written by a test, and the viewer started on them in the
// stand-in host, with what it printed; closed after each test.
class Doll extends ExternalResource {
    File dir;
    AppletHost host;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;

    protected void before() throws IOException {
	dir = Files.createTempDirectory("doll").toFile();
    }

    static void short16(ByteArrayOutputStream b, int v) {
	b.write(v & 0xff);
	b.write(v >> 8);
    }

    // A KiSS cell (mark 0x20, or 0x21 for 32 bits) followed by its pixel bytes.
    static byte[] cell(int bits, int w, int h, int xofs, int yofs, int... data) {
	ByteArrayOutputStream b = new ByteArrayOutputStream();
	b.writeBytes(new byte[] { 'K', 'i', 'S', 'S', (byte)(bits == 32 ? 0x21 : 0x20), (byte)bits, 0, 0 });
	short16(b, w);
	short16(b, h);
	short16(b, xofs);
	short16(b, yofs);
	b.writeBytes(new byte[16]);
	for (int d : data)
	    b.write(d);
	return b.toByteArray();
    }

    // An 8-bit cell of one colour.
    static byte[] solid(int w, int h, int index) {
	int data[] = new int[w*h];
	java.util.Arrays.fill(data, index);
	return cell(8, w, h, 0, 0, data);
    }

    // A palette of 0xRRGGBB colours: KiSS 12 or 24 bits, or without header (bits 0, 12 bits).
    static byte[] palette(int bits, int[]... groups) {
	ByteArrayOutputStream b = new ByteArrayOutputStream();
	if (bits != 0) {
	    b.writeBytes(new byte[] { 'K', 'i', 'S', 'S', 0x10, (byte)bits, 0, 0 });
	    short16(b, groups[0].length);
	    short16(b, groups.length);
	    b.writeBytes(new byte[20]);
	}
	for (int[] g : groups)
	    for (int c : g) {
		int r = c >> 16 & 0xff, gr = c >> 8 & 0xff, bl = c & 0xff;
		if (bits == 24)
		    b.writeBytes(new byte[] { (byte)r, (byte)gr, (byte)bl });
		else
		    b.writeBytes(new byte[] { (byte)(r/17 << 4 | bl/17), (byte)(gr/17) });
	    }
	return b.toByteArray();
    }

    void write(String name, byte[] data) throws IOException {
	Files.write(new File(dir, name).toPath(), data);
    }

    // An LZH archive of name, data, name, data...
    void lzh(String name, Object... entries) throws IOException {
	OutputStream f = new FileOutputStream(new File(dir, name));
	LhaOutputStream o = new LhaOutputStream(f);
	for (int i = 0; i < entries.length; i += 2) {
	    o.putNextEntry(new LhaHeader((String)entries[i]));
	    o.write((byte[])entries[i+1]);
	    o.closeEntry();
	}
	o.close();
    }

    // Starts the viewer as the host does, and waits until it has loaded and
    // painted once; what it prints goes to out until close.
    <K extends Kiss> K start(K kiss, String... params) throws Exception {
	host = new AppletHost(kiss, dir.toURI().toURL());
	for (int i = 0; i < params.length; i += 2)
	    host.params.put(params[i], params[i+1]);
	System.setOut(new PrintStream(out, true));
	host.start();
	java.lang.reflect.Field first = Kiss.class.getDeclaredField("first_map");
	first.setAccessible(true);
	for (int i = 0; i < 500 && first.getBoolean(kiss); i++)
	    Thread.sleep(10);
	sync();
	return kiss;
    }

    // Lets the AWT thread handle what is queued.
    static void sync() throws Exception {
	EventQueue.invokeAndWait(() -> { });
	EventQueue.invokeAndWait(() -> { });
    }

    protected void after() {
	System.setOut(stdout);
	if (host != null) {
	    host.applet.destroy();
	    host.dispose();
	}
    }

    static int rgb(Kiss kiss, int x, int y) {
	return ((BufferedImage)kiss.offimage).getRGB(x, y) & 0xffffff;
    }
}
