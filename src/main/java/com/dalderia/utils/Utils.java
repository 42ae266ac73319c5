/*
 * Gathers static helpers that share no state: converting signal strength to a percentage,
 * formatting ints as hex, building random codes, and checking strings. Five spinner helpers read a
 * string-array resource whose entries have the form "first|second". Each shows the second parts in
 * the spinner, restores the entry whose second part equals the saved value, and on selection
 * copies one part into an optional TextView. Most of them also broadcast the choice through
 * BroadcastTable. The rest test connectivity by running ping and parse dates into epoch
 * milliseconds.
 */
package com.dalderia.utils;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;

import gr.dorveria.R;
import gr.dorveria.bambasclient.datatables.BroadcastTable;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils
{

	/**
	 * Metatrepei ena sima se dBm se pososto apo 0 mexri 100.
	 *
	 * @param dBm
	 * @return
	 */
	public static int dbmToPercent(final int dBm)//@dBm prepei na einai arnitiko (-77) px
	{
		// Shifts the dBm range up by 100 and doubles it, so -100 maps to 0 and -50 maps to 100.
		// For example, -77 becomes 23 and then 46.
		int ret = 0;
		ret = dBm + 100;/*Ousiastika teliki diadikasia metatropis tis metavlitis px. -100 mexri 0 */

		ret *= 2;/* pollaplasiose epi 2*/

		/*Oxi katw apo 0 */
		ret = Math.max(ret, 0);

		/*Oxi panw apo 100 */
		ret = Math.min(ret, 100);
		return ret;
	}

	/**
	 * Lookup table indexed by a nibble value from 0 to 15, giving uppercase hex digits.
	 */
	final private static char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C',
			'D', 'E', 'F' };
	private static final int sizeOfIntInHalfBytes = 8;
	private static final int numberOfBitsInAHalfByte = 4;
	private static final int halfByte = 0x0F;

	/**
	 * Always returns exactly eight uppercase digits with leading zeros, for example 255 gives
	 * "000000FF". Each of the eight passes takes the low four bits, then shifts right by four.
	 * Negative ints come out in two's complement, so -1 gives "FFFFFFFF".
	 */
	public static String decToHex(int dec)
	{
		// The builder is pre-sized to eight chars so digits can be written from the right end with
		// setCharAt.
		final StringBuilder hexBuilder = new StringBuilder(sizeOfIntInHalfBytes);
		hexBuilder.setLength(sizeOfIntInHalfBytes);
		for (int i = sizeOfIntInHalfBytes - 1; i >= 0; --i)
		{
			final int j = dec & halfByte;
			hexBuilder.setCharAt(i, hexDigits[j]);
			dec >>= numberOfBitsInAHalfByte;
		}
		return hexBuilder.toString();
	}

	/**
	 * Builds a string of count characters from uppercase A–Z and 0–9 only. A count of 0 gives an
	 * empty string.
	 */
	public static String randomAlphaNumeric(int count)
	{
		StringBuilder builder = new StringBuilder();
		final String allchars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

		while (count-- != 0)
		{
			// Math.random() is in [0,1), so the index always falls within 0 to 35.
			int character = (int) (Math.random() * allchars.length());
			builder.append(allchars.charAt(character));
		}
		return builder.toString();
	}

	/**
	 * Whitespace-only text such as " " is not empty, so it returns false.
	 */
	public static boolean isNullString(final String text)
	{
		return (text == null || text.isEmpty());
	}

	/**
	 * Returns true as soon as any argument is null or empty; with no arguments it returns false.
	 */
	public static boolean isAtLeastOneNullString(final String... s)
	{
		if (s.length > 0)
		{
			for (String string : s)
			{
				if (Utils.isNullString(string))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Two null or empty strings count as different here: ("", "") returns false, not true.
	 */
	public static boolean isSameString(final String str1, final String str2)
	{
		if (isAtLeastOneNullString(str1, str2))
		{
			return false;
		}
		return str1.equals(str2);
	}

	public static boolean isNumber(final String number)
	{
		return isNumeric(number);
	}

	/**
	 * Anything Double.parseDouble accepts passes, including "1e3", " 12 " with surrounding spaces,
	 * "NaN" and "Infinity". An empty string throws NumberFormatException and so returns false.
	 */
	public static boolean isNumeric(final String str)
	{
		if (str == null)
		{
			return false;
		}
		try
		{
			Double.parseDouble(str);
		}
		catch (NumberFormatException nfe)
		{
			return false;
		}
		return true;
	}

	public static boolean isValidEmail(String email)
	{
		/* Loose check: needs an '@' and at least one dot in the domain part. */
		final String[] extensions = email.split("@");
		if (extensions.length < 2)
			return false;

		String[] domainextensions = extensions[1].split("\\.");
		return domainextensions.length >= 2;
	}

	/**
	 * Character.isLetterOrDigit is Unicode-aware, so Greek letters pass, while "ab 1" fails on the
	 * space. Null or empty input returns false.
	 */
	public static boolean isStringAlphaNumeric(final String str)
	{

		if (str == null || str.isEmpty())
		{
			return false;
		}

		final int len = str.length();
		for (int i = 0; i < len; i++)
		{
			if (!Character.isLetterOrDigit(str.charAt(i)))
			{
				return false;
			}
		}
		return true;

	}
	/**
	 * Each Cities entry must contain a '|', or reading parts[1] throws. If no entry matches saved,
	 * the first entry is selected. If several match, the last one wins.
	 */
	public static void PopulateCountriesSpinner(final Activity activity, final Spinner spinner, final TextView textview, final String saved)
	{
		int position = 0;

		final String[] countries = activity.getResources().getStringArray(R.array.Cities);
		final String[] strCountries = new String[countries.length];
		for (int i = 0; i < countries.length; i++)
		{
			final String[] parts = countries[i].split("\\|");
			strCountries[i] = parts[1];
			if (parts[1].equals(saved))
			{
				position = i;
			}
		}

		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.spinner_item,
				strCountries);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// The listener is attached before setAdapter and setSelection, so it is already in place
		// for the selection the spinner reports for the restored position.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(final AdapterView<?> parent, View view, final int selectedPosition, long id)
			{

				if (textview != null)
				{
					// The array is read again because the adapter holds only the second parts,
					// while the text view needs the first part of the chosen entry.
					final String[] countries = activity.getResources().getStringArray(R.array.Cities);
					// selectedPosition indexes the same array the adapter was built from, in the same
					// order.
					final String selectedCity = countries[selectedPosition];
					final String[] parts = selectedCity.split("\\|");
					textview.setText(parts[0]);
				}
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent)
			{
			}
		});
		spinner.setAdapter(adapter);
		spinner.setSelection(position);
	}

	public static void PopulateFilterTypeSpinners(final Activity activity, final Spinner spinner, final TextView textview, final String saved)
	{
		int position = 0;

		final String[] entries = activity.getResources().getStringArray(R.array.FilterTypes);
		final String[] labels = new String[entries.length];
		for (int i = 0; i < entries.length; i++)
		{
			final String[] parts = entries[i].split("\\|");
			labels[i] = parts[1];
			if (parts[1].equals(saved))
			{
				position = i;
			}
		}

		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.spinner_item,
				labels);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(final AdapterView<?> parent, View view, final int selectedPosition, long id)
			{
				// Broadcasts the position index, not the entry text. It runs before the null
				// check, so listeners hear it even without a text view.
				BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.FILTER_TYPE_SELECT, selectedPosition);

				if (textview != null)
				{
					final String[] entries = activity.getResources().getStringArray(R.array.FilterTypes);
					final String selectedEntry = entries[selectedPosition];
					final String[] parts = selectedEntry.split("\\|");
					textview.setText(parts[0]);
				}
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent)
			{
			}

		});
		spinner.setAdapter(adapter);
		spinner.setSelection(position);
	}

	public static void PopulateTempTypeSpinners(final Activity activity, final Spinner spinner, final TextView textview, final String saved)
	{
		int position = 0;

		final String[] entries = activity.getResources().getStringArray(R.array.TempTypes);
		final String[] labels = new String[entries.length];
		for (int i = 0; i < entries.length; i++)
		{
			final String[] parts = entries[i].split("\\|");
			labels[i] = parts[1];
			if (parts[1].equals(saved))
			{
				position = i;
			}
		}

		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.spinner_item,
				labels);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(final AdapterView<?> parent, View view, final int selectedPosition, long id)
			{

				// Like the filter spinner, this sends the index under TEMP_TYPE_SELECT whether or
				// not a text view was given.
				BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.TEMP_TYPE_SELECT, selectedPosition);

				if (textview != null)
				{
					final String[] entries = activity.getResources().getStringArray(R.array.TempTypes);
					final String selectedEntry = entries[selectedPosition];
					final String[] parts = selectedEntry.split("\\|");
					textview.setText(parts[0]);
				}
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent)
			{
			}

		});
		spinner.setAdapter(adapter);
		spinner.setSelection(position);
	}

	public static void PopulateLanguagesSpinners(final Activity activity, final Spinner spinner, final TextView textview, final String saved)
	{
		int position = 0;

		final String[] entries = activity.getResources().getStringArray(R.array.Languages);
		final String[] labels = new String[entries.length];
		for (int i = 0; i < entries.length; i++)
		{
			final String[] parts = entries[i].split("\\|");
			labels[i] = parts[1];
			if (parts[1].equals(saved))
			{
				position = i;
			}
		}

		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.spinner_item,
				labels);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int selectedPosition, final long id)
			{
				// Unlike the other spinners, the entry is split before the null check because the
				// broadcast needs its first part.
				final String[] entries = activity.getResources().getStringArray(R.array.Languages);
				final String[] parts = entries[selectedPosition].split("\\|");

				// Sends the entry's first part as a string rather than the position index.
				BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.LANGUAGE_SELECT, parts[0]);
				System.out.println("On language select: " + parts[0]);
				if (textview != null)
				{
					// Shows the second part, the same label the spinner displays, whereas the
					// other spinners show the first part.
					final String selectedLang = parts[1];
					textview.setText(selectedLang);
				}
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent)
			{
			}
		});
		spinner.setAdapter(adapter);
		spinner.setSelection(position);
	}

	public static void PopulateTempraturesSpinners(final Activity activity, final Spinner spinner, final TextView textview, final String saved)
	{
		int position = 0;

		final String[] entries = activity.getResources().getStringArray(R.array.Tempratures);
		final String[] labels = new String[entries.length];
		for (int i = 0; i < entries.length; i++)
		{
			final String[] parts = entries[i].split("\\|");
			labels[i] = parts[1];
			if (parts[1].equals(saved))
			{
				position = i;
			}
		}

		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.spinner_item,
				labels);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(final AdapterView<?> parent, View view, final int selectedPosition, long id)
			{
				System.out.println("item clicked: " + selectedPosition);

				// Sends the position index under TEMPERATURE_SELECT before the text view is
				// updated.
				BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.TEMPERATURE_SELECT, selectedPosition);

				if (textview != null)
				{
					final String[] entries = activity.getResources().getStringArray(R.array.Tempratures);
					final String selectedEntry = entries[selectedPosition];
					final String[] parts = selectedEntry.split("\\|");
					textview.setText(parts[0]);
				}
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent)
			{
			}

		});
		spinner.setAdapter(adapter);
		spinner.setSelection(position);
	}

	/**
	 * Blocks the calling thread until a single ping to a fixed host finishes. Only exit code 0
	 * counts as online. A nonzero exit, an IOException such as a missing ping binary, or an
	 * interruption all return false.
	 */
	public static boolean isOnline()
	{
		System.out.println("isOnline()");
		final Runtime runtime = Runtime.getRuntime();
		try
		{
			final Process ipProcess = runtime.exec("/system/bin/ping -c 1 8.8.8.8");
			final int exitValue = ipProcess.waitFor();
			return (exitValue == 0);
		}
		catch (final IOException e)
		{
			e.printStackTrace();
		}
		catch (final InterruptedException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	public static long getDateInMilliSeconds(final String dateinput, final String format)
	{
		// Locale.US makes month and day names parse in English whatever the device locale. An
		// invalid pattern makes this constructor throw IllegalArgumentException, which is not
		// caught here.
		final SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
		// A parse failure leaves this at 1, not 0, so callers get 1 when the input does not match.
		long timeInMilliseconds = 1;
		try
		{
			// SimpleDateFormat.parse(String) reads from the start and may ignore trailing text.
			// Unless the pattern includes a zone, the text is read in the default time zone.
			final Date mDate = dateFormat.parse(dateinput);
			timeInMilliseconds = mDate.getTime();
		}
		catch (final ParseException e)
		{
			e.printStackTrace();
		}
		return timeInMilliseconds;
	}
}
