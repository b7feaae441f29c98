/*
 * Writes timestamped, typed text lines to a log file whose name is built from a date template, and
 * can also copy each line to a Trace and report it to an EventHandler. open expands the template,
 * appends to the named file and writes a banner. write formats each message behind a date, time
 * and type header, and reopens under a freshly expanded name whenever the day of month has changed
 * since the last open. hexDump writes a header line through write, then writes the hex and
 * character lines straight to the file. Every method that changes file or dayOpened is
 * synchronized on the instance.
 */
package com.midevel.higate;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Formatter;
import java.util.Locale;

public class Log
{
    /**
     * Message types index logTypeStr, so INFO to HEX map to INF, WRN, EVT, ERR, DBG and HEX in the
     * header.
     */
    public  final static int INFO  = 0;
    public  final static int WARN  = 1;
    public  final static int EVENT = 2;
    public  final static int ERR   = 3;
    public  final static int DEBUG = 4;
    public  final static int HEX   = 5;

    /**
     * Flag bit OR'd onto a type to mark a line as coming from the application; write strips it and
     * prints '.' after the type instead of ':'.
     */
    public  final static int FROM_APP      = 0x10;

    public  final static int TYPE_LIMIT_LO = 0;
    public  final static int TYPE_LIMIT_HI = HEX;

    private  final static String [] logTypeStr = { "INF", "WRN", "EVT", "ERR", "DBG", "HEX" };
    /**
     * Largest number of characters hexDump shows; longer input is cut to this length and the
     * header line says so.
     */
    private  final static int maxHexDumpSize = 8194;
    
    private  EventHandler eventHandler   = null;
    private  String       filename       = "";
    private  String       logonName      = "";
    private  String       template       = "";
    private  PrintStream  file           = null;
    /**
     * Day of month at the last successful open, compared by write to detect a change of day.
     */
    private  int          dayOpened      = 0;
    private  Trace        trace          = null;
    /**
     * Dictionary entry whose bln field gates copying lines to the trace; looked up once in the
     * constructor.
     */
    private  Dictionary.Var enableLogToTrace = null;

    public  interface EventHandler
    {
        /**
         * Receives the message text without the header, the type with FROM_APP removed and the id
         * of the thread that called write.
         */
        public void onLogWrite(boolean fromApp, long threadId, int typeId, String text);
    }

    /**
     * write reads the bln field of the EnableLogToTrace entry whenever a trace is set, so dict has
     * to hold that entry.
     */
    public Log(EventHandler eventHandler_in, Dictionary dict, Trace trace_in)
    {
        trace = trace_in;
        eventHandler = eventHandler_in;
        enableLogToTrace = dict.find("EnableLogToTrace");
    }
    public Trace getTrace() { return trace; }
    public  String getFilename()
    {
        return filename;
    }
    /**
     * Gives the current local time as weekday and month abbreviations, day, HH:MM:SS and
     * four-digit year, in the default locale; used by the open and close banners.
     */
    public String dateTimeString()
    {
        Formatter formatter = new Formatter();
        return formatter.format("%1$ta %1$tb %1$td %1$tH:%1$tM:%1$tS %1$tY", Calendar.getInstance()).out().toString();
    }
    /**
     * Closes any open file first, so a failed open leaves the log with no file. A null
     * logonName_in keeps the previous name, and the template is stored for reopen. The file is
     * opened in append mode, so opening the same name again adds to it rather than truncating it.
     * Returns false when the template holds an unknown placeholder or the file can't be created.
     */
    synchronized public boolean open(String template, String logonName_in)
    {
        this.close();

        if (logonName_in != null) logonName = logonName_in;
        if (!template.equals(this.template)) this.template = template;
        StringBuilder sb = new StringBuilder();
        if (!makeFilename(sb, template))
            return false;

        try
        {
            file = new PrintStream(new FileOutputStream(sb.toString(), true));
        }
        catch (FileNotFoundException e)
        {
            return false;
        }
        if (file == null)
            return false;

        filename = sb.toString();

        // Recorded so write can reopen under a new name once the day changes.
        dayOpened = dayOfMonth();
        file.print("\n***********************************");
        file.print("\nLog opened " + dateTimeString());
        file.print("\n***********************************");
        return true;
    }
    private void sprintf(Formatter buf, String format, Object arg)
    {
        buf.format(format, arg);
    }
    // Expands %Y %y %m %d %D %W %K %N placeholders in the template; any other placeholder fails
    private boolean makeFilename(StringBuilder sb, String template)
    {
        int  t = 0;
        // The output of every placeholder and literal character is appended to sb. Example:
        // template log_%D.txt gives log_, then year, month and day as eight digits, then .txt; %W
        // is Calendar's day of week, 1 for Sunday to 7 for Saturday, %K the three-digit day of the
        // year, and %N the logon name, or nothing when it is empty.
        Formatter p = new Formatter(sb, Locale.ENGLISH);

        // One Calendar instance serves all placeholders, so every field in one name comes from the
        // same instant.
        Calendar cal = Calendar.getInstance();

        final char [] chr = template.toCharArray();

        for (t = 0; t < chr.length; )
        {
            if (chr[t] == '%')
            {
                // ++t skips the '%' to read the letter, and each case's own ++t then steps past
                // the letter.
                switch(chr[++t])
                {
                    case 'Y':
                        ++t;
                        sprintf(p, "%1$tY", cal);
                        break;
                    case 'y':
                        ++t;
                        sprintf(p, "%1$ty", cal);
                        break;
                    case 'm':
                        ++t;
                        sprintf(p, "%1$tm", cal);
                        break;
                    case 'd':
                        ++t;
                        sprintf(p, "%1$td", cal);
                        break;
                    case 'D':
                        ++t;
                        sprintf(p, "%1$tY%1$tm%1$td", cal);
                        break;
                    case 'W':
                        ++t;
                        sprintf(p, "%1$d", new Integer(cal.get(Calendar.DAY_OF_WEEK)));
                        break;
                    case 'K':
                        ++t;
                        sprintf(p, "%1$tj", cal);
                        break;
                    case 'N':
                        ++t;
                        if (logonName.length() > 0)
                            sprintf(p, "%s", logonName);
                        break;
                    default:
                        return false;
                }
            }
            else
            {
                // Any character other than '%' is copied as it stands.
                try { p.out().append(chr[t++]); } catch (IOException e) { e.printStackTrace(); return false; }
            }
        }
        return true;

}
    /**
     * Writes a closing line and clears filename; with no file open it does nothing.
     */
    synchronized public void close()
    {
        if (file != null)
        {
            file.println("\n**** Log closed " + dateTimeString() + "***");
            file.close();
            file = null;
            filename = "";
        }
    }
    /**
     * True when either the file or the trace can take output, so write still works with only a
     * trace.
     */
    boolean isOpen()
    {
        return (file != null) || (trace != null && trace.isOpen());
    }
    private int dayOfMonth()
    {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }
    /**
     * Opens again with the stored template and logon name, so date placeholders pick up the
     * current day.
     */
    boolean reopen()
    {
        return open(template, logonName);
    }
    private Calendar now()
    {
        return Calendar.getInstance();
    }
    /**
     * Each overload boxes its arguments into an array for write(int, String, Object[]); fmt
     * follows String.format rules and must match the count and types of the arguments.
     */
    public boolean write(int typeId, String fmt)
    {
        return write(typeId, fmt, new Object[] { });
    }
    public boolean write(int typeId, String fmt, String s1, int i1, String s2, int i2)
    {
        return write(typeId, fmt, new Object[] { s1, new Integer(i1), s2, new Integer(i2) });
    }
    public boolean write(int typeId, String fmt, String s1, int i1)
    {
        return write(typeId, fmt, new Object[] { s1, new Integer(i1) });
    }
    public boolean write(int typeId, String fmt, long l1, int i1)
    {
        return write(typeId, fmt, new Object[] { new Long(l1), new Integer(i1) });
    }
    public boolean write(int typeId, String fmt, int i1)
    {
        return write(typeId, fmt, new Object[] { new Integer(i1) });
    }
    public boolean write(int typeId, String fmt, Object o1)
    {
        return write(typeId, fmt, new Object[] { o1 });
    }
    public boolean write(int typeId, String fmt, Object o1, Object o2)
    {
        return write(typeId, fmt, new Object[] { o1, o2 });
    }
    public boolean write(int typeId, String fmt, long l1, String s1, String s2)
    {
        return write(typeId, fmt, new Object[] { new Long(l1), s1, s2 });
    }
    public boolean write(int typeId, String fmt, String s1, long l1, long l2, int i1, int i2, String s2, String s3)
    {
        return write(typeId, fmt, new Object[] { s1, new Long(l1), new Long(l2), new Integer(i1), new Integer(i2), s2, s3 });
    }
    public boolean write(int typeId, String fmt, long l1, String s1, String s2, long l2)
    {
        return write(typeId, fmt, new Object[] { new Long(l1), s1, s2, new Long(l2) });
    }
    public boolean write(int typeId, String fmt, Object o1, Object o2, Object o3)
    {
        return write(typeId, fmt, new Object[] { o1, o2, o3 });
    }
    public boolean write(int typeId, String fmt, String s1, String s2, int i1, String s3)
    {
        // Goes through the four-Object overload, which builds the array.
        return write(typeId, fmt, s1, s2, new Integer(i1), s3);
    }
    public boolean write(int typeId, String fmt, Object o1, Object o2, Object o3, Object o4)
    {
        return write(typeId, fmt, new Object[] { o1, o2, o3, o4 });
    }
    public boolean write(int typeId, String fmt, long l1)
    {
        return write(typeId, fmt, new Object[] { new Long(l1) });
    }
    public boolean write(int typeId, String fmt, Object o1, Object o2, Object o3, Object o4, Object o5)
    {
        return write(typeId, fmt, new Object[] { o1, o2, o3, o4, o5 });
    }
    public boolean write(int typeId, String fmt, long l1, long l2, long l3)
    {
        return write(typeId, fmt, new Object[] { new Long(l1), new Long(l2), new Long(l3) });
    }
    public boolean write(int typeId, String fmt, String s1, double d1)
    {
        return write(typeId, fmt, new Object[] { s1, new Double(d1) });
    }
    public boolean write(int typeId, String fmt, int i1, String s1)
    {
        return write(typeId, fmt, new Object[] { new Integer(i1), s1 });
    }
    public boolean write(int typeId, String fmt, String s1, long l1)
    {
        return write(typeId, fmt, new Object[] { s1, new Long(l1) });
    }
    public boolean write(int typeId, String fmt, Object o1, Object o2, Object o3, Object o4, Object o5, Object o6)
    {
        return write(typeId, fmt, new Object[] { o1, o2, o3, o4, o5, o6 });
    }
    public boolean write(int typeId, String fmt, Object o1, long l1, Object o2, Object o3, Object o4, Object o5, int i1)
    {
        return write(typeId, fmt, new Object[] { o1, new Long(l1), o2, o3, o4, o5, new Integer(i1) });
    }
    public boolean write(int typeId, String fmt, Object o1, Object o2, Object o3, Object o4, Object o5, Object o6, Object o7)
    {
        return write(typeId, fmt, new Object[] { o1, o2, o3, o4, o5, o6, o7 });
    }
    public boolean write(int typeId, String fmt, String s1, long l1, int i1, int i2)
    {
        return write(typeId, fmt, new Object[] {s1, new Long(l1), new Integer(i1), new Integer(i2) });
    }
    synchronized public boolean write(int typeId, String fmt, Object [] args)
    {
        // FROM_APP is removed before typeId is used further, and it picks '.' instead of ':' as
        // the separator after the type name.
        boolean fromApp = (typeId & FROM_APP) > 0;
        if (fromApp)
            typeId &= ~FROM_APP;
        char   inOut = fromApp ? '.' : ':';
        String hdr;
        // With neither the file nor the trace open, the message is dropped and false is returned.
        if (isOpen())
        {
            // A new day reopens the log, so a template with date placeholders moves on to a new
            // file.
            if (dayOfMonth() != dayOpened)
                { dayOpened = dayOfMonth(); reopen(); }
            Formatter wr = new Formatter();
            // The header is a newline, yy/mm/dd, the hour without padding, minutes and seconds,
            // the type name padded or cut to three characters, then the separator; for example
            // INFO from the application ends in "INF. ".
            wr.format("\n%1$ty/%1$tm/%1$td %1$tk:%1$tM:%1$tS %2$-3.3s%3$c ", now(), toString(typeId), new Character(inOut));
            hdr = wr.out().toString();

            // The text is formatted once; the file and the trace get it behind the header, the
            // handler gets it without.
            String text = String.format(fmt, args);
            String hdrText = hdr + text;
            if (file != null)
                file.print(hdrText);
            if (trace != null && enableLogToTrace.bln)
                trace.write(hdrText);
            if (eventHandler != null)
                eventHandler.onLogWrite(fromApp, Thread.currentThread().getId(), typeId, text);
            return true;
        }
        return false;
    }
    /**
     * Strips FROM_APP, and any index above HEX gives ???. Example: EVENT|FROM_APP, 0x12, becomes 2
     * and gives EVT.
     */
    public String toString(int type)
    {
        int index = type & ~FROM_APP;
        if (index > TYPE_LIMIT_HI)
            index = TYPE_LIMIT_HI + 1;
        return index > TYPE_LIMIT_HI ? "???" : logTypeStr[index];
    }
    synchronized public boolean hexDump(String comment, byte[] buf, int readOffset, int length)
    {
        // ISO-8859-1 maps each byte to one char of the same value, 0 to 255, so the dump shows the
        // raw bytes.
        return hexDump(comment, new String(buf, readOffset, length, StandardCharsets.ISO_8859_1));
    }
    synchronized public boolean hexDump(String comment, String buf)
    {
        boolean success = false;
        
        // Example: a 10000-character input is cut to 8194 characters, and the header line reports
        // that size.
        if (buf.length() > maxHexDumpSize)
        {
            buf = buf.substring(0, maxHexDumpSize);
            success = write(HEX, "%s - Translated to %d bytes", new Object[] { comment, new Integer(maxHexDumpSize) });
        }
        else
        {
            success = write(HEX, "%s", comment);
        }
        if (!success)
            return false;
        // The dump goes only to the file, so with no file open, or nothing to dump, the comment is
        // all there is.
        if (file == null || buf.length() == 0)
            return true;

        
        final char [] hex = "0123456789ABCDEF".toCharArray();

        // Hex digits fill the start of each line, the printable characters start at column base
        final int base = 3*16+8;
        // 100 chars cover the 48 hex columns, the 8-space gap and the 16 character columns, which
        // end at column 71; the rest stays spaces.
        char pBuf[] = new char[100];
        Arrays.fill(pBuf, ' ');
        int i = 0;
        int j = base;
        
        // Prints one line per 16 characters; the last line may be shorter.
        for (int s = 0; ;)
        {
            char c = buf.charAt(s);
            // Only the low eight bits are shown, high nibble first: 'A' (0x41) gives 41 followed
            // by a space.
            pBuf[i++] = hex[0xF & (c >> 4)];
            pBuf[i++] = hex[0xF & c];
            pBuf[i++] = ' ';
            // Control characters show as '.' in the character column.
            if (Character.isISOControl(c))
                c = '.';
            pBuf[j++] = c;
            ++s;
            if ((s % 16) == 0)
            {
                // Writes to the file directly, not through write(), so the dump has no header.
                file.println("\n" + new String(pBuf));
                // With input left, a fresh blank buffer is started and both column positions are
                // reset.
                if (s < buf.length())
                {
                    pBuf = new char[100];
                    Arrays.fill(pBuf, ' ');
                    i = 0;
                    j = base;
                    continue;
                }
                return true;
            }
            else
            {
                // A last partial line is written with its unused hex and character columns left
                // blank.
                if (s >= buf.length())
                    { file.println("\n" + new String(pBuf)); return true; }
            }
        }
    }
}
