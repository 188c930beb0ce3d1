/*
 * Declares the single cleanup call for a cached session object.
 */
package com.renrorex.datamine.server;

public interface ISessionCache {
    public void destroy();
}
