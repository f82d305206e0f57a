/*
 * Declares an empty class with no fields or methods.
 */
package net.obretro.api;

public class OkConnectionFactory {
}
