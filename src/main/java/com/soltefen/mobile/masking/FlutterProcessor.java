package com.soltefen.mobile.masking;

import android.view.SurfaceView;
import android.view.View;

import com.soltefen.mobile.util.OutcomeCallback;
import com.soltefen.mobile.util.CollectionUtils;
import com.soltefen.mobile.events.EventHandler.EventType;
import com.soltefen.mobile.events.EventInfo;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.tasks.UiExecutor;
import com.soltefen.mobile.tasks.UiThreadExecutor.Completion;

public class FlutterProcessor extends EventProcessor {

    public static final Logger LOG = LogFactory.getLogger(FlutterProcessor.class);
    public final FlutterViewCapture capture;
    public final UiExecutor delayedTaskRunner;

    public FlutterProcessor(FlutterViewCapture captureAPI, UiExecutor runner) {
        this.capture = captureAPI;
        this.delayedTaskRunner = runner;
    }

    @Override
    public ProcessResult process(final EventInfo eventInfo, final EventType eventType) {
        if (eventType == EventType.Crash || eventType == EventType.Debug) {
            return ProcessResult.Processed;
        }

        View flutterView = capture.findFlutterView();
        if (flutterView instanceof SurfaceView && eventInfo.getView() == null) {
            // no render tree on the event: fetch it from the engine, waiting at most one second
            if (CollectionUtils.isEmptyMap(eventInfo.getParams())) {
                try {
                    delayedTaskRunner.executeWithTimeout(new UiExecutor.UiAction() {

                        @Override
                        public void onTimeout() {
                            // could not get the flutter tree
                            LOG.log('e', "timeout trying to get flutter tree");
                            eventInfo.markFinished();
                            eventInfo.putAttribute("Flutter_FlutterProcessor_2", "timeout!!: ");
                        }

                        @Override
                        public void run(final Completion completion) {
                            capture.captureView(new OutcomeCallback<View>() {
                                @Override
                                public void onResult(View capturedContent, boolean succeeded, Exception exception) {
                                    if (succeeded) {
                                        eventInfo.setView(capturedContent);
                                    } else {
                                        eventInfo.markFinished();
                                        String errorMsg = "error: " + exception + " " + (exception != null ? exception.getMessage() : " ");
                                        eventInfo.putAttribute("Flutter_FlutterProcessor_1", errorMsg);
                                    }
                                    if (completion != null) {
                                        completion.onComplete();
                                    }
                                }
                            }, eventInfo);
                        }
                    }, 1000);
                } catch (InterruptedException e) {
                    LOG.log('e', "error trying to get flutter tree" , e);
                    eventInfo.markFinished();
                    eventInfo.putAttribute("Flutter_FlutterProcessor_3", "error: " + e.getMessage());
                }

            } else {
                // the event params already hold the render tree
                View view = capture.buildViewTree(eventInfo.getParams());
                if (view == null) {
                    return ProcessResult.Discard;
                }
                eventInfo.setView(view);
            }
        }

        return ProcessResult.Processed;
    }


}
