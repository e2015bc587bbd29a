package pelvibex.jms.services.admin;

import pelvibex.jms.common.PelvibexException;

import java.util.Hashtable;

/**
  This interface is used to set the Trace/Debugging componentList for the entire server.
 */
public interface ITraceAdminService
{
    /**
     Sets the various Components in the pelvibex.jms.server for tracing.
     @param  component the Component to be traced
     @param level the debug level for the component. Currently The levels that are supported are
     LEVEL0, LEVEL1,... LEVEL15. Any other number would reset the level to LEVEL0.
     Tracing is removed for a things if Level is set as LEVEL0.
     @Throws PelvibexException
     */
    public void trace ( String component,int level) throws PelvibexException ;

    /**
     *Modify the Trace levels for all the classes associated with the server.
     @param level the debug level for the component. Currently The levels that are supported are
     LEVEL0, LEVEL1,... LEVEL15. Any other number would reset the level to LEVEL0.<br>
     Tracing is removed for a things if Level is set as LEVEL0.

     @Throws PelvibexException
     */
    public void trace ( int level) throws PelvibexException ;

    /**
     Returns the component tree which is currently delivered with
     pelvibex.jms.server.  The components enumerated could be used to
     modify the tracer settings. No components should be modified other
     than the component identified here.

     @Throws PelvibexException
     */
    public Hashtable getAllTraceComponents() throws PelvibexException;


    /**
     Returns the level for the component specified.

     @Throws PelvibexException
     */
    public int getLevelForComponent(String component) throws PelvibexException;

    /**
    * Saves the trace configurations to persistent
    * storage.
    *
    * @throws PelvibexException
    */
    public void saveTraceConfigurations() throws PelvibexException;
}
