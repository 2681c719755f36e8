package com.e1c.g5rt.standin.datalayer;

import com.e1c.g5.datalayer.IG5DataLayer;

import org.springframework.stereotype.Component;

/**
 * Stand-in: the server's data-access layer. The stand-in storages reach their data through the database connections
 * manager, so this handle carries no state.
 */
@Component("StandIn.G5DataLayer")
public class G5DataLayer implements IG5DataLayer {
}
