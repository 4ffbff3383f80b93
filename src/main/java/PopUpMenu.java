/*
 * Draws a six-item pop-up menu in the bottom-right corner of the canvas and moves its highlight
 * with key presses. The selected index is handed to the canvas's MenuAction. The canvas width and
 * height are copied once in the constructor. keyPressed changes cindex, and the next draw_popup
 * reads it.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class PopUpMenu
{
	
	/**
	 * Colours are RGB triples passed to Graphics.setColor.
	 */
	private static final int[] BG_COLOR = {255,255,255};
	private static final int[] FRAME_COLOR = {180,180,180};
	private static final int[] SEL_BG_COLOR = {190,190,190};
	private static final int[] TXT_COLOR = {0,0,0};
	private static final int[] SEL_TXT_COLOR = {0,0,0};
	private String[] popup_menu_txt = {"Change Date","Set/Reset Start Date","Settings","About","Minimize","Exit"};
	private int cindex = 0;
	private int w, h = 0;
	private DMBCanvas canvas;
	
	
	
	public PopUpMenu(DMBCanvas Cvas)
	{
		canvas = Cvas;
		w = canvas.w;
		h = canvas.h;
		cindex = 0;
	}
	
	
	public void draw_popup(Graphics g)
	{
		int pm_wgt = -1;
		int pmi_wgt = -1;
		int pm_hgt = -1;
		int pa_hgt = -1;
		int pm_xpos = -1;
		int pm_ypos = -1;
		
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(font);
		pm_hgt = font.getHeight();
		
		
		// pm_wgt starts at -1, so the first label always sets it; the loop leaves the widest label
		// width.
		for(int z=0; z<popup_menu_txt.length; z++)
		{
			pmi_wgt = font.stringWidth(popup_menu_txt[z]);
			if(pmi_wgt > pm_wgt)pm_wgt = pmi_wgt;
		}
		pa_hgt = popup_menu_txt.length * pm_hgt;
		
		
		int right_offset = 10;
		int bottom_offset = 10;
		// With w = 176 and a widest label of 60, x = 176 − 75 = 101; the frame is 70 wide, so its
		// right edge lands at 171, 5 pixels inside right_offset.
		pm_xpos = w - (pm_wgt + 5 + right_offset);
		pm_ypos = h - (pa_hgt + 5 + bottom_offset);	
			
		g.setColor(FRAME_COLOR[0], FRAME_COLOR[1], FRAME_COLOR[2]);
		g.drawRect(pm_xpos, pm_ypos,  pm_wgt + 10, pa_hgt + 10);
		g.setColor(BG_COLOR[0], BG_COLOR[1], BG_COLOR[2]);
		g.fillRect(pm_xpos + 1, pm_ypos + 1,  pm_wgt + 9, pa_hgt + 9); 
		g.setColor(SEL_BG_COLOR[0], SEL_BG_COLOR[1], SEL_BG_COLOR[2]);		
		// The bar sits 5 pixels below the frame top plus one text row per index, matching where
		// drawString places item cindex.
		g.fillRect(pm_xpos + 3, pm_ypos + 5 + (pm_hgt*cindex),  pm_wgt + 5, pm_hgt);
		for(int z=0; z<popup_menu_txt.length; z++)
		{
			if(z != cindex)
				g.setColor(TXT_COLOR[0], TXT_COLOR[1], TXT_COLOR[2]);
			else
				g.setColor(SEL_TXT_COLOR[0], SEL_TXT_COLOR[1], SEL_TXT_COLOR[2]);
			g.drawString(popup_menu_txt[z], w - right_offset, pm_ypos + 5 + z*pm_hgt, Graphics.RIGHT | Graphics.TOP);
		}				
	}
	
	public void keyPressed(int keyCode)
	{
		// raw device key codes: -2 down, -1 up, -5 select
		switch(keyCode)
		{
		case -2:
			cindex++;
			// Moving past either end wraps around, so cindex always stays a valid index.
			if(cindex > (popup_menu_txt.length-1))cindex=0;
			break;
		case -1:
			cindex--;
			if(cindex < 0)cindex=(popup_menu_txt.length-1);
			break;
		case -5:
			// The menu neither resets cindex nor hides itself here.
			canvas.MenuAction(cindex);
			break;
		}
	}
	
}
