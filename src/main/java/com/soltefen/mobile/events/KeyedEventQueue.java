/*
 * Keeps one unbounded LinkedBlockingDeque per session id, created on first offer, and presents
 * them as one queue. Polls and single batch drains take the first non-empty deque in map iteration
 * order, while drainAll and purge walk every deque and append into one list. Batches are trimmed
 * by a BatchPolicy: elements past the count it returns are pushed back to the front of their own
 * session deques in their original order. size, isEmpty, getTotalWeight and iteration cover only
 * the keyed deques.
 */
package com.soltefen.mobile.events;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * An implementation of SendableEventQueue interface which is keyed by {@link EventConfig#getSessionId()}.
 * poll(), drain() & drainInto() work on the first non-empty key queue.
 * drainAll() & purge() are done on the keys sequentially.
 */
public class KeyedEventQueue<Element extends EventConfig> implements SendableEventQueue<Element> {

    public static final Logger LOG = LogFactory.getLogger(KeyedEventQueue.class);

    /**
     * Returned by firstNonEmptyQueue when no keyed deque has elements; offer never adds to it.
     */
    public final BlockingDeque<Element> defaultQueue;
    /**
     * ConcurrentHashMap rejects null keys, so offering an element with a null session id throws
     * NullPointerException.
     */
    public final Map<String, BlockingDeque<Element>> queuesByKey;

    public KeyedEventQueue(){
        defaultQueue = new LinkedBlockingDeque<>();
        queuesByKey = new ConcurrentHashMap<>(16, 0.75f, 4);
    }

    @Override
    public Element poll() {
        if(!isEmpty()) {
            //for consistency we use the same logic as in drainQueueInto
            return firstNonEmptyQueue().poll();
        }

        return null;
    }

    /**
     * Copies positions from offset up to but excluding lengthToNotInclusive into a new list, so
     * the copy stays valid after the source list is modified, unlike a subList view.
     */
    public final List<Element> sublist(List<Element> elements, int offset, int lengthToNotInclusive) {
        List<Element> sublist = new ArrayList<>();
        int i = offset;
        while(i < lengthToNotInclusive) {
            sublist.add(elements.get(i));
            i++;
        }
        return sublist;
    }

    @Override
    public void drain(BatchPolicy<Element> policy) {
        drainInto(new ArrayList<Element>(), policy);
    }

    @Override
    public void drainInto(List<Element> elements, BatchPolicy<Element> policy) {
        if(isEmpty()) return;

        final BlockingQueue<Element> currentQueue = firstNonEmptyQueue();
        drainQueueInto(currentQueue, elements, policy);
    }

    public final void drainQueueInto(BlockingQueue<Element> currentQueue, List<Element> elements, BatchPolicy<Element> policy) {
        if(elements == null || policy == null) return;

        // Appends every element of the deque after anything already in the list; the policy then
        // counts over the whole list, earlier entries included.
        currentQueue.drainTo(elements);

        if(!elements.isEmpty()) {
            int bucketSize = policy.countFitting(elements);
            // A zero count means even the first element breaks the policy, so it is dropped and
            // the rest are put back at the front of their deques.
            if (bucketSize == 0) {
                final Element event = elements.remove(0);
                LOG.log('w', "Dropping event %s as the event alone breaks size policy", event);
                requeueFront(elements);
                return;
            }

            // For example with five elements and a count of 3, positions 3 and 4 are copied out,
            // removed from the list and requeued, leaving the first three as the batch.
            if (bucketSize < elements.size()) {
                final List<Element> extra = sublist(elements, bucketSize, elements.size());
                LOG.log('w', "sending only %d events out of %s in current batch as total events size breaks size policy", bucketSize, elements.size());
                elements.removeAll(extra);
                requeueFront(extra);
            }
        }
    }

    @Override
    public boolean offer(Element element) {
        final BlockingQueue<Element> queue = queueFor(element.getSessionId());

        return queue.offer(element);
    }

    @Override
    public boolean offerAll(Iterable<Element> elements) {
        if(elements == null) return false;

        // After the first rejected offer, later elements are skipped without being offered, and
        // false is returned.
        boolean result = true, allSuccess = true;
        for (Element current : elements) {
            if(allSuccess && !offer(current)) {
                result = false;
                allSuccess = false;
            }
        }

        return result;
    }

    @Override
    public boolean offerAllFirst(List<Element> elements) {
        if(elements == null) return false;

        return requeueFront(elements);
    }

    @Override
    public List<Element> drainAll(BatchPolicy<Element> policy) {
        // The same list is passed to each deque, so the policy counts over everything drained so
        // far and later sessions fit only in the room earlier ones leave.
        final List<Element> result = new ArrayList<>(size());
        for (BlockingQueue<Element> queue : queuesByKey.values()) {
            drainQueueInto(queue, result, policy);
        }
        return result;
    }

    public final boolean requeueFront(List<Element> elements) {
        boolean result = true, allSuccess = true;
        // Walks the list from its end and uses offerFirst, so the elements end up at the front in
        // their original order; the first failure stops further offers.
        for (ListIterator<Element> iterator = elements.listIterator(elements.size()); iterator.hasPrevious(); ) {
            final Element current = iterator.previous();
            if(allSuccess && !queueFor(current.getSessionId()).offerFirst(current)) {
                result = false;
                allSuccess = false;
            }
        }

        return result;
    }

    @Override
    public void purge(BatchPolicy<Element> policy) {
        // The drained list is discarded, so purging removes the elements that fit the policy and
        // requeues the rest.
        drainAll(policy);
    }

    @Override
    public boolean isFull() {
        return false;
    }

    @Override
    public int getTotalWeight() {
        int result = 0;
        for (BlockingQueue<Element> queue : queuesByKey.values()) {
            for( Element e : queue) {
                result += e.getWeight();
            }
        }
        return result;
    }

    public final BlockingDeque<Element> queueFor(String key){
        // Double-checked creation: the lock-free check keeps the common path cheap, and the
        // recheck inside the lock keeps two threads from each putting a new deque and one
        // replacing the other's.
        if(!queuesByKey.containsKey(key)) {
            synchronized (queuesByKey) {
                if(!queuesByKey.containsKey(key)) {
                    queuesByKey.put(
                            key, new LinkedBlockingDeque<Element>());
                }
            }
        }

        return queuesByKey.get(key);
    }

    public final BlockingQueue<Element> firstNonEmptyQueue(){
        for( BlockingQueue<Element> queue : queuesByKey.values()) {
            if(!queue.isEmpty()) {
                return queue;
            }
        }

        return defaultQueue;
    }

    @Override
    public boolean isEmpty() {
        return this.size() == 0;
    }

    @Override
    public Iterator<Element> iterator() {
        List<Iterator<Element>> result = new ArrayList<>();
        for (Iterable<Element> queue : queuesByKey.values()) {
            result.add(queue.iterator());
        }
        return new ChainedIterator<>(result);
    }

    @Override
    public int size() {
        int result = 0;
        for (Queue<Element> queue : queuesByKey.values()) {
            result += queue.size();
        }
        return result;
    }

    /**
     * Runs through several iterators one after another; iterator() hands it one per keyed deque.
     * Call next only after hasNext returned true, since with no iterators left peekFirst gives
     * null.
     */
    public static class ChainedIterator<T> implements Iterator<T> {
        public final Deque<Iterator<T>> iterators;

        public ChainedIterator(Collection<Iterator<T>> iterators) {
            this.iterators = new LinkedBlockingDeque<>(iterators);
        }

        @Override
        public boolean hasNext() {
            dropExhausted();
            return !iterators.isEmpty();
        }

        @Override
        public T next() {
            dropExhausted();
            T result = iterators.peekFirst().next();
            if (!iterators.peekFirst().hasNext())
                iterators.removeFirst();
            return result;
        }

        // skips iterators of queues that have no more elements
        private void dropExhausted() {
            while (!iterators.isEmpty() && !iterators.peekFirst().hasNext())
                iterators.removeFirst();
        }
    }
}
