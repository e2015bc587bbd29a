package pelvibex.jms.rtl;

 /**
 * Exposes pelvibex.jms.runtime.naming.PelvibexInitialContextFactory under this package.
 */
public class PelvibexInitialContextFactory extends pelvibex.jms.runtime.naming.PelvibexInitialContextFactory {

}
