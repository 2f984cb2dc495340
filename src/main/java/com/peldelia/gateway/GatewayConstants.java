/*
 * Collects the string constants the gateway shares: configuration property names, HTTP header
 * names, cache key fragments, format patterns and path pieces. The class holds only static fields
 * and no methods. Its final String fields are compile-time constants, so the compiler copies their
 * text into each class that reads them, and changing one means recompiling those classes too. Many
 * fragments fit together by shape: prefixes ending in an open bracket match suffixes starting with
 * a closing bracket, and the values with %s are templates for String.format.
 */
package com.peldelia.gateway;

public class GatewayConstants {
    /**
     * 定义统一的api请求前缀
     */
    public static final String API_PATH_PREFIX = "/api";
    /**
     * Holds the property name, not the name itself; looking it up in the environment yields the
     * configured application name.
     */
    public static final String SPRING_APP_NAME = "spring.application.name";
 
    /** 通用日志日志前缀 **/
    public static final String GATEWAY_TRACE_LOG_FILE = "api.gateway.trace.";
    /**
     * 异常处理通知
     */
    public static final String GATEWAY_EXCEPTION_NOTIFY_ENABLE = "gateway.exception.notification.enable";

    /**
     * 授权文件路径
     */
    public static final String PRODUCT_LICENSE = "license/primetonlicense.xml";
    /**
     * Same relative file path as PRODUCT_LICENSE with the gateway-boot directory in front; both
     * are relative, so which one exists depends on the process working directory.
     */
    public static final String PRODUCT_TEST_LICENSE = "gateway-boot/license/primetonlicense.xml";
    /**
     * 版本文件路径
     */
    public static final String VERSION_CONF = "version.properties";
    /**
     * 产品族的key名称
     */
    public static final String PRODUCT_FAMILY = "product.family";
    /**
     * 版本的key名称
     */
    public static final String PRODUCT_VERSION = "version";
    /**
     * 启动信息的key名称
     */
    public static final String SERVER_INFO = "info";

    /**
     * 获取服务启动的实例IP
     */
    public static final String SERVER_IP = "serverIp";

    /**
     * Like SERVER_IP, this and the next two fields are key names under which values are stored,
     * not the values themselves.
     */
    public static final String SERVER_PORT = "serverPort";

    public static final String SERVER_NAME = "serverName";

    public static final String SERVER_GROUP_ID = "serverGroupId";

    /**
     * 过程时间
     */
    public static final String PROCESS_TIME = "process_time";

    public static final String MULTIPART_REQUEST = "MULTIPART_REQUEST";
    
    /**
     * Ends with an open bracket and never closes it; the suffixes below that start with ']'
     * complete it, e.g. GTW + "g1" + SHORT_URL_KEY gives "gtw[g1].short_url".
     */
    public static final String GTW="gtw[";

    public static final String ESB_GLOBAL = "esb-global";

    public static final String SHORT_URL_KEY = "].short_url";

    public static final String SYSTEM_RULE ="].system_rule";

    public static final String ACTION_EXPEL_CACHES = "].action.expel-caches";

    /**
     * Starts with ']' and ends with '[', so it sits between two values and still leaves a bracket
     * open: GTW + "g" + OPEN_API_ID + "7" gives "gtw[g].open-api.id[7". ROUTE_ID through APP_CODE
     * have the same shape.
     */
    public static final String OPEN_API_ID = "].open-api.id[";

    public static final String ROUTE_ID = "].route.id[";

    public static final String ACL_ID = "].route-valve-acl.id[";

    public static final String RATE_ID = "].route-valve-rate.id[";

    public static final String SUBSCRIBER_ID = "].subscriber.id[";

    public static final String SUBSCRIBER_SUBKEY = "].subscriber.subKey[";

    public static final String SUBSCRIPTION_ID = "].subscription.id[";

    public static final String TRAFFIC_POLICY_ID = "].traffic-policy.id[";

    public static final String APP_CODE = "].app.code[";

    /**
     * From here the gateway-style suffixes close the bracket and end without opening a new one, so
     * they finish a key directly after the id.
     */
    public static final String BLACK_WHITE_LIST = "].black-white-list";

    public static final String GATEWAY_CORS = "].gateway-cors";

    public static final String GATEWAY_REDIRECT_LIST = "].gateway-redirct-list";

    public static final String GATEWAY_PORTS = "].gateway-ports";

    public static final String GATEWAY_CREDENTIAL = "].gateway-credential";

    public static final String GATEWAY_LOG_SETTING = "].gateway-log-setting";

    public static final String GATEWAY_SECURITY_SETTING = "].gateway-security-setting";

    /**
     * HTTP treats header names as case-insensitive, so a lookup that compares these strings
     * exactly can miss a header sent in different case.
     */
    public static final String API_GATEWAY_REQUEST_APP = "X-API-GATEWAY-APP";

    public static final String API_GATEWAY_REQUEST_ANTIWEIGHT_APP = "X-API-GATEWAY-ANTIWEIGHT_APP";

    public static final String API_GATEWAY_REQUEST_TOKEN = "X-API-GATEWAY-TOKEN";

    public static final String API_GATEWAY_REQUEST_TRACE_ID = "X-API-GATEWAY-TRACE-ID";

    /**
     * Carries its own id text and follows GTW's bracket: GTW + API_GATEWAY_URL_CODE + "abc" gives
     * "gtw[URL-CODE].short_url.id[abc".
     */
    public static final String API_GATEWAY_URL_CODE = "URL-CODE].short_url.id[";

    /**
     * Uses HH for 24-hour hours and MM for month; lowercase mm is minutes, so two in the afternoon
     * formats as 14, not 02.
     */
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static final String TOKEN_VALIDATE_IGNORES = "].token-validate-ignores";
    public static final String LOGIN_CODE = "LoginCode";
    public static final String LOGIN_PW = "LoginPassword";

    public static final String API_GATEWAY_REQUEST_REQUEST_ID = "X-API-GATEWAY-REQUEST-ID";
    public static final String API_GATEWAY_IDENTIFICATION_ID = "access-verification";

    /**
     * These suffixes end without a bracket, unlike the .id[ forms above; TO_OPEN_API_ID and
     * TO_SUBSCRIBER_ID use a hyphen where OPEN_API_ID and SUBSCRIBER_ID use .id[, so the two sets
     * build different keys.
     */
    public static final String TO_OPEN_API = "].open-api";
    public static final String TO_OPEN_API_ID = "].open-api-id";
    public static final String TO_ROUTE = "].route";
    public static final String TO_ACL = "].acl";
    public static final String TO_RATE = "].rate";
    public static final String TO_SUBSCRIBER = "].subscriber";
    public static final String TO_SUBSCRIBER_ID = "].subscriber-id";
    public static final String TO_SUBSCRIPTION = "].subscription";
    public static final String TO_TRAFFIC_POLICY = "].traffic-policy";

    public static final String REQUEST_ID = "RequestId";
    public static final String TRACE_ID = "TraceId";
    public static final String RESPONSE_BODY = "ResponseBody";
    public static final String REQUEST_ = "Request";

    /**
     * 请求目标应用名称
     */
    public static final String TARGET_APP = "TargetApp";

    public static final String LOCAL_IP = "localIp";

    /**
     * Format template: String.format(REQUEST_PATH, "/a") gives "path-/a"; REQUEST_URL and
     * STRIP_PREFIX work the same way with their own prefixes.
     */
    public static final String REQUEST_PATH = "path-%s";

    public static final String REQUEST_URL = "url-%s";

    public static final String URL_CODE = "urlCode";
    public static final String LONG_URL = "longUrl";
    /**
     * Ends with a dot so an appended code reads as one token, e.g. SHORT_URL + "x1" gives "AG.x1".
     */
    public static final String SHORT_URL = "AG.";
    /**
     * strip-prefix path的前缀参数
     */
    public static final String STRIP_PREFIX = "prefix-%s";

    public static final String GATEWAY_ERROR_CODE = "ErrorCode";
    public static final String API_SERVER_ERROR = "api-server-error";
    public static final String GATEWAY_ERROR_MESSAGE = "ErrorMessage";

    public static final String RESPONSE_ = "Response";

    public static final String HTTP_PREFIX = "http://";

    public static final String HTTPS_PREFIX = "https://";

    public static final String EXCEPTION_LOCATION = "Location";

    /**
     * 存储到redis
     */
    public static final String REDIS_SET = "set";

    /**
     * 从redis删除
     */
    public static final String REDIS_DELETE = "del";

    /**
     * 删除所有缓存
     */
    public static final String REDIS_EXPEL_ALL = "all";

    /**
     * 删除路由对应的缓存
     */
    public static final String REDIS_EXPEL_ROUTE = "route";

    public static final String GATEWAY_INFO = "].gateway-info";

    /**
     * Opens a bracket like GTW: PLUGIN + "p" + PLUGIN_VERSION_INFO gives
     * "plugin[p].plugin-version-info".
     */
    public static final String PLUGIN = "plugin[";

    public static final String PLUGIN_VERSION_INFO = "].plugin-version-info";

    public static final String ESB_SERVER_HEADERS_CLIENT_ID = "ClientId";

    /**
     * Standard proxy header whose value can hold a comma-separated chain of addresses, the first
     * being the originating client.
     */
    public static final String ESB_SERVER_HEADERS_CLIENT_IP = "X-Forwarded-For";

    public static final String ESB_SERVER_HEADERS_OPERATION_CODE = "OperationCode";

    public static final String ESB_SERVER_HEADERS_CID = "cid";
    public static final String ESB_SERVER_HEADERS_MESSAGE_ID = "messageId";
    public static final String ESB_SERVER_HEADERS_TRANSACTION_ID = "transactionId";

    public static final String ESB_SERVER_HEADERS_CONTENT_LENGTH = "Content-Length";

    public static final String ESB_SERVER_HEADERS_CONTENT_LENGTH_RESPONSE = "Content-Length-RESPONSE";

    public static final String ESB_SERVER_HEADERS_HOST = "HOST";

    public static final String REQUEST_SLASH = "/";

    public static final String DOUBLE_SLASH = "//";

    public static final String DOT = ".";

    public static final String BRACES = "[]";

    /**
     * Parent-directory pieces; as text checks they differ: "/../" matches only a whole path
     * segment, while ".." also matches a name such as "a..b".
     */
    public static final String DOUBLE_DOT = "..";
    public static final String DOUBLE_DOT_SLASH = "../";

    public static final String SLASH_DOUBLE_DOT_SLASH = "/../";

    /**
     * MEDIA_TYPE_PREFIX is the multipart top-level media type; MEDIA_TYPE_FILE_NAME is the
     * Content-Disposition parameter text that comes before an uploaded file's name, as in
     * filename="a.txt".
     */
    public static final String MEDIA_TYPE_PREFIX = "multipart";

    public static final String MEDIA_TYPE_FILE_NAME = "filename=";

    /**
     * Java system property name; System.getProperty(HOME_DIR) returns the process working
     * directory, not the user's home directory.
     */
    public static final String HOME_DIR = "user.dir";

    public static final String KEY_STORE_PATH = "keystore";

    /**
     * Same text as PROTOCOL_TYPE_GRPC, but the two are separate fields, so changing one does not
     * change the other.
     */
    public static final String GRPC_PROTOCOL = "grpc";

    public static final String RESPONSE_POINT = "responsePoint";

    /**
     * 调用esb关联的traceId
     */
    public static final String TRACE_ID_ESB = "gwTraceId";

    public static final String SEPARATOR_ = ",";

    public static final String SEMICOLON_ = ";";

    /**
     * A full Content-Type value including charset, so an exact comparison with "application/json"
     * alone is not equal.
     */
    public static final String REQUEST_HEADER_CONTENT_TYPE="application/json;charset=UTF-8";

    /** 安全检测Header开始**/
    /**
     * 检测Header
     */
    public static final String X_FRAME_OPTIONS = "X-Frame-Options";

    /**
     * These three suffixes start with ']' and end with '-', so they close a bracketed prefix and
     * take a trailing identifier: GTW + "g" + SDOS_ATTACK_COUNT + "x" gives "gtw[g]-sdos-count-x".
     */
    public static final String SDOS_ATTACK_BLACKLIST = "]-sdos-blacklist-";

    public static final String SDOS_ATTACK_TIME = "]-sdos-time-";

    public static final String SDOS_ATTACK_COUNT = "]-sdos-count-";

    /**
     * Standard response header telling browsers to reach the host only over HTTPS for the max-age
     * it carries.
     */
    public static final String STRICT_TRANSPORT_SECURITY = "Strict-Transport-Security";

    /** 安全检测Header结束**/

    public static final String HTTP_METHOD_POST = "POST";

    public static final String HTTP_METHOD_PUT = "PUT";

    public static final String CACHE_BODY = "CACHE_BODY";
    
    public static final String GZIP_RESP = "gzip"; 

    /** 存储在 Redis api 缓存中的 api 常量**/
    public static final String API = "api[";

    /** 路由禁止访问的接口 **/
    public static final String INTERFACE_FORBID = "interface-forbid";

    /** 存储在 Redis api 缓存中的 api.end 常量**/
    public static final String FORBID_END = "].api.end";

    /**----------------接口调用次数上限功能开始------------**/
    /**
     * 接口调用次数规则信息
     */
    public static final String INVOKE_RULE_LIST = "invokeRuleInfo";

    /**
     * Closes a bracket like FORBID_END does, so API + "a" + INVOKE_RULE_END gives
     * "api[a].invoke.end".
     */
    public static final String INVOKE_RULE_END = "].invoke.end";

    public static final String INVOKE_RULE_COUNTER = "apiInvokeRuleCounter";

    /**
     * 接口调用api.invoke规则的配置常量
     */
    public static final String API_INVOKE = "]rule";
    /**
     * API_INVOKE has no dot after its bracket and POINT_ROUTE has no bracket at all, so neither
     * forms the same text as TO_ROUTE: "x" + POINT_ROUTE gives "x.route", while "x" + TO_ROUTE
     * gives "x].route".
     */
    public static final String POINT_ROUTE = ".route";

    /**
     * 接口调用api.invoke.rule规则的类型常量   例：使用Header某个字段进行校验
     */
    public static final String HEADER_VALUE="Header";

    /**
     * 接口调用api.invoke.rule规则的类型常量   例：使用拼接地址中的参数进行校验
     */
    public static final String QUERY_VALUE="Query";

    /**
     * 接口调用api.invoke.rule规则的类型常量   例：使用Body请求体中的某字段进行校验
     */
    public static final String BODY_VALUE="Body";
    /**----------------接口调用次数上限功能结束------------**/

    /**------------------根据不同路由指定不同环境开始--------------	**/
    /**
     * 路由常量
     */
    public static final String ROUTE = "route";

    /**
     * 环境常量
     */
    public static final String ENVIRONMENT_ID = ".environment.id";

    /**
     * Starts with a dot like ENVIRONMENT_ID, so it attaches straight after a name: "r1" +
     * ROUTE_INFO gives "r1.route-info".
     */
    public static final String ROUTE_INFO = ".route-info";
    /**
     * 路由前缀
     */
    public static final String PREFIX_KEY = "prefix";
    /**
     * 区域标识
     */
    public static final String APP_CODE_KEY = "appCode";
    /**
     * 系统
     */
    public static final String SYSTEM_KEY = "systemCode";
    /**
     * 服务标识
     */
    public static final String SERVICE_CODE_KEY = "serviceCode";
    /**------------------根据不同路由指定不同环境结束--------------	**/


    public static final String TOKEN = "token[";

    /**
     * Completes TOKEN's open bracket: TOKEN + "t" + TEMPORARY_TOKEN gives
     * "token[t].temporary-token"; TOKEN_INFO is the same word without the bracket.
     */
    public static final String TEMPORARY_TOKEN = "].temporary-token";

    public static final String TOKEN_INFO = "token";

    /**
     * Starts with "$tip_" like the METHOD header name in IESBHttpMessage.
     */
    public static final String TOKEN_HEADER_TEST="$tip_Api_Test";

    public static final String TOKEN_HEADER_MAIN="X-Gov-Signature";

    /**
     * 一个应用匹配的动态参数信息（提供方以及接口维度的缓存）
     */
    public static final String OPERATION_TOKEN_INFO="OPERATION-TOKEN-INFO";

    /**
     * 前缀匹配相关数据初始化(原始数据)
     */
    public static final String PREFIX_CODE_MAPPING_KEY="esb:interface:prefix:code:mapping";

    /**
     *  前缀匹配相关数据初始化(路径匹配map)
     */
    public static final String PREFIX_CODE_MAPPING_KEY_PATH="esb:interface:prefix:code:mapping-path";
    /**
     * 短路径相关数据初始化
     */
    public static final String SHORT_PATH_MAPPING_KEY="esb:interface:short:path:mapping";

    /**
     * 监控规则存储到redis的key
     */
    public static final String GATEWAY_MONITOR_RULE="GATEWAY_MONITOR_RULE_";

    public static final String GATEWAY_TOKEN_VALIDATE = "gateway-token-validate-setting";

    /**
     * Not final, unlike most fields here: it is not a compile-time constant, readers see its
     * current value, and any code may reassign it, which changes the prefix for every later
     * reader; the same holds for ESB_ALARM_RELATION and WHITE_LIST_KEY.
     */
    public static String ESB_ALARM = "ESB-ALARM-CONFIG-";

    public static String ESB_ALARM_RELATION = "ESB-ALARM-RELATION-";
    /**
     * IP的筛选功能的白名单名单途径
     */
    public static String WHITE_LIST_KEY="white-ip-list-";

    /**
     * Already a complete bracketed prefix ending in a dot, so a name goes straight after it:
     * PLUGIN_VERSION_JAR + "a.jar" gives "gtw[PLUGIN_VERSION_JAR].a.jar".
     */
    public static final String PLUGIN_VERSION_JAR="gtw[PLUGIN_VERSION_JAR].";

    public static final String GRPC_PLUGIN="].grpc-plugin$";

    public static final String GATEWAY_GLOBAL_PROTO_FILES="GATEWAY-GLOBAL-PROTO-FILES";

    public static final String EX_DICT_INFO_KEY = "EX-TOKEN-INFO";

    /**
     * Hyphen-terminated prefix like the alarm keys: API_RESULT_CHECK_PREFIX + "op1" gives
     * "ESB-RESULT-CHECK-CONFIG-op1".
     */
    public static final String API_RESULT_CHECK_PREFIX = "ESB-RESULT-CHECK-CONFIG-";

    /**
     * Starts with '$' like the system header names in IESBHttpMessage; PROTOCOL_TYPE_GRPC and
     * PROTOCOL_TYPE_DUBBO are the two values named for it here.
     */
    public static final String PROTOCOL_TYPE = "$protocol_type";

    public static final String PROTOCOL_TYPE_GRPC = "grpc";

    public static final String PROTOCOL_TYPE_DUBBO = "dubbo";

    /**
     * A relative path with no separator, so it resolves against the process working directory
     * unless joined to a base such as the value of the HOME_DIR property.
     */
    public static final String LOGS_PATH = "logs";
}
