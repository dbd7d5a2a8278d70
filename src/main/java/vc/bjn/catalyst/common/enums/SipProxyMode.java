/*
 * Holds the single value AUTO, which Endpoint keeps in registerToSipProxy.
 */
package vc.bjn.catalyst.common.enums;

/**
 * How an endpoint is registered to this service's SIP proxy; null means it is not.
 */
public enum SipProxyMode {
    AUTO
}
