/*
 * Contract of a compiled message selector: it decides whether a message matches, and it can be
 * written to and read back from a data stream with a protocol version.
 */
package pelvibex.jms.selectors;

import pelvibex.jms.common.PelvibexException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.jms.Message;

public interface ISelector {

	public boolean isMessageSelected(Message msg);

	public void toStream(DataOutput out, int version) throws IOException, PelvibexException;

	public void fromStream(DataInput in, int protocolVersion) throws PelvibexException, IOException;

}
