/*
 * Exposes one permission name as a compile-time string constant, grouped under a nested class.
 */
package com.elnebex.angrybet.resources;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.example.angrybet.permission.C2D_MESSAGE";

	}
}
