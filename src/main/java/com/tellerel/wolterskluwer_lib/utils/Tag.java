/*
 * Builds log tags as the APPLICATION prefix plus the upper-cased product name, a space and the
 * class's simple name; if reading the product name throws IllegalArgumentException, the product
 * part is empty.
 */
package com.tellerel.wolterskluwer_lib.utils;

import com.tellerel.wolterskluwer_lib.constants.AppProperties;

public class Tag {
	private static final String APPLICATION = "WOLTERSKLUWER_";
	public static String getTag(Class<? extends Object> aClass) {
		String PROD_NAME = "";
		try{
			PROD_NAME = AppProperties.getInstance().getProductName().toUpperCase();
		} catch(IllegalArgumentException e){
			//  ignore 
		}
		return APPLICATION + PROD_NAME + " " + aClass.getSimpleName();
	}

}
