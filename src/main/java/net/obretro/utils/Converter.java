/*
 * Single-method mapping from a value of type F to one of type T.
 */
package net.obretro.utils;

public interface Converter<F, T> {

    T convert(F value);
}
