/*
 * Picks a CPU sampler for the running Android API level: below 26 it builds a ProcCpuSampler for
 * this process id, and from 26 on a ThreadCpuSampler. The samplers are built once in a static
 * block and kept in shared static fields, and getSampler repeats the same API check to return the
 * matching one.
 */
package com.soltefen.mobile.cpu;

import android.os.Build;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.util.List;

public class CpuSamplerProvider {
    public static SessionState procSampler;
    public static SessionState noOpSampler;
    public static SessionState threadSampler;
    public static final Logger log = LogFactory.getLogger(CpuSamplerProvider.class);

    static {
        try {
            noOpSampler = new SessionState() {
                @Override
                public void sample() {
                }

                @Override
                public boolean isSupported() {
                    return false;
                }

                @Override
                public List<Integer> getSamples() {
                    return null;
                }

            };

            if (Build.VERSION.SDK_INT < 26) {
                int pid = android.os.Process.myPid();
                procSampler = new ProcCpuSampler(Integer.toString(pid));
            } else { // /proc/stat can't be read from API 26 on
                threadSampler = new ThreadCpuSampler();
            }

        } catch (Exception e) {
            // Only the field for this API level is assigned, so if construction throws it stays
            // null and getSampler returns null.
            log.log('e', "Exception initializing profilers" , e);
        }
    }

    /**
     * Uses the same SDK check as the static block, so it returns the field that block filled.
     */
    public SessionState getSampler() {
        if (Build.VERSION.SDK_INT < 26) {
            return procSampler;
        } else {
            return threadSampler;
        }
    }

}
