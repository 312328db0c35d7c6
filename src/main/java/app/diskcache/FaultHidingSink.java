/*
 * Wraps a sink so that write, flush and close swallow IOException. A failure sets hasErrors and is
 * passed to onError, and the caller sees no exception.
 */
package app.diskcache;

import app.camera.LambdaDispatcher;
import okio.Buffer;
import okio.ForwardingSink;
import okio.Sink;

import java.io.IOException;

public final class FaultHidingSink extends ForwardingSink {
   public final LambdaDispatcher onError;
   public boolean hasErrors;

   public FaultHidingSink(Sink delegate, LambdaDispatcher onErrors) {
      super(delegate);
      this.onError = onErrors;
   }

   @Override
   public final void write(Buffer source, long byteCount) throws IOException {
      // After an error, writes are dropped, but skip still consumes the bytes so the source buffer
      // advances as if they had been written.
      if (this.hasErrors) {
         source.skip(byteCount);
      } else {
         try {
            // lets the catch clause compile when the delegate does not declare IOException
            if (false) {
               throw (IOException)null;
            }
            this.delegate().write(source, byteCount);
         } catch (IOException e) {
            this.hasErrors = true;
            LambdaDispatcher onError = this.onError;
            onError.invoke(e);
         }
      }
   }

   @Override
   public final void flush() {
      try {
         if (false) {
            throw (IOException)null;
         }
         // flush and close don't check hasErrors, so they still reach the delegate after a write
         // has failed, and each failure is reported again.
         super.flush();
      } catch (IOException e) {
         this.hasErrors = true;
         LambdaDispatcher onError = this.onError;
         onError.invoke(e);
      }
   }

   @Override
   public final void close() {
      try {
         if (false) {
            throw (IOException)null;
         }
         super.close();
      } catch (IOException e) {
         this.hasErrors = true;
         LambdaDispatcher onError = this.onError;
         onError.invoke(e);
      }
   }
}
