/*
 * Holds shared string constants for the web layer: request attribute keys, DWZ field names,
 * six-digit status codes and node names, exposed only as static final fields of a class that
 * cannot be instantiated.
 */
package mirevel.web;

public final class TdWebConstants {

	/**
	 * These three keys are the request node name "_REQUESTATTR", a dot and the matching node name
	 * below, e.g. "_REQUESTATTR.FORWARDURL".
	 */
	public static final String WEB_FORWARD_NAME = "_REQUESTATTR.FORWARDURL";
	public static final String WEB_REDIRECT_NAME = "_REQUESTATTR.REDIRECTURL";
	public static final String WEB_JSON_ARRAY_NAME = "_REQUESTATTR.JSONARRAY";
	/**
	 * Each DWZ constant's value is identical to its own name.
	 */
	public static final String DWZ_STATUS_CODE = "DWZ_STATUS_CODE";
	public static final String DWZ_CALLBACK_TYPE = "DWZ_CALLBACK_TYPE";
	public static final String DWZ_FORWARD_URL = "DWZ_FORWARD_URL";
	public static final String DWZ_RSP_MSG = "DWZ_RSP_MSG";

	/**
	 * Codes are six-digit strings; compare them with equals, since leading zeros would be lost as
	 * numbers ("000000" parses to 0).
	 */
	public static final String WEB_DEFAULT_TIME_OUT_CODE = "300000";
	// 缺省操作异常编码
	public static final String WEB_DEFAULT_WARN_CODE = "200000";
	// 缺省程序执行错误编码
	public static final String WEB_DEFAULT_ERROR_CODE = "400000";
	// 缺省成功码编码
	public static final String WEB_DEFAULT_SUCCESS_CODE = "000000";
	// 缺省的REQUEST属性ETF节点名称
	public static final String WEB_REQUEST_ATTR_ETF_NAME = "_REQUESTATTR";
	// 缺省的SESSION属性ETF节点名称
	public static final String WEB_SESSION_ATTR_ETF_NAME = "SESSIONS";
	// 缺省的REDIRECTURL属性ETF节点名称
	public static final String WEB_REDIRECT_URL_ETF_NAME = "REDIRECTURL";
	// 缺省的FORWARDURL属性ETF节点名称
	public static final String WEB_FORWARD_URL_ETF_NAME = "FORWARDURL";
	// 缺省的JSONARRAY属性ETF节点名称
	public static final String WEB_JSON_ARRAY_ETF_NAME = "JSONARRAY";
	// 缺省的UPLOADFILES属性ETF节点名称
	public static final String WEB_UPLOAD_FILES_ETF_NAME = "UPLOADFILES";
	// 缺省的FILE属性ETF节点名称
	public static final String WEB_UPLOAD_FILE_NODE_ETF_NAME = "FILE";
	// 缺省的FILE_UPLOAD_STATUS属性ETF节点名称
	public static final String WEB_UPLOAD_FILES_STATUS_ETF_NAME = "FILE_UPLOAD_STATUS";
	
	public static final String FILE_UPLOAD_PLANT_FIELD ="FILE_UPLOAD_PLANT_FIELD";

	/**
	 * The private constructor keeps this final constants class from being instantiated.
	 */
	private TdWebConstants() {

	}
}
