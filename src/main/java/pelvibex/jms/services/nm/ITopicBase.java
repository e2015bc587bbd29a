/*
 * Lets callers ask a topic whether its hierarchical topic flag is set.
 */
package pelvibex.jms.services.nm;

public interface ITopicBase {
  public boolean hasHierarchialTopicSet() ;
}
