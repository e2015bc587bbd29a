package pelvibex.jms.component.dependency;

/**
 * Marker for an object that hands dependencies to an IDependencyResolvable; the resolvable checks
 * the concrete resolver type and casts.
 */
public interface IDependencyResolver
{
}
