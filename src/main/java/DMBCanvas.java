/*
 * Draws the countdown screen: a small-font table of the current time, the target time and the
 * remaining months, weeks, days, hours and minutes, with the remaining seconds shown below in
 * large digit sprites. Once the target is reached, it shows a centered message instead. Colors
 * come from the theme index in the shared settings array, and the digit sprites are cut once from
 * a single image into a static table. Soft keys open a popup menu, painted over the screen, whose
 * chosen action is passed back to the midlet.
 */
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DMBCanvas extends Canvas
{
	private DMBCalc DCalc = null;
	private DMBMidlet dmbmidlet = null;
	/**
	 * Maps Integer keys 0 to 9 to digit sprites and key 10 to the group separator sprite.
	 */
	protected static Hashtable m_images = new Hashtable();
	// null while the popup menu is hidden
	private PopUpMenu mpopup = null;
	/**
	 * Frame shown by digits that have just rolled over to zero; all other digits use frame 4.
	 */
	int level = 0;
	/**
	 * Seven themes of six values each: background red, green, blue, then text red, green, blue;
	 * theme n occupies indices 6n to 6n+5.
	 */
	int[] color_arr = { 0, 0, 0,   255, 255, 255,   0, 0, 255,   255, 255, 255,  51, 204, 51,   255, 255, 255,  244, 151, 31,   0, 0, 0,  255, 0, 0,   255, 255, 255,  222, 222, 222,   0, 0, 255,   204, 51, 204,   255, 255, 255, };
	
	public int w;
	public int h = 0;

	protected DMBCanvas(DMBMidlet DmbM, DMBCalc DmbCl)
	{
		dmbmidlet = DmbM;
		DCalc = DmbCl;
		setFullScreenMode(true);
		Image i = getNImage("/nums.png");
		// The image holds 11 columns 16 pixels wide and 250 tall; each becomes a sprite of 16x50
		// frames, giving 5 frames per symbol.
		for (int I=0; I<11; I++)
		{
			Image img = Image.createImage( i, I*16 , 0 , 16, 250 , Sprite.TRANS_NONE );
			m_images.put(new Integer(I), new Sprite(img, 16, 50));
			img = null;
		}
		i = null;
		Runtime.getRuntime().gc();
		w = getWidth();
		h = getHeight();
	}
	
	public void paint(Graphics g)
	{
		DCalc.UpdateTime();
		
		int yi = 2; //поехали вниз экрана
		
		int[] colors = new int[6];
		int q = 0;
		// Copies the six values of the selected theme; an index with no theme leaves all six at
		// zero.
		for (int d = 0; d < color_arr.length; d++)
		{
			if (d/6 == DCalc.SettingsA[0])
			{
				colors[q] = color_arr[d];
				q++;
			}
		}
		g.setColor(colors[0], colors[1], colors[2]);
		g.fillRect(0, 0, w, h);
		g.setColor(colors[3], colors[4], colors[5]);
		Font f = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(f);
		int fheight = f.getHeight(); //высота шрифта
		
		// Whole seconds left; zero or negative switches to the arrival message below.
		long seconds = DCalc.GetDiffMs() / 1000;
		if (seconds > 0)
		{
			long days    = DCalc.GetDiffD();
			// Hours and minutes are total remaining amounts, not remainders after larger units.
			long minute  = seconds / 60;
			long hours   = minute / 60;
		
			long weeks   = days / 7;
			long month   = DCalc.GetDiffM();
		
			int a = 3;
			
			g.drawString("Now:", a, yi, Graphics.TOP | Graphics.LEFT);
			g.drawString(DCalc.DateName+":", a, yi+fheight, Graphics.TOP | Graphics.LEFT);
			g.drawString("Months:", a, yi+fheight*2, Graphics.TOP | Graphics.LEFT);
			g.drawString("Weeks:", a, yi+fheight*3, Graphics.TOP | Graphics.LEFT);
			g.drawString("Days:", a, yi+fheight*4, Graphics.TOP | Graphics.LEFT);
			g.drawString("Hours:", a, yi+fheight*5, Graphics.TOP | Graphics.LEFT);
			g.drawString("Minuts:", a, yi+fheight*6, Graphics.TOP | Graphics.LEFT);
			
			g.drawString(DCalc.GetCTime(), w-1, yi, Graphics.RIGHT | Graphics.TOP);
			g.drawString(DCalc.GetDMBTime(), w-1, yi+fheight, Graphics.RIGHT | Graphics.TOP);
			g.drawString( month+"", w-1, yi+fheight*2, Graphics.RIGHT | Graphics.TOP);
			g.drawString( weeks +"", w-1, yi+fheight*3, Graphics.RIGHT | Graphics.TOP);
			g.drawString( days +"", w-1, yi+fheight*4, Graphics.RIGHT | Graphics.TOP);
			g.drawString( hours +"", w-1, yi+fheight*5, Graphics.RIGHT | Graphics.TOP);
			g.drawString( minute +"", w-1, yi+fheight*6, Graphics.RIGHT | Graphics.TOP);
			g.drawRect(1, 1, w-2, yi+fheight*7+2);
			
			yi = yi+fheight*7;
			// Space left for the big digits after the table, minus one text line and a small
			// margin at the bottom.
			int height = h - yi - (fheight+4);
			
			String secs = seconds+"";
			int length_s = secs.length();
			// Each digit takes 18 pixels (16 wide plus a 2 pixel gap), so the number is centered
			// horizontally.
			int x = (w - length_s*18) /2;
			String z = "1";
			// number of trailing digits that just rolled over to zero
			int z_count = 0;
			// Counts how many low-order digits are zero by testing divisibility by 10, 100, and so
			// on; e.g. 1200 gives 3 (last digit, 10 and 100 divide, 1000 does not). Since every
			// higher power implies the lower ones, the count always covers a run of trailing
			// digits. With a frozen clock no digit is highlighted.
			if (DCalc.update_date)
			{
				z_count = 1;
				for (int d = 0; d < length_s - 1; d++)
				{
					z = z + "0";
					if (seconds % Integer.parseInt(z) == 0) z_count++;
				}
			}
			for (int d = 0; d < length_s; d++)
			{
				int n = Integer.parseInt(secs.substring(d,d+1));
				Sprite i = (Sprite)m_images.get(new Integer(n));
				i.setPosition(x + d*18, yi+height/2-20);
				if (length_s - d <= z_count )
					i.setFrame(level);
				else
					i.setFrame(4);
				i.paint(g);
				i = null;
			}
			
			// separators between groups of three digits
			for (int d = 0; d < (length_s-1)/3; d++)
			{
				Sprite i = (Sprite)m_images.get(new Integer(10));
				i.setPosition(x + length_s*18 - (d+1)*3*18 - 9, yi+height/2-20+7);
				// All separators share one highlight state, lit when the rolled-over digit count
				// is a multiple of three.
				if ((z_count % 3) == 0 && DCalc.update_date)
					i.setFrame(level);
				else
					i.setFrame(4);
				i.paint(g);
				i = null;
			}
		}
		else
		{
			g.drawString(DCalc.GetCTime(), 0, yi, Graphics.TOP | Graphics.LEFT);
			g.drawString(DCalc.GetDMBTime(), w-1, h-20, Graphics.RIGHT | Graphics.TOP);
			f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
			g.setFont(f);
			g.drawString("It's a", w/2, h/2-20, Graphics.BOTTOM | Graphics.HCENTER);
			g.drawString( ""+DCalc.DateName, w/2, h/2, Graphics.BOTTOM | Graphics.HCENTER);
			g.drawString( "time!", w/2, h/2+20, Graphics.BOTTOM | Graphics.HCENTER);

		}
		// Painted last so the menu overlays the countdown.
		if (mpopup != null) {
			mpopup.draw_popup(g);
		}
	}

	// device key codes -11, -7 and -6 toggle the popup menu
	public void keyPressed(int keyCode)
	{
		// While the menu is open, -11 closes it and every other key is forwarded to it; while
		// closed, keys other than the three listed are ignored.
		if (mpopup != null) {
			if (keyCode == -11) {
				switch_popup();
			}
			else {
				mpopup.keyPressed(keyCode);
			}
		}
		else {
			switch(keyCode) {
				case -11:
					switch_popup();
					break;
				case -7: 
					switch_popup();
					break;
				case -6:
					switch_popup();
			}
		}
	}

	private void switch_popup(){
		if (mpopup == null) {
			mpopup = new PopUpMenu(this);
		}
		else {
			mpopup = null;
		}
	}

	public void MenuAction(int action)
	{
		// The midlet acts first, then the toggle closes the menu if it is still open.
		dmbmidlet.menu_action(action);
		
		switch_popup();
	}

	private Image getNImage(String resource)
		{
			Image img = null;
			try
			{
				img = Image.createImage(resource);
			}
			catch (IOException ioe)
			{
				// On failure the error is printed and null is returned to the caller.
				ioe.printStackTrace();
			}
			return img;
		}
}
