/*
 * Tests that start DMBMidlet headless from the test class path through Phone, take its DMBCalc by
 * reflection, and drive the popup menu, date list, start-date form and settings form with keys and
 * commands. Each test gets a fresh Phone from start, and the restart test swaps in phones backed
 * by a file record store. Assertions read the strings and digit sprites painted into Phone.Screen,
 * the saved settings and dates through DMBRms or the calc, and which MIDlet the emulator has
 * current.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.BackgroundProbe;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** Drives DMBMidlet, started from the test's class path, through its menu and screens. */
public class DMBMidletTest
{
	private static final String[] START = { "--appclassloader", "system", "DMBMidlet" };
	/**
	 * The single default entry as the date list shows it: the title, then the date and time on a
	 * second line.
	 */
	private static final String DEFAULT_DATE = "DMB\n06-11-2007 00:00:00";

	private Phone phone;
	private DMBCalc calc;

	@Before
	public void start() throws Exception
	{
		open(new Phone(START));
	}

	private void open(Phone started) throws Exception
	{
		phone = started;
		// open must run after every new Phone so that calc belongs to the MIDlet being driven;
		// tests then read its settings and dates and call its span methods directly.
		calc = (DMBCalc) Phone.field(phone.midlet, "DCalc");
	}

	private static Date date(int year, int month, int day, int hour, int minute, int second)
	{
		// Reads the fields in the JVM's default zone, the same zone the DateField values and the
		// painted dates are compared in.
		return Date.from(LocalDateTime.of(year, month, day, hour, minute, second).atZone(ZoneId.systemDefault()).toInstant());
	}

	/** In the open date list, adds a date through the form and returns the new list. */
	private List add(List list, String title, Date date) throws Exception
	{
		phone.command("Add Date Item");
		return fill(list, title, date);
	}

	/**
	 * Fills title (item 0) and date (item 1) and confirms; the wait needs a List instance other
	 * than the given one, so it cannot return before the change has taken effect.
	 */
	private List fill(List list, String title, Date date) throws Exception
	{
		Form form = phone.waitFor(Form.class);
		((TextField) form.get(0)).setString(title);
		((DateField) form.get(1)).setDate(date);
		phone.command("OK");
		return phone.waitFor(List.class, list);
	}

	private static String[] entries(List list)
	{
		String[] entries = new String[list.size()];
		for (int i = 0; i < entries.length; i++)
		{
			entries[i] = list.getString(i);
		}
		return entries;
	}

	@Test
	public void countdownShowsTheSpanToATargetAhead() throws Exception
	{
		// The target is three months and ten days ahead at 12:30:45, so the test can expect Months
		// to read 3 whatever today is.
		LocalDate target = LocalDate.now().plusMonths(3).plusDays(10);
		long targetMillis = date(target.getYear(), target.getMonthValue(), target.getDayOfMonth(), 12, 30, 45).getTime();
		phone.menu(0);
		add(phone.waitFor(List.class), "Trip", new Date(targetMillis));
		// The added entry is left selected, so SELECT picks it and returns to the canvas.
		phone.keys(Phone.SELECT);
		phone.waitFor(DMBCanvas.class);

		// Clock readings taken just before and after paint bound the seconds shown, with one
		// second more allowed for truncation.
		long before = System.currentTimeMillis();
		Phone.Screen screen = phone.paint();
		long after = System.currentTimeMillis();
		String[] lines = screen.text.toString().split("\n");
		// The first seven strings are the labels as the canvas spells them; lines[8] is the target
		// time and date.
		assertArrayEquals(new String[] { "Now:", "Trip:", "Months:", "Weeks:", "Days:", "Hours:", "Minuts:" }, Arrays.copyOf(lines, 7));
		assertEquals(String.format("12:30:45 %02d-%02d-%d", target.getDayOfMonth(), target.getMonthValue(), target.getYear()), lines[8]);
		long days = ChronoUnit.DAYS.between(LocalDate.now(), target);
		assertEquals("3", lines[9]);
		assertEquals(days / 7 + "", lines[10]);
		assertEquals(days + "", lines[11]);
		// digits(false) joins the seconds sprites from left to right without frames; hours and
		// minutes are whole divisions of it, e.g. 7200 seconds gives 2 and 120.
		long seconds = Long.parseLong(screen.digits(false));
		assertTrue(seconds <= (targetMillis - before) / 1000 && seconds >= (targetMillis - after) / 1000 - 1);
		assertEquals(seconds / 3600 + "", lines[12]);
		assertEquals(seconds / 60 + "", lines[13]);
	}

	@Test
	public void popupMenuOpensWrapsRunsItemsAndCloses() throws Exception
	{
		// The right soft key opens the same popup, whose six items are drawn after the countdown
		// text; key -11 must close it without running anything.
		phone.keys(Phone.RIGHT_SOFT);
		assertTrue(phone.paint().text.toString().endsWith("time!\nChange Date\nSet/Reset Start Date\nSettings\nAbout\nMinimize\nExit\n"));
		phone.keys(-11);
		assertFalse(phone.paint().text.toString().contains("Exit"));
		// up from the first item wraps to Exit, then on to About
		phone.keys(Phone.LEFT_SOFT, Phone.UP, Phone.UP, Phone.UP, Phone.SELECT);
		phone.waitFor(Alert.class);
		phone.command("OK");
		// OK on the About alert returns to the canvas, which must no longer draw the menu.
		phone.waitFor(DMBCanvas.class);
		assertFalse(phone.paint().text.toString().contains("Exit"));
		// down from Exit wraps to Change Date
		phone.keys(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
		// Six DOWNs go from item 0 through 5 and wrap back to 0, so SELECT opens the date list.
		phone.waitFor(List.class);
	}

	@Test
	public void changeDateAddsEditsDeletesAndPicksDates() throws Exception
	{
		phone.menu(0);
		List list = phone.waitFor(List.class);
		assertArrayEquals(new String[] { DEFAULT_DATE }, entries(list));
		// the last date is never deleted
		phone.command("Delete Date Item");
		// With no codes, keys only waits for the event queue to drain, so a delete that did happen
		// is handled before the check.
		phone.keys();
		assertSame(list, phone.da.getCurrent());
		assertArrayEquals(new String[] { DEFAULT_DATE }, entries(list));

		// An empty title is stored as "Date", as the next assertion shows.
		list = add(list, "", date(2031, 2, 3, 4, 5, 6));
		assertArrayEquals(new String[] { DEFAULT_DATE, "Date\n03-02-2031 04:05:06" }, entries(list));
		// The new entry becomes the selection, so Edit opens it.
		assertEquals(1, list.getSelectedIndex());
		phone.command("Edit Date Item");
		Form form = phone.waitFor(Form.class);
		assertEquals("Date", ((TextField) form.get(0)).getString());
		assertEquals(date(2031, 2, 3, 4, 5, 6), ((DateField) form.get(1)).getDate());
		list = fill(list, "Trip", date(2032, 12, 31, 23, 59, 58));
		list = add(list, "Party", date(2033, 1, 1, 0, 0, 0));
		// Two UPs from Party select the default entry, which is then deleted.
		phone.keys(Phone.UP, Phone.UP);
		phone.command("Delete Date Item");
		list = phone.waitFor(List.class, list);
		String[] left = { "Trip\n31-12-2032 23:59:58", "Party\n01-01-2033 00:00:00" };
		assertArrayEquals(left, entries(list));

		// DOWN moves from Trip to Party; SELECT saves and shows it.
		phone.keys(Phone.DOWN, Phone.SELECT);
		phone.waitFor(DMBCanvas.class);
		assertTrue(phone.paint().text.toString().startsWith("Now:\nParty:\n"));
		DMBRms stored = new DMBRms();
		// Stored settings are read here as colour index, date count and selected index: colour 0,
		// two dates, Party at 1.
		assertArrayEquals(new int[] { 0, 2, 1 }, stored.SettingsA);
		assertArrayEquals(left, stored.dates);
		// deleting the picked last date and leaving with Back: a later save keeps the pick in range
		phone.menu(0);
		list = phone.waitFor(List.class);
		phone.command("Delete Date Item");
		phone.waitFor(List.class, list);
		phone.command("Back");
		// Saving from Settings must write selection 0 with one date left, not the deleted index 1.
		phone.menu(2);
		phone.waitFor(Form.class);
		phone.command("OK");
		phone.waitFor(DMBCanvas.class);
		assertArrayEquals(new int[] { 0, 1, 0 }, new DMBRms().SettingsA);
	}

	@Test
	public void startDateFreezesNowUntilPickedAgain() throws Exception
	{
		// Item 1 sets a start date that stands in for now; 1 Nov 2007 is five days before the
		// default target.
		phone.menu(1);
		((DateField) phone.waitFor(Form.class).get(0)).setDate(date(2007, 11, 1, 0, 0, 0));
		phone.command("OK");
		phone.waitFor(DMBCanvas.class);
		Phone.Screen screen = phone.paint();
		// Five days give 0 months, 0 weeks, 5 days, 120 hours and 7200 minutes.
		assertTrue(screen.text.toString().endsWith("00:00:00 01-11-2007\n00:00:00 06-11-2007\n0\n0\n5\n120\n7200\n"));
		// 432000 seconds, every digit resting on frame 4 while the clock is frozen
		assertEquals("443424040404", screen.digits(true));

		// Picking item 1 again clears the frozen start, so the real clock, past the 2007 target,
		// brings back the end message.
		phone.menu(1);
		assertTrue(phone.paint().text.toString().endsWith("It's a\nDMB\ntime!\n"));
	}

	@Test
	public void settingsApplyAndSaveTheColour() throws Exception
	{
		phone.menu(2);
		Form form = phone.waitFor(Form.class);
		ChoiceGroup colour = (ChoiceGroup) form.get(0);
		assertEquals(0, colour.getSelectedIndex());
		colour.setSelectedIndex(5, true);
		phone.command("OK");
		phone.waitFor(DMBCanvas.class);
		// Colour index 5 paints the background 0xDEDEDE; the alpha byte is masked off before
		// comparing.
		assertEquals(0xDEDEDE, phone.paint().pixels.getRGB(0, 0) & 0xFFFFFF);
		assertEquals(5, new DMBRms().SettingsA[0]);
		phone.menu(2);
		// Reopening Settings must give a new Form preselected with the saved index.
		assertEquals(5, ((ChoiceGroup) phone.waitFor(Form.class, form).get(0)).getSelectedIndex());
	}

	@Test
	public void minimizeAsksTheHostForTheBackground() throws Exception
	{
		// The MIDlet's Display field d is replaced by a BackgroundProbe, because the emulator
		// ignores setCurrent(null); Minimize (item 4) must ask for the background while the MIDlet
		// stays current.
		Field display = DMBMidlet.class.getDeclaredField("d");
		display.setAccessible(true);
		BackgroundProbe probe = new BackgroundProbe((Display) display.get(phone.midlet));
		display.set(phone.midlet, probe);
		phone.menu(4);
		assertTrue(probe.backgrounded);
		assertSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void exitReturnsToTheLauncher() throws Exception
	{
		phone.menu(5);
		// Exit hands control back to the emulator's Launcher asynchronously, so this polls up to
		// 50 times, 100 ms apart.
		for (int i = 0; i < 50 && !(MIDletBridge.getCurrentMIDlet() instanceof Launcher); i++)
		{
			Thread.sleep(100);
		}
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}

	@Test
	public void restartLoadsTheSavedDatesSelectionAndColour() throws Exception
	{
		// The file RMS option keeps records under the user's .microemulator folder, which is wiped
		// first so the run begins with nothing saved.
		String[] fileStart = { "--rms", "file", "--appclassloader", "system", "DMBMidlet" };
		Path home = Paths.get(System.getProperty("user.home"), ".microemulator");
		if (Files.exists(home))
		{
			Files.walk(home).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		open(new Phone(fileStart));
		RecordStore store = RecordStore.openRecordStore("DMB", false);
		// A fresh start has written exactly one record to the DMB store.
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
		phone.menu(0);
		add(phone.waitFor(List.class), "Trip", date(2031, 2, 3, 4, 5, 6));
		phone.keys(Phone.SELECT);
		phone.waitFor(DMBCanvas.class);
		phone.menu(2);
		((ChoiceGroup) phone.waitFor(Form.class).get(0)).setSelectedIndex(3, true);
		phone.command("OK");
		phone.waitFor(DMBCanvas.class);

		// A second Phone on the same files must reload colour 3, two dates and selection 1.
		open(new Phone(fileStart));
		assertArrayEquals(new int[] { 3, 2, 1 }, calc.SettingsA);
		assertArrayEquals(new String[] { DEFAULT_DATE, "Trip\n03-02-2031 04:05:06" }, calc.dates);

		// a store that cannot be opened leaves the defaults in place
		Files.walk(home).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		Files.createDirectories(home);
		Files.createFile(home.resolve("suite-null"));
		open(new Phone(fileStart));
		// With the store unusable, the calc keeps only the default date.
		assertArrayEquals(new String[] { DEFAULT_DATE }, calc.dates);
	}

	private int[] span(Date from, Date to)
	{
		// Sets the calc's two calendars directly and reads whole months and days between them,
		// which only holds while the calc does not refresh c1 itself.
		calc.c1.setTime(from);
		calc.c2.setTime(to);
		return new int[] { calc.GetDiffM(), calc.GetDiffD() };
	}

	@Test
	public void monthsAndDaysCountAcrossLeapYears() throws Exception
	{
		// update_date false stops the calc refreshing its calendars; the pause gives a refresh
		// already under way time to end.
		calc.update_date = false;
		Thread.sleep(200);
		// 17 Dec 2026 plus 28 months is 17 Apr 2029, still before 1 May; days are 365, then 366
		// across 29 Feb 2028, then 135, giving 866.
		assertArrayEquals(new int[] { 28, 866 }, span(date(2026, 12, 17, 0, 0, 0), date(2029, 5, 1, 0, 0, 0)));
		assertArrayEquals(new int[] { 120, 3653 }, span(date(2020, 1, 1, 0, 0, 0), date(2030, 1, 1, 0, 0, 0)));
		// 1 Dec 2028 to 30 May 2029 is 5 whole months; days are 31+31+28+31+30+29 = 180.
		assertArrayEquals(new int[] { 5, 180 }, span(date(2028, 12, 1, 0, 0, 0), date(2029, 5, 30, 0, 0, 0)));
		// the 29th of February counts in 2000 and 2028, not in 2100
		assertArrayEquals(new int[] { 0, 2 }, span(date(2000, 2, 28, 0, 0, 0), date(2000, 3, 1, 0, 0, 0)));
		assertArrayEquals(new int[] { 0, 2 }, span(date(2028, 2, 28, 0, 0, 0), date(2028, 3, 1, 0, 0, 0)));
		assertArrayEquals(new int[] { 0, 1 }, span(date(2100, 2, 28, 0, 0, 0), date(2100, 3, 1, 0, 0, 0)));
	}
}
