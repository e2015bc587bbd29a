package pelvibex.jms.component.lifecycle;

/**
 * Told when a managed object (a queue) is created or deleted.
 */
public interface LifeCycleEventsListener
{
    public void onCreation(Object obj);

    public void onDeletion(Object obj);
}
