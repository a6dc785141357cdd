/*
 * Forwards each stage lookup to the wrapped StageProvider and, on load, walks the early, late,
 * default and final chains in that order, handing the configuration to every stage that is a
 * FeatureSource whose getRatios() includes the configuration's version.
 */
package com.soltefen.mobile.masking;

import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.FeatureSource;

import java.util.Collection;

/**
 * place holder the default processing stage.
 */
public class ProcessorChain implements FeatureSource, StageProvider {
    public final StageProvider delegate;

    public ProcessorChain(StageProvider delegate) {
        this.delegate = delegate;
    }

    @Override
    public ProcessingStage getDefaultStage() {
        return delegate.getDefaultStage();
    }

    /**
     * Follows getNext links until null, so a null start loads nothing; a stage that is not a
     * FeatureSource, or whose ratios lack config.getVersion(), is skipped and keeps its earlier
     * settings.
     */
    public final void dispatchChain(ProcessingStage current, ConfigNode config) {
        for (; current != null; current = current.getNext()) {
            if (current instanceof FeatureSource) {
                final FeatureSource userDetectionProcessor = (FeatureSource) current;
                // check if its relevant for the given ratio ?
                if (userDetectionProcessor.getRatios().contains(config.getVersion())) {
                    userDetectionProcessor.load(config);
                }
            }
        }
    }

    @Override
    public void load(ConfigNode config) {
        // Each chain is fetched from the delegate at load time, so stages swapped in after
        // construction are still loaded.
        dispatchChain(delegate.getEarlyStage(), config);
        dispatchChain(delegate.getLateStage(), config);
        dispatchChain(delegate.getDefaultStage(), config);
        dispatchChain(delegate.getFinalStage(), config);
    }

    @Override
    public ProcessingStage getFinalStage() {
        return delegate.getFinalStage();
    }

    @Override
    public ProcessingStage getLateStage() {
        return delegate.getLateStage();
    }

    @Override
    public ProcessingStage getEarlyStage() {
        return delegate.getEarlyStage();
    }

    @Override
    public Collection<Integer> getRatios() {
        return ConfigNode.CHAIN_RATIOS;
    }
}
