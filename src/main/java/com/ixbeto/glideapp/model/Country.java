/*
 * Country entry with a name, code, dial code and rank. toString returns the name, and
 * CountryNameComparator orders countries by name.
 */
package com.ixbeto.glideapp.model;

import java.util.Comparator;

public class Country {
	
	private String name;
	private String code;
	private String dialCode;
	private int rank;
	
	
	public Country(String name, String code, String dialCode, int defaultResId, int rank) {
		this.name = name;
		this.code = code;
		this.dialCode = dialCode;
		this.rank = rank;
	}


	public String getDialCode() {
		return dialCode;
	}


	public String getName() {
		return name;
	}


	public String getCode() {
		return code;
	}


	public int getRank() {
		return rank;
	}


	public void setName(String name) {
		this.name = name;
	}


	@Override
	public String toString() {
		return name;
	}
	
	
	/**
	 * Uses String.compareTo, so the order is case-sensitive and not locale-aware.
	 */
	public static final Comparator<Country> CountryNameComparator = new Comparator<Country>() {
				
		public int compare(Country lhs, Country rhs) {
			return lhs.getName().compareTo(rhs.getName());
		}
	};	

}
