/*
 * Builds country entries from two parallel string-array resources and keeps them in one lazily
 * created shared instance. The list and the area-code map are static, so each constructor call
 * appends a full new set of entries to the same list. getAreaCodes returns null for any prefix
 * that has no entry in the map.
 */
package com.obmemex.mobile.ifmc;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class CountryCodeHandler {

	private static CountryCodeHandler countryCodeHandler = null;
	
	private static ArrayList<CountryCode> countryCodes = new ArrayList<CountryCode>();
	
	private static HashMap<String, ArrayList<AreaCode>> areaCodeMap = new HashMap<String, ArrayList<AreaCode>>();
	
	String[] country_names = null;
	
	String[] country_codes = null;
	
	private Context context = null;
	
	
	/**
	 * Not synchronized; the first caller's context is used to load the resources, and later
	 * contexts are ignored.
	 */
	public static CountryCodeHandler getInstance(Context context) {
		if(countryCodeHandler == null) {
			countryCodeHandler = new CountryCodeHandler(context);
		}
		return countryCodeHandler;
	}
	
	public CountryCodeHandler(Context context) {
		
		this.context = context.getApplicationContext();
		
		country_names = context.getResources().getStringArray(R.array.country_name);
		
		country_codes = context.getResources().getStringArray(R.array.country_code);
		
		// Name i is paired with code i. The code array must be at least as long as the name array,
		// or this loop throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < country_names.length; i++) {
			countryCodes.add(new CountryCode(country_names[i],country_codes[i]));
		}
		
	}
	
	/**
	 * Returns the live static list, not a copy.
	 */
	public ArrayList<CountryCode> getCountryCodes(){
		return countryCodes;
	}
	
	public ArrayList<AreaCode> getAreaCodes(String prefix){
		return areaCodeMap.get(prefix);
	}
	
	public String[] getCountryCodeArray(){
		return country_codes;
	}
	
}
