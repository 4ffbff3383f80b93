package javax.microedition.lcdui;

/**
 * Test probe on the host's side: MicroEmulator ignores Display.setCurrent(null), the MIDlet's
 * request to go to the background, so this Display notes it and hands every screen on to the
 * MIDlet's real Display.
 */
public class BackgroundProbe extends Display
{
	private final Display display;
	public boolean backgrounded = false;

	public BackgroundProbe(Display display)
	{
		this.display = display;
	}

	public void setCurrent(Displayable next)
	{
		if (next == null) backgrounded = true; else display.setCurrent(next);
	}
}
