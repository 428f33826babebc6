/*
 * Each operation is wrapped in an entry stamped from one counter shared by every queue and held in
 * a PriorityBlockingQueue. Order comes from the operation's own compareTo, and the stamp breaks
 * ties. take blocks until an entry exists and then unwraps it.
 */
package com.polidea.rxandroidble.internal.radio;

import com.polidea.rxandroidble.internal.RxBleRadioOperation;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Priority queue of radio operations; operations of equal priority are taken in insertion order.
 */
class OperationPriorityFifoBlockingQueue {

  private final PriorityBlockingQueue<FIFOEntry> q = new PriorityBlockingQueue<>();

  public void add(RxBleRadioOperation radioOperation) {
    this.q.add(new FIFOEntry(radioOperation));
  }

  public RxBleRadioOperation take() throws InterruptedException {
    return this.q.take().getEntry();
  }

  public boolean isEmpty() {
    return this.q.isEmpty();
  }

  public void remove(RxBleRadioOperation operation) {
    for (FIFOEntry entry : q) {
      // Matching is by reference, not equals, and only the first matching entry is removed before
      // returning.
      if (entry.getEntry() == operation) {
        q.remove(entry);
        return;
      }
    }
  }

  private static class FIFOEntry implements Comparable<FIFOEntry> {

    /**
     * Static, so stamps rise across all queue instances, not per queue.
     */
    static final AtomicLong SEQUENCE = new AtomicLong(0);
    final RxBleRadioOperation entry;
    final long seqNum;

    public FIFOEntry(RxBleRadioOperation e) {
      this.seqNum = SEQUENCE.getAndIncrement();
      this.entry = e;
    }

    public RxBleRadioOperation getEntry() {
      return entry;
    }

    @Override
    public int compareTo(FIFOEntry other) {
      int res = entry.compareTo(other.entry);
      // equal priority: the earlier inserted entry goes first
      if (res == 0 && other.entry != entry) {
        // Example: equal-priority entries stamped 3 and 7 give -1 from the first.
        res = (seqNum < other.seqNum ? -1 : 1);
      }
      return res;
    }
  }
}
