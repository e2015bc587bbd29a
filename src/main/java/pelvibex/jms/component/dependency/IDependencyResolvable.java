package pelvibex.jms.component.dependency;

import pelvibex.jms.common.PelvibexException;

/**
 * An object that takes its dependencies from a resolver.
 */
public interface IDependencyResolvable
{
    public void resolve(IDependencyResolver resolver) throws PelvibexException;
}
