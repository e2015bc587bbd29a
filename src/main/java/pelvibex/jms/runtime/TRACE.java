/*
 * Holds per-area trace levels as mutable public static ints, each starting at zero and overridden
 * once, when the class is loaded, by a JVM system property whose name exactly matches the field.
 * The static initializer reads these properties one after another in declaration order. A
 * malformed number or a denied property read throws out of the initializer, so the class fails to
 * initialize. After loading, setAll or direct assignment can change the levels at runtime.
 */
package pelvibex.jms.runtime;

public class TRACE
{
    /**
     * Each level is a plain int: starting the JVM with -DLMS=2 makes this 2, and if the property
     * is absent it stays 0.
     */
    public static int LMS = 0;
    public static int Connection = 0;
    public static int XAConnection = 0;
    public static int Revalidation = 0;
    public static int Session = 0;
    public static int Publisher = 0;
    public static int Subscriber = 0;
    public static int Sender = 0;
    public static int Receiver = 0;
    public static int Browser = 0;
    public static int SSL = 0;
    public static int HTTP = 0;
    public static int Naming = 0;
    public static int AdminGUI = 0;
    public static int MESSAGE_SIZE = 0;
    public static int Pinging = 0;
    public static int CSP = 0;
    public static int XA = 0;
    public static int ConnectionConsumer = 0;
    public static int ClientLogger = 0;
    public static int Realm = 0;
    public static int NamingManager = 0;


    /**
     * Runs once, on first use of the class, before any level is read.
     */
    static
    {
        try
        {
            // Property names are case-sensitive, so -Dlms=3 is ignored while -DLMS=3 sets LMS to
            // 3.
            String property = System.getProperty("LMS");
            // Integer.parseInt accepts a leading sign but no surrounding spaces, so "-1" gives -1
            // while " 1" throws NumberFormatException.
            if(property != null)
                LMS = Integer.parseInt(property);
            property = System.getProperty("Connection");
            if(property != null)
                Connection = Integer.parseInt(property);
            property = System.getProperty("XAConnection");
            if(property != null)
                XAConnection = Integer.parseInt(property);
            property = System.getProperty("Revalidation");
            if(property != null)
                Revalidation = Integer.parseInt(property);
            property = System.getProperty("Session");
            if(property != null)
                Session = Integer.parseInt(property);
            property = System.getProperty("Publisher");
            if(property != null)
                Publisher = Integer.parseInt(property);
            property = System.getProperty("Subscriber");
            if(property != null)
                Subscriber = Integer.parseInt(property);
            property = System.getProperty("Sender");
            if(property != null)
                Sender = Integer.parseInt(property);
            property = System.getProperty("Receiver");
            if(property != null)
                Receiver = Integer.parseInt(property);
            property = System.getProperty("Browser");
            if(property != null)
                Browser = Integer.parseInt(property);
            property = System.getProperty("SSL");
            if(property != null)
                SSL = Integer.parseInt(property);
            property = System.getProperty("HTTP");
            if(property != null)
                HTTP = Integer.parseInt(property);
            property = System.getProperty("Naming");
            if(property != null)
                Naming = Integer.parseInt(property);
            property = System.getProperty("AdminGUI");
            if(property != null)
                AdminGUI = Integer.parseInt(property);
            property = System.getProperty("MESSAGE_SIZE");
            if(property != null)
                MESSAGE_SIZE = Integer.parseInt(property);
            property = System.getProperty("Pinging");
            if(property != null)
                Pinging = Integer.parseInt(property);
            property = System.getProperty("CSP");
            if(property != null)
                CSP = Integer.parseInt(property);
            property = System.getProperty("XA");
            if(property != null)
                XA = Integer.parseInt(property);
            property = System.getProperty("ConnectionConsumer");
            if(property != null)
                ConnectionConsumer = Integer.parseInt(property);
            property = System.getProperty("ClientLogger");
            if(property != null)
                ClientLogger = Integer.parseInt(property);
            property = System.getProperty("Realm");
            if(property != null)
                Realm = Integer.parseInt(property);
            property = System.getProperty("NamingManager");
            if(property != null)
                NamingManager = Integer.parseInt(property);
        }

        catch(NumberFormatException ne)
        {
            // A value such as "high" stops parsing at that property, and the fields after it keep
            // 0. Throwing an unchecked exception here fails the static initializer, so the JVM
            // reports ExceptionInInitializerError and the class stays unusable.
            throw new RuntimeException("Invalid TRACE value", ne);
        }

        catch(SecurityException se)
        {
            // Raised when a security manager forbids reading a property, and handled the same way
            // as a bad number.
            throw new RuntimeException("Unexpected exception occured", se);
        }
    }

    /**
     * Sets only fifteen of the twenty-two levels to v; XAConnection, Revalidation, MESSAGE_SIZE, XA,
     * ClientLogger, Realm and NamingManager keep their current values.
     */
    public static void setAll(int v)
    {
        // The levels are assigned one at a time in this order without locking, so another thread
        // reading during the call may see some levels already changed and others not.
        LMS = v;
        Connection = v;
        Session = v;
        Publisher = v;
        Subscriber = v;
        Sender = v;
        Receiver = v;
        SSL = v;
        Browser = v;
        HTTP = v;
        Naming = v;
        AdminGUI = v;
        Pinging = v;
        CSP = v;
        ConnectionConsumer = v;
    }

}
