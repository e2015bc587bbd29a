package pelvibex.jms.component.lifecycle;

/**
 * Marker for life cycle implementers; the state values (-1, 6, 3, 0, 5) are written as literals
 * by the implementers.
 */
public interface LifeCycleConstants
{
}
