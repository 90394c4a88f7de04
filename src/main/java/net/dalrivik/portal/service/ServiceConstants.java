/*
 * Final class that declares no fields, constructors or methods.
 */
package net.dalrivik.portal.service;

public final class ServiceConstants {

}
