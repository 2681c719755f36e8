/*
 * Keeps every operation in an id map and, per resource key, a Slot that decides when queued
 * operations start; both are guarded by the manager's monitor. A submission first drops operations
 * that finished more than KEEP_FINISHED_MINUTES ago. It then either hands the new task straight to
 * the pool, when the task has no key or the submitting thread's thread-local set already holds
 * that key, or queues it on the key's Slot and dispatches. Dispatch starts queued heads in order,
 * skipping completed ones such as cancelled waiting tasks, and stops at an exclusive head while
 * others run, or at any head while an exclusive one runs. A pool thread records the key in its
 * thread-local set while the action runs; afterwards release clears the slot's exclusive flag or
 * lowers its shared count, dispatches again, and removes the slot once nothing waits or runs. Each
 * Task is both the handle returned to the caller and the context its action reports to.
 */
package com.e1c.g5rt.standin.operations;

import com.e1c.g5.i18n.ILocalizedStringSupplier;
import com.e1c.g5rt.server.operations.ExceptionClassifier;
import com.e1c.g5rt.server.operations.LongOperation;
import com.e1c.g5rt.server.operations.LongOperationManager;
import com.e1c.g5rt.server.operations.Operation;
import com.e1c.g5rt.server.operations.OperationContext;
import com.e1c.g5rt.server.operations.OperationException;
import com.e1c.g5rt.server.operations.OperationExecutionException;
import com.e1c.g5rt.server.operations.OperationManager;
import com.e1c.g5rt.server.operations.OperationRequest;
import com.e1c.g5rt.server.operations.OperationType;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import com.e1c.chassis.app.lifecycle.api.Deactivate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

/**
 * Stand-in: the server's operation manager, running operations on a pool of daemon threads. Operations on one
 * resource key run in submission order; an exclusive one runs alone, parallel ones run together. An operation
 * submitted from a thread that already runs an operation on the same key starts at once, so nested operations do not
 * wait for their caller. Finished operations stay findable for 30 minutes. The status code is 202 while running, 200
 * when done, 400 for a failure an {@link ExceptionClassifier} recognises and 500 for any other.
 */
@Component("StandIn.ThreadedOperationManager")
public class ThreadedOperationManager implements OperationManager, LongOperationManager {

    private static final Logger LOG = LoggerFactory.getLogger(ThreadedOperationManager.class);
    private static final long KEEP_FINISHED_MINUTES = 30;
    private static final ThreadLocal<Set<String>> HELD_KEYS = ThreadLocal.withInitial(HashSet::new);

    private final ObjectProvider<ExceptionClassifier> classifiers;
    private final AtomicInteger threadCount = new AtomicInteger();
    private final ExecutorService threads = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Operation-" + threadCount.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });
    /** All known operations by id; guarded by this. */
    private final Map<String, Task<?>> operations = new LinkedHashMap<>();
    /** Scheduling state per resource key; guarded by this. */
    private final Map<String, Slot> slots = new HashMap<>();

    /** @param classifiers tell expected failures from internal errors */
    public ThreadedOperationManager(ObjectProvider<ExceptionClassifier> classifiers) {
        this.classifiers = classifiers;
    }

    @Override
    public <R> Operation<R> submit(OperationRequest<R> request) {
        return start(request, OperationType.APPLICATION);
    }

    @Override
    public <T> LongOperation<T> startOperation(OperationRequest<T> request) {
        return start(request, OperationType.LONG);
    }

    @Override
    public synchronized Stream<Operation<?>> getOperations(String key) {
        List<Operation<?>> found = new ArrayList<>();
        operations.values().stream().filter(task -> Objects.equals(key, task.getOperationOptions().getKey()))
            .forEach(found::add);
        return found.stream();
    }

    @Override
    public synchronized Optional<LongOperation<?>> findOperation(String operationId, String operationType) {
        Task<?> task = operations.get(operationId);
        return task != null && Objects.equals(operationType, task.getOperationOptions().getGroup())
            ? Optional.of(task)
            : Optional.empty();
    }

    @Override
    public synchronized List<LongOperation<?>> getOperations() {
        return new ArrayList<>(operations.values());
    }

    /**
     * At shutdown, before the infrastructure stops, waits a minute at the most for the operations
     * still running, such as the applications' stop operations.
     */
    @Deactivate
    @LifecycleGroup("InfrastructureComponents-Serve")
    void awaitOperations() throws InterruptedException {
        long deadline = System.nanoTime() + Duration.ofMinutes(1).toNanos();
        while (System.nanoTime() < deadline) {
            synchronized (this) {
                if (operations.values().stream().allMatch(Task::isCompleted)) {
                    return;
                }
            }
            Thread.sleep(20);
        }
    }

    private synchronized <T> Task<T> start(OperationRequest<T> request, OperationType type) {
        Instant oldest = Instant.now().minus(Duration.ofMinutes(KEEP_FINISHED_MINUTES));
        operations.values().removeIf(task -> task.finished != null && task.finished.isBefore(oldest));
        Task<T> task = new Task<>(request, type);
        operations.put(task.id, task);
        String key = task.getOperationOptions().getKey();
        if (key == null || HELD_KEYS.get().contains(key)) {
            threads.execute(() -> execute(task, false));
        } else {
            Slot slot = slots.computeIfAbsent(key, k -> new Slot());
            slot.waiting.add(task);
            dispatch(slot);
        }
        return task;
    }

    /** Starts the waiting operations of a key that may run now. */
    private void dispatch(Slot slot) {
        while (!slot.waiting.isEmpty()) {
            Task<?> head = slot.waiting.peek();
            if (head.isCompleted()) {
                slot.waiting.poll();
                continue;
            }
            boolean exclusive = head.getOperationOptions().isExclusive();
            if (slot.exclusive || exclusive && slot.shared > 0) {
                return;
            }
            slot.waiting.poll();
            if (exclusive) {
                slot.exclusive = true;
            } else {
                slot.shared++;
            }
            threads.execute(() -> execute(head, true));
        }
    }

    private void execute(Task<?> task, boolean scheduled) {
        String key = task.getOperationOptions().getKey();
        boolean held = key != null && HELD_KEYS.get().add(key);
        try {
            task.run();
        } finally {
            if (held) {
                HELD_KEYS.get().remove(key);
            }
            if (scheduled) {
                release(key, task.getOperationOptions().isExclusive());
            }
        }
    }

    private synchronized void release(String key, boolean exclusive) {
        Slot slot = slots.get(key);
        if (exclusive) {
            slot.exclusive = false;
        } else {
            slot.shared--;
        }
        dispatch(slot);
        if (!slot.exclusive && slot.shared == 0 && slot.waiting.isEmpty()) {
            slots.remove(key);
        }
    }

    /** The operations waiting for and running on one key. */
    private static final class Slot {
        final Deque<Task<?>> waiting = new ArrayDeque<>();
        int shared;
        boolean exclusive;
    }

    /** One operation, which is also the context its action reports to. */
    private final class Task<T> implements LongOperation<T>, OperationContext {
        final String id = UUID.randomUUID().toString();
        final Instant created = Instant.now();
        final OperationRequest<T> request;
        final OperationType type;
        final CompletableFuture<T> future = new CompletableFuture<>();
        final List<ILocalizedStringSupplier> messages = new CopyOnWriteArrayList<>();
        volatile Instant finished;
        volatile T value;
        private boolean started;
        private boolean cancelled;
        private Thread thread;
        private ILocalizedStringSupplier status;
        private ILocalizedStringSupplier detail;
        private long processed;
        private String errorMessage;
        private int statusCode = 202;

        Task(OperationRequest<T> request, OperationType type) {
            this.request = request;
            this.type = type;
        }

        void run() {
            synchronized (this) {
                if (future.isDone()) {
                    return;
                }
                started = true;
                thread = Thread.currentThread();
            }
            try {
                T result = request.getAction().apply(this);
                synchronized (this) {
                    if (!future.isDone()) {
                        value = result;
                        statusCode = 200;
                        finished = Instant.now();
                        future.complete(result);
                    }
                }
            } catch (Throwable e) {
                fail(e instanceof RuntimeException ? (RuntimeException) e : new OperationExecutionException(e));
            } finally {
                synchronized (this) {
                    thread = null;
                    Thread.interrupted();
                }
            }
        }

        private void fail(RuntimeException failure) {
            boolean expected = classifiers.orderedStream().anyMatch(classifier -> classifier.classify(failure));
            synchronized (this) {
                if (future.isDone()) {
                    return;
                }
                errorMessage = failure.getLocalizedMessage();
                statusCode = expected ? 400 : 500;
                finished = Instant.now();
            }
            if (expected) {
                LOG.info("Operation \"{}\" failed: {}", getDisplayName(), errorMessage);
            } else {
                LOG.error("Operation \"{}\" failed", getDisplayName(), failure);
            }
            future.completeExceptionally(failure);
        }

        @Override
        public void cancel() {
            synchronized (this) {
                if (future.isDone() || started && !getOperationOptions().isCancellable()) {
                    return;
                }
                cancelled = true;
            }
            // The cancellation is the result before the running action is interrupted, so the
            // action's own failure on interruption does not take its place.
            fail(new OperationException("The operation \"" + getDisplayName() + "\" was cancelled", null));
            synchronized (this) {
                if (thread != null) {
                    thread.interrupt();
                }
            }
        }

        @Override
        public synchronized boolean isCancelled() {
            return cancelled;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public Instant getStartTime() {
            return created;
        }

        @Override
        public String getDisplayName() {
            return request.getTitle();
        }

        @Override
        public String getDescription() {
            return request.getTitle();
        }

        @Override
        public synchronized String getErrorMessage() {
            return errorMessage;
        }

        @Override
        public synchronized String getStatus() {
            String text = status != null ? status.get()
                : errorMessage != null ? errorMessage
                : future.isDone() ? "Completed" : started ? "Running" : "Waiting";
            if (detail != null) {
                text += ": " + detail.get();
            }
            return processed > 0 ? text + " (" + processed + " processed)" : text;
        }

        @Override
        public Mono<T> getResult() {
            return Mono.fromFuture(future, true);
        }

        @Override
        public boolean isCancellable() {
            return getOperationOptions().isCancellable();
        }

        @Override
        public boolean isCompleted() {
            return future.isDone();
        }

        @Override
        public boolean isFailed() {
            return future.isCompletedExceptionally();
        }

        @Override
        public synchronized boolean isStarted() {
            return started;
        }

        @Override
        public T getResultValue() {
            return value;
        }

        @Override
        public synchronized int getStatusCode() {
            return statusCode;
        }

        @Override
        public List<ILocalizedStringSupplier> getMessages(int max) {
            return messages.stream().limit(max).toList();
        }

        @Override
        public OperationType getOperationType() {
            return type;
        }

        @Override
        public OperationOptions getOperationOptions() {
            return request.getOptions();
        }

        @Override
        public String getOperationId() {
            return id;
        }

        @Override
        public synchronized void advanceProgress(int count) {
            processed += count;
        }

        @Override
        public synchronized void reportStatus(ILocalizedStringSupplier message) {
            status = message;
            detail = null;
        }

        @Override
        public synchronized void reportDetail(ILocalizedStringSupplier message) {
            detail = message;
        }

        @Override
        public void addWarning(ILocalizedStringSupplier message) {
            messages.add(message);
        }

        @Override
        public void addMessage(ILocalizedStringSupplier message) {
            messages.add(message);
        }
    }
}
