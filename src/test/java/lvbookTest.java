/*
 * Tests lvbook by writing plain PNG pages and an applet HTML page into a temporary folder, opening
 * them through appletviewer.open, and then reading the applet's fields and back buffer. Each test
 * calls open once, which sets the book field; close then restores standard output, stops the
 * applet and disposes its Frame. Standard output is captured before each test, so the status text
 * and links the host prints can be checked with endsWith on the captured text. Clicks and moves
 * call the applet's handlers directly with a null event, and click waits for any pending turn
 * before returning.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Drives lvbook in the stand-in host on pages written here; a hex "" value gives no margins, so each
// page fills its half, and pages are plain colours, so the back buffer tells which page stands where.
public class lvbookTest {

	static final int RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff, GREY = 0x808080, BLACK = 0x000000, WHITE = 0xffffff;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	ByteArrayOutputStream output = new ByteArrayOutputStream();

	PrintStream console = System.out;

	lvbook book;

	@Before
	public void capture() {
		// Autoflush makes each println reach the buffer at once, so a check right after a click or
		// move sees it.
		System.setOut(new PrintStream(output, true));
	}

	@After
	public void close() {
		// Output is restored before the applet is touched, so a failing stop or dispose still
		// leaves the console as it was.
		System.setOut(console);
		if (book != null) {
			// This also runs after stopEndsTheAnimator has already stopped the applet, so a second
			// stop has to be harmless.
			book.stop();
			((Frame)book.getParent()).dispose();
		}
	}

	void image(String name, int width, int height, int color) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				image.setRGB(x, y, color);
			}
		}
		// Pages go into the same folder as book.html, so bare page names resolve against the
		// document base.
		ImageIO.write(image, "png", new File(folder.getRoot(), name));
	}

	void open(String value, int width, int height, String... pages) throws Exception {
		// The unnamed parameter carries value; pages follow as parameters named 1, 2, 3 and so on,
		// in the order given.
		String html = "<applet code=\"lvbook.class\" width=" + width + " height=" + height + ">\n<param name=\"\" value=\"" + value + "\">\n";
		for (int i = 0; i < pages.length; i++) {
			html += "<param name=\"" + (i + 1) + "\" value=\"" + pages[i] + "\">\n";
		}
		File page = new File(folder.getRoot(), "book.html");
		Files.writeString(page.toPath(), html + "</applet>\n");
		book = appletviewer.open(page.getPath());
	}

	// Plain pages a.png, b.png, ... of 100 by 100: in a 200 by 100 applet each fills its half.
	String[] pages(int count) throws Exception {
		// Only five colours, so a count above 5 throws ArrayIndexOutOfBoundsException.
		int[] colors = { RED, GREEN, BLUE, GREY, BLACK };
		String[] pages = new String[count];
		for (int i = 0; i < count; i++) {
			pages[i] = (char)('a' + i) + ".png";
			image(pages[i], 100, 100, colors[i]);
		}
		return pages;
	}

	// Page 1 links with a target, page 2 names an unknown protocol, page 3 links without a target.
	void openLinked() throws Exception {
		pages(3);
		open("ffffff", 200, 100, "a.pngfonefnext.htmlf_top", "b.pngftwofnope:x", "c.pngfthreefnext.html");
	}

	int pixel(int x, int y) {
		// Alpha is masked off so the result compares with the 24-bit colour constants.
		return ((BufferedImage)book.backBuffer).getRGB(x, y) & 0xffffff;
	}

	void click(int x) throws Exception {
		book.mouseUp(null, x, 50);
		// Polls at most 100 times at 50 ms, about 5 seconds; a turn that never ends does not fail
		// here, only in the assertions that follow.
		for (int i = 0; i < 100 && book.pendingTurn != 0; i++) {
			Thread.sleep(50);
		}
	}

	String url(String name) {
		// The file-URI form the host prints for a link resolved against book.html, so it matches
		// the printed text exactly.
		return new File(folder.getRoot(), name).toURI().toString();
	}

	@Test
	public void opensOnTheFirstSpread() throws Exception {
		open("ffffff", 200, 100, pages(3));
		assertEquals(3, book.pageCount);
		assertEquals(RED, pixel(50, 50));
		assertEquals(GREEN, pixel(150, 50));
	}

	@Test
	public void turnsWithinTheBook() throws Exception {
		open("ffffff", 200, 100, pages(3));
		// There is no spread before the first, so a left click is expected to leave the book on
		// spread 0.
		click(50);
		assertEquals(0, book.currentSpread);
		click(150);
		assertEquals(1, book.currentSpread);
		assertEquals(BLUE, pixel(50, 50));
		// With no fourth page, the right half of spread 1 is expected to stay white.
		assertEquals(WHITE, pixel(150, 50));
		// Spread 1 is the last, so a right click is expected not to move on.
		click(150);
		assertEquals(1, book.currentSpread);
		click(50);
		assertEquals(0, book.currentSpread);
		assertEquals(RED, pixel(50, 50));
	}

	@Test
	public void followsLinks() throws Exception {
		openLinked();
		click(50);
		assertTrue(output.toString().endsWith("showDocument: " + url("next.html") + " _top\n"));
		// Page 2's link names an unknown protocol, so this click is expected to turn the page
		// rather than open anything.
		click(150);
		assertEquals(1, book.currentSpread);
		click(50);
		// Page 3's link gives no target; the test expects the unnamed parameter's value in its
		// place and no turn.
		assertTrue(output.toString().endsWith("showDocument: " + url("next.html") + " ffffff\n"));
		assertEquals(1, book.currentSpread);
	}

	@Test
	public void showsLinksOnTheStatusLine() throws Exception {
		openLinked();
		book.mouseMove(null, 50, 50);
		assertTrue(output.toString().endsWith("status: " + url("next.html") + "\n"));
		book.mouseMove(null, 150, 50);
		// A blank status is expected over page 2, whose link has an unknown protocol.
		assertTrue(output.toString().endsWith("status: \n"));
	}

	@Test
	public void playsByItselfAndStartsAgain() throws Exception {
		image("a.png", 40, 40, RED);
		image("b.png", 40, 40, GREEN);
		image("c.png", 40, 40, BLUE);
		open("60", 400, 300, "a.png", "b.png", "c.png");
		int seen = 0;
		// At most 1000 samples of 10 ms, about 10 seconds; seen advances only on blue and then
		// red, so the red at the start does not count and only a return to page 1 after the last
		// spread passes.
		for (int i = 0; i < 1000 && seen < 2; i++) {
			int left = pixel(100, 120);
			if (seen == 0 && left == BLUE || seen == 1 && left == RED) {
				seen++;
			}
			Thread.sleep(10);
		}
		assertEquals(2, seen);
	}

	@Test
	public void fitsLargePagesAndBlendsWhenScaling() throws Exception {
		image("a.png", 200, 100, RED);
		image("b.png", 100, 100, GREEN);
		open("ffffff", 200, 100, "a.png", "b.png");
		// A 200 by 100 page in a 100 by 100 half keeps its 2:1 shape and is scaled by one half to
		// 100 by 50.
		assertEquals(100, book.pageImages[0].getWidth(null));
		assertEquals(50, book.pageImages[0].getHeight(null));
		// Centred, the 50 rows start at (100 - 50) / 2 = 25 and end at 74, so y 20 and 80 should
		// be white and y 50 red.
		assertEquals(WHITE, pixel(50, 20));
		assertEquals(RED, pixel(50, 50));
		assertEquals(WHITE, pixel(50, 80));

		BufferedImage squares = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
		squares.setRGB(0, 0, RED);
		squares.setRGB(1, 0, BLUE);
		squares.setRGB(0, 1, BLUE);
		squares.setRGB(1, 1, RED);
		int[] pixels = new int[9];
		// The centre of a 3 by 3 result from a 2 by 2 checkerboard lies between all four source
		// pixels, so a blend is expected rather than pure red or blue.
		new PixelGrabber(book.scaleImage(squares, 3, 3), 0, 0, 3, 3, pixels, 0, 3).grabPixels();
		assertEquals(0x8d0071, pixels[4] & 0xffffff);
	}

	@Test
	public void preloadsAndReleasesPages() throws Exception {
		open("ffffff", 200, 100, pages(5));
		// Turning to spread 1 (pages 3 and 4) is expected to release pages 1 and 2 and prepare
		// page 5 ahead of time.
		click(150);
		assertFalse(book.pageLoaded[0]);
		assertFalse(book.pageLoaded[1]);
		int prepared = 0;
		for (int i = 0; i < 100 && (prepared & ImageObserver.ALLBITS) == 0; i++) {
			prepared = book.checkImage(book.pageImages[4], book);
			Thread.sleep(50);
		}
		assertTrue((prepared & ImageObserver.ALLBITS) != 0);
		// Going back is expected to load page 1 again and draw it.
		click(50);
		assertTrue(book.pageLoaded[0]);
		assertEquals(RED, pixel(50, 50));
	}

	@Test
	public void printsMissingParametersAndReadsBadNumbersAsZero() throws Exception {
		open("ffffff", 200, 100, pages(3));
		// Only three pages are given, so the parameter named 4 is missing and its name is expected
		// as the first printed line.
		assertTrue(output.toString().startsWith("4\n"));
		assertEquals("default", book.getStringParameter("other", "default"));
		assertTrue(output.toString().endsWith("other\n"));
		assertEquals(0, book.topMargin);
		assertEquals(0, book.gutterWidth);
	}

	@Test
	public void stopEndsTheAnimator() throws Exception {
		open("ffffff", 200, 100, pages(3));
		// Taken before stop so the join waits on the thread that was running; join gives up after
		// 5 seconds, and isAlive then tells whether it ended.
		Thread animator = book.animator;
		book.stop();
		animator.join(5000);
		assertFalse(animator.isAlive());
	}
}
