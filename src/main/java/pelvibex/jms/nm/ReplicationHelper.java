/*
 * Declares zipping a naming database into a file and extracting it back, each with a checksum flag
 * and a boolean result.
 */
package pelvibex.jms.nm;

import pelvibex.jms.common.PelvibexException;

public interface ReplicationHelper
{
    /**
     * Zips the database into the given file.
     */
    public boolean zipDatabase(String zipFileName, boolean useMD5CheckSum)
            throws PelvibexException;

    public boolean extractDatabase(String zipFileName, boolean verifyCheckSum)
        throws PelvibexException;
}
