/**
 * A piece of work posted to a TaskQueue, which calls run on its own thread.
 */
abstract class Task {
    public abstract void run();
}
