package pelvibex.jms.config;

/**
 * Base of the configuration JavaBeans (public no-arg constructor, get/set pairs).
 */
public class Config implements IConfig
{
    public Config()
    {
    }
}
