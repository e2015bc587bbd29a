/*
 * Holds an XA transaction identifier, made of a format id, a global transaction id and a branch
 * qualifier, and converts it to and from a stream form. That form is an int format id, then each
 * byte array as an int length followed by its bytes, with a null array written as length 0.
 * getBytes encodes the id only when isValid passes and caches the result. equals compares the
 * format id and both arrays by content, and hashCode combines the same three values, so ids that
 * are equal produce equal hashes.
 */
package pelvibex.jms.runtime.xa;

import pelvibex.jms.common.PelvibexXAException;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

/**
 * Xid implementation that can be written to and read from a data stream.
 */
public class PelvibexXid implements Xid
{
    /**
     * -1 marks an unset id, and isValid rejects it.
     */
    private int formatId=-1;
    private byte[] globalTransactionId=null;
    private byte[] branchQualifier=null;

    /**
     * Filled by the first getBytes call on a valid id and returned by later calls without encoding
     * again.
     */
    private byte[] cachedBytes=null;

    public PelvibexXid()throws PelvibexXAException
    {
    globalTransactionId=null;
    branchQualifier=null;
    formatId=-1;
    }

    /**
     * Takes the three values from any Xid. Unlike the three-argument constructor, it applies no
     * size or format-id checks.
     */
    public PelvibexXid( Xid xid) throws PelvibexXAException
    {
        if(xid==null)
        throw new PelvibexXAException(PelvibexXid.class, XAException.XAER_INVAL, "Null_xid_passed_to_the_constructor" );
       this.globalTransactionId=xid.getGlobalTransactionId();
       this.branchQualifier=xid.getBranchQualifier();
        this.formatId = xid.getFormatId();
    }

    public PelvibexXid(byte[] globalTransactionId, byte[] branchQualifier, int formatId) throws PelvibexXAException
    {
        // Null arrays pass these checks. The limits are the Xid interface constants, which are 64
        // bytes each.
        if(globalTransactionId!=null && globalTransactionId.length > MAXGTRIDSIZE)
            throw new PelvibexXAException(PelvibexXid.class, XAException.XAER_INVAL, "Global_transaction_id_length_cannot_be_greater_than_",new Integer(MAXGTRIDSIZE));
        if(branchQualifier!=null && branchQualifier.length > MAXBQUALSIZE)
            throw new PelvibexXAException(PelvibexXid.class, XAException.XAER_INVAL, "Branch_Qualifier_length_cannot_be_greater_than_",new Integer(MAXBQUALSIZE));
        // A format id of -1 is accepted here, but isValid rejects it, so getBytes returns null for
        // such an id.
        if(formatId < -1)
            throw new PelvibexXAException(PelvibexXid.class, XAException.XAER_INVAL, "Format_Id_is_always_greater_than_or_equal_to_-1");

        this.globalTransactionId = globalTransactionId;
        this.branchQualifier = branchQualifier;
        this.formatId = formatId;
    }

    public int getFormatId()
    {
        return formatId;
    }

    public byte[] getGlobalTransactionId()
    {
        return globalTransactionId;
    }

    public byte[] getBranchQualifier()
    {
        return branchQualifier;
    }

    public boolean isValid()
    {
    // Valid means a format id of 0 or more, both arrays present and each within its size limit.
    // Empty arrays count as valid.
    if(formatId <= -1)
        return false;
    else if(globalTransactionId==null || branchQualifier==null)
        return false;
    else if(globalTransactionId.length > MAXGTRIDSIZE || branchQualifier.length> MAXBQUALSIZE)
        return false;
    else
        return true;
    }

    public byte[] getBytes()
    {
    // Encoding happens at most once. An invalid id returns null and is checked again on each call,
    // so it is never cached.
    if(cachedBytes==null && isValid())
   {
        try{
        ByteArrayOutputStream rawBos=new ByteArrayOutputStream();
        DataOutputStream dos=new DataOutputStream(rawBos);
        // Example: format id 1, a 3-byte global id and a 2-byte qualifier encode to 4+4+3+4+2 = 17
        // bytes.
        toStream(dos);
        cachedBytes=rawBos.toByteArray();
        }catch(IOException e){}
    }

    return cachedBytes;
    }

    public void toStream(DataOutput dos)throws IOException
    {
        dos.writeInt(formatId);
        if(globalTransactionId != null)
        {
            dos.writeInt(globalTransactionId.length);
            dos.write(globalTransactionId);
        }
        else
        {
            dos.writeInt(0);
        }

        if(branchQualifier != null)
        {
            dos.writeInt(branchQualifier.length);
            dos.write(branchQualifier);
        }
        else
        {
            dos.writeInt(0);
        }
    }

    public void fromStream(DataInput dis)throws IOException
    {
        formatId=dis.readInt();
        int len = dis.readInt();
        // A length of 0 or less leaves the field as it was, so an array written as length 0 is not
        // recreated as a new empty array.
        if(len>0)
        {
        globalTransactionId=new byte[len];
        dis.readFully(globalTransactionId);
        }

        len = dis.readInt();
        if(len>0)
        {
        branchQualifier=new byte[len];
        dis.readFully(branchQualifier);
        }
    }

    @Override
    public boolean equals(Object o)
    {
        if(o==null) return false;
        if(!(o instanceof PelvibexXid)) return false;

        PelvibexXid Xid = (PelvibexXid)o;

        if(formatId!=Xid.getFormatId())
            return false;
        // The format id is compared first, so ids with different format ids are rejected before
        // any bytes are compared.
        return branchQualifierEquals( Xid.getBranchQualifier() ) && globalTransactionIdEquals( Xid.getGlobalTransactionId() );
    }

    @Override
    public int hashCode()
    {
        int result = formatId;
        // Arrays.hashCode hashes by content and gives 0 for null, matching the content comparison
        // in equals.
        result = 31*result + Arrays.hashCode(globalTransactionId);
        result = 31*result + Arrays.hashCode(branchQualifier);
        return result;
    }

    private boolean branchQualifierEquals( byte[] theirQualifier )
    {
        // Null matches only null, so a null array and an empty array are unequal.
        if(theirQualifier==null || branchQualifier==null)
            return theirQualifier==branchQualifier;

        if(theirQualifier.length != branchQualifier.length)
            return false;

        for(int i=0; i<branchQualifier.length; i++)
            if(theirQualifier[i]!=branchQualifier[i])
                return false;

        return true;
    }

    private boolean globalTransactionIdEquals( byte[] theirId )
    {
        if(globalTransactionId==null || theirId==null)
            return globalTransactionId==theirId;

        if(globalTransactionId.length != theirId.length)
            return false;

        for(int i=0; i<globalTransactionId.length; i++)
            if(globalTransactionId[i]!=theirId[i])
                return false;

        return true;
    }
}
