package pelvibex.jms.runtime.naming;

import pelvibex.jms.common.PelvibexErrorCodes;

/*Denotes set of error codes used in the <code>naming</code> package. */


public interface PelvibexNamingErrorCodes extends PelvibexErrorCodes {
	public static final String ERR_INVALID_CLIENT_PROXY_URL = "InValid_URL_for_Client_Proxy_specified";
	public static final String ERR_INVALID_SERVER_PROXY_URL = "InValid_URL_for_Server_Proxy_specified";
	public static final String KERNEL_IO_ERROR = "Kernel_I/O_Error_occured";
}
