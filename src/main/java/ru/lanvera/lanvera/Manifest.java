package ru.lanvera.lanvera;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
	public static final class permission {
		public static final String MAPS_RECEIVE="ru.lanvera.lanvera.permission.MAPS_RECEIVE";
	}
}
