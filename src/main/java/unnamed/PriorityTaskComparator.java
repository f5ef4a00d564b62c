package unnamed;

import java.util.Comparator;

/**
 * A {@link Comparator} that compares thread priorities of one {@link PriorityFutureTask} with another.
 *
 */
class PriorityTaskComparator implements Comparator {

    private final WakeLockTaskService service;

    /**
     * Creates a new instance of {@code PriorityTaskComparator}
     *
     * @param service The service that created the executor using this comparator.
     */
    PriorityTaskComparator(WakeLockTaskService service) {
        this.service = service;
    }

    @Override
    public int compare(Object object, Object object1) {
        return compareTasks((Runnable) object, (Runnable) object1);
    }

    /**
     * Compares the thread priorities of two runnables, which are expected to be instances of {@link PriorityFutureTask}.
     *
     * @param runnableLhs The left-hand side {@link Runnable}.
     * @param runnableRhs The right-hand side {@link Runnable}.
     * @return Returns {@code 0} if both runnables have the same thread priority or both are null; a negative
     *         integer if the left-hand side runnable is null or has the lower priority value
     *         or a positive integer if vice versa.
     */
    public int compareTasks(Runnable runnableLhs, Runnable runnableRhs) {

        // Null runnables sort before all tasks.
        if (runnableLhs == null && runnableRhs == null) {
            return 0;
        } else {
            if (runnableLhs == null) {
                return -1;
            } else {
                if (runnableRhs == null) {
                    return 1;
                }
            }
        }

        int priorityLhs = ((PriorityFutureTask) runnableLhs).getPriority();
        // Anything other than a PriorityFutureTask throws ClassCastException. Priorities 0 and 10
        // run 0 first, and equal priorities have no guaranteed order.
        int priorityRhs = ((PriorityFutureTask) runnableRhs).getPriority();

        // lower priority values are ordered first
        return priorityLhs < priorityRhs ? -1 : priorityLhs == priorityRhs ? 0 : 1;
	}
}
