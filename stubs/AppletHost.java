/*
 * Stand-in for the applet's host, a browser's Java plug-in, which these
 * machines do not have.  It creates the applet class named first on its
 * command line, hands it its parameters from name=value arguments and the
 * current directory as its document base, shows it in a Frame sized to the
 * applet, then calls init() and start(), and stop() and destroy() when the
 * window closes.  Run it with the JDK's source launcher:
 *	java -cp target/classes:/usr/share/java/jlha.jar stubs/AppletHost.java Fkiss cnf_name=doll.cnf
 */

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.io.File;
import java.net.URL;
import java.util.Hashtable;

@SuppressWarnings({"removal", "deprecation", "unchecked"})
public class AppletHost extends Frame implements AppletStub {
	Applet applet;
	Hashtable params = new Hashtable();
	URL base;

	public static void main(String args[]) throws Exception {
		Applet a = (Applet)Class.forName(args[0]).getDeclaredConstructor().newInstance();
		AppletHost host = new AppletHost(a, new File(".").toURI().toURL());
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			host.params.put(args[i].substring(0, eq), args[i].substring(eq+1));
		}
		host.start();
	}

	public AppletHost(Applet applet, URL base) {
		super(applet.getClass().getName());
		this.applet = applet;
		this.base = base;
	}

	public void start() {
		applet.setStub(this);
		add(applet);
		applet.setSize(448, 320);	// KiSS's map size until the applet sets its own
		appletResize(448, 320);
		setVisible(true);
		applet.init();
		applet.start();
	}

	public boolean handleEvent(Event e) {
		if (e.id == Event.WINDOW_DESTROY) {
			applet.stop();
			applet.destroy();
			dispose();
			return true;
		}
		return super.handleEvent(e);
	}

	public boolean isActive() {
		return isVisible();
	}
	public URL getDocumentBase() {
		return base;
	}
	public URL getCodeBase() {
		return base;
	}
	public String getParameter(String name) {
		return (String)params.get(name);
	}
	public AppletContext getAppletContext() {
		return null;
	}
	public void appletResize(int width, int height) {
		applet.setPreferredSize(new Dimension(width, height));
		pack();
	}
}
