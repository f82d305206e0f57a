/*
 * Single-method hook that receives a value of type T.
 */
package net.obretro.utils;

public interface Callback<T> {

    void call(T data);
}
