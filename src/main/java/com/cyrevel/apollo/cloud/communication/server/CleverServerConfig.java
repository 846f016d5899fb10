/*
 * Empty configuration type returned by the server interface's config method.
 */
package com.cyrevel.apollo.cloud.communication.server;

public class CleverServerConfig {

}
