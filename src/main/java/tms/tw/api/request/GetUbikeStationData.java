/*
 * Empty request type that declares no fields, constructors or methods.
 */
package tms.tw.api.request;

public class GetUbikeStationData {
}
