// Stand-in for the browser's Java plug-in that hosted lvbook: it reads the applet's size and parameters
// from an HTML page, is the applet's AppletStub and AppletContext, and shows it in a Frame.
// Status text and opened links are printed on standard output.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

public class appletviewer extends HTMLEditorKit.ParserCallback
	implements AppletStub, AppletContext {

	URL page;

	int width, height;

	Map<String, String> parameters = new HashMap<String, String>();

	public static void main(String[] args) throws Exception {
		open(args[0]);
	}

	static lvbook open(String path) throws Exception {
		appletviewer viewer = new appletviewer();
		viewer.page = new File(path).toURI().toURL();
		try (Reader reader = new FileReader(path)) {
			new ParserDelegator().parse(reader, viewer, true);
		}
		final lvbook applet = new lvbook();
		applet.setStub(viewer);
		applet.setPreferredSize(new Dimension(viewer.width, viewer.height));
		Frame frame = new Frame();
		frame.add(applet);
		frame.pack();
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event) {
				applet.stop();
				applet.destroy();
				System.exit(0);
			}
		});
		applet.init();
		applet.start();
		frame.setVisible(true);
		return applet;
	}

	public void handleStartTag(HTML.Tag tag, MutableAttributeSet attributes, int pos) {
		handleSimpleTag(tag, attributes, pos);
	}

	public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attributes, int pos) {
		if (tag == HTML.Tag.APPLET) {
			width = Integer.parseInt((String)attributes.getAttribute(HTML.Attribute.WIDTH));
			height = Integer.parseInt((String)attributes.getAttribute(HTML.Attribute.HEIGHT));
		}
		else if (tag == HTML.Tag.PARAM) {
			parameters.put((String)attributes.getAttribute(HTML.Attribute.NAME), (String)attributes.getAttribute(HTML.Attribute.VALUE));
		}
	}

	/**
	 * Always true in this stub, unlike the applet API, where an applet becomes active just before
	 * start and inactive just before stop.
	 */
	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return page;
	}

	public URL getCodeBase() {
		try {
			return new URL(page, ".");
		}
		catch (Exception e) {
			return null;
		}
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	/**
	 * The request is ignored here, while a real host resizes the applet.
	 */
	public void appletResize(int width, int height) {}

	public AudioClip getAudioClip(URL url) {
		return null;
	}

	// a page whose URL is malformed has none: it gets an image that fails to load, as a missing file does
	public Image getImage(URL url) {
		return url == null ? Toolkit.getDefaultToolkit().createImage(new byte[0]) : Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return null;
	}

	/**
	 * Does nothing and prints nothing in this stub, unlike a browser, which shows the document at
	 * that URL.
	 */
	public void showDocument(URL url) {}

	public void showDocument(URL url, String target) {
		System.out.println("showDocument: " + url + " " + target);
	}

	public void showStatus(String status) {
		System.out.println("status: " + status);
	}

	public void setStream(String key, InputStream stream) {}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return null;
	}
}
