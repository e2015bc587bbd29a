package pelvibex.jms.services;

import pelvibex.jms.common.PelvibexException;

import java.io.DataInput;
import java.io.DataOutput;

public interface ISerializable
{
    public void toStream(DataOutput output, int templateId) throws PelvibexException;
    public void fromStream(DataInput input, int templateId) throws PelvibexException;
}
