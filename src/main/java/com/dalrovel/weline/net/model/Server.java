/*
 * Plain holder for a server name, filled as the "response" of ServerResponse.
 */
package com.dalrovel.weline.net.model;

public class Server {

    public String name;

}
