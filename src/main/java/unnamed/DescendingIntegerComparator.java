/*
 * Orders Integers from largest to smallest by returning 1 when the first is smaller, so [3, 7, 5]
 * sorts to [7, 5, 3]; equal values give 0.
 */
package unnamed;

import java.util.Comparator;

class DescendingIntegerComparator
        implements Comparator
{
    final ContactListFragment owner;

    DescendingIntegerComparator(ContactListFragment contactlistfragment)
    {
        owner = contactlistfragment;
    }

    @Override
    public int compare(Object obj, Object obj1)
    {
        // Arguments that are not Integers fail this cast with ClassCastException.
        return compareIntegers((Integer)obj, (Integer)obj1);
    }

    public int compareIntegers(Integer integer, Integer integer1)
    {
        int i;
        if(integer.intValue() < integer1.intValue())
            i = 1;
        else
        if(integer.intValue() > integer1.intValue())
            i = -1;
        else
            i = 0;
        return i;
    }
}
