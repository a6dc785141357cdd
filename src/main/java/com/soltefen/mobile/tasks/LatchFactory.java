/*
 * Returns a new AbortableLatch with the given count on each call.
 */
package com.soltefen.mobile.tasks;

public class LatchFactory {
        public AbortableLatch createLatch(int count){
            return new AbortableLatch(count);
        }
    }
