/*
 * Runs the application: startApp builds the settings store, the calculator and the canvas, then
 * schedules a timer task on the canvas every 100 ms. Menu actions from the canvas open forms and
 * lists, and the action field records which screen is showing so that commandAction can handle the
 * single OK command for each of them. Date entries are strings of the form title, newline,
 * dd-mm-yyyy hh:mm:ss in the calculator's array. Add, edit and delete change that array in memory,
 * and it is saved when SetCurrDMB or SetColor runs.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class DMBMidlet extends MIDlet implements CommandListener
{
	private DMBRms settings;
	private DMBCalc DCalc;
	private DMBCanvas canvas;
	private DMBTimerTask tt;
	private Display d;
	private Form F;
	private List list;
	private TextField tf;
	private Timer tm;
	private DateField df;
	private ChoiceGroup cg;
	/**
	 * Index of the list entry being edited or selected, carried from the list to the edit form and
	 * back.
	 */
	private int idx = 0;
	private String[] dates_menu_caps = { "Add Date Item", "Edit Date Item", "Delete Date Item" };
	private Vector MainMenuCommands, DatesMenuCommands;

	private Command BackCommand = new Command("Back", Command.BACK, 0);
	private Command OkCommand   = new Command("OK", Command.ITEM, 0);

	/**
	 * Screen state for OK: 1 color settings, 2 date list, 3 add form, 4 edit form, 5 start date
	 * form.
	 */
	private int action = 0;

	public void startApp()
	{
		d = Display.getDisplay(this);
		settings = new DMBRms();
		DCalc = new DMBCalc(settings);
		canvas = new DMBCanvas(this, DCalc);
		DatesMenuCommands = new Vector();
		for (int i = 0; i<dates_menu_caps.length; i++)
		{
				DatesMenuCommands.addElement(new Command(dates_menu_caps[i],Command.ITEM,  1));
		}
		d.setCurrent(canvas);
		// A cancelled Timer cannot be reused, so each startApp, including a resume after pauseApp,
		// creates a new one and a new task.
		tm = new Timer();
		tt = new DMBTimerTask(canvas);
		tm.schedule(tt, 0, 100);
	}

	public void pauseApp() { tm.cancel(); }

	public void destroyApp(boolean unconditional)
	{
		tm.cancel();
		notifyDestroyed();
	}

	private String AddZ(int n)
	{
		if (n < 10) return "0"+n;
		else return "" + n;
	}

	private void SetList()
	{
		Image[] c = null;
		list = null;
		action = 2;
		// Selecting an item fires OkCommand with action 2, which makes the choice the target and
		// saves it.
		list = new List("Choose:", List.IMPLICIT, DCalc.dates, c);
		list.setFitPolicy(List.TEXT_WRAP_ON);
		list.setSelectCommand(OkCommand);
		list.setSelectedIndex(idx, true);
		for (int j = 0; j<DatesMenuCommands.size(); j++)
		{
			list.addCommand((Command)DatesMenuCommands.elementAt(j));
		}
		list.addCommand(BackCommand);
		list.setCommandListener(this);
		c = null;
		d.setCurrent(list);
	}

	private void SetDate(String date_name, Date date)
	{
		F = new Form("Add Date");
		// Titles are limited to 10 characters by the field.
		tf = new TextField("Title:", date_name, 10, TextField.ANY);
		F.append(tf);
		df = new DateField("Date:", DateField.DATE_TIME);
		df.setDate(date);
		F.append(df);
		F.addCommand(OkCommand);
		F.addCommand(BackCommand);
		F.setCommandListener(this);
		d.setCurrent(F);
	}
	private void SetStartDateForm()
	{
		F = new Form("Set Start Date");
		df = new DateField("Date:", DateField.DATE_TIME);
		Date date = new Date();
		df.setDate(date);
		date = null;
		F.append(df);
		F.addCommand(OkCommand);
		F.addCommand(BackCommand);
		F.setCommandListener(this);
		d.setCurrent(F);
	}

	public void menu_action(int i)
	{
		// The checks are separate ifs, so exactly one branch runs for codes 0 to 5: 0 list, 1
		// start date toggle, 2 color, 3 about, 4 request to go to the background, 5 exit.
		if (i == 5)
		{
			destroyApp(false);
		}
		if (i == 4)
		{
			d.setCurrent(null);
		}		
		if (i == 3)
		{
			Alert a = new Alert("About DMB:", " version "+getAppProperty("MIDlet-Version")+"\n" +
					"\n Created by "+getAppProperty("MIDlet-Vendor")+". 2007." +
					"\n\n author@mail.example\n http://site.example"
					, null, AlertType.CONFIRMATION);
			a.setCommandListener(this);
			d.setCurrent(a);
		}
		if (i == 2)
		{
			action = 1;
			F = new Form("Settings");
			cg = new ChoiceGroup("Color:", ChoiceGroup.EXCLUSIVE);
			cg.append("Black",null);
			cg.append("Blue",null);
			cg.append("Green",null);
			cg.append("Orange",null);
			cg.append("Red",null);
			cg.append("Silver",null);
			cg.append("Violette",null);
			// Choice order must match the theme order in the canvas's color array, since the
			// selected index is stored directly as the theme.
			cg.setSelectedIndex(DCalc.SettingsA[0], true);
			F.append(cg);
			F.addCommand(OkCommand);
			F.addCommand(BackCommand);
			F.setCommandListener(this);
			d.setCurrent(F);
		}
		if (i == 1)
		{
			// While the clock is live this opens the form that freezes it at a chosen start;
			// otherwise it returns to the live clock immediately.
			if (DCalc.update_date)
			{
				System.out.println("Hello!");
				action = 5;
				SetStartDateForm();
			}
			else
			{
				DCalc.update_date = true;
				Date date = new Date();
				DCalc.c1.setTime(date);
				date = null;
				d.setCurrent(canvas);
			}
		}
		if (i == 0)
		{
			SetList();
		}
	}

	public void commandAction(Command c, Displayable s)
	{
		int t = -1;
		// Maps the pressed command to its position in dates_menu_caps: 0 add, 1 edit, 2 delete, or
		// -1 for any other command.
		for (int i = 0; i<DatesMenuCommands.size(); i++)
		{
			if (c == DatesMenuCommands.elementAt(i))
			{
				t = i;
				break;
			}
		}
		if (t == 0)
		{
			action = 3;
			// The add form starts from the current target time and a placeholder title.
			SetDate("Title", DCalc.GetCurrDMB());
		}
		if (t == 1)
		{
			action = 4;
			idx = list.getSelectedIndex();
			// Parses the selected entry back into a date so the edit form shows its stored title
			// and time.
			String[] formated_date = DCalc.DateFromString(DCalc.dates[idx]);
			Calendar c1 = Calendar.getInstance();
			c1.set(Calendar.DAY_OF_MONTH, Integer.parseInt(formated_date[1]));
			c1.set(Calendar.MONTH, Integer.parseInt(formated_date[2])-1) ;
			c1.set(Calendar.YEAR, Integer.parseInt(formated_date[3]));
			c1.set(Calendar.HOUR_OF_DAY, Integer.parseInt(formated_date[4]));
		    c1.set(Calendar.MINUTE, Integer.parseInt(formated_date[5]));
			c1.set(Calendar.SECOND, Integer.parseInt(formated_date[6]));
			c1.set(Calendar.MILLISECOND, 0);
			Date currDate = c1.getTime();
			c1 = null;
		
			SetDate(formated_date[0], currDate);
			
			formated_date = null;
		}
		if (t == 2)
		{
			// Deleting is allowed only while at least two entries exist, so the list never becomes
			// empty.
			if (DCalc.SettingsA[1]-1 > 0)
			{
			String[] dates = new String[DCalc.SettingsA[1]];
			for (int j = 0; j < DCalc.SettingsA[1]; j++)
			{
				dates[j] = DCalc.dates[j];
			}
			idx = list.getSelectedIndex();
			DCalc.SettingsA[1]--;
			// The picked date keeps its entry if one before it goes, and steps back if it was last.
			if (DCalc.SettingsA[2] > idx || DCalc.SettingsA[2] == DCalc.SettingsA[1]) DCalc.SettingsA[2]--;
			DCalc.dates = new String[DCalc.SettingsA[1]];
			int z = 0;
			// Copies every entry except idx, e.g. deleting index 1 of four entries keeps entries
			// 0, 2 and 3 in that order.
			for (int j = 0; j < dates.length; j++)
			{
				if (idx != j)
				{
					DCalc.dates[z] = dates[j];
					z++;
				}
			}
			dates = null;
			idx = 0;
			SetList();
			}
		}
		if (c == Alert.DISMISS_COMMAND)
		{
			d.setCurrent(canvas);
		}
		if (c == BackCommand)
		{
			d.setCurrent(canvas);
			F = null;
		}
		if (c == OkCommand)
		{
			if (action == 1)
			{
				idx = cg.getSelectedIndex();
				DCalc.SetColor(idx);
				d.setCurrent(canvas);
				idx = 0;
			}
			if (action == 2)
			{
				idx = list.getSelectedIndex();
				// Rebuilds the array from the list's strings, then SetCurrDMB parses the chosen
				// entry into the target and writes all settings to storage.
				DCalc.dates = new String[list.size()];
				for (int j = 0; j<list.size(); j++)
				{
					DCalc.dates[j] = list.getString(j);
				}
				DCalc.SettingsA[1] = list.size();
				DCalc.SettingsA[2] = idx;
				DCalc.SetCurrDMB();
				
				d.setCurrent(canvas);
			}
			if (action == 3)
			{
				Calendar c1 = Calendar.getInstance();
				c1.setTime(df.getDate());
				c1.set(Calendar.MILLISECOND, 0);
				String title;
				// An empty title falls back to "Date" so the stored string still has text before
				// the newline.
				if (tf.size() == 0) title = "Date"; else title = tf.getString();
				
				int day_s, month_s, year_s,  hours_s, minute_s, second_s;

				day_s = c1.get(Calendar.DAY_OF_MONTH);
				month_s = c1.get(Calendar.MONTH);
				year_s = c1.get(Calendar.YEAR);
				hours_s = c1.get(Calendar.HOUR_OF_DAY);
				minute_s = c1.get(Calendar.MINUTE);
				second_s = c1.get(Calendar.SECOND);
				
				c1 = null;
				// Built in exactly the layout DateFromString parses, so the month is shifted back
				// to 1-based and two-digit fields are padded; the year is written as-is and must
				// have four digits.
				String final_string = title+"\n"+AddZ(day_s)+"-"+AddZ(month_s+1)+"-"+year_s+" "+
				AddZ(hours_s)+":"+AddZ(minute_s)+":"+AddZ(second_s);
				
				String[] dates = new String[DCalc.SettingsA[1]];
				for (int j = 0; j < DCalc.SettingsA[1]; j++)
				{
					dates[j] = DCalc.dates[j];
				}
				DCalc.SettingsA[1]++;
				// The array grows by one and the new entry is appended, and idx points at it so
				// the list opens with it selected.
				DCalc.dates = new String[DCalc.SettingsA[1]];
				for (int j = 0; j < dates.length; j++)
				{
					DCalc.dates[j] = dates[j];
				}
				dates = null;
				idx = DCalc.SettingsA[1]-1;
				DCalc.dates[idx] = final_string;
				SetList();
				final_string = null;
				title = null;
			}
			if (action == 4)
			{
				Calendar c1 = Calendar.getInstance();
				c1.setTime(df.getDate());
				c1.set(Calendar.MILLISECOND, 0);
				String title;
				if (tf.size() == 0) title = "Date"; else title = tf.getString();
				
				int day_s, month_s, year_s,  hours_s, minute_s, second_s;

				day_s = c1.get(Calendar.DAY_OF_MONTH);
				month_s = c1.get(Calendar.MONTH);
				year_s = c1.get(Calendar.YEAR);
				hours_s = c1.get(Calendar.HOUR_OF_DAY);
				minute_s = c1.get(Calendar.MINUTE);
				second_s = c1.get(Calendar.SECOND);
				c1 = null;
				
				String final_string = title+"\n"+AddZ(day_s)+"-"+AddZ(month_s+1)+"-"+year_s+" "+
				AddZ(hours_s)+":"+AddZ(minute_s)+":"+AddZ(second_s);
				
				// Replaces the entry in place; the target is recalculated only when an entry is
				// next chosen from the list.
				DCalc.dates[idx] = final_string;
				SetList();
				final_string = null;
				title = null;
			}
			if (action == 5)
			{
				// Stops UpdateTime from refreshing the current moment, so the canvas counts from
				// the chosen start until menu action 1 makes the clock live again.
				DCalc.update_date = false;
				DCalc.c1.setTime(df.getDate());
				d.setCurrent(canvas);
			}
		}
	}
}
