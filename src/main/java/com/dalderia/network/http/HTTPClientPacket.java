/*
 * Empty abstract class with no fields or methods.
 */
package com.dalderia.network.http;

public abstract class HTTPClientPacket{
}
