/*
 * Callbacks CrawlTask uses to submit record chunks, check continuation and report failure.
 */
package com.soltefen.mobile.crawl;

public interface CrawlCoordinator<DBRECORD> {

    boolean submitChunk(Iterable<DBRECORD> content);
    boolean shouldContinue();
    void onFailure();
}
