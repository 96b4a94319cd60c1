package com.fendenor.connect.clickstream.data;

import com.acquire.util.ConvertUtility;
import com.acquire.util.ObjectUtils;
import com.fendenor.connect.clickstream.serialiser.IClickstreamDataSerialiser;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Time class holds details of the time taken for logging the clickstream data event.
 *
 */
public class Time
{
   /** Default date & time format. */
   public static final String DEFAULT_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

   /**
    * SimpleDateFormat is not thread-safe. Each Time owns its own formatter, so one instance should
    * be used from a single thread.
    */
   private final SimpleDateFormat m_dateTimeFormat;

   private final String m_startTime;
   private final long m_nanoStartTime;

   private String m_endTime;
   private String m_elapsedTime;

   private Time(String p_requiredDateTimeFormat)
   {
      // A null format falls back to DEFAULT_DATE_TIME_FORMAT. A malformed pattern makes the
      // SimpleDateFormat constructor throw IllegalArgumentException.
      m_dateTimeFormat = new SimpleDateFormat((String) ObjectUtils.defaultIfNull(p_requiredDateTimeFormat, DEFAULT_DATE_TIME_FORMAT));
      m_startTime = m_dateTimeFormat.format(new Date(System.currentTimeMillis()));
      // Wall-clock time feeds only the readable timestamps. Elapsed time uses nanoTime, which is
      // monotonic and unaffected by system clock changes.
      m_nanoStartTime = System.nanoTime();
   }

   /**
    * Start Time of the clickstream.
    * @param p_requiredDateTimeFormat     required date & time format
    * @return   Time object
    */
   public static Time startTime(String p_requiredDateTimeFormat)
   {
      return new Time(p_requiredDateTimeFormat);
   }

   /**
    * End Time of the clickstream.
    */
   public void end()
   {
      // Until end() runs, the end and elapsed times are null. Calling end() again overwrites both,
      // still measured from the same start.
      m_endTime = m_dateTimeFormat.format(new Date(System.currentTimeMillis()));

      BigDecimal startTime = BigDecimal.valueOf(m_nanoStartTime);
      BigDecimal endTime = BigDecimal.valueOf(System.nanoTime());

      // The difference of the two nanoTime readings is in nanoseconds and is converted to seconds.
      BigDecimal elapsedTime = ConvertUtility.convertNanoToSeconds(endTime.subtract(startTime));
      m_elapsedTime = elapsedTime.toString();
   }

   /**
    * Get start time.
    * @return   Start time
    */
   public String getStartTime()
   {
      return m_startTime;
   }

   /**
    * Get end time.
    * @return   End time
    */
   public String getEndTime()
   {
      return m_endTime;
   }

   /**
    * Get elapsed time.
    * @return   Elapsed time
    */
   public String getElapsedTime()
   {
      return m_elapsedTime;
   }

   /**
    * Add time details to the serialiser output.
    * @param p_dataSerialiser    Clickstream data serialiser
    * @param p_buffer         StringBuilder buffer
    * @param p_indent         Indent level
    * @return   Ending indent level
    */
   public int addDetails(IClickstreamDataSerialiser p_dataSerialiser, StringBuilder p_buffer, int p_indent)
   {
      p_indent = p_dataSerialiser.startGroup(p_buffer, "Time", p_indent);

      p_dataSerialiser.appendValue(p_buffer, "ElapsedTime", getElapsedTime(), p_indent);
      p_dataSerialiser.appendValue(p_buffer, "StartTime", getStartTime(), p_indent);
      p_dataSerialiser.appendValue(p_buffer, "EndTime", getEndTime(), p_indent);

      return p_dataSerialiser.endGroup(p_buffer, "Time", p_indent);
   }
}
