/*
 * Allows one holder at a time: acquire waits until the permit is free and takes it, while release
 * returns it and wakes one waiter. Interrupts are swallowed, and the constructor's arguments are
 * unused.
 */
package com.bralevo.lib;

final class CountingSemaphore {
   private int permits = 1;

   public CountingSemaphore(SDAPDUConnection connection, int count) {
   }

   public final synchronized void acquire() {
      while(this.permits == 0) {
         try {
            this.wait();
         } catch (InterruptedException e) {
         }
      }

      --this.permits;
   }

   public final synchronized void release() {
      ++this.permits;
      this.notify();
   }
}
