/*
 * Stand-in for the server's processing task queue: a request to run a pipeline task on a sample is
 * checked against the licence and, when accepted, recorded in tasks.json in the stand-in's data
 * folder. The stand-in's licence has expired, so every request is refused.
 */
package bd.dbentities.core;

import bd.dataaccess.standin.StandInServer;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.reflect.TypeToken;

import scala.Option;

public final class Task {

    private static final String QUEUE = "tasks.json";
    private static final Task PROCESS = new Task("process");
    private static final Task CALCULATE_READ_DEPTH = new Task("calculate_read_depth");

    private final String name;

    private Task(String name) {
        this.name = name;
    }

    public static Task PROCESS() {
        return PROCESS;
    }

    public static Task CALCULATE_READ_DEPTH() {
        return CALCULATE_READ_DEPTH;
    }

    public String name() {
        return name;
    }

    /** None once the request is queued; the reason when the server refuses it. */
    public static synchronized Option<String> submit(String project, String owner, String sample, Task task) {
        if (new UsageAPI().licenseDaysLeft() <= 0) {
            return Option.apply("The server's license has expired: " + sample + " was not submitted for " + task.name + ".");
        }
        List<Queued> queue = StandInServer.read(QUEUE, new TypeToken<List<Queued>>() { }.getType());
        if (queue == null) {
            queue = new ArrayList<>();
        }
        queue.add(new Queued(project, owner, sample, task.name, System.currentTimeMillis()));
        StandInServer.write(QUEUE, queue);
        return Option.empty();
    }

    @Override
    public String toString() {
        return name;
    }

    private static final class Queued {
        private final String project;
        private final String owner;
        private final String sample;
        private final String task;
        private final long submitted;

        Queued(String project, String owner, String sample, String task, long submitted) {
            this.project = project;
            this.owner = owner;
            this.sample = sample;
            this.task = task;
            this.submitted = submitted;
        }
    }
}
