/*
 * Single-method test that reports whether a value of type T passes.
 */
package net.obretro.utils;

public interface Condition<T> {

    boolean satisfied(T data);
}
