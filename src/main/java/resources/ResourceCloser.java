/*
 * Closes or releases an object according to its runtime type. AutoCloseable objects are closed,
 * executor services are shut down and awaited, TypedArrays are recycled, and
 * MediaMetadataRetriever and MediaDrm are released. Null is ignored, and any other type throws
 * IllegalArgumentException.
 */
package resources;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public final class ResourceCloser implements Closer {
  public static final ResourceCloser instance = new ResourceCloser();

  @Override
  public final void close(Object o) {
    try {
      if (o != null) {
        if (o instanceof AutoCloseable) {
          ((AutoCloseable)o).close();
        } else if (o instanceof ExecutorService) {
          ExecutorService scheduler = (ExecutorService)o;
          // The common pool is never shut down, and an executor that has already terminated is
          // left alone.
          if (scheduler != ForkJoinPool.commonPool() && !scheduler.isTerminated()) {
            scheduler.shutdown();
            boolean terminated = false;

            boolean interrupted = false;
            while (!terminated) {
              try {
                // The loop waits in one-day slices until termination; only the first interrupt
                // triggers shutdownNow, and later interrupts just keep it waiting.
                terminated = scheduler.awaitTermination(1L, TimeUnit.DAYS);
              } catch (InterruptedException e) {
                if (!interrupted) {
                  scheduler.shutdownNow();
                  interrupted = true;
                }
              }
            }

            // The interrupt flag is restored after waiting, so callers still see the interrupt.
            if (interrupted) {
              Thread.currentThread().interrupt();
            }
          }
        } else if (o instanceof TypedArray) {
          ((TypedArray)o).recycle();
        } else if (o instanceof MediaMetadataRetriever) {
          ((MediaMetadataRetriever)o).release();
        } else {
          if (!(o instanceof MediaDrm)) {
            throw new IllegalArgumentException();
          }

          ((MediaDrm)o).release();
        }
      }
    } catch (Throwable thrown) {
      // Checked exceptions thrown by close or release are rethrown unwrapped rather than inside
      // another exception.
      throw sneakyThrow(thrown);
    }
  }

  // Rethrows a checked exception without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
