/*
 * Keeps two calendars, the current moment and a target moment, and works out how far apart they
 * are in milliseconds, calendar days and rounded-down months. The target is parsed from the
 * selected entry of the date list held in the settings store. Each change of selection or color is
 * written back through that store. UpdateTime refreshes the current moment from the clock unless
 * update_date has been cleared, which freezes it at whatever c1 was last set to.
 */
import java.util.Calendar;
import java.util.Date;

public class DMBCalc
{
	public Calendar c1; // current time
	public Calendar c2; // d.m.b. time
	/**
	 * When true, UpdateTime moves c1 to the clock on every call; when false, c1 stays at a fixed
	 * start moment.
	 */
	public boolean update_date = true;
	public String DateName = "";
	private DMBRms DMBSettings;
	public int[] SettingsA; // SettingsA[0] - Color, [1] - dates lenght, [2] - selected date index
	public String[] dates; // all dates;
	/**
	 * Days in the year before each zero-based month of a non-leap year, so index 2 (March) holds
	 * 31+28 = 59.
	 */
	private static final int[] cumulDaysToMonth = {0,31,59,90,120,151,181,212,243,273,304,334};

	DMBCalc(DMBRms rms)
	{
		DMBSettings = rms;
		update_date = true;
		c1 = Calendar.getInstance();
		c1.setTime(new Date());
		SettingsA = DMBSettings.SettingsA;
		dates = DMBSettings.dates;
		// c2 must exist before SetCurrDMB, which sets its fields, and SettingsA and dates must
		// already be copied from the store.
		c2 = Calendar.getInstance();
		SetCurrDMB();
		GetCurrDMB();
	}

	// splits "Name\ndd-mm-yyyy hh:mm:ss" into name, day, month, year, hour, minute, second
	public String[] DateFromString(String date)
		{
			String[] datesString = new String[7];
			// Field widths are fixed: after the newline come two-digit day, month, hour, minute
			// and second and a four-digit year, so each step skips the field plus one separator (3
			// for two digits, 5 for the year and its space).
			int counter = date.indexOf("\n");
			datesString[0] = date.substring(0, counter);
			counter++; datesString[1] = date.substring(counter, counter+2);
			counter += 3; datesString[2] = date.substring(counter, counter+2);
			counter += 3; datesString[3] = date.substring(counter, counter+4);
			counter += 5; datesString[4] = date.substring(counter, counter+2);
			counter += 3; datesString[5] = date.substring(counter, counter+2);
			counter += 3; datesString[6] = date.substring(counter, counter+2);
			return datesString;
		}
	
	public Date GetCurrDMB()
	{
		return c2.getTime();
	}

	public void SetCurrDMB()
	{
		String[] formated_date = DateFromString(dates[SettingsA[2]]);
		DateName = formated_date[0];
		c2.set(Calendar.DAY_OF_MONTH, Integer.parseInt(formated_date[1]));
		// The string holds a 1-based month, while Calendar months are zero-based.
		c2.set(Calendar.MONTH, Integer.parseInt(formated_date[2])-1) ;
		c2.set(Calendar.YEAR, Integer.parseInt(formated_date[3]));
		c2.set(Calendar.HOUR_OF_DAY, Integer.parseInt(formated_date[4]));
	    c2.set(Calendar.MINUTE, Integer.parseInt(formated_date[5]));
		c2.set(Calendar.SECOND, Integer.parseInt(formated_date[6]));
		c2.set(Calendar.MILLISECOND, 0);
		// Storage is cleared, reopened, fully rewritten with the current array and list, then
		// closed, so each save replaces every stored value.
		DMBSettings.Clear();
		DMBSettings.init();
		DMBSettings.SaveSettings(SettingsA, dates);
		DMBSettings.Shutdown();
		formated_date = null;
	}

	public void SetColor(int n)
	{
		SettingsA[0] = n;
		DMBSettings.Clear();
		DMBSettings.init();
		DMBSettings.SaveSettings(SettingsA, dates);
		DMBSettings.Shutdown();
	}
 
	private String AddZ(int n)
	{
		String s;
		// Pads values below 10 to two digits, e.g. 7 gives "07" and 12 stays "12".
		if (n < 10) s = "0"+n;
		else s = "" + n;
		return s;
	}
 
	public void UpdateTime()
	{
		if (update_date) c1.setTime(new Date());
	}  

	public String GetCTime()
	{
		return AddZ(c1.get(Calendar.HOUR_OF_DAY)) + ":" + AddZ(c1.get(Calendar.MINUTE)) + ":" + AddZ(c1.get(Calendar.SECOND))+" "+
		AddZ(c1.get(Calendar.DAY_OF_MONTH))+"-"+AddZ(c1.get(Calendar.MONTH)+1)+"-"+c1.get(Calendar.YEAR);
	}

	public String GetDMBTime()
	{
		return AddZ(c2.get(Calendar.HOUR_OF_DAY)) + ":" + AddZ(c2.get(Calendar.MINUTE)) + ":" + AddZ(c2.get(Calendar.SECOND))+" "+
		AddZ(c2.get(Calendar.DAY_OF_MONTH))+"-"+AddZ(c2.get(Calendar.MONTH)+1)+"-"+c2.get(Calendar.YEAR);
	}

	public long GetDiffMs()
	{
		long time_now = c1.getTime().getTime();
		long time_d_m_b = c2.getTime().getTime();
		// Positive while the target lies after the current moment, which is how the canvas decides
		// between counting down and showing the arrival message.
		return time_d_m_b - time_now;
	}

	public static boolean isLeapYear(int year)
	{
		// Gregorian rule: 2000 is a leap year, 1900 is not, 2004 is.
		return ((year%400==0)||((year%100!=0)&&(year%4==0)));
	}

	static int numLeapsToYear(int year)
	{
		// Counts leap years strictly before the given year, e.g. 2001 gives 500 - 20 + 5 = 485.
		return ((year-1)/4)-((year-1)/100)+((year-1)/400);
	}

	public static int daysSinceEpoch(Calendar calc)
	{
		int year = calc.get(Calendar.YEAR);
		int month = calc.get(Calendar.MONTH);
		// Day of the year, e.g. month index 2 with day 1 gives 59 + 1 = 60, and the next line adds
		// one more in a leap year because February has already passed.
		int day = cumulDaysToMonth[month]+calc.get(Calendar.DAY_OF_MONTH);
		if (month>1&&isLeapYear(year)) {day++;}
		// The origin is arbitrary; only differences between two results are used, giving whole
		// calendar days regardless of the time of day.
		return day + (year*365+numLeapsToYear(year));
	} 
	
	public static int monthsSinceEpoch(Calendar calc)
	{
		int year = calc.get(Calendar.YEAR);
		int month = calc.get(Calendar.MONTH);
		// Month counter used only for differences, e.g. zero-based month 1 of year y minus month
		// 11 of year y-1 is 2.
		return (year*12+month);
	}

	public int GetDiffD()
	{
		return daysSinceEpoch(c2) - daysSinceEpoch(c1);
	}

	public int GetDiffM()
	{
		int diff = GetDiffD();
		int diffm = monthsSinceEpoch(c2) - monthsSinceEpoch(c1);
		// Corrects the calendar month difference when too few days remain: months 3 apart but only
		// 85 days gives 85 < 90, so the result is 2.
		if (diff < diffm*30) diffm--;
		return diffm;
	}
}
