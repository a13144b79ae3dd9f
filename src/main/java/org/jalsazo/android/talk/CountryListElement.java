/*
 * Pairs a country code with its display name; the constructor sets both.
 */
package org.jalsazo.android.talk;

public class CountryListElement {
	public String country_code;
	public String country_name;
	
	public CountryListElement(String code, String name) {
		country_code = code;
		country_name = name;
	}
}
