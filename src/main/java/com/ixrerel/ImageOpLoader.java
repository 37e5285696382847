/*
 * Loads the native ImageOp library on the first call; later calls return true without loading it
 * again.
 */
package com.ixrerel;

public class ImageOpLoader {

    private static boolean loaded;

    public static boolean load()
    {
        if (!loaded)
        {
            System.loadLibrary("ImageOp");
            loaded = true;
        }

        return loaded;
    }
}
