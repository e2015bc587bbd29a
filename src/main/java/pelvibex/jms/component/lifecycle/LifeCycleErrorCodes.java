package pelvibex.jms.component.lifecycle;

/**
 * Marker for classes that throw the life cycle error keys (NOT_CREATABLE, NOT_STARTABLE,
 * NOT_STOPPABLE, NOT_STARTED, NOT_CREATED, INVALID_CONFIG, NOT_SERVICED), which are written as
 * literals.
 */
public interface LifeCycleErrorCodes
{
}
