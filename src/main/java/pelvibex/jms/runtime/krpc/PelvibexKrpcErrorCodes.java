/*
 * Declares string error codes for kernel RPC failures; an interface extending PelvibexErrorCodes,
 * so a class implementing it gets these codes along with the inherited ones.
 */
package pelvibex.jms.runtime.krpc;

import pelvibex.jms.common.PelvibexErrorCodes;

/**
 * <code>PelvibexKrpcErrorCodes</code> hold the error codes for exceptions related to Kernel
 * RPC.
 *
 */
public interface PelvibexKrpcErrorCodes extends PelvibexErrorCodes
{
	/**
	 * Interface fields are implicitly public static final, so each code is a compile-time
	 * constant.
	 */
	String ERR_INVALID_CLASS_NAME_ERROR = "INVALID_CLASS_NAME_ERROR";

	String  ERR_INVALID_SECURITY_MANAGER = "INVALID_CLASS_NAME_FOR_SECURITY_MANEGER";

	String  ERR_INVALID_CLIENT_PROXY_URL = "INVALID_URL_FOR_CLIENT_PROXY_SPECIFIED";

	String  ERR_INVALID_SERVER_PROXY_URL = "INVALID_URL_FOR_SERVER_PROXY_SPECIFIED";

	String  KERNEL_IO_ERROR = "KERNEL_IO_ERROR_OCCURED";

	String  ERR_INVALID_CONFIG_OPTION = "INVALID_CONFIGURATION_OPTION_USED";
}
