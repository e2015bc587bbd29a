package pelvibex.jms.rm.def;

import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Holds the message bundles loaded per package (bundle "package.name", e.g.
 * pelvibex.jms.runtime.Resources), which FMQI18Nutil reads. A bundle that cannot be found is
 * skipped.
 */
public class ResourceManager
{
    private static ResourceManager s_instance = new ResourceManager();

    /** package name to Vector of ResourceBundle */
    private Hashtable m_bundles = new Hashtable();

    private ResourceManager()
    {
    }

    public static ResourceManager getResourceManager()
    {
        return s_instance;
    }

    /**
     * Loads bundle packageName.name for the default locale and files it under packageName.
     */
    public synchronized void loadResourceFromPackage(String packageName, String name)
    {
        ResourceBundle bundle;
        try
        {
            bundle = ResourceBundle.getBundle(packageName + "." + name);
        }
        catch (MissingResourceException e)
        {
            return;
        }
        Vector bundles = (Vector)m_bundles.get(packageName);
        if (bundles == null)
        {
            bundles = new Vector();
            m_bundles.put(packageName, bundles);
        }
        if (!bundles.contains(bundle))
            bundles.addElement(bundle);
    }

    /**
     * The text for key from the bundles of packageName or, failing that, of its parent packages;
     * null when none has it.
     */
    public synchronized String getString(String packageName, String key)
    {
        String pkg = packageName;
        while (pkg != null)
        {
            Vector bundles = (Vector)m_bundles.get(pkg);
            if (bundles != null)
            {
                for (int i = 0; i < bundles.size(); i++)
                {
                    try
                    {
                        return ((ResourceBundle)bundles.elementAt(i)).getString(key);
                    }
                    catch (MissingResourceException e)
                    {
                        // try the next bundle
                    }
                }
            }
            int dot = pkg.lastIndexOf('.');
            pkg = dot > 0 ? pkg.substring(0, dot) : null;
        }
        return null;
    }
}
