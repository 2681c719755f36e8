package com.e1c.g5.i18n;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.MessageFormat;
import java.util.Locale;

/**
 * Stand-in: implements a {@link Localizable} interface whose methods return their {@link RuString}
 * template formatted with the call's arguments by index.
 */
public final class LocalizableFactory {
    private static final Locale RUSSIAN = new Locale("ru");

    private LocalizableFactory() {
    }

    /**
     * Creates the message list.
     *
     * @param localizableInterface the interface annotated {@link Localizable}
     * @return its implementation
     */
    public static <T> T create(Class<T> localizableInterface) {
        if (!localizableInterface.isInterface() || !localizableInterface.isAnnotationPresent(Localizable.class)) {
            throw new IllegalArgumentException(localizableInterface + " is not a @Localizable interface");
        }
        Object proxy = Proxy.newProxyInstance(localizableInterface.getClassLoader(),
            new Class<?>[] { localizableInterface }, (self, method, args) -> invoke(localizableInterface, self, method, args));
        return localizableInterface.cast(proxy);
    }

    private static Object invoke(Class<?> type, Object self, Method method, Object[] args) {
        switch (method.getName()) {
        case "toString":
            if (method.getParameterCount() == 0) {
                return type.getName() + " messages";
            }
            break;
        case "hashCode":
            if (method.getParameterCount() == 0) {
                return System.identityHashCode(self);
            }
            break;
        case "equals":
            if (method.getParameterCount() == 1) {
                return self == args[0];
            }
            break;
        default:
            break;
        }
        RuString template = method.getAnnotation(RuString.class);
        if (template == null) {
            throw new UnsupportedOperationException(method + " has no @RuString template");
        }
        if (args == null || args.length == 0) {
            return template.value();
        }
        return new MessageFormat(template.value(), RUSSIAN).format(args);
    }
}
