/*
 * Singleton that loads bundled resources: an index file giving data-file paths and image entries,
 * image bytes decoded into a name-keyed cache, and the strings of one language from lang.dat.
 * loadIndex has to fill imageEntries before loadImage can find anything. translate reads the table
 * that loadLanguage fills, so loadLanguage with a non-null id must run first. Read errors are
 * swallowed, leaving whatever was loaded up to that point.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ResourceCache
{
    /**
     * Maps each type-1 index name to a path built from the index file name, the entry name and the
     * resource version.
     */
    private Hashtable   resourcePaths   = new Hashtable();
    private Hashtable   images;
    /**
     * One row per image entry from the index: [0] byte size as text, [1] name, [2] group.
     * Holds at most 22 entries; a 23rd raises an exception that ends index loading.
     */
    private String[][]  imageEntries    = new String[22][3];
    private static ResourceCache  instance = null;
    /**
     * Result of the last translate lookup, null after a miss.
     */
    public static Object  lastValue;
    /**
     * Language key to its byte offset in lang.dat. It is cleared at the end of every loadLanguage
     * call.
     */
    private Hashtable   langOffsets;
    private Hashtable   strings;
    /**
     * Language keys in file order.
     */
    public String[]     langKeys;

    private ResourceCache()
    {
        images = new Hashtable();
    }

    public static final ResourceCache getInstance()
    {
        if ( instance == null )
        {
            instance = new ResourceCache();
        }

        return instance;
    }

    public final void loadIndex( String theResourceFileName )
    {
        DataInputStream dataInput = null;
        try
        {
            final InputStream dataInputStream = new Object().getClass().getResourceAsStream( "/" + theResourceFileName );
            dataInput = new DataInputStream( dataInputStream );
            // The leading string is read and dropped.
            dataInput.readUTF();

            int resourceCount = dataInput.readInt();

            int imageCount    = 0;

            for ( int i = 0; i < resourceCount; i++ )
            {
                final int type = dataInput.readInt();

                if ( type == 1 )
                {
                    final String name   = dataInput.readUTF();
                    // The length is read only to move past it in the stream.
                    final int    length = dataInput.readInt();

                    resourcePaths.put( name, "/" + theResourceFileName + '_' + name + '_' + BrickoMIDlet.resourceVersion + ".dat" );
                }
                else
                {
                    if ( type == 2 )
                    {
                        int imageResourceCount = dataInput.readInt();

                        for ( int z = 0; z < imageResourceCount; z++ )
                        {
                            final String name = dataInput.readUTF();
                            final String info = dataInput.readUTF();
                            
                            // info must contain "-_-" twice, e.g. "a-_-IMAGE_hud-_-1234" gives
                            // group "IMAGE_hud" and size 1234. A malformed entry makes substring or
                            // parseInt throw and stops loading.
                            final int beginSize    = info.indexOf( "-_-" );
                            final int beginIndex   = info.indexOf( "-_-", beginSize + 2 );
                            
                            final String group     = info.substring( beginSize + 3, beginIndex );
                            // Parsing checks that the size is numeric, but the text form is what
                            // gets stored.
                            final int    id        = Integer.parseInt( info.substring( beginIndex + 3, info.length() ) );
                            
                            imageEntries[imageCount][0] = info.substring( beginIndex + 3, info.length() );
                            imageEntries[imageCount][1] = name;
                            imageEntries[imageCount][2] = group;

                            imageCount++;
                        }
                    }
                }
            }

        }
        catch ( EOFException e )
        {
        }
        catch ( Exception e0 )
        {
        }
        finally
        {
            close( dataInput );
        }
    }

    public final void loadImage( final String theImageId,
                                 boolean      isLoading, int matchMode )
    {
        DataInputStream dataInput = null;
        try
        {
            for( int z = 0; z < imageEntries.length; z++ )
            {
                // matchMode 0 matches by group and acts on every match; matchMode 1 matches by
                // name and stops at the first. Rows never filled are null, so reaching one throws
                // and ends the loop silently.
                if( imageEntries[z][2].equals(theImageId) && matchMode == 0 ||
                    imageEntries[z][1].equals(theImageId) && matchMode == 1 )
                {
                    if( isLoading )
                    {
                        // The buffer is sized from the index entry. readFully throws if the file
                        // is shorter, and the catch ends loading.
                        byte abData[] = new byte[Integer.parseInt( imageEntries[z][0] )];
                        InputStream  dataInputStream    = new Object().getClass().getResourceAsStream( "/ext-_-"+imageEntries[z][2]+"-_-"+imageEntries[z][1]+".dat" );
                        dataInput                       = new DataInputStream( dataInputStream );
                        dataInput.readFully( abData );

                        Image theImage = Image.createImage( abData, 0, abData.length );
                        dataInput.close();

                        // Cached under the name even when matched by group, so getImage always
                        // takes the name.
                        images.put( imageEntries[z][1], theImage );
                    }
                    else
                    {
                        // Unloading drops the cached image under its name.
                        images.remove(imageEntries[z][1]);
                    }

                    if( matchMode == 1 )
                        return;
                }
            }

            return;
        }
        catch( Exception error )
        {
        }
        finally
        {
            // Also closes the stream that a failed read left open.
            close( dataInput );
        }
    }

    public final Image getImage( final String theImageId )
    {
        Object oObject = images.get( theImageId );

        if ( oObject != null )
        {
            return (Image)oObject;
        }
        else
        {
            return null;
        }
    }

    public final void loadLanguage( final String theId )
    {
        final InputStream dataInputStream = new Object().getClass().getResourceAsStream( "/lang.dat" );
        DataInputStream dataInput = new DataInputStream( dataInputStream );

        try
        {
            // The header holds a short count of strings per language and a byte count of
            // languages. pos starts at 3 for those 3 bytes.
            final int stringSize = dataInput.readShort();

            final int number = dataInput.readByte();

            int pos = 3;

            // langOffsets is cleared after every call, so in practice the language table is read
            // each time.
            if ( theId == null || langOffsets == null )
            {
                langOffsets = new Hashtable( number );

                langKeys = new String[number];

                // Save the languages and offsets

                for ( int i = 0; i < number; i++ )
                {
                    String key = dataInput.readUTF();
                    int offset = dataInput.readShort() & 0xFFFF;

                    langKeys[i] = key;

                    langOffsets.put( key, new Short( (short)offset ) );

                    if ( i == 0 )
                    {
                        // The first language's offset is taken as the stream position after the
                        // table, which requires that language's block to follow the table
                        // directly.
                        pos = offset;
                    }
                }
            }

            if ( theId != null )
            {
                Short offsetObj = (Short)langOffsets.get( theId );

                if ( offsetObj != null )
                {
                    // Example: a first offset of 40 and a target offset of 300 skip 260 bytes. An
                    // unknown id skips nothing, so the block at the current position is read.
                    int offset = (offsetObj.shortValue() & 0xFFFF) - pos;

                    dataInput.skipBytes( offset );
                }

                // Every language block holds stringSize key and value pairs.
                strings = new Hashtable( stringSize );

                for ( int i = 0; i < stringSize; i++ )
                {
                    String key = dataInput.readUTF();
                    String str = dataInput.readUTF();

                    strings.put(key, str);
                }
            }
        }
        catch ( Exception exception )
        {
        }
        // Runs after any exception too, so a partial read leaves only the strings read so far.
        close( dataInput );

        langOffsets = null;
    }


    public final String translate( final String theKey )
    {
        String s = null;

        lastValue = strings.get( theKey );

        if ( lastValue != null )
        {
            s = (String)lastValue;
        }
        else
        {
            // A missing key is returned unchanged.
            s = theKey;
        }

        return s;
    }

    /** Closes a resource stream, ignoring a failed close and a missing (null) stream. */
    private static void close( InputStream theStream )
    {
        try
        {
            theStream.close();
        }
        catch ( Exception e )
        {
        }
    }
}
