package com.ellarel.frank.frameworks;

public class Utils {
	// Display name of the HLS tool
	public static String getHLSAppName()
	{
		return "Vitis HLS";
	}
}
