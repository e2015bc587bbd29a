package pelvibex.jms.common;

/**
 * Build and version constants. MQ_MINOR_VERSION is the client's communication (protocol) version,
 * offered in the handshake and used as the stream version; MQ_MINOR_VERSION_AS_INT is the same
 * number. Both must stay numeric and equal.
 */
public interface IPelvibexBuildConstants
{
    String PRODUCT_NAME = "Pelvibex MQ";

    String MQ_MAJOR_VERSION = "5";

    String MQ_MINOR_VERSION = "4501";

    int MQ_MINOR_VERSION_AS_INT = 4501;
}
