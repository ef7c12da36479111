/*
 * Adds one reading to a SensorLogger, sending it to output and to the database when each is
 * enabled, and either inserting a row or overwriting the row with the same timestamp.
 */
package me.fenvoza.simplephone;

import io.mellevex.iotool.library.base.SensorLogger;

public class ReadingLogger extends SensorLogger
{
   public void addPeriodValue(long timestamp, double reading, boolean overwrite)
   {
      if(isActive())
      {
         if(isOutputEnabled()) outputReading(timestamp, reading);

         if(isDatabaseEnabled())
         {
            // In overwrite mode a NaN reading leaves the stored row as it is.
            if(overwrite)
            {
               // replace the stored value for this timestamp
               if(!Double.isNaN(reading)) executeSql("UPDATE data SET count=1, vals='" + reading + "' WHERE timestamp=" + timestamp + ";");
            }
            else insertReading(timestamp, reading);
         }
      }
   }
}
