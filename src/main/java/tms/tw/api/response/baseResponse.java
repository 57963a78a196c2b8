package tms.tw.api.response;

/**
 * Common superclass of the YouBike responses; it declares no fields of its own.
 */
public class baseResponse {
}
