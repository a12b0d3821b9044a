package com.obmemex.mobile.ifmc;

/**
 * A country and its calling code, one pair of R.array.country_name and R.array.country_code.
 */
public class CountryCode {
	private String countryName;
	private String code;

	public CountryCode(String countryName, String code) {
		this.countryName = countryName;
		this.code = code;
	}

	public String getCountryName() {
		return countryName;
	}

	public String getCode() {
		return code;
	}
}
