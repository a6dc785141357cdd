/*
 * Measures this process's share of CPU time below API 26 by reading the first line of /proc/stat
 * and of /proc/<pid>/stat. Each sample call reads both lines, sums selected tick fields from each,
 * stores the pair in an eight-slot ring, then rewinds both files and clears the line buffers.
 * getSamples turns pairs of adjacent ring slots into integer percentages of process ticks over
 * total ticks. The line buffers and value arrays are fields reused by every call.
 */
package com.soltefen.mobile.cpu;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLongArray;

public class ProcCpuSampler implements SessionState {

    /**
     * Eight slots read two at a time, so getSamples yields four percentages.
     */
    public SampleRing samples = new SampleRing(8);

    public final static int IRQ_INDEX = 5;
    public final static int SYSTEM_INDEX = 2;
    public final static int IDLE_INDEX = 3;
    public final static int IOWAIT_INDEX = 4;
    public final static int SOFTIRQ_INDEX = 6;
    public final static int STEAL_INDEX = 7;
    public final static int GUEST_INDEX = 8;
    public final static int UTIME_INDEX = 13;
    public final static int STIME_INDEX = 14;

    public final static int MAX_SAMPLE_FIELDS = 8;
    public final static int FIELD_COUNT = 18;

    public final static Logger LOGGER = LogFactory.getLogger(ProcCpuSampler.class);
    public RandomAccessFile statFile = null;
    public RandomAccessFile processStatFile = null;

    public StringBuilder statLine = new StringBuilder(80);
    public StringBuilder processStatLine = new StringBuilder(80);
    /**
     * Not cleared between samples, so slots that a shorter line does not reach keep earlier
     * values.
     */
    public long[] statValues = new long[FIELD_COUNT];
    public long[] processStatValues = new long[FIELD_COUNT];
    /**
     * Set only when both files open; stays false if either open fails.
     */
    public boolean available;

    public ProcCpuSampler(String pid) {
        try {
            statFile = new RandomAccessFile("/proc/stat", "r");
            processStatFile = new RandomAccessFile("/proc/" + pid + "/stat", "r");
            available = true;
        } catch (FileNotFoundException e) {
            LOGGER.log('e', e.getMessage(), e);
        }
    }

    @Override
    public void sample() {
        try {
            long total = readTotalCpuTicks(statFile);
            long process = readProcessTicks(processStatFile);
            samples.add(total, process);
        } catch (Throwable t) {
            LOGGER.log('e', t.getMessage(), t);
        } finally {
            // Rewinding and clearing even after a failed read makes every sample start again at
            // the first line with empty buffers.
            try {
                statFile.seek(0);
                processStatFile.seek(0);
                statLine.setLength(0);
                processStatLine.setLength(0);
            } catch (IOException e) {
                LOGGER.log('e', e.getMessage(), e);
            }
        }
    }

    /**
     * Sums parsed fields 2 through 8 of the first /proc/stat line, or returns -1 when the file
     * yields no line.
     */
    public final long readTotalCpuTicks(RandomAccessFile file) throws IOException {
        if (readLine(file, statLine)) {
            parseFields(statLine, statValues);
            return statValues[SYSTEM_INDEX] +
                    statValues[IDLE_INDEX] +
                    statValues[IOWAIT_INDEX] +
                    statValues[SOFTIRQ_INDEX] +
                    statValues[STEAL_INDEX] +
                    statValues[GUEST_INDEX] +
                    statValues[IRQ_INDEX];
        }
        return -1L;
    }

    /**
     * Sums parsed fields 13 and 14 of the process stat line, or returns -1 when no line is read.
     */
    public final long readProcessTicks(RandomAccessFile file) throws IOException {
        if (readLine(file, processStatLine)) {
            parseFields(processStatLine, processStatValues);
            return processStatValues[UTIME_INDEX] +
                    processStatValues[STIME_INDEX];
        }
        return -1L;
    }

    /**
     * A '\n' ends the line, so '\r\n' ends there; a lone '\r' also ends it, and the file is seeked
     * back to just after that '\r' so the following byte is read by the next call. At end of file
     * it returns true only if something was appended.
     */
    public final boolean readLine(RandomAccessFile file, StringBuilder line) throws IOException {
        // position just after a '\r'; zero while no '\r' has been seen
        long cr = 0;
        for (int c; (c = file.read()) != -1; ) {
            if (c == '\n') {
                return true;
            }
            if (c == '\r') {
                if (cr != 0) {
                    file.seek(cr);
                    return true;
                }
                cr = file.getFilePointer();
                continue;
            }
            if (cr != 0) {
                file.seek(cr);
                return true;
            }
            line.append((char) c);
        }
        return line.length() != 0;
    }

    /**
     * Digits build a number, each space stores it in the next slot and resets it, and any other
     * character is skipped without resetting. For "cpu  10 20 30", slots 0 and 1 get 0 from the
     * two spaces, slot 2 gets 10, slot 3 gets 20, and 30 is not stored because no space follows
     * it.
     */
    public final void parseFields(StringBuilder line, long[] values) {
        int len = line.length();
        long val = 0;
        int counter = 0;
        for (int x = 0; x < len; x++) {
            char c = line.charAt(x);
            if (Character.isDigit(c)) {
                val *= 10;
                val += Character.getNumericValue(c);
            } else if (c == ' ') {
                values[counter] = val;
                counter++;
                if (counter >= FIELD_COUNT) {
                    return;
                }
                val = 0;
            }
        }
    }

    @Override
    public boolean isSupported() {
        return available;
    }

    @Override
    public List<Integer> getSamples() {
        // Null when the files could not be opened; otherwise the percentages come in ring order.
        if (!available)
            return null;
        List<Integer> sampleList = new ArrayList<>();
        for (Integer s : samples) {
            sampleList.add(s);
        }
        return sampleList;
    }

    /**
     * Once full, add overwrites the oldest slot; slots not yet written read as zero.
     */
    public static class SampleRing implements Iterable<Integer> {

        public int capacity;
        public AtomicLongArray totalTicks;
        public AtomicLongArray processTicks;

        public int writeIndex;

        public SampleRing(int capacity) {
            this.capacity = capacity;
            this.totalTicks = new AtomicLongArray(this.capacity);
            this.processTicks = new AtomicLongArray(this.capacity);
            writeIndex = 0;
        }

        public void add(long totalT, long procT) {
            totalTicks.set(writeIndex, totalT);
            processTicks.set(writeIndex, procT);
            writeIndex++;
            if (writeIndex >= capacity) {
                writeIndex = 0;
            }
        }

        @Override
        public Iterator<Integer> iterator() {
            return new SampleIterator();
        }

        /**
         * Starts at writeIndex, the slot the next add would overwrite, which is the oldest sample
         * once the ring has wrapped.
         */
        public class SampleIterator implements Iterator<Integer> {

            public int size;
            public int consumed = 0;
            public int cursor = writeIndex;

            public SampleIterator() {
                size = capacity;
                if (cursor >= size) {
                    cursor = 0;
                }
            }

            @Override
            public boolean hasNext() {
                return consumed < size;
            }

            /**
             * The slot at the cursor is the start and the next slot the end, then the cursor moves
             * past both, so pairs never overlap. Start totals 1000 and 50 with end totals 1200 and
             * 80 give 30 over 200, or 0.15, returned as 15; equal totals give 0 and results are
             * clamped to 0..100.
             */
            @Override
            public Integer next() {
                long startTotal = totalTicks.get(cursor);
                long startProc = processTicks.get(cursor);
                advance();
                long endTotal = totalTicks.get(cursor);
                long endProc = processTicks.get(cursor);
                long totalDiff = endTotal - startTotal;
                long procDiff = endProc - startProc;
                float readResult = totalDiff == 0 ? 0 : (((float) procDiff) / totalDiff);
                int sampleResult = (int) (readResult * 100);
                advance();
                consumed += 2;
                if (sampleResult < 0) {
                    return 0;
                } else if (sampleResult > 100) {
                    return 100;
                } else
                    return sampleResult;
            }

            public final void advance() {
                cursor++;
                if (cursor >= size) {
                    cursor = 0;
                }
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("remove");
            }
        }
    }
}
