// Stand-in for the maker's utility class com.pelvibex.util.I18NUtil (not available).
package com.pelvibex.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message lookup in the "Resources" bundle of the caller's package; the key itself is returned
 * when there is no such bundle or entry.
 */
public class I18NUtil
{
    public static String getMessage(Class source, String key)
    {
        try
        {
            String pkg = source.getName();
            int dot = pkg.lastIndexOf('.');
            pkg = (dot < 0) ? "" : pkg.substring(0, dot + 1);
            return ResourceBundle.getBundle(pkg + "Resources").getString(key);
        }
        catch (MissingResourceException e)
        {
            return key;
        }
    }
}
