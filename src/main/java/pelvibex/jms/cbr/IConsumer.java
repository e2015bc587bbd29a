/*
 * Exposes a consumer's selector string; SelectorSet reads it on add and remove, and treats null as
 * no filter.
 */
package pelvibex.jms.cbr;

public interface IConsumer {
    String getFilter();
}
