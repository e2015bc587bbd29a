package pelvibex.jms.config;

/**
 * Marker for configuration objects; every consumer casts to its own configuration class.
 */
public interface IConfig
{
}
