package com.e1c.g5rt.server.appmanager.app.internal.application;

import com.e1c.g5rt.app.manager.lifecycle.spi.IAppLifecycleAction;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Records, for the debug log, when each lifecycle action of one stage started, finished or failed,
 * level by level. Thread-safe: the actions report from pool threads while the stage may already be
 * dumped.
 */
final class ActionTracker {

    private final List<Set<IAppLifecycleAction>> levels;

    private final Map<IAppLifecycleAction, String> states = new ConcurrentHashMap<>();

    private final Map<IAppLifecycleAction, Long> startTimes = new ConcurrentHashMap<>();

    private ActionTracker(List<Set<IAppLifecycleAction>> levels) {
        this.levels = levels;
    }

    /** The precondition stage: all actions on level 0. */
    static ActionTracker ofActions(Set<IAppLifecycleAction> actions) {
        return new ActionTracker(List.of(Set.copyOf(actions)));
    }

    /** The apply stage, levels in execution order. */
    static ActionTracker ofLevels(List<Set<IAppLifecycleAction>> levels) {
        return new ActionTracker(List.copyOf(levels));
    }

    /** The rollback stage, levels in the reversed order they run in. */
    static ActionTracker ofRollbackLevels(List<Set<IAppLifecycleAction>> reversedLevels) {
        return new ActionTracker(List.copyOf(reversedLevels));
    }

    void started(IAppLifecycleAction action, Object observer, int level) {
        startTimes.put(action, System.nanoTime());
        states.put(action, "started on level " + level);
    }

    void finished(IAppLifecycleAction action, int level) {
        states.put(action, "finished on level " + level + elapsed(action));
    }

    void failed(IAppLifecycleAction action, Throwable failure, int level) {
        states.put(action, "failed on level " + level + elapsed(action) + ": " + failure);
    }

    String dump(G5ApplicationId id) {
        return render("Lifecycle actions of " + id);
    }

    String dumpRollback(G5ApplicationId id) {
        return render("Rollback actions of " + id);
    }

    private String elapsed(IAppLifecycleAction action) {
        Long start = startTimes.get(action);
        return start == null ? "" : " after " + (System.nanoTime() - start) / 1_000_000 + " ms";
    }

    private String render(String title) {
        StringBuilder out = new StringBuilder(title).append(':');
        for (int level = 0; level < levels.size(); level++) {
            out.append("\n  level ").append(level).append(':');
            for (IAppLifecycleAction action : levels.get(level)) {
                out.append("\n    ").append(LifecycleActionFormatter.describe(action)).append(": ")
                    .append(states.getOrDefault(action, "not started"));
            }
        }
        return out.toString();
    }
}
