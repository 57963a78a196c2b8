package tms.tw.api.response;

/**
 * Gson target named by APICommand; no caller reads its contents, so it declares no fields.
 */
public class GetMainRoutePathResponse {
}
