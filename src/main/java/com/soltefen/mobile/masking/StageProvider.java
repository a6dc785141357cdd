package com.soltefen.mobile.masking;

/**
 * provides all stages related to process
 */
public interface StageProvider {
    /**
     * Each getter returns the first stage of a chain linked through getNext.
     */
    ProcessingStage getDefaultStage();

    ProcessingStage getFinalStage();

    ProcessingStage getLateStage();

    ProcessingStage getEarlyStage();
}
