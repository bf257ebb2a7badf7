import java.util.Vector;

/**
 * Runs posted tasks one at a time, in the order they were posted, on a thread that the constructor
 * starts. A task that throws is dropped and the thread goes on with the next one.
 */
final class TaskQueue implements Runnable {
    private final Vector tasks = new Vector();

    TaskQueue() {
        new Thread(this).start();
    }

    synchronized void post(Task task) {
        tasks.addElement(task);
        notify();
    }

    public void run() {
        while (true) {
            Task task;
            synchronized (this) {
                while (tasks.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
                task = (Task) tasks.elementAt(0);
                tasks.removeElementAt(0);
            }
            try {
                task.run();
            } catch (Exception e) {
            }
        }
    }
}
