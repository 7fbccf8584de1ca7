package com.fennolor.mtracker;

/**
 * Finds a mobile number's provider and circle, or a landline number's city, from the number.
 */
public class ServiceAndLocationFinder
{
	// Mobile series: first four digits, provider, circle, provider's image.
	static final Object[][] SERIES = {
		{"9810", "Airtel", "Delhi", R.drawable.airtel},
		{"9811", "Vodafone", "Delhi", R.drawable.vodafone},
		{"9868", "MTNL", "Delhi", R.drawable.mtnl},
		{"9820", "Vodafone", "Mumbai", R.drawable.vodafone},
		{"9869", "MTNL", "Mumbai", R.drawable.mtnl},
		{"9830", "Vodafone", "Kolkata", R.drawable.vodafone},
		{"9840", "Airtel", "Chennai", R.drawable.airtel},
		{"9845", "Airtel", "Karnataka", R.drawable.airtel},
		{"9848", "Idea", "Andhra Pradesh", R.drawable.idea},
		{"9414", "BSNL", "Rajasthan", R.drawable.bsnl},
		{"9444", "BSNL", "Tamil Nadu", R.drawable.bsnl},
	};

	// STD codes (without the leading 0) and their cities.
	static final String[][] STD_CODES = {
		{"11", "Delhi"},
		{"22", "Mumbai"},
		{"33", "Kolkata"},
		{"44", "Chennai"},
		{"80", "Bengaluru"},
		{"40", "Hyderabad"},
		{"141", "Jaipur"},
		{"172", "Chandigarh"},
		{"522", "Lucknow"},
		{"1334", "Haridwar"},
	};

	public String networkProviderName;
	public String trimmedLocation;
	public String landLineLocation;
	private int image;

	public boolean find(String number)
	{
		String national = national(number);
		for (Object[] row : SERIES)
		{
			if (national.startsWith((String) row[0]))
			{
				networkProviderName = (String) row[1];
				trimmedLocation = ((String) row[2]).trim();
				image = (Integer) row[3];
				return true;
			}
		}
		return false;
	}

	public int getImage()
	{
		return image;
	}

	public boolean isLAndLineNumber(String number)
	{
		String national = national(number);
		String code = "";
		for (String[] row : STD_CODES)
		{
			if (national.startsWith(row[0]) && row[0].length() > code.length())
			{
				code = row[0];
				landLineLocation = row[1];
			}
		}
		return !code.isEmpty();
	}

	// The ten national digits: a longer number loses its "+91" or "0" prefix.
	private static String national(String number)
	{
		return number.length() > 10 ? new IncommingCallReceiver().remove(number) : number;
	}
}
