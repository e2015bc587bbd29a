package pelvibex.jms.runtime;

/** Class to encapsulate the information of a missed message send */

public class MissedCall   {
    public String name;
    public Object[] args;
    public Class[] types;

    /**
     * The arrays are stored by reference and not copied. types holds the parameter types that
     * match args.
     */
    public MissedCall( String name, Object[] args, Class[] types)  {
        this.name = name;
        this.args = args;
        this.types = types;
    }
}
