/*
 * Holds the error key and message strings for metadata failures, shared as constants by any class
 * that implements this interface. JMSMetaData.validateMetaData, MQConnectionMetaData's stream
 * methods and MetaDataUtil pass them to PelvibexException.
 */
package pelvibex.jms.md;

import pelvibex.jms.common.CommonErrorCodes;

/**
  Specifies the error strings supported by the base types
  in the metadata
*/
public
interface MdErrorCodes extends CommonErrorCodes
{
    /**
     * These are error keys given to PelvibexException. Implementing classes such as JMSMetaData and
     * MetaDataUtil use them unqualified.
     */
    String ERR_MAL_FORMATTED_URL_ERROR = "MAL_FORMATTED_URL_ERROR";
    String ERR_INETADDRESS_ERROR = "INETADDRESS_ERROR";
    String ERR_URL_NOT_SET_FAILURE_ERROR = "URL_NOT_SET_FAILURE_ERROR";
    String ERR_SECURITY_MANAGER_NOT_SET_FAILURE_ERROR = "SECURITY_MANAGER_NOT_SET_FAILURE_ERROR";
    /**
     * JMSMetaData.validateMetaData uses this when the trimmed name is longer than 128 characters.
     */
    String ERR_MAX_LENGTH_EXCEEDED_ERROR = "MAX_LENGTH_EXCEEDED_ERROR";
    /**
     * JMSMetaData.validateMetaData uses this when the description is longer than 110 characters.
     */
    String ERR_MAX_DISCRIPTION_LENGTH_EXCEEDED_ERROR = "MAX_DISCRIPTION_LENGTH_EXCEEDED_ERROR";
    String ERR_CONNECTION_FACTORY_PROPERTY_IS_NULL = "CONNECTION_FACTORY_PROPERTY_IS_NULL";
    /**
     * JMSMetaData.validateMetaData uses this when the name is null or empty.
     */
    String ERR_META_DATA_PROPERTY_IS_NULL = "META_DATA_PROPERTY_IS_NULL";
    String ERR_TOPIC_META_DATA_PROPERTY_IS_NULL = "TOPIC_META_DATA_PROPERTY_IS_NULL";
    String ERR_QUEUE_META_DATA_PROPERTY_IS_NULL = "QUEUE_META_DATA_PROPERTY_IS_NULL";
    /**
     * MQConnectionMetaData wraps stream IOExceptions with this key and the next one.
     */
    String ERR_OBJECT_READ_FAILURE_ERROR = "OBJECT_READ_FAILURE_ERROR";
    String ERR_OBJECT_WRITE_FAILURE_ERROR = "OBJECT_WRITE_FAILURE_ERROR";    
    String ERR__UNABLE_TO_WRITE_ON_STREAM = "OBJECT_READ_FAILURE_ERROR";
    /**
     * MetaDataUtil.toStream passes this as the message, with ERR_OBJECT_READ_FAILURE_ERROR as the
     * key.
     */
    String ERR__Param_Object_is_not_JMSMetaData = "_Param_Object_is_not_JMSMetaData";
    
    String ERR_Failed_to_create_a_new_MetaData_object = "Failed_to_create_a_new_MetaData_object";
    String ERR_Cant_create = "Can't create";
}
