/*
 * Stand-in for com.pelvibex.fw.events.IEventManager of the maker's framework (not available):
 * the event manager handed to a monitoring manager. No member of it is used.
 */
package com.pelvibex.fw.events;

public interface IEventManager
{
}
