package event.store;

import java.util.concurrent.TimeUnit;

/**
 * Configuration parameters for on-disk event storage.
 */
public final class EventStoreConfig {
  /**
   * Defaults: 10 * 1024 * 1024 = 10,485,760 bytes of storage, batches of 200 events, a 10,000 ms
   * (10 s) lock timeout, cleanup after 604,800,000 ms (7 days), and 80 * 1024 = 81,920 blob bytes
   * per row.
   */
  public static final EventStoreConfig DEFAULT =
      new EventStoreConfig(10 * 1024 * 1024,
          200,
          10000,
          TimeUnit.DAYS.toMillis(7),
          80 * 1024);

  /**
   * Values are stored as given with no range checks, so zero or negative values are accepted.
   */
  public EventStoreConfig(long maxStorageSizeInBytes, int loadBatchSize,
                          int criticalSectionEnterTimeoutMs, long eventCleanUpAge,
                          int maxBlobByteSizePerRow) {
    this.maxStorageSizeInBytes = maxStorageSizeInBytes;
    this.loadBatchSize = loadBatchSize;
    this.criticalSectionEnterTimeoutMs = criticalSectionEnterTimeoutMs;
    this.eventCleanUpAge = eventCleanUpAge;
    this.maxBlobByteSizePerRow = maxBlobByteSizePerRow;
  }

  /**
   * Max size in bytes of on-disk storage.
   */
  public final long maxStorageSizeInBytes;

  /**
   * Max number of events loaded in a single batch.
   */
  public final int loadBatchSize;

  /**
   * Timeout in ms to enter the critical section for on-disk read/write operations.
   */
  public final int criticalSectionEnterTimeoutMs;

  /**
   * Age after which stored events are cleaned up.
   */
  public final long eventCleanUpAge;

  /**
   * Max number of blob bytes stored per row.
   */
  public final int maxBlobByteSizePerRow;

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }

    // instanceof is false for null, so equals(null) returns false.
    if (o instanceof EventStoreConfig) {
      EventStoreConfig that = (EventStoreConfig) o;
      return maxStorageSizeInBytes == that.maxStorageSizeInBytes
          && loadBatchSize == that.loadBatchSize
          && criticalSectionEnterTimeoutMs == that.criticalSectionEnterTimeoutMs
          && eventCleanUpAge == that.eventCleanUpAge
          && maxBlobByteSizePerRow == that.maxBlobByteSizePerRow;
    }

    return false;
  }

  @Override
  public int hashCode() {
    final int prime = 1000003;
    int result = 1;
    // Multiplication binds tighter than ^, so each step is (prime * result) ^ field, wrapping on
    // overflow. Long fields are folded to int by XOR-ing their high and low 32 bits.
    result = prime * result ^ (int) (maxStorageSizeInBytes ^ (maxStorageSizeInBytes >>> 32));
    result = prime * result ^ loadBatchSize;
    result = prime * result ^ criticalSectionEnterTimeoutMs;
    result = prime * result ^ (int) (eventCleanUpAge ^ (eventCleanUpAge >>> 32));
    result = prime * result ^ maxBlobByteSizePerRow;
    return result;
  }

  @Override
  public String toString() {
    return "EventStoreConfig{"
        + "maxStorageSizeInBytes=" + maxStorageSizeInBytes
        + ", loadBatchSize=" + loadBatchSize
        + ", criticalSectionEnterTimeoutMs=" + criticalSectionEnterTimeoutMs
        + ", eventCleanUpAge=" + eventCleanUpAge
        + ", maxBlobByteSizePerRow=" + maxBlobByteSizePerRow
        + "}";
  }
}
