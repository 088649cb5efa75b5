// Stand-in for the outside persistence framework: the uncached flavour of the persistence service.
package com.adventnet.persistence.ejb;

import javax.ejb.RemoteHome;
import javax.ejb.Stateless;

@Stateless(name = "PurePersistenceLite")
@RemoteHome(PersistenceRemoteHome.class)
public class PurePersistenceLiteBean extends PersistenceBean {
}
