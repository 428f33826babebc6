// Stands in for RxAndroidBle 1.x's RxBleRadioOperation (com.polidea.rxandroidble.internal), which no
// served RxAndroidBle holds: what OperationPriorityFifoBlockingQueue calls, the ordering of
// operations by priority, the higher priority first.
package com.polidea.rxandroidble.internal;

public abstract class RxBleRadioOperation implements Comparable<RxBleRadioOperation> {

  protected int definedPriority() {
    return 0;
  }

  @Override
  public int compareTo(RxBleRadioOperation another) {
    return Integer.compare(another.definedPriority(), definedPriority());
  }
}
