/*
 * Empty class; Environment keeps an instance in its network field.
 */
package net;

public class Network {
}
