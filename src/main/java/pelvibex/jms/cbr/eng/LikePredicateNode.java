package pelvibex.jms.cbr.eng;

import pelvibex.jms.cbr.eng.tokenizer.XMLPelvibexToken;
import pelvibex.jms.util.PelvibexQueueImpl;
import pelvibex.jms.util.IPelvibexQueue;

import java.util.Enumeration;
import java.util.Vector;

/******************************************
 *
 * LikePredicateNode Class Definition
 *
 ******************************************/
public class LikePredicateNode extends PredicateNode
{

	private String value;
	private IPelvibexQueue queue; 
	private String escapeChar = null;

	/**
	 * The pattern arrives as a queue of literal strings and wildcard tokens. A null escapeChar
	 * means no escaping; the operator is empty and the container is null.
	 */
	public LikePredicateNode(String pName, String valString, int type, IPelvibexQueue queue,String escapeChar)
	{
		super("", null, type, 0, pName);
		value = valString;
		this.queue = queue;
		this.escapeChar = escapeChar;
	}

	public String getValue()
	{
		return value;
	}


	@Override
	public String toString()
	{
		return value;
	}
	
	/**
	 * True only if the whole of str, from index 0, is consumed by the pattern.
	 */
	public boolean evalVal(String str)
	{
		return matchAt(str, 0, queue);
	}
	
	private boolean matchAt(String str, int index, IPelvibexQueue queue)
	{
		// Set when a literal ended with the escape character; the next wildcard must then appear
		// literally in str.
		boolean wildCardCombs = false; 
		int vsl = index, l = str.length();
		Enumeration e = queue.elements();
		Object o ; 
		while(e.hasMoreElements() && vsl<l)
		{
			o = e.nextElement();
			if(o instanceof XMLPelvibexToken)
			{
				// handle wildcards ....
				XMLPelvibexToken token = (XMLPelvibexToken)o;
				if(token.m_id == XMLPelvibexToken.TK_SPECIAL_UNDERSCORE)	// if its underscore
				{
					if(wildCardCombs)
					{
						if(str.indexOf("_",vsl) != vsl)
							return false;
						else
							wildCardCombs = false;
					}
					// Exactly one character is consumed: pattern "a_c" on "abc" leaves vsl at 2
					// before "c" is checked.
					vsl+=1;
				}
				else if(token.m_id == XMLPelvibexToken.TK_SPECIAL_PERCENT) // if its percent
				{
					if(wildCardCombs)
					{
						if(str.indexOf("%",vsl)!= vsl)
							return false;
						
						else
							wildCardCombs = false;
						vsl+=1;
						continue;
					}
					// The percent token backtracks. It records every position of the next literal
					// at or after vsl, then retries the rest of the pattern from each.
					int index1;
					Vector vec = new Vector();
					IPelvibexQueue queue2 = new PelvibexQueueImpl();
					if(e.hasMoreElements()) // if there is a next token
					{
						o = e.nextElement();
						// The token after a percent must be a String, or this cast fails.
						String next = (String)o;
						if(next.equals("")) // if next token is empty
							return true; // if last character is percent, then anything after is fine
							
						if((index1 = str.indexOf(next, vsl))!=-1)
						{
							vsl = index1;
							vec.add(new Integer(vsl)); 
							// get all occurences of next in str and be ready to give a recursive shot for all
							while((index1 = str.indexOf(next,vsl+1))!=-1)
							{
								vsl = index1;
								vec.add(new Integer(vsl));
							}
							// The literal is queued again so each recursive try checks it at its
							// own start index.
							queue2.push(o);
						}
					}
					// Draining e ends the outer loop. If no try succeeds, the final length check
					// decides.
					while (e.hasMoreElements())
						queue2.push(e.nextElement());// created a queue of remaining elements
					for(int i=0;i< vec.size(); ++i)
						if(matchAt(str, ((Integer)vec.get(i)).intValue(), queue2))
							return true;
				}									
			}
			else
			{
				String tokenStr = (String)o;
				if(escapeChar==null)
				{
					// find the location of the string in str at the index vsl
					if(str.indexOf(tokenStr,vsl)!=vsl)
						return false;
					// right, found. increment vsl by the length of the string
					vsl+=tokenStr.length();
				}
				else
				{
					// Text before the last escape character is matched; anything after that
					// character is dropped.
					int k = tokenStr.lastIndexOf(escapeChar);
					if(k!=-1) // last character can be an escape itself ...
					{
						String escapeStr = tokenStr.substring(0,k);
						if(!escapeStr.equals(""))
						{
							if(str.indexOf(escapeStr, vsl) != vsl)
							
								return false;
							vsl+=escapeStr.length();
						}
						wildCardCombs = true; // this stands for next combination of wildcard characters ..		
					}
					else 
					{
						if(str.indexOf(tokenStr,vsl)!=vsl)
							return false;
						vsl+=tokenStr.length();
					}	
				}
			}
		}
		
		// Reached once str is used up or no tokens are left. Leftover tokens may then match only
		// if they are empty strings or percents.
		o = null;
		if(e.hasMoreElements())
		{
			o = e.nextElement();

			if(o instanceof XMLPelvibexToken && ((XMLPelvibexToken)o).m_id == XMLPelvibexToken.TK_SPECIAL_UNDERSCORE)
				return false; // as all matching of percent has to fail, its certain that at the most 2 underscores can be matched
			if(o instanceof XMLPelvibexToken && ((XMLPelvibexToken)o).m_id == XMLPelvibexToken.TK_SPECIAL_PERCENT)
			{
				// now consume all the token till you see a non empty string or an underscore 
				// when elements are exhauseted first time in the loop
				while(e.hasMoreElements())
				{
					o = e.nextElement();
					if(o instanceof XMLPelvibexToken)
					{
						if(((XMLPelvibexToken)o).m_id == XMLPelvibexToken.TK_SPECIAL_UNDERSCORE)
							return false;
					}
					else if(!((String)o).equals(""))
						return false;
				}
				// if the last token is percent, then return true ...
				if(o instanceof XMLPelvibexToken && ((XMLPelvibexToken)o).m_id == XMLPelvibexToken.TK_SPECIAL_UNDERSCORE)
				{
					return false;
				}
				if(o instanceof XMLPelvibexToken && ((XMLPelvibexToken)o).m_id == XMLPelvibexToken.TK_SPECIAL_PERCENT)
				{
					return true;
				}
				// if its not percent then it must be string
				if(((String)o).equals(""))
					return true;
				return false;
			}
			else // its a string
			{
				String tokenStr = (String)o;
				// now check if the last str from str available is a "" or not
				if(str.equals(""))
				{
					// if it is "" then o should be "" of we can be sure that it doesnt match
					if(tokenStr.equals(""))
					{
						// if there are no more elements then the str matches finally
						if(!(e.hasMoreElements()))
							return true;
						
						// now consume all the token till you see a non empty string or an underscore 
						// when elements are exhauseted first time in the loop, return true (false if '_' encountered)
						while(e.hasMoreElements())
						{
							o = e.nextElement();
							if(o instanceof XMLPelvibexToken)
							{
								if(((XMLPelvibexToken)o).m_id == XMLPelvibexToken.TK_SPECIAL_UNDERSCORE)
									return false;
								if(((XMLPelvibexToken)o).m_id == XMLPelvibexToken.TK_SPECIAL_PERCENT)
								{
									if(!e.hasMoreElements())
										return true;
									continue;
								}
							}
							else // its a string
							{
								if(((String)o).equals("") && !e.hasMoreElements())
									return true;
								else	
									return false;
							}
						}

					}
					else // otherwise it definitely doesnt match
						return false;
				}
				else // then check if the tokenStr is a "" or not
				{
					// if it is. then check if it is the last token.
					if(tokenStr.equals(""))
					{
						// if there aren't any other tokens, then it matches
						if(e.hasMoreElements()) // if there are any other tokens.
						{
							o = e.nextElement(); 
							// if next token is underscore, then there is no matching. 
							if(o instanceof XMLPelvibexToken && ((XMLPelvibexToken)o).m_id == XMLPelvibexToken.TK_SPECIAL_UNDERSCORE)
								return false;
						}
						// if there are no more tokens then its true
					}
					else // otherwise it definitely doesnt match
						return false;
				}
				
			}
		}
		// A trailing escape with no wildcard after it must match the rest of str, ignoring case.
		if(wildCardCombs)
		{
			if(!(str.substring(vsl).equalsIgnoreCase(escapeChar)))
				return false;	
			else
				vsl+=escapeChar.length();
		}
		// Tokens may run out before str does; any unread characters mean no match.
		return (vsl>=str.length());
	}
}
