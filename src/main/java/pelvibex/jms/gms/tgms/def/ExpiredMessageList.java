package pelvibex.jms.gms.tgms.def;

import pelvibex.jms.util.PelvibexListImpl;
import pelvibex.jms.util.IPelvibexList;

import java.util.Enumeration;

/**
* List of node where message is expired
*/
public class ExpiredMessageList
{
	/**
	 * Ranges are kept in call order and never merged or sorted; getCorrectPurgeIndex walks them in
	 * that order.
	 */
	private IPelvibexList expiryNodes = new PelvibexListImpl();
	
	/**
	 * Constructor
	 */
	
	public ExpiredMessageList()
	{}
	
	/**
	 * This method returns the correct index where the message start index is present
	 * in one of the expired nodes, it points to the end index of 
	 * the expired node in which it is present.
	 * @param startIndex
	 * @return
	 */
	public long getCorrectPurgeIndex(long startIndex)
	{
		long purgeIndex = startIndex;
		Enumeration enumeration = expiryNodes.elements();
		while(enumeration.hasMoreElements())
			{
				ExpiryNode node = (ExpiryNode) enumeration.nextElement();
				long sIndex = node.getStartIndex();
				long eIndex = node.getEndIndex();
				// Nodes ending at or before the current index, and nodes just skipped over, are
				// dropped.
				if(purgeIndex < eIndex)
				{
					// A gap of at least one index before this node stops the scan. An index just
					// before sIndex counts as touching the node. Example: nodes [5,9] then [10,15]
					// with startIndex 4 give 9, then 15.
					if(purgeIndex < sIndex -1)
						return purgeIndex;
					else
						purgeIndex = eIndex;
				}
				//this node is unnecessary now (garbage collection)
				expiryNodes.remove(node);
			}
		
		// purgeIndex only grows, so the result is never below startIndex.
		if(purgeIndex <= startIndex)
			return startIndex;
		else
			return purgeIndex;
	}
	
	public int getSize()
	{
		return expiryNodes.getLength();
	}
	
	/**
	 * Informs that message from start to end index is expired
	 * @param startIndex
	 * @param endIndex
	 */
	public void messageExpired(long startIndex, long endIndex)
	{
		addExpiredRange(startIndex,endIndex);
	}
	
	public void clear()
	{
		expiryNodes.clear();
	}
	
	/**
	 * It adds another expiry node, but it does not check
	 * for any overlap between different ranges.
	 * @param startIndex
	 * @param endIndex
	 */
	private void addExpiredRange(long startIndex, long endIndex)
	{
		// The scan stops at the first gap, so a range added after a later one can be missed.
		// Example: [10,15] then [5,9] with startIndex 6 returns 6.
		ExpiryNode node = new ExpiryNode(startIndex,endIndex);
		expiryNodes.pushBack(node);
	}
	
	class ExpiryNode
	{
		private long startIndex;
		private long endIndex;
		
		ExpiryNode(long startIndex, long endIndex)
		{
			this.startIndex = startIndex;
			this.endIndex = endIndex;
		}
		
		long getStartIndex()
		{
			return startIndex;
		}
		
		long getEndIndex()
		{
			return endIndex;
		}
	}
}
