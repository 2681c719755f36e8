/**
 * Declares the application-manager module. It lists the modules it reads, from Spring, Jackson,
 * Guava, SLF4J and JJWT to the platform's chassis, app engine, data layer, storage and
 * server-service modules. It also states which internal packages are opened for reflection. The
 * opens clauses let Spring create and wire package-private beans such as the exception classifier
 * and the services, and let the other named modules reflect into them at run time. Each opening
 * reaches only its listed modules.
 */
module com.e1c.g5rt.server.appmanager.app {
    requires spring.beans;
    requires spring.context;
    requires spring.core;

    requires com.fasterxml.jackson.core;
    requires com.fasterxml.jackson.databind;
    requires com.google.common;
    requires com.fasterxml.jackson.annotation;
    requires jjwt;
    requires org.slf4j;
    requires org.apache.commons.lang3;
    requires com.e1c.annotations;
    requires com.e1c.g5i18n;
    requires com.e1c.g5rt.utils.common;
    requires com.e1c.g5rt.utils.jackson;

    requires datalayer;
    // requires transitive makes the crypto module readable by every module that reads this one, so
    // its types can appear in this module's API.
    requires transitive com.e1c.g5rt.utils.crypto;

    requires com.e1c.chassis.config;

    requires com.e1c.chassis.app.lifecycle.api;
    requires com.e1c.chassis.app.instance.api;
    requires com.e1c.chassis.app.runtime.api;
    requires com.e1c.g5rt.app.manager.domain;
    requires com.e1c.g5rt.app.manager.lifecycle.spi;
    requires com.e1c.g5rt.appengine.core.context.rapi;
    requires com.e1c.g5rt.appengine.core.variant.shared;
    requires com.e1c.g5rt.appengine.core.paas.espi;
    requires com.e1c.g5rt.appengine.core.runtime.espi;
    requires g5rt.core.prjsource.common.espi;
    requires application.runtime.server;
    requires com.e1c.g5rt.blobstorage.api;
    requires com.e1c.g5rt.blobstorage.serialization;
    requires com.e1c.g5rt.appengine.core.designtime;
    requires core.designtime.espi;
    requires core.appreflection.runtime.espi;

    requires com._1c.dmf.sql;
    requires com._1c.dmf.sqlframework;
    requires com.e1c.g5rt.datalayer.sqlite.desktop;
    requires com.e1c.g5rt.datalayer.database;

    requires com.e1c.g5rt.appengine.core.runtime.rapi;
    requires com.e1c.g5rt.prjstorage.local;
    requires com.e1c.g5rt.scheduledjob.standalone;
    requires com.e1c.g5rt.tempstorage.app.api;
    requires application.runtime.server.rapi;
    requires com.e1c.g5rt.ans.core.designtime;

    requires com.e1c.g5rt.server.appmanager.archive;
    // Supplies OperationManager, ExceptionClassifier and the operation request types used by the
    // services and the classifier.
    requires com.e1c.g5rt.server.operations;
    requires com.e1c.g5rt.server.instance.lifecycle;
    requires com.e1c.g5rt.server.appengine.context;
    requires com.e1c.g5rt.server.authmanager.system;
    requires com.e1c.g5rt.server.service.eventlog;
    requires com.e1c.g5rt.server.service.scheduledjob;
    requires com.e1c.g5rt.server.service.esb.common;
    requires com.e1c.g5rt.server.service.objectstore.api;

    requires com.e1c.g5rt.server.appmanager.app.api;
    requires com.e1c.g5rt.server.appmanager.repo.cache;
    requires com.e1c.g5rt.server.appmanager.repo.instance;
    requires com.e1c.g5rt.server.appmanager.repo.external;

    requires com.e1c.g5rt.server.notifications;
    requires com.e1c.g5rt.server.validation;
    requires com.e1c.g5rt.server.applied.webapp;
    requires com.e1c.g5rt.server.http.server;

    requires com.e1c.g5rt.server.appengine.host;
    requires com.e1c.g5rt.server.appmanager.app.embedded.spi;
    requires com.e1c.g5rt.server.service.shared;

    requires com.e1c.g5rt.appengine.core.pult.rapi;

    // Provides IUserManagerFacade and IUser, which the user-management service uses.
    requires com.e1c.g5rt.usermanager.api;

    // The internal package holds the classifier and the transactional base class. It is opened to
    // Spring so that the @Component bean and the @Autowired setters can be reached reflectively,
    // and to Jackson and the i18n module for their own reflection.
    opens com.e1c.g5rt.server.appmanager.app.internal to spring.context, spring.beans, spring.core, com.e1c.chassis.app.lifecycle, com.fasterxml.jackson.databind, com.e1c.g5i18n;
    opens com.e1c.g5rt.server.appmanager.app.internal.archive to spring.context, spring.beans, spring.core, com.e1c.g5i18n, com.fasterxml.jackson.databind;
    opens com.e1c.g5rt.server.appmanager.app.internal.database.dbmanager to spring.context, spring.beans, spring.core, com.e1c.chassis.app.lifecycle, com.e1c.g5i18n;
    opens com.e1c.g5rt.server.appmanager.app.internal.operations to spring.context, spring.beans, spring.core;
    // Opening this package lets Spring reflectively call package-private members such as the
    // ApplicationUsersManagementService constructor.
    opens com.e1c.g5rt.server.appmanager.app.internal.application to spring.context, spring.beans, spring.core, com.e1c.chassis.app.lifecycle;
    opens com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support to spring.context, spring.beans, spring.core, com.e1c.chassis.app.lifecycle;
    opens com.e1c.g5rt.server.appmanager.app.internal.application.lifecycle to spring.context, spring.beans, spring.core;
    opens com.e1c.g5rt.server.appmanager.app.internal.application.validation to spring.context, spring.beans, spring.core, com.e1c.g5i18n;
    opens com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support.lifecycle to spring.context, spring.beans, spring.core;
    opens com.e1c.g5rt.server.appmanager.app.internal.users to spring.context, spring.beans, spring.core;
    opens com.e1c.g5rt.server.appmanager.app.internal.userlist to spring.context, spring.beans, spring.core;
    opens com.e1c.g5rt.server.appmanager.app.internal.application.settings to spring.context, spring.beans, spring.core;
    opens com.e1c.g5rt.server.appmanager.app.internal.projectinfo to spring.context, spring.beans, spring.core;
    // The pult package is opened to spring.beans only, which is narrower than the other packages,
    // which are also opened to spring.context and spring.core.
    opens com.e1c.g5rt.server.appmanager.app.internal.application.pult to spring.beans;
}
