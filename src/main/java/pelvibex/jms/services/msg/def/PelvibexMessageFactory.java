/*
 * Decodes serialized message bytes into message objects by handing a DataInput to
 * PelvibexMessage.readMessage, together with a minor protocol version and a large-UTF flag.
 * Overloads that omit the version fill in the build's MQ_MINOR_VERSION_AS_INT. Overloads that omit
 * the flag read the static largeUTFSupported setting, which is shared by every caller in the JVM.
 */
package pelvibex.jms.services.msg.def;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IPelvibexBuildConstants;
import pelvibex.jms.services.msg.ICommonMessage;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;

public class PelvibexMessageFactory {

  /**
   * Process-wide default passed to readMessage by the overloads that take no flag; it starts as
   * true and changing it affects every later call.
   */
  private static boolean largeUTFSupported = true;

  public PelvibexMessageFactory() {
  }

  public static boolean getLargeUTFSupported() {
    return largeUTFSupported;
  }

  public static void setLargeUTFSupported(boolean value) {
    largeUTFSupported = value;
  }

  /**
   * This function takes a byte aray, and deserializes the bytes into a pelvibexMessage object.
   * @param o byte[]
   * @param minorVersion minor version of the mq-version
   * @return ICommonMessage
   * @throws PelvibexException
   */
  public static ICommonMessage generatePelvibexMessage(byte[] o, int minorVersion) throws PelvibexException {
    // The array is wrapped without copying, so the caller must not change it while decoding runs.
    ByteArrayInputStream bis = new ByteArrayInputStream(o);
    return PelvibexMessage.readMessage(new DataInputStream(bis), minorVersion, largeUTFSupported);
  }

  public static ICommonMessage generatePelvibexMessage(byte[] o) throws PelvibexException {
    return generatePelvibexMessage(o, IPelvibexBuildConstants.MQ_MINOR_VERSION_AS_INT);
  }

  public static ICommonMessage generatePelvibexMessage(DataInput dis, int minorVersion) throws PelvibexException {
    return PelvibexMessage.readMessage(dis, minorVersion, largeUTFSupported);
  }

  public static ICommonMessage generatePelvibexMessage(DataInput dis) throws PelvibexException {
    return generatePelvibexMessage(dis, IPelvibexBuildConstants.MQ_MINOR_VERSION_AS_INT);
  }

  /**
   * The parameter hides the static field, so this overload always uses the caller's flag and only
   * defaults the minor version.
   */
  public static ICommonMessage generatePelvibexMessage(DataInput dis, boolean largeUTFSupported) throws PelvibexException {
        return generatePelvibexMessage(dis,IPelvibexBuildConstants.MQ_MINOR_VERSION_AS_INT,largeUTFSupported);
    }

  public static ICommonMessage generatePelvibexMessage(DataInput dis, int minorVersion, boolean largeUTFSupported) throws PelvibexException  {
    return PelvibexMessage.readMessage(dis, minorVersion, largeUTFSupported);
  }

}
