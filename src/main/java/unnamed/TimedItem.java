/*
 * Holds an id, a name and a time, ordered by time and equal by id alone. Items with the same id
 * compare as 0; otherwise earlier times sort first and equal times fall back to the id difference,
 * so ids 7 and 3 at the same time give 4 and place 3 first.
 */
package unnamed;

public class TimedItem implements Comparable {
    long id;
    String name;
    long time;
    @Override
    public int compareTo(Object obj) {
        return compareByTime((TimedItem)obj);
    }
    public TimedItem(long id,String name,long time) {
        super();
        this.id=id;
        this.name=name;
        this.time=time;
    }
    @Override
    public boolean equals(Object obj) {
        return obj instanceof TimedItem && ((TimedItem)obj).id==id;
    }
    public int compareByTime(TimedItem other) {
        if (this.equals(other)) {
            return 0;
        } else {
            if (time<other.time) return -1;
            if (time>other.time) return 1;
            return (int) (id - other.id);
        }
    }
    public String getName() {
        return name;
    }
    public long getId() {
        return id;
    }
}
