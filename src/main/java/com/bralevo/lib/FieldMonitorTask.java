/*
 * A TimerTask that polls card status through the connection and turns the readings into
 * reader-field callbacks. While payEnabled is set and apiCallback is not null, each run calls
 * getCardStatus and reads cardInField. It applies an in-field timeout that powers down contactless
 * and delivers the CDI and transaction log record. It also flips payMode between 0 after an enter
 * event and 1 after an exit event, so each event is raised on a transition. Every tenth run it
 * counts down payTimeoutSec, stops payment at zero or below, and polls status once sendIdle is
 * set. Apart from three counters, all state lives in the connection's fields.
 */
package com.bralevo.lib;

import java.util.TimerTask;

final class FieldMonitorTask extends TimerTask {
   /**
    * Runs left before the periodic block. It resets to 10, so that block runs on every tenth run.
    */
   private int ticksLeft;
   /**
    * Steps left before the in-field timeout. It starts at cdiTimeout and resets to it whenever the
    * in-field condition fails.
    */
   private int fieldCountdown;
   /**
    * Runs per countdown step; with 2, fieldCountdown drops every second qualifying run.
    */
   private int inFieldTicks;
   private SDAPDUConnection connection;

   private FieldMonitorTask(SDAPDUConnection connection) {
      this.ticksLeft = 10;
      this.connection = connection;
      this.fieldCountdown = connection.cdiTimeout;
      this.inFieldTicks = 2;
   }

   @Override
   public final void run() {
      // The outer catch stops exceptions from leaving run, because an uncaught exception there
      // would end the java.util.Timer thread that drives this task.
      try {
         if(this.connection.payEnabled && this.connection.apiCallback != null) {
            try {
               this.connection.getCardStatus();
               DebugUtil.logD("status inField = " + String.valueOf(this.connection.cardInField));
               // A cdiTimeout of 0 turns the timeout off. Example with cdiTimeout 3: the countdown
               // goes 2, 1, 0, -1 on runs 2, 4, 6 and 8, so the timeout fires on the eighth
               // qualifying run. inFieldTicks is not reset when the condition fails, so a later
               // first step can come after one run.
               if(this.connection.cardInField && this.connection.cdiTimeout != 0 && this.connection.macroPending) {
                  DebugUtil.logD("in field timeout = " + Integer.toString(this.inFieldTicks) + " inField count down" + Integer.toString(this.fieldCountdown));
                  --this.inFieldTicks;
                  if(this.inFieldTicks <= 0) {
                     this.inFieldTicks = 2;
                     --this.fieldCountdown;
                     DebugUtil.logD("2 inField count down" + Integer.toString(this.fieldCountdown));
                     if(this.fieldCountdown < 0) {
                        DebugUtil.logD("getCDI " + String.valueOf(this.connection.macroPending));
                        this.connection.powerDownContactless();
                        // Still in the field: payMode 0 keeps the enter-field block below from
                        // reporting event 1 again in this run.
                        this.connection.payMode = 0;
                        this.connection.setPaymentState(false);
                        DebugUtil.logD(" 3 inField count down" + Integer.toString(this.fieldCountdown));
                        this.fieldCountdown = this.connection.cdiTimeout;
                        DebugUtil.logD("getCDI ");
                        this.connection.setMacroPending(false);
                        // This overload also passes asyncRequested; the exit paths below use the
                        // single-argument form.
                        CdiAndTransactionLogRecordByteArrays record = this.connection.getCdiAndTransactionLogRecord(this.connection.paymentAid, this.connection.asyncRequested);
                        this.connection.apiCallback.didReceiveCdiAndTransactionLogRecord(record.cdiByteArray, record.transactionLogRecordByteArray);
                        this.connection.apiCallback.readerFieldEvent(In2PayReaderFieldEvent.I2P_IN_READER_FIELD_TIMEOUT);
                        DebugUtil.logD(" time out");
                     }
                  }
               } else {
                  this.fieldCountdown = this.connection.cdiTimeout;
               }

               // Sent on every run while cardBit0 stays false; a false return reports error 1 to
               // the callback.
               if(!this.connection.cardBit0 && this.connection.payEnabled) {
                  byte[] payload = new byte[1];
                  payload[0] = 1;
                  if(!this.connection.sendCommand(0x2000, 0x09, 1, payload, "Payment without Passcode") && this.connection.apiCallback != null) {
                     this.connection.apiCallback.didErrorHappen(1);
                  }
               }

               if(this.connection.macroPending) {
                  // Setting payMode to 1 here keeps the plain out-of-field check below from
                  // raising a second exit event in this run.
                  if(!this.connection.cardInField && this.connection.payMode == 0) {
                     this.connection.setMacroPending(false);
                     this.connection.setPasscodeRequired(true);
                     this.connection.payMode = 1;
                     this.connection.PayDisable();
                     CdiAndTransactionLogRecordByteArrays record = this.connection.getCdiAndTransactionLogRecord(this.connection.paymentAid);
                     this.connection.apiCallback.didReceiveCdiAndTransactionLogRecord(record.cdiByteArray, record.transactionLogRecordByteArray);
                     this.connection.apiCallback.readerFieldEvent(In2PayReaderFieldEvent.I2P_EXIT_READER_FIELD);
                     DebugUtil.logD("Exit Reader Field 4");
                  }

                  // Handles leaving the field with cardBit2 set and no passcode required. It also
                  // clears macroPending and delivers the record, but it leaves payMode unchanged.
                  if(this.connection.cardBit2 && !this.connection.passcodeRequired && !this.connection.cardInField) {
                     this.connection.setMacroPending(false);
                     this.connection.setPasscodeRequired(true);
                     this.connection.PayDisable();
                     CdiAndTransactionLogRecordByteArrays record = this.connection.getCdiAndTransactionLogRecord(this.connection.paymentAid);
                     this.connection.apiCallback.didReceiveCdiAndTransactionLogRecord(record.cdiByteArray, record.transactionLogRecordByteArray);
                     this.connection.apiCallback.readerFieldEvent(In2PayReaderFieldEvent.I2P_EXIT_READER_FIELD);
                     DebugUtil.logD("Exit Reader Field 3");
                  }
               }

               // Fires only on the transition, because it flips payMode to 0, and the out-of-field
               // check below flips it back.
               if(this.connection.cardInField && this.connection.payMode == 1) {
                  this.connection.payMode = 0;
                  this.connection.apiCallback.readerFieldEvent(In2PayReaderFieldEvent.I2P_ENTER_READER_FIELD);
                  DebugUtil.logD("Enter Reader Field 1");
               }

               if(!this.connection.cardInField && this.connection.payMode == 0) {
                  this.connection.payMode = 1;
                  this.connection.setPasscodeRequired(true);
                  this.connection.apiCallback.readerFieldEvent(In2PayReaderFieldEvent.I2P_EXIT_READER_FIELD);
                  DebugUtil.logD("Exit Reader Field 1");
               }

               if(this.connection.cardBit2 && !this.connection.passcodeRequired && !this.connection.cardInField) {
                  this.connection.setPasscodeRequired(true);
                  this.connection.apiCallback.readerFieldEvent(In2PayReaderFieldEvent.I2P_EXIT_READER_FIELD);
                  DebugUtil.logD("Exit Reader Field 2");
               }
            } catch (Exception e) {
               DebugUtil.logD("Exception" + e.getMessage());
            }
         }

         // Example with payTimeoutSec 12: the tenth run leaves 7, the twentieth 2 and the
         // thirtieth -3. The fortieth finds it at or below zero and stops payment.
         --this.ticksLeft;
         if(this.ticksLeft <= 0) {
            this.ticksLeft = 10;
            if(this.connection.payTimerEnabled) {
               if(this.connection.payTimeoutSec <= 0) {
                  this.connection.payTimerEnabled = false;
                  DebugUtil.logD("PayDisabled odd place");
                  this.connection.setPaymentState(false);
                  this.connection.sendCommand(0x2000, 0x0a, 0, null, "Stop Payment");
               } else {
                  this.connection.payTimeoutSec -= 5;
               }
            }

            // The first expiry after sendIdle is cleared only sets it again; later expiries poll
            // card status.
            if(!this.connection.sendIdle) {
               this.connection.sendIdle = true;
            } else {
               try {
                  this.connection.getCardStatus();
               } catch (Exception e) {
                  DebugUtil.logD("Exception" + e.getMessage());
               }
            }
         }
      } catch (Exception e) {
         DebugUtil.logD("Exception" + e.getMessage());
      }

   }

   /**
    * The marker is not read. This is the constructor other classes can reach, since the
    * single-argument one is private.
    */
   FieldMonitorTask(SDAPDUConnection connection, byte marker) {
      this(connection);
   }
}
