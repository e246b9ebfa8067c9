/*
 * Holds the sound settings and a thin front end over SoundPlayer, with sound off by default.
 * isMusicAvailable probes for the media API. loadSounds hands the file list to SoundPlayer, and
 * playSound and stopSounds forward to it; playSound does so only while soundEnabled is true.
 */
import javax.microedition.media.Player;

public final class Level
{
    private static int[] volumeLevels;
    
    private static String[] soundFiles;
    public static boolean  soundEnabled;
    static int             soundVolume;
    static Player[]        players;
    
    static
    {
        Level.volumeLevels = new int[]
        {
            0, 30, 60, 90
        };
        Level.soundFiles = new String[]
        {
            "/Principal.mid", "/ComienzoNivel.mid", "/Muerte.mid", "/Bip.mid", "/Bop.mid", "/Crece.mid", "/Encoge.mid", "/Disparo.mid", "/Vida.mid", "/GameOver.mid", "/Menu.mid"
        };
        final int[] playModes = new int[]
        {
            1, 1, 0, 0, 0, 0, 0, 0, 0, 1, 1
        };
        Level.soundEnabled = false;
        // soundVolume starts at the last valid index into volumeLevels, 3.
        Level.soundVolume = Level.volumeLevels.length - 1;
        // One Player slot is made for each entry in soundFiles, so the array length matches the
        // file count.
        Level.players = new Player[ Level.soundFiles.length ];
        final String[] playerStates = new String[]
        {
            "CLOSED", "UNREALIZED", "REALIZED", "PREFETCHED", "STARTED"
        };
    }
    
    static void loadSounds()
    {
        try
        {
            // A failure here is only printed, and the method returns normally either way.
            new SoundPlayer(Level.soundFiles);
        }
        catch ( Exception e )
        {
            System.out.println( new StringBuffer().append( "EXC in Sound Load " ).append( e ).toString() );
        }
    }
    
    public static boolean isMusicAvailable()
    {
        try
        {
            // Loading the class by name detects whether the runtime has the media API. Any failure
            // is caught and also clears soundEnabled.
            Class.forName( "javax.microedition.media.Manager" );
            return true;
        }
        catch ( Exception e )
        {
            Level.soundEnabled = false;
            return false;
        }
    }
    
    static void playSound( final byte index, final boolean loop )
    {
        System.out.println(new StringBuffer().append("playsound ").append(index).toString());
        // The index is printed even when sound is off. Only the call to SoundPlayer depends on
        // soundEnabled.
        if ( Level.soundEnabled )
        {
            SoundPlayer.play(index, loop);
        }
    }
    
    static void stopSounds()
    {
        // Unlike playSound, this does not check soundEnabled.
        SoundPlayer.stop();
    }
}
