/*
 * Stand-in for the outside class com.adobe.xfa.ut.PictureFmt, written for this project (fiber core).
 * It covers only the static checks that MaskImpl calls: is a picture clause of the numeric, text,
 * date or time category (or a date and a time side by side), and is it well formed for it.
 * It checks the shape of a picture (categories, symbols, literals, braces, quotes); it does not
 * format or parse values, and does not handle alternative pictures joined by '|'.
 */
package com.adobe.xfa.ut;

public final class PictureFmt
{
    private static final String NUM = "num";
    private static final String TEXT = "text";
    private static final String DATE = "date";
    private static final String TIME = "time";

    private static final String NUM_SYMBOLS = "9zZ8sS.,$()%EvVcrCRbB";
    private static final String TEXT_SYMBOLS = "9AXO0";
    private static final String DATE_SYMBOLS = "DJMEeYwWG";
    private static final String TIME_SYMBOLS = "hHkKMSFAZz";

    /** Symbols of which a valid picture needs at least one, so that it stands for a value. */
    private static final String NUM_VALUE = "9zZ8";
    private static final String TEXT_VALUE = TEXT_SYMBOLS;
    private static final String DATE_VALUE = "YMDJ";   // a year, a month or a day
    private static final String TIME_VALUE = "hHkKM";  // an hour or a minute

    private PictureFmt ()
    {
    }

    public static boolean isNumericPicture (final String picture)
    {
        return isPicture (picture, NUM, NUM_SYMBOLS);
    }

    public static boolean isTextPicture (final String picture)
    {
        return isPicture (picture, TEXT, TEXT_SYMBOLS);
    }

    public static boolean isDatePicture (final String picture)
    {
        return isPicture (picture, DATE, DATE_SYMBOLS);
    }

    public static boolean isTimePicture (final String picture)
    {
        return isPicture (picture, TIME, TIME_SYMBOLS);
    }

    public static boolean isNumericPictureValid (final String picture)
    {
        return isValid (picture, NUM, NUM_SYMBOLS, NUM_VALUE);
    }

    public static boolean isTextPictureValid (final String picture)
    {
        return isValid (picture, TEXT, TEXT_SYMBOLS, TEXT_VALUE);
    }

    public static boolean isDatePictureValid (final String picture)
    {
        return isValid (picture, DATE, DATE_SYMBOLS, DATE_VALUE);
    }

    public static boolean isTimePictureValid (final String picture)
    {
        return isValid (picture, TIME, TIME_SYMBOLS, TIME_VALUE);
    }

    /**
     * True if the picture is a date clause and a time clause side by side, in either order, with
     * only literals between them. On success the builders (when not null) are set to the bodies
     * of the two clauses, the text inside their braces; otherwise they are left untouched.
     */
    public static boolean isDateTimePicture (final String picture, final StringBuilder datePart, final StringBuilder timePart)
    {
        Clause[] parts = dateTimeClauses (picture);
        if (parts == null)
        {
            return false;
        }
        if (datePart != null)
        {
            datePart.setLength (0);
            datePart.append (parts[0].body);
        }
        if (timePart != null)
        {
            timePart.setLength (0);
            timePart.append (parts[1].body);
        }
        return true;
    }

    public static boolean isDateTimePictureValid (final String picture)
    {
        Clause[] parts = dateTimeClauses (picture);
        return parts != null
                && clauseValid (parts[0], DATE_SYMBOLS, DATE_VALUE)
                && clauseValid (parts[1], TIME_SYMBOLS, TIME_VALUE);
    }

    // ---------------------------------------------------------------------------------------

    /** A qualified clause such as date(en_US){YYYY-MM-DD} or date.short{}. */
    private static final class Clause
    {
        String category;
        String style;   // null unless written as category.style{}
        String body;
        int end;        // index just past the closing brace
    }

    private static boolean isPicture (final String picture, final String category, final String symbols)
    {
        if (picture == null)
        {
            return false;
        }
        Clause clause = parseClause (picture, 0);
        if (clause != null && clause.end == picture.length ())
        {
            return category.equals (clause.category);
        }
        return scanBody (picture, symbols, symbols);
    }

    private static boolean isValid (final String picture, final String category, final String symbols, final String needed)
    {
        if (picture == null)
        {
            return false;
        }
        Clause clause = parseClause (picture, 0);
        if (clause != null && clause.end == picture.length ())
        {
            return category.equals (clause.category) && clauseValid (clause, symbols, needed);
        }
        return scanBody (picture, symbols, needed);
    }

    private static boolean clauseValid (final Clause clause, final String symbols, final String needed)
    {
        if (clause.style != null)
        {
            // A predefined style (date.short{}, num.integer{}, ...) takes no symbols of its own.
            return clause.body.length () == 0;
        }
        return scanBody (clause.body, symbols, needed);
    }

    /**
     * Checks a picture body: only the given symbols and literals (quoted text, spaces,
     * punctuation), no unquoted braces, quotes closed, and at least one of the needed symbols.
     */
    private static boolean scanBody (final String body, final String symbols, final String needed)
    {
        boolean hasNeeded = false;
        int i = 0;
        while (i < body.length ())
        {
            char c = body.charAt (i);
            if (c == '\'')
            {
                i = skipQuoted (body, i);
                if (i < 0)
                {
                    return false;
                }
                continue;
            }
            if (c == '{' || c == '}')
            {
                return false;
            }
            if (symbols.indexOf (c) >= 0)
            {
                hasNeeded |= needed.indexOf (c) >= 0;
            }
            else if (Character.isLetterOrDigit (c))
            {
                return false;
            }
            i++;
        }
        return hasNeeded;
    }

    /** Returns the index just past the quoted text starting at start, or -1 if it is not closed. */
    private static int skipQuoted (final String s, final int start)
    {
        int i = start + 1;
        while (i < s.length ())
        {
            if (s.charAt (i) == '\'')
            {
                if (i + 1 < s.length () && s.charAt (i + 1) == '\'')
                {
                    i += 2;     // '' is a quote inside quoted text
                    continue;
                }
                return i + 1;
            }
            i++;
        }
        return -1;
    }

    /** Parses category[.style][(locale)]{body} at start; null if there is no such clause. */
    private static Clause parseClause (final String s, final int start)
    {
        int i = start;
        while (i < s.length () && Character.isLetter (s.charAt (i)))
        {
            i++;
        }
        String category = s.substring (start, i);
        if (!(NUM.equals (category) || TEXT.equals (category) || DATE.equals (category) || TIME.equals (category)))
        {
            return null;
        }
        Clause clause = new Clause ();
        clause.category = category;
        if (i < s.length () && s.charAt (i) == '.')
        {
            int styleStart = ++i;
            while (i < s.length () && Character.isLetter (s.charAt (i)))
            {
                i++;
            }
            if (i == styleStart)
            {
                return null;
            }
            clause.style = s.substring (styleStart, i);
        }
        if (i < s.length () && s.charAt (i) == '(')
        {
            int close = s.indexOf (')', i);
            if (close < 0)
            {
                return null;
            }
            for (int j = i + 1; j < close; j++)
            {
                char c = s.charAt (j);
                if (!(Character.isLetterOrDigit (c) || c == '_' || c == '-'))
                {
                    return null;
                }
            }
            i = close + 1;
        }
        if (i >= s.length () || s.charAt (i) != '{')
        {
            return null;
        }
        int bodyStart = ++i;
        while (i < s.length ())
        {
            char c = s.charAt (i);
            if (c == '\'')
            {
                i = skipQuoted (s, i);
                if (i < 0)
                {
                    return null;
                }
                continue;
            }
            if (c == '{')
            {
                return null;
            }
            if (c == '}')
            {
                clause.body = s.substring (bodyStart, i);
                clause.end = i + 1;
                return clause;
            }
            i++;
        }
        return null;
    }

    /** Returns {date clause, time clause} if the picture is the two side by side, else null. */
    private static Clause[] dateTimeClauses (final String picture)
    {
        if (picture == null)
        {
            return null;
        }
        Clause first = parseClause (picture, 0);
        if (first == null)
        {
            return null;
        }
        // Literals between the clauses: quoted text, spaces and punctuation.
        int i = first.end;
        while (i < picture.length ())
        {
            char c = picture.charAt (i);
            if (c == '\'')
            {
                i = skipQuoted (picture, i);
                if (i < 0)
                {
                    return null;
                }
            }
            else if (Character.isLetterOrDigit (c) || c == '{' || c == '}')
            {
                break;
            }
            else
            {
                i++;
            }
        }
        Clause second = parseClause (picture, i);
        if (second == null || second.end != picture.length ())
        {
            return null;
        }
        if (DATE.equals (first.category) && TIME.equals (second.category))
        {
            return new Clause[] { first, second };
        }
        if (TIME.equals (first.category) && DATE.equals (second.category))
        {
            return new Clause[] { second, first };
        }
        return null;
    }
}
