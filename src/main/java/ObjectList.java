/*
 * A growable array list that is also its own Enumeration. elements() only resets a shared cursor
 * and returns this, so one enumeration runs at a time per list, and it stops at the first null
 * slot, relying on remove keeping items packed from index 0.
 */
import java.util.Enumeration;

public final class ObjectList implements Enumeration
{
    /**
     * Capacity starts at 5 and doubles when full. count holds the number of stored items.
     */
    private Object[] items;
    private int cursor;
    public  int count = 0;

    public ObjectList()
    {
        items = new Object[5];
    }

    public final void add( Object item )
    {
        // Example: the sixth add finds count 5 equal to length 5, copies into an array of 10, then
        // stores at index 5.
        if ( count >= items.length )
        {
            Object[] newArray = new Object[2 * items.length];
            int length = items.length;

            for( int i = 0; i < length; i++ )
            {
                 newArray[i] = items[i];
            }

            items = newArray;
        }

        items[count] = item;
        count++;
    }

    public final void remove( Object item )
    {
        int length = items.length;

        for( int i = 0; i < length; i++ )
        {
            if( items[i] != null && items[i].equals( item ) )
            {
                /* Sets the current index to null */
                items[i] = null;

                // A hole in the last slot leaves nothing after it, so compaction is skipped there.
                if ( i != (items.length - 1) )
                {
                    compact();
                }

                // Only the first equal item is removed, and count drops only on a match.
                count--;

                break;
            }
        }
    }

    private final void compact()
    {
        // Keeps the same capacity and shifts non-null items left in order.
        Object[] compact = new Object[items.length];
        int local = 0;
        int length = items.length;

        for ( int i = 0; i < length; i++ )
        {
            if ( items[i] != null )
            {
                compact[local] = items[i];
                local++;
            }
        }

        items = compact;
    }

    public final Object first()
    {
        // Null when the list is empty.
        return items[0];
    }

    public final Object last()
    {
        for ( int i = items.length - 1; 0 <= i; i-- )
        {
            if ( items[i] != null )
            {
                return items[i];
            }
        }

        return null;
    }

    public final void clear()
    {
        int length = items.length;

        for( int i = 0; i < length; i++ )
        {
            // Keeps the current capacity.
            items[i] = null;
        }

        this.count = 0;
    }

    public final Enumeration elements()
    {
        cursor = 0;
        return this;
    }

    public final boolean hasMoreElements()
    {
        if ( cursor >= items.length )
        {
            return false;
        }

        if ( items[cursor] == null )
        {
            return false;
        }

        return true;
    }

    public final Object nextElement()
    {
        // No bounds check, so call this only after hasMoreElements returns true.
        Object object = items[cursor];
        cursor++;
        return object;
    }
}
