/*
 * Defines a contract for objects that write themselves to a DataOutput and read themselves back
 * from a DataInput, with each call taking a template id.
 */
package pelvibex.jms.services;

import pelvibex.jms.common.PelvibexException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface ISerializable
{
    public void toStream(DataOutput output, int templateId) throws IOException, PelvibexException;
    public void fromStream(DataInput input, int templateId) throws IOException, PelvibexException;
}
