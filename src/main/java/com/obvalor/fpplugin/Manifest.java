/*
 * Exposes the C2D message permission name as the string constant Manifest.permission.C2D_MESSAGE.
 */
package com.obvalor.fpplugin;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE="com.example.angrybet.permission.C2D_MESSAGE";
    }
}
