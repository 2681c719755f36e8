/** Stand-in of the server module com.e1c.g5rt.server.notifications: queues that merge events and deliver them to subscribers. */
module com.e1c.g5rt.server.notifications {
    requires spring.context;
    requires org.slf4j;

    exports com.e1c.g5rt.server.notifications;
    opens com.e1c.g5rt.standin.notifications;
}
