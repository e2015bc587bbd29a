/*
 * Pairs short error codes with readable messages for the services package. Most codes follow the
 * pattern ERR_X = "X", and the text for that code sits in a field named X, so a code's message is
 * found by dropping the ERR_ prefix. Some codes have no text here and some texts have no code, and
 * every value is inlined into callers at compile time.
 */
package pelvibex.jms.services;

/**
 * This interface lists all the errors codes used in services package
 * <P>
 */
public interface ServicesErrorCodes
{

    /**
     * The texts for these codes appear further down under the same names without ERR_; for
     * example, ERR_INVALID_MESSAGE pairs with INVALID_MESSAGE.
     */
    public final static String ERR_INVALID_MESSAGE              = "INVALID_MESSAGE";
    public final static String ERR_INVALID_ARGUMENTS            = "INVALID_ARGUMENTS";
    public final static String ERR_SET_PROPERTY_FAILURE         = "SET_PROPERTY_FAILURE";
    public final static String ERR_INVALID_PROPERTY             = "INVALID_PROPERTY";
    public final static String ERR_OBJECT_READ_FAILURE          = "OBJECT_READ_FAILURE";
    public final static String ERR_INVALID_PROPERTY_CONVERSION  = "INVALID_PROPERTY_CONVERSION";
    public final static String ERR_OBJECT_WRITE_FAILURE         = "OBJECT_WRITE_FAILURE";
    public final static String ERR_INVALID_MESSAGE_WRITE        = "INVALID_MESSAGE_WRITE";
    /**
     * No field without the ERR_ prefix exists for these three LM codes, so they have no paired
     * text in this interface.
     */
    public final static String ERR_LM_UNABLE_TO_SAVETO_FILE     = "LM_UNABLE_TO_SAVETO_FILE";
    public final static String ERR_LM_UNABLE_TO_RESUME_SEND     = "LM_UNABLE_TO_RESUME_SEND";
    public final static String ERR_LM_TRANSFER_NOT_STARTED      = "LM_TRANSFER_NOT_STARTED";
    public final static String ERR_INVALID_MESSAGE_NULL         = "INVALID_MESSAGE_NULL";
    public final static String ERR_INVALID_CONVERSION           = "INVALID_CONVERSION";
    /**
     * The encryption, padding and decryption codes on these lines have no paired text field;
     * LOAD_HEADER_FAILURE does have one, further down.
     */
    public final static String ERR_ENCRYPTION_EXCEPTION_IN_DESIMPL = "ENCRYPTION_EXCEPTION_IN_DESIMPL";
    public final static String ERR_PADDING_EXCEPTION =  "PADDING_EXCEPTION";
    public final static String ERR_LOAD_HEADER_FAILURE  = "LOAD_HEADER_FAILURE";
    public final static String ERR_DECRYPTION_EXCEPTION_IN_DESIMPL  = "DECRYPTION_EXCEPTION_IN_DESIMPL";
    public final static String ERR_ENCRYPTION_EXCEPTION_IN_DESXIMPL = "ENCRYPTION_EXCEPTION_IN_DESXIMPL";
    /**
     * From here each code is followed directly by its text. These codes end in _ERROR, and the
     * text field drops only the ERR_ prefix; for example, ERR_IO_ERROR pairs with IO_ERROR.
     */
    public final static String ERR_EXECUTE_JOB_ERROR = "EXECUTE_JOB_ERROR";
    public final static String EXECUTE_JOB_ERROR = "Error encountered while tryng to execute SendJob. ";
    public final static String ERR_OBJECT_WRITE_FAILURE_ERROR = "OBJECT_WRITE_FAILURE_ERROR";
    public final static String OBJECT_WRITE_FAILURE_ERROR = "Error encountered while trying to write the object";
    public final static String ERR_OBJECT_READ_FAILURE_ERROR = "OBJECT_READ_FAILURE_ERROR";
    public final static String OBJECT_READ_FAILURE_ERROR = "Error encountered while trying to read the object";
    public final static String ERR_MESSAGE_WRITE_ERROR = "MESSAGE_WRITE_ERROR";
    public final static String MESSAGE_WRITE_ERROR = "Error encountered while trying to write the message";
    public final static String ERR_MESSAGE_READ_ERROR = "MESSAGE_READ_ERROR";
    public final static String MESSAGE_READ_ERROR = "Error encountered while trying to read the message";
    public final static String ERR_INVALID_ARGUMENTS_ERROR = "INVALID_ARGUMENTS_ERROR";
    public final static String INVALID_ARGUMENTS_ERROR = "Arguments passed to the method are not valid";
    public final static String ERR_INVALID_STATE_ERROR = "INVALID_STATE_ERROR";
    public final static String INVALID_STATE_ERROR = "Object not in its valid state";
    public final static String ERR_INVALID_CONVERSION_ERROR = "INVALID_CONVERSION_ERROR";
    public final static String INVALID_CONVERSION_ERROR = "Illegal conversion encountered, Can't convert to specified type.";
    public final static String ERR_IO_ERROR = "IO_ERROR";
    public final static String IO_ERROR = "IO Error encountered during some operation";



    /**
     * Texts for the codes near the top. DUMP_HEADER_FAILURE, INVALID_MESSAGE_READ, END_OF_FILE and
     * MESSAGE_FIELD_READ_ERROR have no ERR_ code here.
     */
    public final static String INVALID_PROPERTY_CONVERSION = "Invalid property conversion attempted";
    public final static String INVALID_ARGUMENTS           = "Invalid Arguments supplied to JMS method invocation";
    public final static String OBJECT_READ_FAILURE        = "Unable to retrieve object from the InputStream";
    public final static String OBJECT_WRITE_FAILURE        = "Unable to write object to OutputStream";
    public final static String SET_PROPERTY_FAILURE        = "Unable to set the property for a message. Check that you haven't used any provider specific property names";
    public final static String LOAD_HEADER_FAILURE        = "Unable to load header of the message from the InputStream";
    public final static String DUMP_HEADER_FAILURE        = "Unable to dump header of the message onto the OutputStream";
    public final static String INVALID_MESSAGE_WRITE       = "Attempt to write to a read-only message";
    public final static String INVALID_MESSAGE_READ        = "Attempt to read a write-only message";
    /**
     * Readable message for ERR_INVALID_MESSAGE, declared at the top of the interface.
     */
    public final static String INVALID_MESSAGE             = "InValid Message";
    public final static String INVALID_MESSAGE_NULL        = "Invalid attempt to set a null value in the message";
    public final static String END_OF_FILE                  = "End of file encountered";
    public final static String INVALID_CONVERSION         = "Invalid type conversion attempted for a Map/Stream Message";
    /**
     * Code and text sit side by side here, unlike the separated block above.
     */
    public final static String ERR_MESSAGE_CONVERSION_FAILURE   = "MESSAGE_CONVERSION_FAILURE";
    public final static String  MESSAGE_CONVERSION_FAILURE      = "Error encountered while tryng to convert a non-pelvibex JMSMessage to PelvibexMessage.";
    public final static String MESSAGE_FIELD_READ_ERROR = "Attempt to read next field before reading the full value of the present field";

    //error code and message for wrong xml input
    public final static String ERR_INVALID_XML = "INVALID_XML";
    public final static String INVALID_XML = "Invalid input XML";

    //string size is greater than the UTF string
    public final static String SIZE_OF_STRING_ERROR   = "Unable to set the property.The size of String is greater than the UTF limit";

    //for message read only mode
    public final static String ERR_CANNOT_SET_PROPERTY      ="The message is in read only mode";

    //for encryption implementation
    public static final String ERR_UNABLE_TO_ENCRYPT     = "UNABLE_TO_ENCRYPT";
	public static final String UNABLE_TO_ENCRYPT     = "Exception occured while encrypting the message.";
    public static final String ERR_UNABLE_TO_DECRYPT     = "UNABLE_TO_DECRYPT";
	public static final String UNABLE_TO_DECRYPT     = "Exception occured while decrypting the message";
    public static final String ERR_KEY_CREATION_EXCEPTION  = "KEY_CREATION_EXCEPTION";
	public static final String KEY_CREATION_EXCEPTION  = "Failed to create the desired Key : THE KEY TYPE MAY NOT BE SUPPORTED";
    public static final String ERR_DECRYPTION_ALREADY_DONE = "DECRYPTION_ALREADY_DONE";
	public static final String DECRYPTION_ALREADY_DONE = "Can't decrypt the message. The message has already been decrypted.";
    public static final String ERR_MESSAGE_NOT_ENCRYPTED = "MESSAGE_NOT_ENCRYPTED";
	public static final String MESSAGE_NOT_ENCRYPTED = "Unable to decrypt the message as message has not been encrypted.";
    public static final String ERR_MESSAGE_NOT_DECRYPTED = "MESSAGE_NOT_DECRYPTED";
	public static final String MESSAGE_NOT_DECRYPTED = "Trying to read the contents of an encrypted messages without decrypting it.";

    // for serialized message implementation
	public static final String DESERIALIZING_EXCEPTION   = "Error in Deserializing Object Message.";
    public static final String OBJECT_NOT_SERIALIZABLE   = "The object being set in the Object Message is not serializable.";

    //for compressed message implementation
    public static final String ERR_UNABLE_TO_ENABLE_COMPRESSION = "UNABLE_TO_ENABLE_COMPRESSION";
	public static final String UNABLE_TO_ENABLE_COMPRESSION = "Exception occured while enabling compression on the message.";
    public static final String ERR_UNABLE_TO_COMPRESS = "UNABLE_TO_COMPRESS";
	public static final String UNABLE_TO_COMPRESS = "Exception occured while compressing the message.";
    public static final String ERR_UNABLE_TO_DECOMPRESS = "UNABLE_TO_DECOMPRESS";
	public static final String UNABLE_TO_DECOMPRESS = "Exception occured while de-compressing the message.";
    public static final String ERR_INCORRECT_COMPRESSION_MANAGER = "INCORRECT_COMPRESSION_MANAGER";
	public static final String INCORRECT_COMPRESSION_MANAGER = "CompressionManager is not an instance of ICompressionManager.";
    public static final String ERR_UNABLE_TO_CREATE_COMPRESSION_MANAGER = "UNABLE_TO_CREATE_COMPRESSION_MANAGER";
	public static final String UNABLE_TO_CREATE_COMPRESSION_MANAGER = "CompressionManager could not be created.";
    public static final String ERR_NOTHING_TO_DECRYPT = "NOTHING_TO_DECRYPT";
	public static final String NOTHING_TO_DECRYPT = "Nothing to decrypt. Probably, clear body has been used before decrypt";
    /**
     * The last pair, for failures converting a message into a byte array, keeps the same pattern.
     */
    public static final String ERR_TO_BYTE_ARRAY_CONVERSION_FAILURE = "TO_BYTE_ARRAY_CONVERSION_FAILURE";
	public static final String TO_BYTE_ARRAY_CONVERSION_FAILURE = "Error encountered while trying to convert message to byte array.";



}
