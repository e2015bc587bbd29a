/*
 * Extends the shared configuration type, adding only a constant prefix for table names.
 */
package pelvibex.jms.gms.qgms.def3.config;

import pelvibex.jms.config.Config;

public class QGMSConfiguration extends Config
{
    public static final String TABLE_NAME_PREFIX = "QGMS.";
}
