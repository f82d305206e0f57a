/*
 * Checks playback state changes given as integer pairs. obtain(true) returns a validator backed by
 * a fixed table that maps each old state 0 to 9 to its allowed new states, while obtain(false)
 * returns one that accepts every pair. The table is built once in the debug validator's
 * constructor and is only read after that, so the method order inside addStateTransitions does not
 * matter.
 */
package net.obretro.player.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class PlaybackStateValidator {
    public static PlaybackStateValidator obtain(boolean isDebug) {
        if (isDebug) {
            return new DebugPlaybackStateValidator();
        } else {
            return new DummyPlaybackStateValidator();
        }
    }
    public abstract boolean isValidStateTransition(int oldState, int newState);

    private static class DummyPlaybackStateValidator extends PlaybackStateValidator {
        @Override
        public boolean isValidStateTransition(int oldState, int newState) {
            return true;
        }
    }

    private static class DebugPlaybackStateValidator extends PlaybackStateValidator {

        /**
         * Each key is an old state and each value is the set of states that may follow it. Every
         * key from 0 to 9 is filled exactly once.
         */
        private final Map<Integer, Set<Integer>> mValidTransitions = new HashMap<>();

        public DebugPlaybackStateValidator() {
            addStateTransitions();
        }

        /**
         * Each helper writes a different key. In the resulting table, states 1, 2, 3, 4, 6 and 7
         * allow staying in the same state, while 0, 5, 8 and 9 do not.
         */
        private void addStateTransitions() {
            stateUnknown();
            stateError();
            stateRetry();
            stateConfigPreparing();
            stateRollBlock();
            stateMediaStarting();
            stateMediaPlaying();
            stateMediaPaused();
            stateMediaResumed();
            stateMediaEnded();
        }

        @Override
        public boolean isValidStateTransition(int oldState, int newState) {
            // oldState must be one of the keys 0 to 9. Any other value makes get return null, and
            // the contains call then throws NullPointerException. For example, (6, 7) is true and
            // (5, 7) is false, because key 5 allows only 4 and 6.
            Set<Integer> validStates = mValidTransitions.get(oldState);
            return validStates.contains(newState);
        }

        private void stateUnknown() {
            Set<Integer> validTransitions = new HashSet<>();
            validTransitions.add(1);
            validTransitions.add(3);
            // From 0, only 1 or 3 may follow.
            mValidTransitions.put(0, validTransitions);
        }

        private void stateError() {
            Set<Integer> validTransitions = new HashSet<>();
            validTransitions.add(2);
            validTransitions.add(1);
            // Key 1 allows itself and 2.
            mValidTransitions.put(1, validTransitions);
        }

        private void stateRetry() {
            Set<Integer> validTransitions = new HashSet<>();
            validTransitions.add(2);
            validTransitions.add(1);
            validTransitions.add(5);
            validTransitions.add(6);
            // Key 2 allows itself and 1, 5 and 6.
            mValidTransitions.put(2, validTransitions);
        }

        private void stateConfigPreparing() {
            Set<Integer> validTransitions = new HashSet<>();
            validTransitions.add(3);
            validTransitions.add(5);
            validTransitions.add(6);
            validTransitions.add(1);
            // Key 3 allows itself and 1, 5 and 6.
            mValidTransitions.put(3, validTransitions);
        }

        private void stateMediaStarting() {
            Set<Integer> validTransitions = new HashSet<>();
            validTransitions.add(4);
            validTransitions.add(6);
            // Key 5 allows only 4 and 6.
            mValidTransitions.put(5, validTransitions);
        }

        private void stateRollBlock() {
            Set<Integer> validTransitions = new HashSet<>();
            validTransitions.add(4);
            validTransitions.add(5);
            validTransitions.add(6);
            validTransitions.add(9);
            // Key 4 allows itself and 5, 6 and 9.
            mValidTransitions.put(4, validTransitions);
        }

        private void stateMediaPlaying() {
            Set<Integer> validTransitions = new HashSet<>();
            validTransitions.add(6);
            validTransitions.add(4);
            validTransitions.add(7);
            validTransitions.add(9);
            validTransitions.add(3);
            validTransitions.add(1);
            // Key 6 allows the widest set: itself and 1, 3, 4, 7 and 9.
            mValidTransitions.put(6, validTransitions);
        }

        private void stateMediaPaused() {
            Set<Integer> validTransitions = new HashSet<>();
            validTransitions.add(7);
            validTransitions.add(8);
            validTransitions.add(9);
            validTransitions.add(3);
            validTransitions.add(1);
            // Key 7 allows itself and 1, 3, 8 and 9.
            mValidTransitions.put(7, validTransitions);
        }

        private void stateMediaResumed() {
            Set<Integer> validTransitions = new HashSet<>();
            validTransitions.add(6);
            validTransitions.add(1);
            // Key 8 allows only 6 and 1.
            mValidTransitions.put(8, validTransitions);
        }

        private void stateMediaEnded() {
            Set<Integer> validTransitions = new HashSet<>();
            validTransitions.add(4);
            validTransitions.add(3);
            // Key 9 allows only 4 and 3.
            mValidTransitions.put(9, validTransitions);
        }
    }
}
