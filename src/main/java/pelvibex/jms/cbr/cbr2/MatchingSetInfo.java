/*
 * Records, for one group id, the consumers a message matched, with duplicate-free adds, silent
 * removal of absent entries, an order-insensitive comparison, and serialization as a count
 * followed by int values.
 */
package pelvibex.jms.cbr.cbr2;

import pelvibex.jms.cbr.CbrErrorCodes;
import pelvibex.jms.cbr.IConsumer;
import pelvibex.jms.common.PelvibexException;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class MatchingSetInfo implements CbrErrorCodes{
    private int groupID;
    /**
     * toStream casts each element to Integer, so serializing needs Integer elements; any other
     * type throws ClassCastException.
     */
    private Vector matchingConsumerIDs;
    public MatchingSetInfo(int groupID){
        this.groupID = groupID;
        this.matchingConsumerIDs = new Vector();
    }

    public int getNumberOfConsumers(){
        return this.matchingConsumerIDs.size();
    }

    public Enumeration getMatchingConsumerIDs(){
        return matchingConsumerIDs.elements();
    }
    /**
     * Returns the live vector, so changes made by the caller affect this object and skip the
     * duplicate check in addNewElement.
     */
    public Vector getMatchingConsumerIDVector(){
        return this.matchingConsumerIDs;
    }

    public int getGroupID(){
        return this.groupID;
    }

	/**
	 * An order-insensitive comparison: the sizes must be equal and every element here must appear
	 * in the other set. For example, [1,2] and [2,1] compare equal. Elements are compared with equals.
	 */
	public boolean isEqual(MatchingSetInfo msi) {
		Vector mIDsMsi = msi.getMatchingConsumerIDVector();
		int size = matchingConsumerIDs.size();
		if(mIDsMsi.size() != size)
			return false;

        // Collects the elements also found in the other vector; [1,2] against [1,3] collects only
        // 1, so 1 differs from 2 and the result is false.
        Vector temp = new Vector();
		Enumeration e = matchingConsumerIDs.elements();
		while(e.hasMoreElements()) {
			Object o = e.nextElement();
			if(mIDsMsi.contains(o))
				temp.addElement(o);
		}
		if(temp.size() == size)
			return true;
		return false;
	}

    public void addNewElement(IConsumer consumerID) throws PelvibexException{
        // Compares with equals; a repeat throws and leaves the vector unchanged.
        if(this.matchingConsumerIDs.contains(consumerID))
            throw new PelvibexException(MatchingSetInfo.class, INVALID_CONSUMER_ID, "MatchingSetInfo.addNewElement.toBeFilled0", consumerID);
        this.matchingConsumerIDs.addElement(consumerID);
    }

    public void removeElement(IConsumer consumerID){
        if(!this.matchingConsumerIDs.contains(consumerID))
            return;
        this.matchingConsumerIDs.removeElement(consumerID);
    }

    /**
     * Writes the count, then each value as a four-byte int, so [5,9] produces 2, 5, 9 in twelve
     * bytes; an IOException is wrapped, and any bytes already written stay in the output.
     */
    public void toStream(DataOutput out)throws PelvibexException {
        try{
            int size = this.matchingConsumerIDs.size();

            out.writeInt(size);
            for(int i=0;i<size;i++)
                out.writeInt(((Integer)this.matchingConsumerIDs.elementAt(i)).intValue());

        }catch(IOException ex){
            throw new PelvibexException(MatchingSetInfo.class, ERR_WRITE_TO_STREAM_FAILURE_ERROR, "MatchingSetInfo.toStream.toBeFilled1", ex);
	    }
	}
}
