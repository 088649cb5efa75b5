// Stand-in for the outside persistence framework: the cached flavour of the persistence service,
// which here reads the database each time.
package com.adventnet.persistence.ejb;

import javax.ejb.RemoteHome;
import javax.ejb.Stateless;

@Stateless(name = "CachedPersistence")
@RemoteHome(PersistenceRemoteHome.class)
public class CachedPersistenceBean extends PersistenceBean {
}
