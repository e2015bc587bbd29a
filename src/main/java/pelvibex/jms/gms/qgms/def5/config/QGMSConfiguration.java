package pelvibex.jms.gms.qgms.def5.config;

import pelvibex.jms.config.Config;

/**
 * Config subtype whose only addition is the QGMS table name prefix.
 */
public class QGMSConfiguration extends Config {
  /**
   * <code>TABLE_NAME_PREFIX</code> defines the prefix to be appended for supplied table names
   */
  public static final String TABLE_NAME_PREFIX = "QGMS.";
}
