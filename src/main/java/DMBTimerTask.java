import java.util.TimerTask;

/**
 * Rolls the seconds digits: sets the sprite frame that DMBCanvas.paint gives the digits that just
 * rolled over, then repaints. Frames 0-3 play in the first 400 ms of each second; 4 is the resting
 * frame.
 */
public class DMBTimerTask extends TimerTask
{
	private DMBCanvas canvas;

	DMBTimerTask(DMBCanvas Cvas)
	{
		canvas = Cvas;
	}

	public void run()
	{
		canvas.level = Math.min((int)(System.currentTimeMillis() % 1000) / 100, 4);
		canvas.repaint();
	}
}
