/*
 * Assembles the event-processing chains and hands them out as four StageProvider stages. Each
 * chain is built with PipelineBuilder, which links stages through setNext, so an event entering a
 * chain's head flows through the appended processors in order. create builds the full capture
 * chains around shared objects such as the masked-view scanner, the timed event cache and one
 * metrics monitor. createDefault builds shorter chains without snapshot or view stages. The
 * constructor's parameter order decides which chain each getter returns.
 */
package com.soltefen.mobile.masking;

import com.soltefen.mobile.HybridModeController;
import com.soltefen.mobile.agent.ViewVisibilityTracker;
import com.soltefen.mobile.config.PixelStoragePolicy;
import com.soltefen.mobile.events.TimedEventCache;
import com.soltefen.mobile.service.ServiceSettings;
import com.soltefen.mobile.session.ValueSink;
import com.soltefen.mobile.tasks.MainThreadChecker;
import com.soltefen.mobile.tasks.UiExecutor;
import com.soltefen.mobile.cpu.CpuSamplerProvider;
import com.soltefen.mobile.view.tags.CustomViewTagger;
import com.soltefen.mobile.viewelement.ActivityTracker;
import com.soltefen.mobile.viewelement.ServiceLocator;
import com.soltefen.mobile.viewtree.TraversalFactory;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class ProcessorChainFactory implements StageProvider {

    /**
     * Mapping: main is returned by getEarlyStage, rule by getDefaultStage, report by getLateStage
     * and data by getFinalStage.
     */
    public ProcessorChainFactory(ProcessingStage main,
                                 ProcessingStage rule,
                                 ProcessingStage report,
                                 ProcessingStage data) {
        mainChain = main;
        ruleChain = rule;
        pageChain = report;
        dataChain = data;
    }

    public final ProcessingStage mainChain;
    public final ProcessingStage ruleChain;
    public final ProcessingStage pageChain;
    public final ProcessingStage dataChain;

    public static StageProvider createDefault(ServiceLocator serviceLocator) {
        // This one flag instance is passed to every EventDescriber built in this call, so they all
        // read and write the same value.
        AtomicBoolean clickEventFiltering = new AtomicBoolean();
        CpuSamplerProvider tm = new CpuSamplerProvider();
        ProcessMetricsMonitor publisherMonitor = new ProcessMetricsMonitor(serviceLocator, tm.getSampler());
        ValueSink errorListener = (ValueSink) serviceLocator.getService(32);
        PipelineBuilder dataChanel = new PipelineBuilder(new SessionEventFilter(serviceLocator))
                .append(new CustomEventProcessor(errorListener))
                .append(publisherMonitor)
                .append(new StatsProcessor(serviceLocator));
        ProcessMetricsMonitor pageSnapshotMonitor = new ProcessMetricsMonitor(serviceLocator, tm.getSampler());
        // Crash payloads are built in this chain, which is handed out as the late stage.
        PipelineBuilder pageSnapshotPipeline = new PipelineBuilder(new SessionEventFilter(serviceLocator))
                .append(new CrashProcessor(serviceLocator))
                .append(pageSnapshotMonitor);
        PipelineBuilder mainPipeline = new PipelineBuilder(new SessionEventFilter(serviceLocator))
                .append(new EventDescriber(clickEventFiltering))
                .append(new PayloadProcessor()) // the captured HTTP exchange into the event
                .append(pageSnapshotMonitor);
        PipelineBuilder defaultChannel = new PipelineBuilder(new EventDescriber(clickEventFiltering))
                .append(pageSnapshotMonitor);
        // In this configuration the default stage is a single PassThroughProcessor.
        return new ProcessorChainFactory(mainPipeline.getHead(),
                new PassThroughProcessor(),
                pageSnapshotPipeline.getHead(),
                dataChanel.getHead());
    }


    public static StageProvider create(ServiceLocator serviceLocator,
                                       PixelStoragePolicy policy,
                                       MaskingCanvasManager maskingCanvasManager,
                                       boolean idEnabled,
                                       boolean viewTagEnables) {
        final ViewVisibilityTracker visibilityTracker = (ViewVisibilityTracker) serviceLocator.getService(7);
        HybridModeController hybridModeController = (HybridModeController) serviceLocator.getService(21);
        ValueSink errorListener = (ValueSink) serviceLocator.getService(32);
        CpuSamplerProvider tm = new CpuSamplerProvider();
        ActivityTracker activityTracker = (ActivityTracker) serviceLocator.getService(2);
        CustomViewTagger customViewTagger = (CustomViewTagger) serviceLocator.getService(16);
        TimedEventCache recorderMap = (TimedEventCache) serviceLocator.getService(19);
        ServiceSettings configStore = (ServiceSettings) serviceLocator.getService(3);
        FlutterViewCapture flutterViewCapture = (FlutterViewCapture) serviceLocator.getService(33);
        UiExecutor uiExecutor = (UiExecutor) serviceLocator.getService(9);
        // One scanner, with its own empty map, is shared by the snapshot, view-info and
        // content-capture stages here and by the view-info stage of the report chain.
        MaskedViewScanner maskedViewScanner = new MaskedViewScanner(TraversalFactory.getViewFactory().depthFirst(), visibilityTracker, new HashMap<>(), errorListener);
        ProcessMetricsMonitor publisherMonitor = new ProcessMetricsMonitor(serviceLocator, tm.getSampler());
        AtomicBoolean clickEventFiltering = new AtomicBoolean();
        // Handed out as the early stage. After the session filter it runs SnapshotProcessor and
        // the hybrid and Flutter stages, then the click, struggle, touch, view-info, clickmap,
        // text and content stages, then the describer and payload stages, with EventReporter near
        // the end writing attributes into the shared cache.
        PipelineBuilder defaultChannel = new PipelineBuilder(new SessionEventFilter(serviceLocator))
                .append(new SnapshotProcessor(maskingCanvasManager, policy, serviceLocator, maskedViewScanner, new MainThreadChecker()))
                .append(new HybridSurfaceFilter(configStore,flutterViewCapture,uiExecutor, TraversalFactory.getViewFactory().reverseDepthFirst()))
                .append(new FlutterProcessor(flutterViewCapture, uiExecutor))
                .append(new ClickTargetResolver(serviceLocator, hybridModeController, TraversalFactory.getViewFactory().reverseDepthFirst(), customViewTagger))
                .append(new StruggleDetector(serviceLocator))
                .append(new TouchLocationAdjuster(serviceLocator, viewTagEnables))
                .append(new ViewInfoProcessor(serviceLocator, TraversalFactory.getViewFactory().parentChain(), TraversalFactory.getViewFactory().depthFirst(), maskedViewScanner, idEnabled, viewTagEnables))
                .append(new ClickmapCapture(serviceLocator, TraversalFactory.getViewFactory().depthFirst()))
                .append(new EditTextProcessor(serviceLocator, activityTracker))
                .append(new ContentCaptureProcessor(maskedViewScanner, TraversalFactory.getViewFactory().depthFirst(), serviceLocator))
                .append(new EventDescriber(clickEventFiltering))
                .append(new ThirdPartyProcessor())
                .append(new PayloadProcessor())
                .append(new EventReporter(recorderMap))
                .append(publisherMonitor)
                .append(new StatsProcessor(serviceLocator));

        // Handed out as the late stage. CrashProcessor builds the crash payload first;
        // EventReporter's Crash branch then sets a payload from the closest crashReport record
        // when one exists.
        PipelineBuilder mainPipeline = new PipelineBuilder(new SessionEventFilter(serviceLocator))
                .append(new CrashProcessor(serviceLocator))
                .append(new EventReporter(recorderMap))
                .append(publisherMonitor)
                .append(new StatsProcessor(serviceLocator));
        // Handed out as the default stage. It reuses the same kinds of click-target and view-info
        // stages, backed by the shared scanner.
        PipelineBuilder reportPipeline = new PipelineBuilder(new SessionEventFilter(serviceLocator))
                .append(new ClickTargetResolver(serviceLocator, hybridModeController, TraversalFactory.getViewFactory().reverseDepthFirst(), customViewTagger))
                .append(new ViewInfoProcessor(serviceLocator, TraversalFactory.getViewFactory().parentChain(), TraversalFactory.getViewFactory().depthFirst(), maskedViewScanner, idEnabled, viewTagEnables))
                .append(new UserEventDescriber())
                .append(publisherMonitor)
                .append(new StatsProcessor(serviceLocator));
        // Handed out as the final stage. EventReporter runs before CustomEventProcessor, so a
        // Custom event without a layout already carries the recorded attributes when it reaches
        // that stage.
        PipelineBuilder dataChanel = new PipelineBuilder(new SessionEventFilter(serviceLocator))
                .append(new EventReporter(recorderMap))
                .append(new CustomEventProcessor(errorListener))
                .append(publisherMonitor)
                .append(new StatsProcessor(serviceLocator));
        return new ProcessorChainFactory(defaultChannel.getHead(),
                reportPipeline.getHead(),
                mainPipeline.getHead(),
                dataChanel.getHead());
    }

    @Override
    public ProcessingStage getDefaultStage() {
        return ruleChain;
    }

    @Override
    public ProcessingStage getFinalStage() {
        return dataChain;
    }

    @Override
    public ProcessingStage getLateStage() {
        return pageChain;
    }

    @Override
    public ProcessingStage getEarlyStage() {
        return mainChain;
    }

    public static class PipelineBuilder {

        public ProcessingStage head;
        public ProcessingStage tail;

        /**
         * The first stage must be an EventProcessor because enableVerbose is called on it; both
         * factory methods start with a SessionEventFilter or an EventDescriber.
         */
        public PipelineBuilder(EventProcessor stage) {
            setHead(stage);
            stage.enableVerbose();
        }

        public void setHead(ProcessingStage stage) {
            head = stage;
            tail = stage;
        }

        public ProcessingStage getHead() {
            return head;
        }

        /**
         * Links the new stage after the current tail and returns the builder for chaining; on an
         * empty builder the stage becomes both head and tail. Example: new
         * PipelineBuilder(a).append(b).append(c) gives a→b→c with head a.
         */
        public PipelineBuilder append(ProcessingStage stage) {
            if (null == head) {
                setHead(stage);
            } else {
                tail.setNext(stage);
                tail = stage;
            }
            return this;
        }
    }

}
