/*
 * Empty interface with no methods, implemented by HTTPNetworkController.
 */
package com.dalderia.network.http;

public interface IFHTTPFactory {
}
