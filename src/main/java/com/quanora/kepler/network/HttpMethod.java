/*
 * The HTTP verbs PARequest supports. The constant's name is sent as the request method.
 */
package com.quanora.kepler.network;

public enum HttpMethod {
    GET,
    POST,
    DELETE
}
