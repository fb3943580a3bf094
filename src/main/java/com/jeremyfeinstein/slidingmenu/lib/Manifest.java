package com.jeremyfeinstein.slidingmenu.lib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
	public static final class permission {
		/**
		 * Same permission string as the app package's own Manifest class, so both name one
		 * permission.
		 */
		public static final String MAPS_RECEIVE="ru.lanvera.lanvera.permission.MAPS_RECEIVE";
	}
}
