/*
 * Shows a sequence of page images as a two-page book inside an applet, turning spreads on mouse
 * clicks or a timer. init reads applet parameters for colors, margins, timing, font and each
 * page's image, caption and link, then works out the layout. start loads the first two pages,
 * renders them into backBuffer and starts the animator thread. Mouse handlers only set
 * pendingTurn; run polls it, renders the next spread into a fresh image, slides it onto the
 * screen, then swaps it into backBuffer and flushes or prefetches pages around the new position.
 * paint and update just copy backBuffer, and pendingTurn is shared between the event thread and
 * the animator.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

public final class lvbook extends Applet
	implements Runnable {

	/**
	 * Pixel margins around the page boxes; leftMargin also serves as the right margin, since the
	 * right page number is placed at width minus leftMargin.
	 */
	int topMargin, bottomMargin, leftMargin;

	/**
	 * currentSpread is the zero-based spread shown, spreadCount is (pageCount + 1) / 2, and
	 * pendingTurn is -1 for back, 1 for forward and 0 for none.
	 */
	int currentSpread, spreadCount, imageHeight, pendingTurn;

	/**
	 * Time of the last finished turn or autoplay request, compared against autoPlayDelay in run.
	 */
	long lastTurnTime;

	/**
	 * gutterWidth is the gap between the center line and each page box; captionHeight is the strip
	 * under the boxes for numbers and captions.
	 */
	int gutterWidth, captionHeight;

	/**
	 * transitionMillis is the length of the slide animation; preloadRange is how many spreads on
	 * each side of the current one keep their images.
	 */
	int transitionMillis, preloadRange;

	/**
	 * leftIndex and rightIndex are zero-based page indices of the spread on screen; rightIndex
	 * equals pageCount on a last spread that has only a left page.
	 */
	int width, height, imageWidth, leftIndex, rightIndex;

	Image transitionImage;

	int frameDelay, autoPlayDelay;

	/**
	 * captionTextWidth is the room kept for a page number on the outer side; captionWidth is the
	 * rest of the box width, left for the caption.
	 */
	int captionWidth, captionTextWidth;

	String[] captions;

	double scale;

	/**
	 * When noCache is true, releasePage never flushes, so every loaded page stays in memory.
	 */
	boolean allowUpscale, noCache;

	static final String cipherKey = "";

	String delimiter;

	int pageCount;

	Image backBuffer;

	Image[] pageImages;

	/**
	 * linkUrls, linkTargets, captions, pageImages and pageLoaded are parallel arrays indexed by
	 * zero-based page number.
	 */
	URL[] linkUrls;

	String[] linkTargets;

	/**
	 * True once a page has been added to a MediaTracker and not flushed since.
	 */
	boolean[] pageLoaded;

	Color backgroundColor, frameColor, textColor;

	boolean showFrame, useDocumentLinks, showNumbers,  handCursor;
	
	String defaultTarget;

	Font captionFont;

	FontMetrics fontMetrics;

	Thread animator;

	/**
	 * screenGraphics is the applet's on-screen context taken in start; clipGraphics is scratch,
	 * recreated with a clip for each draw and disposed after it.
	 */
	Graphics screenGraphics, clipGraphics;

	/**
	 * Out-of-range indices, such as rightIndex equal to pageCount, are ignored, so callers need
	 * not check for a missing right page.
	 */
	void trackPage(int index, MediaTracker tracker) {
		if (index > -1 && index < pageCount && !pageLoaded[index]) {
			tracker.addImage(pageImages[index], 0);
			pageLoaded[index] = true;
		}
	}

	/**
	 * Flushing frees the image's pixel data; clearing pageLoaded makes the next trackPage wait for
	 * it to load again.
	 */
	void releasePage(int index) {
		if ((!noCache) && (index > -1 && index < pageCount && pageLoaded[index])) {
			pageImages[index].flush();
			pageLoaded[index] = false;
		}
	}

	public void init() {
		URL imageUrl;
		StringTokenizer pageStrings, fontStrings;

		String backgroundColorString = getStringParameter(decodeString(""), decodeString(""));
		// The color parameter is read as hex, so "ff8800" gives 0xff8800; a non-hex value throws
		// here, as nothing catches it.
		backgroundColor = new Color(Integer.parseInt(backgroundColorString, 16));
		setBackground(backgroundColor);
		getParent().setBackground(backgroundColor);
		getParent().repaint();

		currentSpread = 0;
		pendingTurn = 0;
		width = size().width;
		height = size().height;
		// The frame color defaults to the background color string, so without this parameter the
		// frame and gutter blend into the background.
		frameColor = new Color(getIntParameter(decodeString(""), backgroundColorString, 16));
		textColor = new Color(getIntParameter(decodeString(""), decodeString(""), 16));
		topMargin = getIntParameterWithDefault(decodeString(""), "");
		bottomMargin = getIntParameterWithDefault(decodeString(""), "");
		leftMargin = getIntParameterWithDefault(decodeString(""), "");
		gutterWidth = getIntParameterWithDefault(decodeString(""), "");
		captionHeight = getIntParameterWithDefault(decodeString(""), "");
		frameDelay = getIntParameterWithDefault(decodeString(""), "");
		transitionMillis = getIntParameterWithDefault(decodeString(""), decodeString(""));
		autoPlayDelay = getIntParameterWithDefault(decodeString(""), decodeString(""));
		preloadRange = getIntParameterWithDefault(decodeString(""), "");
		// The delimiter separates the fields of the font parameter and of each page parameter.
		delimiter = getStringParameter(decodeString(""), "");
		allowUpscale = getStringParameter(decodeString(""), "")
			.equalsIgnoreCase(decodeString(""));
		showFrame = getStringParameter(decodeString(""), "")
			.equalsIgnoreCase(decodeString(""));
		useDocumentLinks = getStringParameter(decodeString(""), "")
			.equalsIgnoreCase(decodeString(""));
		handCursor = getStringParameter(decodeString(""), decodeString(""))
			.equalsIgnoreCase(decodeString(""));
		showNumbers = getStringParameter(decodeString(""), decodeString(""))
			.equalsIgnoreCase(decodeString(""));
		noCache = getStringParameter(decodeString(""), "")
			.equalsIgnoreCase(decodeString(""));
		defaultTarget = getStringParameter(decodeString(""), decodeString(""));
		String fontString = getStringParameter(decodeString(""), decodeString("") + delimiter + "" + delimiter + "");
		// The font value holds three tokens: name, integer style and integer size; a missing or
		// non-numeric token falls back to a plain 12-point font.
		fontStrings = new StringTokenizer(fontString, delimiter);
		try {
			captionFont = new Font(fontStrings.nextToken(), Integer.parseInt(fontStrings.nextToken()), Integer.parseInt(fontStrings.nextToken()));
		}
		catch (Exception e) {
			captionFont = new Font(decodeString(""), Font.PLAIN, 12);
		}
		// Each page box takes half the width less margin and gutter: width 600, leftMargin 10,
		// gutterWidth 20 gives 270; height 400 with margins 10 and caption 20 gives 360.
		imageWidth = width / 2 - (leftMargin + gutterWidth);
		imageHeight = height - (topMargin + captionHeight + bottomMargin);
		fontMetrics = getFontMetrics(captionFont);
		captionTextWidth = fontMetrics.stringWidth(decodeString(""));
		captionWidth = imageWidth - captionTextWidth;

		// Probing starts at page number 2 and stops at the first number whose parameter equals the
		// comparison value; with pages 1 to 5 present it stops at 6, and the decrement leaves 5.
		pageCount = 2;
		while (!getStringParameter(decodeString("") + pageCount, decodeString(""))
			.equals(decodeString(""))) {
			pageCount++;
		}
		pageCount--;
		// Five pages give three spreads, the last having only a left page.
		spreadCount = (pageCount + 1) / 2;

		pageImages = new Image[pageCount];
		captions = new String[pageCount];
		linkUrls = new URL[pageCount];
		linkTargets = new String[pageCount];
		pageLoaded = new boolean[pageCount];
		imageUrl = null;

		for (int i = 0; i < pageCount; i++) {
			// Each page parameter holds an image path, then an optional caption, an optional link
			// and an optional target, all resolved against the document base.
			pageStrings = new StringTokenizer((getStringParameter(decodeString("") + (i + 1), delimiter)), delimiter);
			pageLoaded[i] = false;
			try {
				imageUrl = new URL(getDocumentBase(), pageStrings.nextToken());
			}
			catch (MalformedURLException ignore) {
				imageUrl = null;
			}
			pageImages[i] = getImage(imageUrl);
			if (pageStrings.hasMoreTokens()) {
				captions[i] = pageStrings.nextToken();
			}
			// A link given without a target uses defaultTarget; a malformed link leaves the page
			// with no link and no target.
			if (pageStrings.hasMoreTokens()) {
				try {
					linkUrls[i] = new URL(getDocumentBase(), pageStrings.nextToken());
					if (pageStrings.hasMoreTokens()) {
						linkTargets[i] = pageStrings.nextToken();
					}
					else {
						linkTargets[i] = defaultTarget;
					}
				}
				catch (MalformedURLException e) {
					linkUrls[i] = null;
					linkTargets[i] = null;
				}
			}
			else {
				// With no link field, useDocumentLinks makes the page's own image URL its link.
				if (useDocumentLinks) {
					linkUrls[i] = imageUrl;
					linkTargets[i] = defaultTarget;
				}
			}
		}
		// paintBuffer checks backBuffer for null, since createImage can return null.
		backBuffer = createImage(width, height);
	}

	/**
	 * Nothing is drawn until start has created the animator, so a blank applet is shown if start
	 * declines to run.
	 */
	void paintBuffer(Graphics g) {
		if (animator != null && backBuffer != null) {
			g.drawImage(backBuffer, 0, 0, this);
		}
	}

	/**
	 * The applet's left half belongs to the left page and the right half to the right one; over a
	 * linked image the status shows its URL, elsewhere it shows a message chosen by whether a turn
	 * that way is possible.
	 */
	public boolean mouseMove(Event event, int x, int y) {
		if (x < width / 2) {
			if ((linkUrls[leftIndex] != null) && (y < topMargin + imageHeight)) {
				if (handCursor && getParent() instanceof Frame) {
					((Frame)getParent()).setCursor(Frame.HAND_CURSOR);
				}
				showStatus(linkUrls[leftIndex].toExternalForm());
			}
			else {
				if (handCursor && getParent() instanceof Frame) {
					((Frame)getParent()).setCursor(Frame.DEFAULT_CURSOR);
				}
				if (currentSpread > 0) {
					showStatus(decodeString(""));
				}
				else {
					showStatus(decodeString(""));
				}
			}
		}
		else {
			// rightIndex is checked first because on the last spread of an odd page count it is
			// past the end of linkUrls.
			if ((rightIndex < pageCount) && (linkUrls[rightIndex] != null) && (y < topMargin + imageHeight)) {
				if (handCursor && getParent() instanceof Frame) {
					((Frame)getParent()).setCursor(Frame.HAND_CURSOR);
				}
				showStatus(linkUrls[rightIndex].toExternalForm());
			}
			else {
				if (handCursor && getParent() instanceof Frame) {
					((Frame)getParent()).setCursor(Frame.DEFAULT_CURSOR);
				}
				if (currentSpread < spreadCount - 1) {
					showStatus(decodeString(""));
				}
				else {
					showStatus(decodeString(""));
				}
			}
		}
		return true;
	}

	/**
	 * A click on a linked image opens it; any other click only records a turn request, which run
	 * ignores if the book is already at that end.
	 */
	public boolean mouseUp(Event event, int x, int y) {
		if (x < width / 2) {
			if ((linkUrls[leftIndex] != null) && (y < topMargin + imageHeight)) {
				getAppletContext().showDocument(linkUrls[leftIndex], linkTargets[leftIndex]);
			}
			else {
				pendingTurn = -1;
			}
		}
		else {
			if ((rightIndex < pageCount) && (linkUrls[rightIndex] != null) && (y < topMargin + imageHeight)) {
				getAppletContext().showDocument(linkUrls[rightIndex], linkTargets[rightIndex]);
			}
			else {
				pendingTurn = 1;
			}
		}
		return true;
	}

	public void paint(Graphics g) {
		paintBuffer(g);
	}

	/**
	 * Renders one whole spread into the given image: background, gutter gradient, scaled and
	 * centered pages, numbers, captions and frame.
	 */
	void drawSpread(Image image, int leftIndex, int rightIndex) {
		Graphics g;

		g = image.getGraphics();
		g.setFont(captionFont);

		g.setColor(backgroundColor);
		g.fillRect(0, 0, width, height);

		// blend lines on each side of the center fade from frameColor to backgroundColor; a gutter
		// of 20 gives 10 lines, with i = 5 an even mix of the two.
		int blend = gutterWidth / 2;
		for (int i = 0; i < blend; i++) {
			int red = (frameColor.getRed() * (blend - i) + i * backgroundColor.getRed()) / blend;
			int green = (frameColor.getGreen() * (blend - i) + i * backgroundColor.getGreen()) / blend;
			int blue = (frameColor.getBlue() * (blend - i) + i * backgroundColor.getBlue()) / blend;

			g.setColor(new Color(red, green, blue));
			g.drawLine(width / 2 - i, 0, width / 2 - i, height);
			g.drawLine(width / 2 + i, 0, width / 2 + i, height);
		}

		// The larger of the two ratios makes the page fit both ways: 540x360 in a 270x360 box
		// gives max(2, 1) = 2 and a 270x180 result.
		scale = Math.max((double)pageImages[leftIndex].getWidth(this) / imageWidth, (double)pageImages[leftIndex].getHeight(this) / imageHeight);
		// Large pages are always shrunk, small ones are enlarged only with allowUpscale; the
		// scaled image replaces the array entry, so it is reused on later draws.
		if ((scale > 1) || (allowUpscale && (scale < 1))) {
			int newWidth = (int)(pageImages[leftIndex].getWidth(this) / scale);
			int newHeight = (int)(pageImages[leftIndex].getHeight(this) / scale);
			pageImages[leftIndex] = scaleImage(pageImages[leftIndex], newWidth, newHeight);
		}
		// The clipped context keeps an oversized page inside its box, and the offsets center it
		// there.
		clipGraphics = g.create(leftMargin, topMargin, imageWidth, imageHeight);
		clipGraphics.drawImage(pageImages[leftIndex],
			(imageWidth - pageImages[leftIndex].getWidth(this)) / 2,
			(imageHeight - pageImages[leftIndex].getHeight(this)) / 2,
			this);
		clipGraphics.dispose();
		if (rightIndex < pageCount) {
			scale = Math.max((double)pageImages[rightIndex].getWidth(this) / imageWidth, (double)pageImages[rightIndex].getHeight(this) / imageHeight);
			if ((scale > 1) || (allowUpscale && (scale < 1))) {
				int newWidth = (int)(pageImages[rightIndex].getWidth(this) / scale);
				int newHeight = (int)(pageImages[rightIndex].getHeight(this) / scale);
				pageImages[rightIndex] = scaleImage(pageImages[rightIndex], newWidth, newHeight);
			}
			clipGraphics = g.create(width / 2 + gutterWidth, topMargin, imageWidth, imageHeight);
			clipGraphics.drawImage(pageImages[rightIndex],
				(imageWidth - pageImages[rightIndex].getWidth(this)) / 2,
				(imageHeight - pageImages[rightIndex].getHeight(this)) / 2,
				this);
			clipGraphics.dispose();
		}

		g.setColor(textColor);
		if (showNumbers) {
			// Page numbers sit at the outer edges: the left one flush left, the right one
			// right-aligned, both on the baseline captionHeight minus descent.
			clipGraphics = g.create(leftMargin, topMargin + imageHeight, captionTextWidth, captionHeight);
			clipGraphics.drawString(Integer.toString(leftIndex + 1), 0, captionHeight - fontMetrics.getDescent());
			clipGraphics.dispose();
			if (rightIndex < pageCount) {
				clipGraphics = g.create(width - (leftMargin + captionTextWidth), topMargin + imageHeight, captionTextWidth, captionHeight);
				String number = Integer.toString(rightIndex + 1);
				clipGraphics.drawString(number, captionTextWidth - fontMetrics.stringWidth(number), captionHeight - fontMetrics.getDescent());
				clipGraphics.dispose();
			}
		}
		// The left caption is right-aligned so it ends at the page's inner edge, leftMargin +
		// imageWidth; the right caption starts at the right page's inner edge.
		if (captions[leftIndex] != null) {
			clipGraphics = g.create(leftMargin + captionTextWidth, topMargin + imageHeight, captionWidth, captionHeight);
			clipGraphics.drawString(captions[leftIndex], captionWidth - fontMetrics.stringWidth(captions[leftIndex]), captionHeight - fontMetrics.getDescent());
			clipGraphics.dispose();
		}
		if ((rightIndex < pageCount) && (captions[rightIndex] != null)) {
			clipGraphics = g.create(width / 2 + gutterWidth, topMargin + imageHeight, captionWidth, captionHeight);
			clipGraphics.drawString(captions[rightIndex], 0, captionHeight - fontMetrics.getDescent());
			clipGraphics.dispose();
		}

		if (showFrame) {
			g.setColor(frameColor);
			g.drawRect(0, 0, width - 1, height - 1);
		}
		g.dispose();
	}

	/**
	 * Any value that does not parse in the given radix yields 0, not the default.
	 */
	int getIntParameter(String name, String dflt, int radix) {
		String val;

		val = getStringParameter(name, dflt);
		try {
			return Integer.parseInt(val, radix);
		}
		catch (NumberFormatException e) {
			return 0;
		}
	}

	int getIntParameterWithDefault(String name, String dflt) {
		return getIntParameter(name, dflt, 10);
	}

	/**
	 * A missing parameter is logged to the console with its name and replaced by the default.
	 */
	String getStringParameter(String name, String dflt) {
		String p;
		p = getParameter(name);
		if (p == null) {
			System.out.println(decodeString("") + name);
			return dflt;
		}
		else {
			return p;
		}
	}

	// Bilinear resampling of the image to the given size
	Image scaleImage(Image image, int newWidth, int newHeight) {
		int inwidth, inheight;
		int outx, outy, inx, iny;
		int inclx, incrx, incly, incry;
		inwidth = image.getWidth(this);
		inheight = image.getHeight(this);
		// Interruption of grabPixels is ignored, so the pixel array may be partly filled.
		int pixels[] = new int[inwidth * inheight];
		PixelGrabber grabber = new PixelGrabber(image, 0, 0, inwidth, inheight, pixels, 0, inwidth);
		try {
			grabber.grabPixels();
		}
		catch (InterruptedException e) {}
		// The pixels are split into per-channel arrays indexed by x then y; the & 0xff masks below
		// restore the unsigned values.
		byte a[][] = new byte[inwidth][inheight];
		byte r[][] = new byte[inwidth][inheight];
		byte g[][] = new byte[inwidth][inheight];
		byte b[][] = new byte[inwidth][inheight];

		for (iny = 0; iny < inheight; iny++) {
			for (inx = 0; inx < inwidth; inx++) {
				int p = pixels[iny * inwidth + inx];
				a[inx][iny] = (byte)(p >> 24);
				r[inx][iny] = (byte)(p >> 16);
				g[inx][iny] = (byte)(p >> 8);
				b[inx][iny] = (byte)p;
			}
		}
		int area = newWidth * newHeight;
		pixels = new int[area];
		for (outx = 0; outx < newWidth; outx++) {
			for (outy = 0; outy < newHeight; outy++) {
				// Fixed-point mapping: inx = outx * inwidth / newWidth, and the remainder inclx is
				// the fraction toward the next column in units of 1/newWidth; for inwidth 3,
				// newWidth 2, outx 1 gives inx 1 with weights 1 and 1, an even blend of columns 1
				// and 2.
				inx = outx * inwidth;
				inclx = inx % newWidth;
				incrx = newWidth - inclx;
				inx = inx / newWidth;
				iny = outy * inheight;
				incly = iny % newHeight;
				incry = newHeight - incly;
				iny = iny / newHeight;
				int outr, outg, outb;
				// The four weights sum to (inclx + incrx)(incly + incry) = area, so dividing by
				// area normalizes; the last row and column copy the nearest sample so inx + 1
				// stays in range.
				if (inx < inwidth - 1 && iny < inheight - 1) {
					outr = (inclx * incly * (r[inx + 1][iny + 1] & 0xff) + inclx * incry * (r[inx + 1][iny] & 0xff) + incrx * incly * (r[inx][iny + 1] & 0xff) + incrx * incry * (r[inx][iny] & 0xff)) / area;
					outg = (inclx * incly * (g[inx + 1][iny + 1] & 0xff) + inclx * incry * (g[inx + 1][iny] & 0xff) + incrx * incly * (g[inx][iny + 1] & 0xff) + incrx * incry * (g[inx][iny] & 0xff)) / area;
					outb = (inclx * incly * (b[inx + 1][iny + 1] & 0xff) + inclx * incry * (b[inx + 1][iny] & 0xff) + incrx * incly * (b[inx][iny + 1] & 0xff) + incrx * incry * (b[inx][iny] & 0xff)) / area;

				}
				else {
					outr = r[inx][iny] & 0xff;
					outg = g[inx][iny] & 0xff;
					outb = b[inx][iny] & 0xff;
				}
				// Alpha is not blended; it comes from the top-left source sample.
				pixels[outy * newWidth + outx] = (a[inx][iny] & 0xff) << 24 | outr << 16 | outg << 8 | outb;
			}
		}
		return createImage(new MemoryImageSource(newWidth, newHeight, pixels, 0, newWidth));

	}

	public void run() {
		lastTurnTime = System.currentTimeMillis();
		// The loop ends once stop clears animator, and each pass sleeps 100 ms, so clicks are seen
		// within about that delay.
		while (Thread.currentThread() == animator) {
			if (pendingTurn != 0) {
				// A turn past either end is dropped by clearing pendingTurn.
				if ((currentSpread > 0) && (pendingTurn == -1)) {
					currentSpread--;
				}
				else {
					if ((currentSpread < spreadCount - 1) && (pendingTurn == 1)) {
						currentSpread++;
					}
					else {
						pendingTurn = 0;
					}
				}
				if (pendingTurn != 0) {
					// The direction is copied because a click during the animation can overwrite
					// pendingTurn.
					int localTurn = pendingTurn;
					// Spread 2 shows zero-based pages 4 and 5, numbered 5 and 6 on screen.
					leftIndex = currentSpread * 2;
					rightIndex = leftIndex + 1;
					MediaTracker tracker = new MediaTracker(this);
					trackPage(leftIndex, tracker);
					trackPage(rightIndex, tracker);
					try {
						tracker.waitForAll();
					}
					catch (InterruptedException e) {}
					// A fresh image is drawn so backBuffer, which paint shows, stays whole while
					// the slide runs.
					transitionImage = createImage(width, height);
					drawSpread(transitionImage, leftIndex, rightIndex);
					long startTime = System.currentTimeMillis();
					while (true) {
						int elapsed = (int)(System.currentTimeMillis() - startTime);
						if (elapsed < transitionMillis) {
							if (localTurn == 1) {
								// Forward: x0 falls from width to 0 and x1 from width to width/2;
								// for width 600, transitionMillis 1000 and elapsed 500, x0 is 300
								// and x1 is 450, so columns 450 to 600 show the new spread in
								// place and 300 to 450 show its columns 0 to 150.
								int x0 = width * (transitionMillis - elapsed) / transitionMillis;
								int x1 = width * (2 * transitionMillis - elapsed) / (2 * transitionMillis);
								clipGraphics = screenGraphics.create(x0, 0, x1 - x0, height);
								clipGraphics.drawImage(transitionImage, 0, 0, this);
								clipGraphics.dispose();
								clipGraphics = screenGraphics.create(x1, 0, width - x1, height);
								clipGraphics.drawImage(transitionImage, -x1, 0, this);
								clipGraphics.dispose();
							}
							else {
								// Backward mirrors it: with the same numbers x0 is 300 and x1 is
								// 150, so columns 0 to 150 show the new spread in place and 150 to
								// 300 show its columns 450 to 600.
								int x0 = width * elapsed / transitionMillis;
								int x1 = width * elapsed / (2 * transitionMillis);
								clipGraphics = screenGraphics.create(0, 0, x1, height);
								clipGraphics.drawImage(transitionImage, 0, 0, this);
								clipGraphics.dispose();
								clipGraphics = screenGraphics.create(x1, 0, x0 - x1, height);
								clipGraphics.drawImage(transitionImage, x1 - width, 0, this);
								clipGraphics.dispose();
							}
							try {
								Thread.sleep(frameDelay);
							}
							catch (InterruptedException e) {}
						}
						else {
							break;
						}
					}
					// The finished image becomes the back buffer and is painted whole, covering
					// the last partial frame.
					backBuffer = transitionImage;
					paintBuffer(screenGraphics);
					lastTurnTime = System.currentTimeMillis();
					// Spreads outside preloadRange lose their page images and the two adjacent
					// spreads are prefetched; with preloadRange 0 a neighbor is flushed and then
					// prefetched again.
					for (int i = 0; i < spreadCount; i++) {
						if (i != currentSpread) {
							if (i < currentSpread - preloadRange || i > currentSpread + preloadRange) {
								releasePage(i * 2);
								releasePage(i * 2 + 1);
							}
							if (i == currentSpread + 1 || i == currentSpread - 1) {
								prefetchPage(i * 2);
								prefetchPage(i * 2 + 1);
							}
						}
					}
					// Clearing here also drops any click made during the animation.
					pendingTurn = 0;
				}
			}
			else
				if (autoPlayDelay > 0) {
					if (System.currentTimeMillis() - lastTurnTime > autoPlayDelay) {
						if (currentSpread == spreadCount - 1) {
							// jumps back to the first spread via a backward turn from spread 1
							currentSpread = 1;
							pendingTurn = -1;
						}
						else {
							pendingTurn = 1;
						}
						lastTurnTime = System.currentTimeMillis();
					}
				}
			try {
				Thread.sleep(100);
			}
			catch (InterruptedException e) {}
		}
	}

	public void start() {
		// Unless one of these two checks passes, start returns without drawing or starting the
		// thread, so the applet stays blank.
		if      (getDocumentBase().toExternalForm().toLowerCase().startsWith(decodeString("")) || getStringParameter(decodeString(""), decodeString("")).equals(decodeString(""))) {
			// The first two pages are loaded synchronously and the next spread is prefetched
			// before the first spread is drawn.
			MediaTracker tracker = new MediaTracker(this);
			leftIndex = 0;
			trackPage(leftIndex, tracker);
			rightIndex = 1;
			trackPage(rightIndex, tracker);
			try {
				tracker.waitForAll();
			}
			catch (InterruptedException e) {}
			Object ignore = null;
			prefetchPage(2);
			prefetchPage(3);

			drawSpread(backBuffer, leftIndex, rightIndex);
			screenGraphics = this.getGraphics();
			paintBuffer(screenGraphics);

			// stop clears animator, so each start after a stop makes a new thread.
			if (animator == null) {
				animator = new Thread(this);
			}
			animator.start();
		}
		else {
			return;
		}
	}

	/**
	 * prepareImage starts loading without setting pageLoaded, so a later trackPage still waits for
	 * the image.
	 */
	void prefetchPage(int index) {
		if (index > -1 && index < pageCount && !pageLoaded[index]) {
			prepareImage(pageImages[index], this);
		}
	}

	public void stop() {
		if (animator != null) {
			animator.stop();
			animator = null;
		}
	}

	/**
	 * Overriding update skips the default background clear, so repaints copy the buffer without
	 * flicker.
	 */
	public void update(Graphics g) {
		paintBuffer(g);
	}

	// Subtracts the cipher key from each character, wrapping below 1 into the 127 range
	private static String decodeString(String a) {
		char[] m = a.toCharArray();
		char[] w = cipherKey.toCharArray();
		int l = m.length, c = w.length;

		for (int i = 0; i < l; i++) {
			int v = i % c;
			int p = m[i] - w[v];
			if (p <= 0)
				p = p + 127;
			m[i] = (char)p;
		}
		return new String(m);
	}
}
