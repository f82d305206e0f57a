/*
 * Declares one clean() method for types that can be cleaned up on request.
 */
package net.obretro.player.utils;

public interface Cleanable {
    void clean();
}
