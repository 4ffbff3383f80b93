/*
 * Integration tests that launch the packaged jar through Phone, which runs MicroEmulator headless
 * and waits for the first Canvas. They check the opening countdown text and the About alert built
 * from the manifest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** Starts target/dmb.jar as the phone does: through the emulator's class loader, with its manifest. */
public class DMBJarIT
{
	private Phone phone;

	@Before
	public void start() throws Exception
	{
		phone = new Phone("target/dmb.jar");
	}

	@Test
	public void startsOnTheCountdownToTheStoredDefaultDate() throws Exception
	{
		assertEquals("DMBMidlet", phone.midlet.getClass().getName());
		assertTrue(phone.paint().text.toString().endsWith("00:00:00 06-11-2007\nIt's a\nDMB\ntime!\n"));
	}

	@Test
	public void aboutShowsVersionAndVendorFromTheManifest() throws Exception
	{
		Canvas canvas = phone.waitFor(Canvas.class);
		// Popup item 3 is About; after OK the same Canvas instance must be current again, not a
		// new one.
		phone.menu(3);
		Alert about = phone.waitFor(Alert.class);
		assertTrue(about.getString(), about.getString().startsWith(" version 1.0.0\n\n Created by author."));
		phone.command("OK");
		assertEquals(canvas, phone.waitFor(Canvas.class));
	}
}
