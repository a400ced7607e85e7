/*
 * Contract for storing a token and a password, each readable and replaceable, plus clear.
 */
package com.brivirio.messenger.common.server.facade;

public interface TokenKeeper {

    String getToken();

    void setToken(String token);

    String getPassword();

    void setPassword(String password);

    void clear();
}
