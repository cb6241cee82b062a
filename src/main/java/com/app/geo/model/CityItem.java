/*
 * Plain fields of one city row; ChooseCityActivity turns its name, country, zone and coordinates
 * into the pick result.
 */
package com.app.geo.model;

/**
 * One city picked from the cities provider.
 */
public class CityItem {
	public String name;
	public String timezone;
	public double latitude;
	public double longitude;
	public String countryCode;
	public String admin1;
	public String country;
}
