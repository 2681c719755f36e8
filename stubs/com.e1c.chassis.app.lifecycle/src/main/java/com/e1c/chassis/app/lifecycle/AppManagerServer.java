package com.e1c.chassis.app.lifecycle;

import com.e1c.chassis.app.instance.api.IInstance;
import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.Deactivate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;
import com.e1c.chassis.app.runtime.api.IRuntime;
import com.e1c.chassis.app.runtime.api.ShutdownRequest;
import com.e1c.g5rt.app.manager.domain.application.read.StatefulApplicationSettings;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationReadApi;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.util.ClassUtils;

/**
 * Stand-in: the server's runtime, reduced to what starts the application manager. It builds a Spring
 * context over the manager's beans and the stand-in services, supplies the instance directories and
 * the runtime, calls the {@link Activate} methods group by group and, on stop, the {@link Deactivate}
 * methods in the reverse order.
 */
public final class AppManagerServer {

    /** The lifecycle groups in the order they are activated. */
    public static final List<String> GROUPS = List.of("InfrastructureComponents-Init", "AppEngine-Init",
        "InfrastructureComponents-Serve", "Applications-Startup", "EmbeddedApplications-Serve");

    private static final Logger LOG = LoggerFactory.getLogger(AppManagerServer.class);

    private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();

    private final AtomicBoolean stopped = new AtomicBoolean();

    private final CountDownLatch stop = new CountDownLatch(1);

    private AppManagerServer() {
    }

    /**
     * Starts the program on a data directory and waits until it is stopped (Ctrl-C or a shutdown
     * request of the application manager). The directory is the first argument, else the system
     * property {@code data}, else {@code ./data}.
     */
    public static void main(String[] args) throws InterruptedException {
        Path data = Path.of(args.length > 0 ? args[0] : System.getProperty("data", "data"));
        AppManagerServer server = start(data);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> server.stop(ShutdownRequest.ofReason("Ctrl-C"))));
        server.stop.await();
    }

    /**
     * Creates the context with its data and work directories under {@code directory} and runs the
     * activation of every lifecycle group.
     *
     * @param directory the instance directory, created if missing
     * @return the running server
     */
    public static AppManagerServer start(Path directory) {
        AppManagerServer server = new AppManagerServer();
        Path dataDirectory = createDirectories(directory.resolve("data"));
        Path workDirectory = createDirectories(directory.resolve("work"));
        IInstance instance = new IInstance() {
            @Override
            public Path getDataDirectory() {
                return dataDirectory;
            }

            @Override
            public Path getWorkDirectory() {
                return workDirectory;
            }
        };
        IRuntime runtime = request -> new Thread(() -> server.stop(request), "runtime-shutdown").start();
        server.context.registerBean("StandIn.Instance", IInstance.class, () -> instance);
        server.context.registerBean("StandIn.Runtime", IRuntime.class, () -> runtime);
        server.context.scan("com.e1c.g5rt.server.appmanager.app.internal", "com.e1c.g5rt.standin");
        server.context.refresh();
        LOG.info("Application manager context created over {} with {} beans.", directory.toAbsolutePath(),
            server.context.getBeanDefinitionCount());
        try {
            for (String group : GROUPS) {
                LOG.info("Activating {}.", group);
                server.invokeAll(Activate.class, group, null);
            }
        } catch (RuntimeException e) {
            server.stop(ShutdownRequest.ofReason(e.toString()));
            throw e;
        }
        ApplicationReadApi applications = server.context.getBean(ApplicationReadApi.class);
        List<StatefulApplicationSettings> all = new ArrayList<>(applications.listAnsAndDefaultSettings());
        all.addAll(applications.listEmbeddedSettings());
        all.forEach(a -> LOG.info("Application {} ({}) is {}.", a.getSettings().publicationUri(),
            a.getSettings().applicationId(), a.getState()));
        LOG.info("Application manager started with {} applications.", all.size());
        return server;
    }

    /** @return the running Spring context */
    public AnnotationConfigApplicationContext getContext() {
        return context;
    }

    /**
     * Runs the deactivation of every lifecycle group in the reverse order and closes the context;
     * later calls do nothing.
     */
    public void stop(ShutdownRequest request) {
        if (!stopped.compareAndSet(false, true) || !context.isActive()) {
            return;
        }
        LOG.info("Application manager is stopping: {}.", request);
        List<String> reversed = new ArrayList<>(GROUPS);
        Collections.reverse(reversed);
        for (String group : reversed) {
            try {
                invokeAll(Deactivate.class, group, request);
            } catch (RuntimeException e) {
                LOG.error("Deactivation of group {} failed.", group, e);
            }
        }
        context.close();
        LOG.info("Application manager stopped.");
        stop.countDown();
    }

    private void invokeAll(Class<? extends Annotation> kind, String group, ShutdownRequest request) {
        for (String name : context.getBeanDefinitionNames()) {
            if (!context.getBeanFactory().getBeanDefinition(name).isSingleton()) {
                continue;
            }
            Object bean = context.getBean(name);
            for (Method method : ClassUtils.getUserClass(bean).getDeclaredMethods()) {
                LifecycleGroup lifecycleGroup = method.getAnnotation(LifecycleGroup.class);
                if (method.isAnnotationPresent(kind) && lifecycleGroup != null && group.equals(lifecycleGroup.value())) {
                    LOG.debug("{} {}.{} ({})", kind.getSimpleName(), name, method.getName(), group);
                    invoke(bean, method, request);
                }
            }
        }
    }

    private static void invoke(Object bean, Method method, ShutdownRequest request) {
        try {
            method.setAccessible(true);
            if (method.getParameterCount() == 1) {
                method.invoke(bean, request);
            } else {
                method.invoke(bean);
            }
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Path createDirectories(Path directory) {
        try {
            return Files.createDirectories(directory);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
