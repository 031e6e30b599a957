package renlario.client;

/**
 * Renlario events structure
 * - Event Family
 * - Event ID        (ACTION)
 * 
 * - Event Extras can be any of the other constants
 */
public class RenlarioEvent{

	
	/***************************
	 * EVENT FAMILIES
	 ***************************/

	/**
	 * This is the base identifier of all the events
	 */
	public static final int EVENT_BASE = 300000;

	/**
	 * This is the identifier of the User management event
	 */
	public static final int EVENT_USER_MANAGMENT = 300000;
	
	/**
	 * This is the identifier of Playback event
	 */
	public static final int EVENT_PLAYBACK = 303000;
	
	/**
	 * This is the identifier of Player error event
	 */
	public static final int EVENT_PLAYER_ERROR = 306000;
	
	/**
	 * This is the identifier of the Record event
	 */
	public static final int EVENT_RECORD = 301000;
	
	/**
	 * This is the identifier of the Record error event
	 */
	public static final int EVENT_RECORD_ERROR = 305000;

	
	/**
	 * This is the identifier of the Upload event
	 */
	public static final int EVENT_UPLOAD  = 302000;
	
	/**
	 * This is the identifier of the Upload error event
	 */
	public static final int EVENT_UPLOAD_ERROR = 304000;
	
	/**
	 * This is the identifier of Tx frame completion event
	 */
	public static final int EVENT_TX_FRAME_COMPLETION = 302100;
	
	/********************************************
	 * ACTIONS - Identifiers for a specific event
	 ********************************************/
	
	/*Session Managment*/
	/**
	 * The Id of the App Sign in action
	 */
	public static final int ACTION_SIGN_IN = EVENT_BASE;

	/**
	 * The Id of the App Silent Sign in action
	 */
	public static final int ACTION_SILENT_SIGN_IN = EVENT_BASE+1; 
		
	/**
	 * The id of the register new user action
	 */
	public static final int ACTION_REGISTER_USER = EVENT_BASE+2;
	
	/**
	 * The Id of the create session action
	 */
	public static final int ACTION_CREATE_SESSION = EVENT_BASE+3;
	
	/**
	 * The Id of the forward command action
	 */
	public static final int ACTION_FC = EVENT_BASE+4;
	
		
	/*Record session*/
		/**
	 * The Id of the record started action
	 */
	public static final int ACTION_RECORD_STARTED = EVENT_RECORD ;
	
	/**
	 * The Id of the record paused action
	 */
	public static final int ACTION_RECORD_PAUSED = EVENT_RECORD + 1;
	
	/**
	 * The Id of the record stopped action
	 */
	public static final int ACTION_RECORD_STOPPED = EVENT_RECORD + 2;
	

	/*Upload session*/
	/**
	 * The Id of Upload started action
	 */
	public static final int ACTION_UPLOAD_STARTED = EVENT_UPLOAD  ;
	
	/**
	 * The Id of Upload paused action
	 */
	public static final int ACTION_UPLOAD_PAUSED = EVENT_UPLOAD  + 1;
	
	/**
	 * The Id of Upload stopped action
	 */
	public static final int ACTION_UPLOAD_STOPPED = EVENT_UPLOAD  + 2;
	
	/**
	 * The Id of Upload stopped on bad clip action
	 */
	public static final int ACTION_UPLOAD_STOPPED_ON_BAD_CLIP = EVENT_UPLOAD  + 6;
	
	/**
	 * The Id of the connected action
	 */
	public static final int ACTION_CONNECTED = EVENT_UPLOAD  + 3;
	
	/**
	 * The Id of the disconnected action
	 */
	public static final int ACTION_DISCONNECTED = EVENT_UPLOAD  + 4;

	/**
	 * The Id of the total dropped frames due to bad network detection and buffer overrun
	 */
	public static final int ACTION_TOTAL_FRAMES_DROPPED = EVENT_UPLOAD  + 5;

	/**
	 * The Id of the RX frame dropping request
	 */
	public static final int ACTION_RX_FRAME_DROPPED_DETECTED = EVENT_UPLOAD  + 102;
	
	/**
	 * The Id of frame completion reception result
	 */
	public static final int ACTION_FRAME_COMPLETED_RECEPTION_RESULT = EVENT_UPLOAD  + 103;
	
	/*Playback session*/
	/**
	 * The Id of playback started action
	 */
	public static final int ACTION_PLAYBACK_STARTED = EVENT_PLAYBACK ;
	
	/**
	 * The Id of playback get FVM response action
	 */
	public static final int ACTION_PLAYBACK_GET_FVM_RESPONSE = EVENT_PLAYBACK + 1;
	
	/**
	 * The Id of playback stopped on playback ended action
	 */
	public static final int ACTION_PLAYBACK_ENDED = EVENT_PLAYBACK + 2;
	
	/**
	 * The Id of playback stopped on download complete action
	 */
	public static final int ACTION_DOWNLOAD_COMPLETED = EVENT_PLAYBACK + 6;
	
	/**
	 * The Id of download started action
	 */
	public static final int ACTION_DOWNLOAD_STARTED = EVENT_PLAYBACK + 3;
	
	/**
	 * The Id of the connected action
	 */
	public static final int ACTION_DOWNLOAD_CONNECTED_TO_SERVER = EVENT_PLAYBACK + 4;
	
	/**
	 * The Id of the disconnected action
	 */
	public static final int ACTION_DOWNLOAD_DISCONNECTED_FROM_SERVER = EVENT_PLAYBACK + 5;

	/**
	 * The Id of playback stopped on download stopped action
	 */
	public static final int ACTION_DOWNLOAD_STOPPED = EVENT_PLAYBACK + 7;

	/**
	 * The Id of TX frame completion started action
	 */
	public static final int ACTION_TX_FRAME_COMPLETION_STARTED= EVENT_TX_FRAME_COMPLETION ;
	
	/**
	 * The Id of TX frame completion ended action
	 */
	public static final int ACTION_TX_FRAME_COMPLETION_ENDED= EVENT_TX_FRAME_COMPLETION + 1;
	
	/*Record Error session*/
	/**
	 * The Id of the Record FILE OPEN action
	 */
	public static final int ACTION_RECORD_FILE_OPEN_ERROR = EVENT_RECORD_ERROR;
	
	/**
	 * The Id of the Record file read error action
	 */
	public static final int ACTION_RECORD_FILE_READ_ERROR = EVENT_RECORD_ERROR + 1;
	

	/**
	 * The Id of the Record Video Init error action
	 */
	public static final int ACTION_RECORD_VIDEO_INIT_ERROR = EVENT_RECORD_ERROR + 2;
	
	/**
	 * The Id of the Record Audio Init error action
	 */
	public static final int ACTION_RECORD_AUDIO_INIT_ERROR = EVENT_RECORD_ERROR + 3;
	
	/**
	 * The Id of the Record failed error action
	 */
	public static final int ACTION_RECORD_FAILED_ERROR = EVENT_RECORD_ERROR + 4;
	
	
	/*Upload Error session*/
	/**
	 * The Id of the Connection failure during video transmission
	 */
	public static final int ACTION_UPLOAD_CONNECTION_FAILURE= EVENT_UPLOAD_ERROR + 2;
	
	/**
	 * The Id of the UPLOAD SSL negotiation failure during video transmission
	 */
	public static final int ACTION_UPLOAD_SSL_NEGOTIATION_ERROR = EVENT_UPLOAD_ERROR + 3;
	
	/**
	 * The Id of the UPLOAD file open error action
	 */
	public static final int ACTION_UPLOAD_FILE_OPEN_ERROR = EVENT_UPLOAD_ERROR + 4;
	
	/**
	 * The Id of the UPLOAD file read error action
	 */
	public static final int ACTION_UPLOAD_FILE_READ_ERROR = EVENT_UPLOAD_ERROR + 5;
	
	
	/**
	 * The Id of the UPLOAD bad clip data error action
	 */
	public static final int ACTION_UPLOAD_BAD_CLIP_DATA_ERROR = EVENT_UPLOAD_ERROR + 6;

	/**
	 * The Id of the UPLOAD Port hopped action
	 */
	public static final int ACTION_UPLOAD_PORT_HOPPED = EVENT_UPLOAD_ERROR;
	
	/**
	 * The Id of the UPLOAD server changed action
	 */
	public static final int ACTION_UPLOAD_SERVER_CHANGED = EVENT_UPLOAD_ERROR + 1;
	
	
	/*Playback Error session*/
	/**
	 * The Id of the Memory error event
	 */
	public static final int ACTION_PLAYBACK_MEMORY_ERROR = EVENT_PLAYER_ERROR + 2;
	
	/**
	 * The Id of the Video Init error event
	 */
	public static final int ACTION_PLAYBACK_VIDEO_INIT_ERROR= EVENT_PLAYER_ERROR + 1;
	
	/**
	 * The Id of the Audio Init error event
	 */
	public static final int ACTION_PLAYBACK_AUDIO_INIT_ERROR= EVENT_PLAYER_ERROR;
	
	/**
	 * The Id of the OPEN FILE event
	 */
	public static final int ACTION_PLAYBACK_FILE_OPEN_ERROR= EVENT_PLAYER_ERROR + 3;
	
	/**
	 * The Id of the file read error event
	 */
	public static final int ACTION_PLAYBACK_FILE_READ_ERROR= EVENT_PLAYER_ERROR + 4;
	
	/**
	 * The Id of the connection failure error event
	 */
	public static final int ACTION_PLAYBACK_CONNECTION_FAILURE_ERROR= EVENT_PLAYER_ERROR + 5;
	
	/**
	 * The Id of the SSL negotiation error event
	 */
	public static final int ACTION_PLAYBACK_SSL_NEGOTIATION_ERROR= EVENT_PLAYER_ERROR + 6;
	
	/**
	 * The Id of the Bad network error thrown due to player starvation
	 */
	public static final int ACTION_PLAYBACK_INFORMATIVE_PACKETS_PLAYER_STARVATION_ERROR= EVENT_PLAYER_ERROR + 7;

	/**
	 * The Id of the Broadcaster's bad network error detected event
	 */
	public static final int ACTION_PLAYBACK_INFORMATIVE_PACKETS_BROADCASTER_BAD_NETWORK_ERROR = EVENT_PLAYER_ERROR + 8;

	/**
	 * The Id of the User's bad network error detected event
	 */
	public static final int ACTION_PLAYBACK_INFORMATIVE_PACKETS_USER_BAD_NETWORK_ERROR = EVENT_PLAYER_ERROR + 9;
	
	/**
	 * The Id of the File not found on Live server error detected event
	 */
	public static final int ACTION_PLAYBACK_INFORMATIVE_PACKETS_FILE_NOT_FOUND_ON_LIVE_SERVER_ERROR= EVENT_PLAYER_ERROR + 10;
	
	/**
	 * The Id of the File not found on Storage server error detected event
	 */
	public static final int ACTION_PLAYBACK_INFORMATIVE_PACKETS_FILE_NOT_FOUND_ON_STORED_SERVER_ERROR= EVENT_PLAYER_ERROR + 11;
	
	/**
	 * The Id of the broken stream error detected event
	 */
	public static final int ACTION_PLAYBACK_INFORMATIVE_PACKETS_BROKEN_STREAM_ERROR= EVENT_PLAYER_ERROR + 12;	

	/*****************
	 * Event Types
	 ****************/

	/**The key for the primary event**/
	public static final String ACTION = "action";
	
	/**To specify whether is a response from server(true) or a request(false) */
	public static final String IS_RESPONSE = "IS_RESPONSE";
	
	/**
	 * the key of the first time flag
	 */
	public static final String FIRST_TIME= "FIRST_TIME";
	
	/**
	 * the key of the has offline token
	 */
	public static final String HAS_OFFLINE_TOKEN = "HAS_OFFLINE_TOKEN";
	
	/**
	 * the key of the next recording has token
	 */
	public static final String NEXT_RECORDING_HAS_TOKEN = "NEXT_RECORDING_HAS_TOKEN";
	
	/**
	 * The key of the error type
	 */
	public static final String ERROR_TYPE =  "ERROR_TYPE";

	/**
	 * Error Types
	 */
	public static final String ERRORS =  "ERRORS";

	/**
	 * The key of the HTTP data
	 */
	public static final String HTTP_DATA = "HTTP_DATA";
	
	/**
	 * The key of the HTTP method
	 */
	public static final String HTTP_METHOD = "HTTP_METHOD";
	
	/*
	 * The key of the record camera used
	 */	
	public static final String CAMERA = "CAMERA";

	/*
	 * The key of the playback type
	 */
	public static final String PLAYBACK_TYPE = "PLAYBACK_TYPE";

	/*
	 * The key of the session Id
	 */	
	public static final String SID = "SID";

	/*
	 * The key of the UUID
	 */	
	public static final String UUID = "UUID";
	
	/*
	 * The key for the User Name
	 */
	public static final String USER_NAME = "USER_NAME";
	
	/**
	 * The key of the cause
	 */
	public static final String CAUSE = "CAUSE";

	/**
	 * The key of the uptime timestamp
	 */
	public static final String TIMESTAMP_UPTIME= "TIMESTAMP_UPTIME";

	/**
	 * The key of the Event sub type
	 */
	public static final String EVENT_SUBTYPE = "EVENT_SUBTYPE";
	
	/*****************
	 * Values
	 ****************/

	/**True Value representation - used with Event sub types**/
	public static final String TRUE = "1";

	/**False Value representation - used with Event sub types**/
	public static final String FALSE = "0";
	
	/**
	 * The string of unknown for customizing events
	 */
	public static final String UNKNOWN = "UNKNOWN";
	
	/**
	 * The value for unknown
	 */
	public static final  int UNKNOWN_INT = -1;
	
	/**
	 * the string that indicate the SD card is running low
	 */
	public static final  String  RUNNING_LOW = "RUNNING_LOW";
	
	/**
	 * the string the indicate if the SD card has been unmounted
	 */
	public static final  String UNMOUNTED = "UNMOUNTED";
	
	
	/**
	 * the key for the video duration
	 */
	public static final String VIDEO_DURATION = "VIDEO_DURATION"; 
	/**
	 * the key for the amount of data (bytes, audio, video...) 
	 */
	public static final String  AMOUNT_OF_DATA = "AMOUNT_OF_DATA";

	
	/**
	 * get event family
	 * @param actionId the action id
	 */
	public static int getEventFamily(int actionId){
		// Strips the last three digits, so the result is a multiple of 1000. For example 302103 %
		// 1000 = 103 and 302103 - 103 = 302000, which is EVENT_UPLOAD. This holds only while every
		// action stays within 999 of its family base. Family bases that are not multiples of 1000
		// are folded into the enclosing family: 302100 and 302101, the TX frame completion ids,
		// both return 302000. An action of EVENT_USER_MANAGMENT returns 300000, the same value as
		// EVENT_BASE. For a negative id such as UNKNOWN_INT, Java's remainder keeps the sign: -1 -
		// (-1) = 0.
		return actionId - (actionId % 1000);
	}
	

	/** The key of the total bytes */
	public static final String TOTAL_BYTES= "TOTAL_BYTES";
	/**
	 * Response time
	 */
	public static final String RESPONSE_TIME= "RESPONSE_TIME";
	/**
	 * The key of the tester name
	 */
	public static final String TESTER_NAME = "testerName";
	/**
	 * The key for invalid ip
	 */
	public static final String INVALID_IP = "INVALID_IP";
	/**
	 * The key for new server IP
	 */
	public static final String NEW_SERVER_IP = "NEW_SERVER_IP";
	/**
	 * The key for server port
	 */
	public static final String SERVER_PORT = "SERVER_PORT";
	/**
	 * The key for responses with status different from ok
	 */
	public static final String RESPONSE_NOT_OK = "RESPONSE_NOT_OK";
	/**
	 * The key for the time a request took 
	 */
	public static final String REQUEST_TOOK = "REQUEST_TOOK";
	/**
	 * Retries needed to get a response
	 */
	public static final String RETRIES= "RETRIES";
	/**
	 * The key of the dropped statistics
	 */
	public static final String STATISTICS_DROPPED = "STATISTICS_DROPPED"; 
	
	/**
	 * The key of the out of sync statistics
	 */
	public static final String STATISTICS_OUT_OF_SYNC= "STATISTICS_OUT_OF_SYNC"; 
	
	/**
	 * upload server IP
	 */
	public static final String SERVER_IP = "SERVER_IP";

	/**
	 * Resume information
	 */
	public static final String RESUME = "RESUME";
	/**
	 * Server Accepts Frame dropping during video transmission 
	 */
	public static final String FRAME_DROPPING_ENABLED = "FRAME_DROPPING_ENABLED";
	
	/**
	 * Number of frames
	 */
	public static final String NUMBER_OF_FRAMES = "NUMBER_OF_FRAMES";
	
	/**
	 * Byte rate
	 */
	public static final String BYTE_RATE = "BYTE_RATE";
	
	/**
	 * FVM Server-Device Delta
	 */
	public static final String FVM_DELTA = "FVM_DELTA";
	
	/**
	 * Is the recording live for a viewer
	 */
	public static final String IS_LIVE = "IS_LIVE";
}
