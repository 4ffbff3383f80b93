import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.ui.CommandUI;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless mode and works its screens as a user
 * does, with keys and commands.
 */
public class Phone
{
	public static final int UP = -1, DOWN = -2, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	public final MIDlet midlet;
	public final DisplayAccess da;

	public Phone(String... args) throws Exception
	{
		Headless.main(args);
		midlet = MIDletBridge.getCurrentMIDlet();
		da = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		waitFor(javax.microedition.lcdui.Canvas.class);
	}

	/** Sends the keys, then waits until the MIDlet has handled them. */
	public void keys(int... codes) throws InterruptedException
	{
		for (int code : codes)
		{
			da.keyPressed(code);
		}
		final CountDownLatch handled = new CountDownLatch(1);
		da.getDisplay().callSerially(new Runnable() { public void run() { handled.countDown(); } });
		handled.await(5, TimeUnit.SECONDS);
	}

	/** Opens the popup menu and picks its item at the given index. */
	public void menu(int item) throws InterruptedException
	{
		keys(LEFT_SOFT);
		for (int i = 0; i < item; i++)
		{
			keys(DOWN);
		}
		keys(SELECT);
	}

	/** Fires the current screen's command with this label. */
	public void command(String label)
	{
		for (Enumeration e = da.getCurrentUI().getCommandsUI().elements(); e.hasMoreElements();)
		{
			Command c = ((CommandUI) e.nextElement()).getCommand();
			if (c.getLabel().equals(label))
			{
				da.commandAction(c, da.getCurrent());
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + da.getCurrent());
	}

	/** Waits until a screen of this type, other than the one given, is shown. */
	public <T> T waitFor(Class<T> type, Object other) throws InterruptedException
	{
		for (int i = 0; i < 100; i++)
		{
			Displayable current = da.getCurrent();
			if (type.isInstance(current) && current != other)
			{
				return type.cast(current);
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown; current is " + da.getCurrent());
	}

	public <T> T waitFor(Class<T> type) throws InterruptedException
	{
		return waitFor(type, null);
	}

	/** Paints the current screen as the host does; returns what it drew. */
	public Screen paint()
	{
		Displayable current = da.getCurrent();
		Screen screen = new Screen(new J2SEMutableImage(current.getWidth(), current.getHeight()));
		da.paint(screen);
		return screen;
	}

	public static Object field(Object o, String name) throws Exception
	{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The host's own Graphics on an image, noting each string drawn. */
	public static class Screen extends J2SEDisplayGraphics
	{
		public final StringBuilder text = new StringBuilder();
		public final BufferedImage pixels;
		private final TreeMap<Integer, Object[]> regions = new TreeMap<Integer, Object[]>();

		Screen(J2SEMutableImage image)
		{
			super(clipped(image), image);
			pixels = (BufferedImage) image.getImage();
		}

		private static Graphics2D clipped(J2SEMutableImage image)
		{
			Graphics2D g = (Graphics2D) image.getImage().getGraphics();
			g.setClip(0, 0, image.getWidth(), image.getHeight());
			return g;
		}

		public void drawString(String s, int x, int y, int anchor)
		{
			text.append(s).append('\n');
			super.drawString(s, x, y, anchor);
		}

		public void drawRegion(Image src, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor)
		{
			regions.put(x_dest, new Object[] { src, y_src / height });
			super.drawRegion(src, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
		}

		/** The digit sprites drawn from left to right, each digit followed by its frame when framed. */
		public String digits(boolean framed) throws Exception
		{
			StringBuilder digits = new StringBuilder();
			for (Object[] region : regions.values())
			{
				for (int n = 0; n < 10; n++)
				{
					if (field(DMBCanvas.m_images.get(new Integer(n)), "img") == region[0])
					{
						digits.append(n).append(framed ? "" + region[1] : "");
					}
				}
			}
			return digits.toString();
		}
	}
}
