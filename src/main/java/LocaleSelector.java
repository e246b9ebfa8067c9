/**
 * Chooses an index into a list of locale codes from the Force-Locale application property and the
 * device's microedition.locale. A missing or too-short property uses the device locale only.
 * "menu" also uses the device locale but returns a match i as -1 - i. "auto-xx" tries the device
 * first and falls back to xx. Any other value is tried first, then the passed default, then the
 * device. Entries may be shortened in place, so the caller's array changes.
 */
public final class LocaleSelector
{
    public static int selectLocale( final String[] available, int defaultIndex )
    {
        // A single entry returns 0 without reading any property or shortening the entry.
        if ( available.length == 1 )
        {
            return 0;
        }
        int mode = 2;
        String forced = Arkanoid.instance.getAppProperty( "Force-Locale" );
        if ( forced == null )
        {
            mode = 2;
        }
        else if ( ( forced = forced.toLowerCase().trim() ) .length() < 2 )
        {
            mode = 2;
        }
        else if ( forced.equals( "menu" ) )
        {
            mode = 1;
        }
        else if ( forced.startsWith( "auto-" ) )
        {
            mode = 3;
            // For example, "auto-fr" leaves "fr".
            forced = forced.substring( 5 );
        }
        else
        {
            mode = 4;
        }
        // Shorten entries to their two-letter prefix where that prefix is unambiguous
        for ( int i = 0; i < available.length; ++i )
        {
            // For example, {"pt_br", "en_us"} becomes {"pt", "en"}, but {"pt_br", "pt_pt"} stays
            // as it is, since each shares the prefix "pt".
            if ( available[ i ].length() > 2 )
            {
                final String shortcut = available[ i ].substring( 0, 2 );
                boolean unique = true;
                for ( int j = 0; j < available.length; ++j )
                {
                    if ( i != j && available[ j ].startsWith( shortcut ) )
                    {
                        unique = false;
                        break;
                    }
                }
                if ( unique )
                {
                    available[ i ] = shortcut;
                }
            }
        }
        if ( mode == 2 || mode == 3 || mode == 1 )
        {
            defaultIndex = findLocaleIndex( available );
            if ( mode == 1 && defaultIndex > -1 )
            {
                // For example, a device match at index 2 becomes -3.
                defaultIndex = -1 - defaultIndex;
            }
        }
        if ( mode == 4 || ( mode == 3 && defaultIndex == -1 ) )
        {
            for ( int i = 0; i < available.length; ++i )
            {
                // This is a prefix match, so a forced "fr_ca" picks an entry "fr".
                if ( forced.startsWith( available[ i ] ) )
                {
                    defaultIndex = i;
                    break;
                }
            }
        }
        // The passed default is used when nothing matched, unless it was -1.
        if ( mode == 4 && defaultIndex == -1 )
        {
            defaultIndex = findLocaleIndex( available );
        }
        return defaultIndex;
    }
    
    private static int findLocaleIndex( final String[] available )
    {
        int index = -1;
        String userlocale;
        if ( ( userlocale = System.getProperty( "microedition.locale" ) ) != null )
        {
            userlocale = userlocale.toLowerCase().trim();
            final int count = userlocale.length();
            if ( count < 2 )
            {
                return -1;
            }
            for ( int i = 0; i < available.length; ++i )
            {
                // With the device locale "en", an entry "en_gb" ends the search with -1. Entries
                // are checked in order, and the first one that prefixes the device locale wins.
                if ( available[ i ].length() > count && available[ i ].startsWith( userlocale ) )
                {
                    return -1;
                }
                if ( userlocale.startsWith( available[ i ] ) )
                {
                    return i;
                }
            }
        }
        return index;
    }
}
