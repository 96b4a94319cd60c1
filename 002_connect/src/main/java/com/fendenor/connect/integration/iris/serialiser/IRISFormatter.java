/*
 * Converts between Date values and two families of fixed text layouts, compact digit-only T24
 * strings and ISO-style EDM strings, in both directions. Each layout is held in a per-thread
 * SimpleDateFormat. Every format and parse method fetches the calling thread's own instance, so no
 * locking is needed, and all of them use the JVM default time zone. The pretty-print flag is only
 * carried here, for serialisers to read back through getPrettyPrint.
 */
package com.fendenor.connect.integration.iris.serialiser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class IRISFormatter {

  private final boolean m_prettyPrint;
  
  public IRISFormatter( boolean p_prettyPrint ) {
    m_prettyPrint = p_prettyPrint;
  }
  
  /**
   * SimpleDateFormat keeps mutable parsing state and is not thread-safe, so each pattern is held
   * per thread instead of as one shared static instance.
   */
  private static final ThreadLocal<SimpleDateFormat> T24_DATE_FORMATTER = ThreadLocal.withInitial( () -> new SimpleDateFormat( "yyyyMMdd" ) );
  /**
   * Ten digits: a two-digit year, then month, day, hour and minute, with no seconds. When parsed,
   * the two-digit year is placed within 80 years before or 20 years after the present.
   */
  private static final ThreadLocal<SimpleDateFormat> T24_DATE_TIME_FORMATTER = ThreadLocal.withInitial( () -> new SimpleDateFormat( "yyMMddHHmm" ) );
  private static final ThreadLocal<SimpleDateFormat> T24_TIME_FORMATTER = ThreadLocal.withInitial( () -> new SimpleDateFormat( "HHmmss" ) );
  private static final ThreadLocal<SimpleDateFormat> EDM_DATE_TIME_FORMATTER = ThreadLocal.withInitial( () -> new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" ) );
  /**
   * X reads the zone offset, e.g. "Z" for UTC or "+01"; XXX writes it with minutes, e.g. "Z" or "+05:30".
   */
  private static final ThreadLocal<SimpleDateFormat> EDM_DATE_TIME_OFFSET_FORMATTER = ThreadLocal.withInitial( () -> new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ssX" ) );
  private static final ThreadLocal<SimpleDateFormat> EDM_DATE_TIME_OFFSET_WRITER = ThreadLocal.withInitial( () -> new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ssXXX" ) );
  private static final ThreadLocal<SimpleDateFormat> EDM_TIME_FORMATTER = ThreadLocal.withInitial( () -> new SimpleDateFormat( "HH:mm:ss" ) );
  
  public String formatT24Date( Date p_date) {
    return T24_DATE_FORMATTER.get().format( p_date );
  }
  
  public String formatT24DateTime( Date p_dateTime ) {
    return T24_DATE_TIME_FORMATTER.get().format( p_dateTime );
  }
  
  public String formatT24Time( Date p_dateTime ) {
    return T24_TIME_FORMATTER.get().format( p_dateTime );
  }
  
  public String formatEdmDateTime( Date p_dateTime ) {
    return EDM_DATE_TIME_FORMATTER.get().format( p_dateTime );
  }
  
  public String formatEdmDateTimeOffset( Date p_dateTime ) {
    return EDM_DATE_TIME_OFFSET_WRITER.get().format( p_dateTime );
  }
  
  public String formatEdmTime( Date p_dateTime ) {
    return EDM_TIME_FORMATTER.get().format( p_dateTime );
  }
  
  /**
   * Parsing is lenient, which is the SimpleDateFormat default, so out-of-range fields roll over
   * instead of failing, and text after the pattern is ignored. A ParseException comes only when
   * the start of the string does not match.
   */
  public Date parseT24Date( String p_date) throws ParseException {
    return T24_DATE_FORMATTER.get().parse( p_date );
  }
  
  public Date parseT24DateTime( String p_dateTime ) throws ParseException {
    return T24_DATE_TIME_FORMATTER.get().parse( p_dateTime );
  }
  
  /**
   * Only the time of day is read, so the returned Date falls on the epoch day in the default zone.
   */
  public Date parseT24Time( String p_dateTime ) throws ParseException {
    return T24_TIME_FORMATTER.get().parse( p_dateTime );
  }
  
  public Date parseEdmDateTime( String p_dateTime ) throws ParseException {
    return EDM_DATE_TIME_FORMATTER.get().parse( p_dateTime );
  }
  
  public Date parseEdmDateTimeOffset( String p_dateTime ) throws ParseException {
    return EDM_DATE_TIME_OFFSET_FORMATTER.get().parse( p_dateTime );
  }
  
  public Date parseEdmTime( String p_dateTime ) throws ParseException {
    return EDM_TIME_FORMATTER.get().parse( p_dateTime );
  }
  
  public boolean getPrettyPrint() {
    return m_prettyPrint;
  }
}
