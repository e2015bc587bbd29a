/*
 * Empty Config subclass; its class name selects the queue service configuration.
 */
package pelvibex.jms.gms.qgms.def4.config;

import pelvibex.jms.config.Config;

public class QGMSConfiguration extends Config
 {
}
