package pelvibex.jms.common;

import pelvibex.jms.rm.def.ResourceManager;

import java.text.MessageFormat;

/**
 * Localized message lookup. The text for a key comes from the resource bundles that
 * ResourceManager has loaded for the package of the source class or one of its parent packages,
 * formatted with the arguments. A key with no resource comes back as the key followed by its
 * arguments.
 */
public class FMQI18Nutil
{
    public static String getL10NMsg(Class src, String key)
    {
        return format(key, lookup(src, key), null);
    }

    public static String getL10NMsg(Class src, String key, Object... args)
    {
        return format(key, lookup(src, key), args);
    }

    /**
     * The resource text for key, or null when no loaded bundle has it.
     */
    static String lookup(Class src, String key)
    {
        if (key == null)
            return null;
        String packageName = "";
        if (src != null)
        {
            String className = src.getName();
            int dot = className.lastIndexOf('.');
            if (dot > 0)
                packageName = className.substring(0, dot);
        }
        return ResourceManager.getResourceManager().getString(packageName, key);
    }

    /**
     * Formats pattern with args; without a pattern, returns the key and the arguments.
     */
    static String format(String key, String pattern, Object[] args)
    {
        boolean hasArgs = args != null && args.length > 0;
        if (pattern != null)
            return hasArgs ? MessageFormat.format(pattern, args) : pattern;
        if (!hasArgs)
            return key;
        StringBuffer text = new StringBuffer(String.valueOf(key));
        for (int i = 0; i < args.length; i++)
            text.append(i == 0 ? " " : ", ").append(args[i]);
        return text.toString();
    }
}
