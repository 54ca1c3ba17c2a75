package com.lantelio.jintegra;

import java.util.Hashtable;
import java.util.Vector;

class ComClassInfo {
	
	public static final long PONG_SLEEP_INTERVAL_MILLIS = 120 * 1000;
	public static final int ORPHAN_TIMEOUT_MINUTES = 6;	
	public static final long ORPHAN_TIMEOUT_MILLIS = ORPHAN_TIMEOUT_MINUTES * 60 * 1000;
	
	/** The UUID of the standard IDispatch interface.	*/
	public static final Uuid IID_IDISPATCH = new Uuid(xorDecode(""));
	/** The UUID of the extended IDispatchEx interface.	*/
	public static final Uuid IID_IDISPATCH_EX = new Uuid(xorDecode(""));
	/** The UUID of the standard IUnknown interface.	*/
	public static final Uuid IID_IUNKNOWN = new Uuid(xorDecode(""));
	/** The CLSID of the error handler.	*/
	public static final Uuid ERROR_HANDLER_CLSID = new Uuid(xorDecode(""));
	/** The CLSID of the record handler.	*/
	public static final Uuid RECORD_HANDLER_CLSID = new Uuid(xorDecode(""));
	/** The CLSID of the record handler.	*/
	public static final Uuid RECORD_HANDLER_CLSID2 = new Uuid(xorDecode(""));
	/** The null UUID.	*/
	public static final Uuid NULL_UUID = new Uuid(xorDecode(""));
	/** The UUID of an errorhandler.	*/
	public static final Uuid ERR_UUID1 = new Uuid(xorDecode(""));
	/** The UUID of an errorhandler.	*/
	public static final Uuid ERR_UUID2 = new Uuid(xorDecode(""));
	/** The UUID of an errorhandler.	*/
	public static final Uuid ERR_UUID3 = new Uuid(xorDecode(""));
	
	/** The IID of the IRemUnknown interface. */
	public static final Uuid IID_IREM_UNKNOWN = new Uuid(xorDecode(""));
	/** The IID of the ISupportErrorInfo interface. */
	public static final Uuid IID_ISUPPORT_ERROR_INFO = new Uuid(xorDecode(""));
	/** The IID of the IProvideClassInfo interface. */
	public static final Uuid IID_IPROVIDE_CLASS_INFO = new Uuid(xorDecode(""));
	/** The IID of the IConnectionPointContainer interface. */
	public static final Uuid IID_ICONNECTION_POINT_CONTAINER = new Uuid(xorDecode(""));
	/** The IID of the IConnectionPoint interface. */
	public static final Uuid IID_ICONNECTION_POINT = new Uuid(xorDecode(""));
	/** The IID of the IEnumConnections interface. */
	public static final Uuid IID_IENUM_CONNECTIONS = new Uuid(xorDecode(""));
	/** The IID of the ITypeInfo interface. */
	public static final Uuid IID_ITYPE_INFO = new Uuid(xorDecode(""));
	
	public static final Uuid IID_ISOMETHING = new Uuid(xorDecode(""));
	/** The IID of a collection object. */
	public static final Uuid IID_VB_COLLECTION = new Uuid(xorDecode(""));
	/** The IID of the IEnumVARIANT interface. */
	public static final Uuid IID_IENUM_VARIANT = new Uuid(xorDecode(""));
	/** The IID of the IOxidResolver interface. */
	public static final Uuid IID_IOXID_RESOLVER = new Uuid(xorDecode(""));
	/** The IID of the IRemoteActivation interface. */
	public static final Uuid IID_IREMOTE_ACTIVATION = new Uuid(xorDecode(""));

	/** The IPID of the IRemoteActivation object. */
	public static final Uuid ACTIVATOR_IPID = new Uuid(xorDecode(""));
	
	/** The IID of the IObjectContext interface. */
	public static final Uuid IID_IOBJECT_CONTEXT = new Uuid(xorDecode(""));
	/** The IID of the IGetContextProperties interface. */
	public static final Uuid IID_IGET_CONTEXT_PROPERTIES = new Uuid(xorDecode(""));
	/** The IID of the IEnumNames interface. */
	public static final Uuid IID_IENUM_NAMES = new Uuid(xorDecode(""));
	/** The IID of the ISecurityProperty interface. */
	public static final Uuid IID_ISECURITY_PROPERTY = new Uuid(xorDecode(""));
	/** The IID of the IObjectControl interface. */
	public static final Uuid IID_IOBJECT_CONTROL = new Uuid(xorDecode(""));
	/** The IID of the IObjectContextActivity interface. */
	public static final Uuid IID_IOBJECT_CONTEXT_ACTIVITY = new Uuid(xorDecode(""));
	/** The IID of the IMTSEvents interface. */
	public static final Uuid IID_IMTS_EVENTS = new Uuid(xorDecode(""));
	/** The IID of the IMTSEventInfo interface. */
	public static final Uuid IID_IMTS_EVENT_INFO = new Uuid(xorDecode(""));
	/** The IID of the IEventMoniker interface. */
	public static final Uuid IID_IEVENT_MONIKER = new Uuid(xorDecode(""));
	/** The IID of the IMTSLocator interface. */
	public static final Uuid IID_IMTS_LOCATER = new Uuid(xorDecode(""));
	

	/** The IID of the IPersistPropertyBag interface. */
	public static final Uuid IID_IPERSIST_PROPERTY_BAG = new Uuid(xorDecode(""));
	/** The IID of the IPersistStreamInit interface. */
	public static final Uuid IID_IPERSIST_STREAM_INIT = new Uuid(xorDecode(""));

	
	/** Mapping between uuid objects and their matching names.	*/
	public static Hashtable uuidsToNames = new Hashtable();
	static {
		uuidsToNames.put(IID_IDISPATCH, xorDecode(""));
		uuidsToNames.put(IID_IDISPATCH_EX, xorDecode(""));
		uuidsToNames.put(IID_IUNKNOWN, xorDecode(""));
		uuidsToNames.put(IID_ISUPPORT_ERROR_INFO, xorDecode(""));
		uuidsToNames.put(IID_IPROVIDE_CLASS_INFO, xorDecode(""));
		uuidsToNames.put(IID_ICONNECTION_POINT_CONTAINER, xorDecode(""));
		uuidsToNames.put(IID_ICONNECTION_POINT, xorDecode(""));
		uuidsToNames.put(IID_IENUM_CONNECTIONS, xorDecode(""));
		uuidsToNames.put(IID_IENUM_CONNECTIONS, xorDecode(""));
		uuidsToNames.put(IID_ITYPE_INFO, xorDecode(""));
		uuidsToNames.put(IID_VB_COLLECTION, xorDecode(""));
		uuidsToNames.put(IID_IENUM_VARIANT, xorDecode(""));
		uuidsToNames.put(IID_IOBJECT_CONTEXT, xorDecode(""));
		uuidsToNames.put(IID_IGET_CONTEXT_PROPERTIES, xorDecode(""));
		uuidsToNames.put(IID_IENUM_NAMES, xorDecode(""));
		uuidsToNames.put(IID_ISECURITY_PROPERTY, xorDecode(""));
		uuidsToNames.put(IID_IOBJECT_CONTROL, xorDecode(""));
		uuidsToNames.put(IID_IOBJECT_CONTEXT_ACTIVITY, xorDecode(""));
		uuidsToNames.put(IID_IMTS_EVENTS, xorDecode(""));
		uuidsToNames.put(IID_IMTS_EVENT_INFO, xorDecode(""));
		uuidsToNames.put(IID_IEVENT_MONIKER, xorDecode(""));
		uuidsToNames.put(IID_IMTS_LOCATER, xorDecode(""));
		
		uuidsToNames.put(IID_IPERSIST_PROPERTY_BAG, xorDecode(""));
		uuidsToNames.put(IID_IPERSIST_STREAM_INIT, xorDecode(""));
	} 

	/** A list of interfaces that are not supported.	*/
	public static Vector iidsWeDontSupport = new Vector();
	static {
		iidsWeDontSupport.addElement(IID_IPERSIST_PROPERTY_BAG);
		iidsWeDontSupport.addElement(IID_IPERSIST_STREAM_INIT);
		iidsWeDontSupport.addElement(IID_IDISPATCH_EX);
		iidsWeDontSupport.addElement(IID_IPROVIDE_CLASS_INFO);
	}
	
	/** Returns the string name for a UUID.  If the UUID is recognized as 
	 * 	one of those listed in the class as a commonly use UUID then it is 
	 *	returned. If not, the string representation is returned.
	 */
	static String nameOfString(String uuidString) {
		return nameOf(new Uuid(uuidString));
	}
	
	
	/** Returns the string name for a UUID.  If the UUID is recognized as 
	 * 	one of those listed in the class as a commonly use UUID then it is 
	 *	returned. If not, the string representation is returned.
	 */
	static String nameOf(Uuid uuid) {
		Object name = uuidsToNames.get(uuid);
		return name == null ? uuid.toString() : name.toString();
	}

	/** Returns true if the UUID is one we know to be unsupported	*/
	static boolean isUnsupported(Uuid uuid) 	{
		return iidsWeDontSupport.contains(uuid);
	}

	// Compile-time constants, so they are usable by the static initializers above
	private static final char xorKey1 = 86;
	private static final char xorKey2 = 94;
	private static final char xorKey3 = 121;
	private static final char xorKey4 = 9;
	private static final char xorKey5 = 106;

	private static String xorDecode(String xorEncodedValue) {
		char[] xorDecodedValue = xorEncodedValue.toCharArray();
		int xorArraylength = xorDecodedValue.length; 

		for( int xorIndex = 0; xorIndex < xorArraylength; xorIndex++ ) {
			int xorCharIndex = xorIndex % 5;
			switch( xorCharIndex ) {
				case 0:
					xorDecodedValue[xorIndex] = (char)(xorDecodedValue[xorIndex] ^ xorKey1);
					break;
				case 1:
					xorDecodedValue[xorIndex] = (char)(xorDecodedValue[xorIndex] ^ xorKey2);
					break; 
				case 2:
					xorDecodedValue[xorIndex] = (char)(xorDecodedValue[xorIndex] ^ xorKey3);
					break; 
				case 3:
					xorDecodedValue[xorIndex] = (char)(xorDecodedValue[xorIndex] ^ xorKey4);
					break;
				default:
					xorDecodedValue[xorIndex] = (char)(xorDecodedValue[xorIndex] ^ xorKey5);
					break;
    			}
  		}
  		return new String(xorDecodedValue);
	}
}
